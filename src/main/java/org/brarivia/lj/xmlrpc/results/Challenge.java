/*
 * Wraps one response map in read-only fields. The constructor copies four entries out of the map,
 * the getters return them, and toString prints them all; nothing changes after construction.
 */
package org.brarivia.lj.xmlrpc.results;

import java.util.Map;

public class Challenge {

    private long expire_time;
    private long server_time;
    private String auth_scheme;
    private String challenge;

    public Challenge(Map map) {
        // Both time entries must be Integers. Each is unboxed and widened to long, so a missing
        // key throws NullPointerException and a Long value throws ClassCastException.
        this.expire_time = ((Integer) map.get("expire_time"));
        this.server_time = ((Integer) map.get("server_time"));
        this.auth_scheme = (String) map.get("auth_scheme");
        this.challenge = (String) map.get("challenge");
    }

    public String getAuth_scheme() {
        return auth_scheme;
    }

    public String getChallenge() {
        return challenge;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public long getServer_time() {
        return server_time;
    }

    @Override
    public String toString() {
        return "Challenge{" +
                "auth_scheme='" + auth_scheme + '\'' +
                ", challenge='" + challenge + '\'' +
                ", expire_time=" + expire_time +
                ", server_time=" + server_time +
                '}';
    }
}

package org.brarivia.lj.xmlrpc.arguments;

import java.util.HashMap;

/**
 * The struct a call sends: each entry is a field under the service's name.
 */
public class BaseArgument extends HashMap<String, Object> {

    /**
     * Challenge-response auth: response is md5hex(challenge + md5hex(password)).
     */
    public void setAuth(String username, String challenge, String response) {
        put("username", username);
        put("auth_method", "challenge");
        put("auth_challenge", challenge);
        put("auth_response", response);
    }
}

package org.brarivia.lj.xmlrpc.results;

import java.util.Map;

import org.brarivia.lj.LJHelpers;

/**
 * The answer to login; the app only needs to know that it came.
 */
public class UserData {
    private int userid;
    private String fullname;

    /**
     * userid is a required Integer.
     */
    public UserData(Map map) {
        userid = (Integer) map.get("userid");
        fullname = LJHelpers.toText(map.get("fullname"));
    }
}

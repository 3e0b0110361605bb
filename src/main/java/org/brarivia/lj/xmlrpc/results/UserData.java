package org.brarivia.lj.xmlrpc.results;

import java.util.Map;

import org.brarivia.lj.LJHelpers;

/**
 * The answer to login.
 */
public class UserData {
    private int userid;
    private String username;
    private String fullname;
    private FriendGroup[] friendgroups;

    /**
     * userid is a required Integer; friendgroups stays null when absent.
     */
    public UserData(Map map) {
        userid = (Integer) map.get("userid");
        username = (String) map.get("username");
        fullname = LJHelpers.toText(map.get("fullname"));
        friendgroups = FriendGroup.createFriendGroups((Object[]) map.get("friendgroups"));
    }

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getFullname() {
        return fullname;
    }

    public FriendGroup[] getFriendgroups() {
        return friendgroups;
    }
}

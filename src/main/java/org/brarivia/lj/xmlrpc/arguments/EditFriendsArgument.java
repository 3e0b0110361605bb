package org.brarivia.lj.xmlrpc.arguments;

import java.util.HashMap;
import java.util.Map;

public class EditFriendsArgument extends BaseArgument {

    /** add is a list of structs, one {username} per journal. */
    public void setAdd(String username) {
        Map<String, Object> friend = new HashMap<String, Object>();
        friend.put("username", username);
        put("add", new Object[] {friend});
    }

    /** delete is a list of names. */
    public void setDelete(String username) {
        put("delete", new Object[] {username});
    }
}

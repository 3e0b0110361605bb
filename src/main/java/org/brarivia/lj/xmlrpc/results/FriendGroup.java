/*
 * Turns response maps into read-only group records. createFriendGroups passes each array element
 * to the constructor, which reads id, name, sortorder and public from that map.
 */
package org.brarivia.lj.xmlrpc.results;

import java.util.Map;

public class FriendGroup {
    private int id;
    private String name;
    private int sortorder;
    private boolean isPublic;

    public FriendGroup(Map map) {
        id = (Integer) map.get("id");
        name = (String) map.get("name");
        sortorder = (Integer) map.get("sortorder");
        // A missing public entry means false. Otherwise an Integer above zero, such as 1, gives
        // true, and 0 or a negative number gives false.
        isPublic = map.get("public") != null ? (Integer) map.get("public") > 0 : false;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSortorder() {
        return sortorder;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public String toString() {
        return "FriendGroup{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", sortorder=" + sortorder +
                ", isPublic=" + isPublic +
                '}';
    }

    public static FriendGroup[] createFriendGroups(Object[] objects) {
        // A null array returns null rather than an empty array. A null element reaches the
        // constructor and throws there.
        if (objects == null) return null;

        FriendGroup[] result = new FriendGroup[objects.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = new FriendGroup((Map) objects[i]);
        }
        return result;
    }
}

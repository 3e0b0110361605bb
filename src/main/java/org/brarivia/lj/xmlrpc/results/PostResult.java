/*
 * Holds the itemid, url and anum entries of a post response map. They are read once in the
 * constructor and exposed through getters and toString.
 */
package org.brarivia.lj.xmlrpc.results;

import java.util.Map;

public class PostResult {
    private int itemid;
    private String url;
    private int anum;

    public PostResult(Map map) {
        // itemid and anum must be present as Integers, since a missing one makes unboxing throw
        // NullPointerException.
        itemid = (Integer) map.get("itemid");
        url = (String) map.get("url");
        anum = (Integer) map.get("anum");
    }


    public int getAnum() {
        return anum;
    }

    public int getItemid() {
        return itemid;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "PostResult{" +
                "anum=" + anum +
                ", itemid=" + itemid +
                ", url='" + url + '\'' +
                '}';
    }
}

/*
 * Wraps one int id that callers read through getId.
 */
package org.brarivia.lj.comments;

public class Comment {
    private int id;

    public int getId() {
        return id;
    }
}

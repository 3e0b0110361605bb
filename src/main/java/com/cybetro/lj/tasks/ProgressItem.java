/*
 * Plain holder of public fields for a URL, HTML, position, size and path.
 */
package com.cybetro.lj.tasks;

public class ProgressItem {
    public String url;
    public String html;
    public int position;
    public int width;
    public int height;
    public String path;
}

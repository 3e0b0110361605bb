package nl.matshofman.saxrssreader;

import java.util.ArrayList;

/**
 * Replacement for the SAX RSS reader library (not served by any registry): a read feed's items.
 */
public class RssFeed {
    private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}

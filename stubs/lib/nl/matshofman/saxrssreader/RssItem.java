package nl.matshofman.saxrssreader;

import java.util.Date;

/**
 * Replacement for the SAX RSS reader library (not served by any registry): one item of a feed.
 */
public class RssItem {
    String title;
    String link;
    Date pubDate;
    String description;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /** Null when the item has no pubDate or it is not RFC 822. */
    public Date getPubDate() {
        return pubDate;
    }

    public String getDescription() {
        return description;
    }
}

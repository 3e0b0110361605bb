/*
 * One SAX handler buffers each element's text, resetting it at every start tag, and stores the
 * trimmed text into the open item's field at the end tag; elements outside an item are skipped, so
 * no channel data is kept.
 */
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Replacement for the SAX RSS reader library (not served by any registry): reads an RSS 2.0 feed
 * with the platform's SAX parser, keeping each item's title, link, pubDate and description.
 */
public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        InputStream in = url.openStream();
        try {
            RssFeed feed = new RssFeed();
            SAXParserFactory.newInstance().newSAXParser().parse(in, new Handler(feed));
            return feed;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            in.close();
        }
    }

    private static class Handler extends DefaultHandler {
        private final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        private final RssFeed feed;
        private final StringBuilder text = new StringBuilder();
        private RssItem item;

        Handler(RssFeed feed) {
            this.feed = feed;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("item".equals(qName)) {
                item = new RssItem();
                feed.getRssItems().add(item);
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            String value = text.toString().trim();
            if ("item".equals(qName)) {
                item = null;
            } else if ("title".equals(qName)) {
                item.title = value;
            } else if ("link".equals(qName)) {
                item.link = value;
            } else if ("description".equals(qName)) {
                item.description = value;
            } else if ("pubDate".equals(qName)) {
                try {
                    item.pubDate = rfc822.parse(value);
                } catch (ParseException e) {
                    // an unreadable date stays null
                }
            }
        }
    }
}

package org.brarivia.lj.xmlrpc.results;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.brarivia.lj.LJHelpers;
import org.brarivia.lj.LJRuntimeException;

/**
 * One entry of getevents. eventtime is the journal's "yyyy-MM-dd HH:mm:ss", read in the device's
 * time zone; event and subject may come as UTF-8 bytes.
 */
public class BlogEntry {
    private static final SimpleDateFormat EVENTTIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String permalink;
    private String subject;
    private String body;
    private Date date;

    public BlogEntry(Map map) {
        permalink = (String) map.get("url");
        subject = LJHelpers.toText(map.get("subject"));
        body = LJHelpers.toText(map.get("event"));
        try {
            date = LJHelpers.parseDate((String) map.get("eventtime"), EVENTTIME);
        } catch (ParseException e) {
            throw new LJRuntimeException(e.getMessage(), e);
        }
    }

    public String getPermalink() {
        return permalink;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return date;
    }
}

package org.brarivia.lj.xmlrpc.arguments;

import java.util.Calendar;
import java.util.Date;

public class PostEventArgument extends BaseArgument {

    public void setEvent(String event) {
        put("event", event);
    }

    public void setSubject(String subject) {
        put("subject", subject);
    }

    /**
     * The entry's time in the device's time zone, as year, mon (1-12), day, hour and min.
     */
    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        put("year", calendar.get(Calendar.YEAR));
        put("mon", calendar.get(Calendar.MONTH) + 1);
        put("day", calendar.get(Calendar.DAY_OF_MONTH));
        put("hour", calendar.get(Calendar.HOUR_OF_DAY));
        put("min", calendar.get(Calendar.MINUTE));
    }
}

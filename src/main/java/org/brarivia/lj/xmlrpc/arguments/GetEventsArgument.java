package org.brarivia.lj.xmlrpc.arguments;

import java.util.Locale;

public class GetEventsArgument extends BaseArgument {

    /** Sent as the lowercase name, e.g. "lastn". */
    public enum Type {
        DAY, LASTN
    }

    public void setUsejournal(String usejournal) {
        put("usejournal", usejournal);
    }

    public void setSelecttype(Type selecttype) {
        put("selecttype", selecttype.name().toLowerCase(Locale.US));
    }

    /** With LASTN: how many of the latest entries. */
    public void setHowmany(int howmany) {
        put("howmany", howmany);
    }

    public void setTruncate(boolean truncate) {
        put("truncate", truncate);
    }

    /** With DAY: the day's year, month (1-12) and day of month. */
    public void setYear(int year) {
        put("year", year);
    }

    public void setMonth(int month) {
        put("month", month);
    }

    public void setDay(int day) {
        put("day", day);
    }
}

package org.brarivia.lj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LJHelpers {

    /**
     * Parses the trimmed text; the format is locked while in use, so a shared one is safe.
     */
    public static Date parseDate(String date, SimpleDateFormat format) throws ParseException {
        synchronized (format) {
            return format.parse(date.trim());
        }
    }

    /**
     * The MD5 of the text's UTF-8 bytes as lowercase hex.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new LJRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The service sends text as a string, or as base64 bytes of UTF-8 when it holds non-ASCII.
     */
    public static String toText(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
}

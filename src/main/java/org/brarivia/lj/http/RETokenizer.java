package org.brarivia.lj.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Iterates the given group of each match of the pattern in the input, in order. With returnDelims
 * the text between matches (and before the first, after the last) is yielded too.
 */
public class RETokenizer implements Iterator<String> {
    private final Iterator<String> tokens;

    public RETokenizer(CharSequence input, String pattern, boolean returnDelims, int group) {
        List<String> list = new ArrayList<String>();
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        int end = 0;
        while (matcher.find()) {
            if (returnDelims && matcher.start() > end) {
                list.add(input.subSequence(end, matcher.start()).toString());
            }
            list.add(matcher.group(group));
            end = matcher.end();
        }
        if (returnDelims && end < input.length()) {
            list.add(input.subSequence(end, input.length()).toString());
        }
        tokens = list.iterator();
    }

    public boolean hasNext() {
        return tokens.hasNext();
    }

    public String next() {
        return tokens.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

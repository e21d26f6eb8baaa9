/*
 * Converts between event texts and lists of Java values. format writes a name and its fields
 * recursively through append. parse checks the outer Name(...) shape, then a fresh instance walks
 * the text with its pos cursor: fields reads a comma-separated list up to a closing character, and
 * field reads one string, nested sequence or bare word.
 */
package com.raldemex.services.scenario.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes event texts in the correlator's event syntax, Name(field, ...): strings in
 * double quotes with backslash escapes, integers (Long), floats (Double), true and false, and
 * sequences [field, ...] (List).
 */
public class EventSyntax
{
    private final String text;
    /**
     * Index of the next unread character; only parse's private instance advances it.
     */
    private int pos;

    private EventSyntax(String text)
    {
        this.text = text;
    }

    /**
     * Example: format("X", 7L, "a\"b", Arrays.asList(1L, 2L)) gives X(7,"a\"b",[1,2]).
     */
    public static String format(String name, Object... fields)
    {
        StringBuilder b = new StringBuilder(name).append('(');
        for (int i = 0; i < fields.length; i++)
            append(b.append(i == 0 ? "" : ","), fields[i]);
        return b.append(')').toString();
    }

    private static void append(StringBuilder b, Object field)
    {
        if (field instanceof String) {
            b.append('"');
            for (char c : ((String) field).toCharArray())
                b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : String.valueOf(c));
            b.append('"');
        } else if (field instanceof List) {
            b.append('[');
            List<?> list = (List<?>) field;
            for (int i = 0; i < list.size(); i++)
                append(b.append(i == 0 ? "" : ","), list.get(i));
            b.append(']');
        } else {
            // Numbers and booleans go through toString, so 5L is written as 5 and 1.5 as 1.5,
            // which parse reads back as a Long and a Double.
            b.append(field);
        }
    }

    /**
     * Returns the event's name followed by its fields.
     * @throws IllegalArgumentException when the text is not an event
     */
    public static List<Object> parse(String text)
    {
        EventSyntax p = new EventSyntax(text);
        List<Object> result = new ArrayList<Object>();
        int open = text.indexOf('(');
        // An open of 0 means an empty name and -1 means no parenthesis; only the last non-space
        // character is checked here, and fields checks the rest.
        if (open <= 0 || !text.trim().endsWith(")"))
            throw new IllegalArgumentException("Not an event: " + text);
        result.add(text.substring(0, open).trim());
        p.pos = open + 1;
        result.addAll(p.fields(')'));
        return result;
    }

    private List<Object> fields(char close)
    {
        List<Object> fields = new ArrayList<Object>();
        skipSpace();
        // An empty () or [] consumes its closing character and yields an empty list.
        if (peek() == close) {
            pos++;
            return fields;
        }
        while (true) {
            fields.add(field());
            skipSpace();
            char c = next();
            if (c == close)
                return fields;
            if (c != ',')
                throw new IllegalArgumentException("Expected , or " + close + " at " + (pos - 1) + " in " + text);
        }
    }

    private Object field()
    {
        skipSpace();
        char c = peek();
        if (c == '"') {
            pos++;
            StringBuilder b = new StringBuilder();
            for (char d = next(); d != '"'; d = next()) {
                if (d == '\\') {
                    d = next();
                    d = d == 'n' ? '\n' : d;
                }
                b.append(d);
            }
            return b.toString();
        }
        if (c == '[') {
            pos++;
            return fields(']');
        }
        int start = pos;
        // A bare word stops at a comma, a closing paren or bracket, or a plain space; other
        // whitespace stays in the word.
        while (pos < text.length() && ",)] ".indexOf(text.charAt(pos)) < 0)
            pos++;
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false"))
            return Boolean.valueOf(word);
        try {
            // The Object casts stop the conditional from promoting the Long to double; -12 gives
            // Long -12, 1.5 or 1e3 give a Double, and an empty word fails with
            // NumberFormatException.
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad field " + word + " in " + text);
        }
    }

    private void skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private char peek()
    {
        // Running off the end is reported as IllegalArgumentException, like any other malformed
        // text.
        if (pos >= text.length())
            throw new IllegalArgumentException("Unexpected end of " + text);
        return text.charAt(pos);
    }

    private char next()
    {
        char c = peek();
        pos++;
        return c;
    }
}

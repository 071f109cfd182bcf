/*
 * Inserts a JavaScript block into an HTML string. It first records where HTML comments lie, then
 * offers the document, a builder, one of c's patterns, the script tag and the comment ranges to a
 * fixed sequence of c.a and c.b calls. The first call that returns true leaves the result in the
 * builder. If none returns true, the script is put in front of the whole document.
 */
package com.iab.omid.library.supershipjp;

import com.iab.omid.library.supershipjp.utils.g;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ScriptInjector {
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        Pattern pattern = c.a;
        String scriptTag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        g.a(html, "HTML is null or empty");

        // Collect the [start, end] offsets of the HTML comments in the document.
        ArrayList commentRanges = new ArrayList<>();
        int length = html.length();
        int position = 0;
        while (position < length) {
            // The search is case-sensitive and resumes after each closed comment, so nested
            // openers inside a comment are skipped.
            int commentStart = html.indexOf("<!--", position);
            if (commentStart >= 0) {
                int commentEnd = html.indexOf("-->", commentStart);
                if (commentEnd >= 0) {
                    // The end offset is the index of "-->", not the index past it: for "<!--x-->"
                    // the range is {0, 5}, and the scan resumes at 8.
                    commentRanges.add(new int[]{commentStart, commentEnd});
                    position = commentEnd + 3;
                    continue;
                }
                // Unterminated comment runs to the end of the document.
                commentRanges.add(new int[]{commentStart, length});
            }
            position = length;
        }
        int[] dimensions = new int[2];
        dimensions[1] = 2;
        dimensions[0] = 0;
        // The int[0][2] array gives toArray an int[][] runtime type, so each stored pair comes
        // back as a row.
        int[][] ranges = (int[][]) commentRanges.toArray((int[][]) Array.newInstance(int.class, dimensions));

        int htmlLength = html.length();
        // Sized for the script tag plus the document, with 16 spare characters, so a single
        // insertion need not grow the buffer.
        int capacity = scriptTag.length() + htmlLength + 16;
        StringBuilder builder = new StringBuilder(capacity);
        // Try each injection point in turn; fall back to prepending the script.
        if (!c.b(html, builder, c.b, scriptTag, ranges) && !c.a(html, builder, c.a, scriptTag, ranges)
                && !c.b(html, builder, c.d, scriptTag, ranges) && !c.a(html, builder, c.c, scriptTag, ranges)
                && !c.b(html, builder, c.f, scriptTag, ranges) && !c.a(html, builder, c.e, scriptTag, ranges)
                && !c.a(html, builder, c.g, scriptTag, ranges)) {
            // On this path the builder's contents are ignored and the original HTML follows the
            // script unchanged.
            return scriptTag.concat(html);
        }
        return builder.toString();
    }
}

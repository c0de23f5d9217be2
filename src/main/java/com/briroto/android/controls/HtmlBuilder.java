/*
 * Builds HTML text in an internal StringBuilder through chained calls, then turns it into a styled
 * Spanned with Html.fromHtml. markMatches fills a per-character mask showing where a search term
 * occurs, ignoring case: either at the start of the text or right after one of the given prefix
 * characters. appendHighlighted walks text with such a mask and wraps each marked run in a colored
 * font tag. Plain text goes through appendEscaped, while the open and close methods emit raw tags,
 * so callers must pair them.
 */
package com.briroto.android.controls;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

class HtmlBuilder {

    /**
     * With marks null this returns on the first hit. Otherwise it records every hit and returns
     * whether any was found. Example: text "a-bc", term "bc", versionVec {'-'}: "-bc" is found at
     * 1, and marks 2 and 3 are set but not the prefix character.
     */
    static boolean markMatches(String text, boolean[] marks, String term, char[] versionVec) {
        // See if any parts of the given text matches the term or a version of it
        text = text.toLowerCase();
        term = term.toLowerCase();
        final int termLen = term.length();
        boolean result = false;
        if (text.startsWith(term)) {
            if (marks != null) {
                for (int ix = 0; ix < termLen; ++ix) {
                    marks[ix] = true;
                }
                result = true;
            } else {
                return true;
            }
        }
        if (null != versionVec) {
            final int numVersions = versionVec.length;
            for (int ix = 0; ix < numVersions; ++ix) {
                final String versionTerm = versionVec[ix] + term;
                final int versionLabelLen = versionTerm.length();
                int startPos = 0;
                int matchPos = text.indexOf(versionTerm, startPos);
                while (matchPos >= 0) {
                    if (marks != null) {
                        for (int ix2 = 1; ix2 < versionLabelLen; ++ix2) {
                            marks[matchPos + ix2] = true;
                        }
                        // The search resumes after the whole match, so overlapping occurrences are
                        // not marked.
                        startPos = matchPos + versionLabelLen;
                        result = true;
                    } else {
                        return true;
                    }
                    matchPos = text.indexOf(versionTerm, startPos);
                }
            }
        }
        return result;
    }

    private StringBuilder builder = new StringBuilder();

    /**
     * Only the first min(text length, marks length) characters are written.
     */
    HtmlBuilder appendHighlighted(String text, boolean[] marks) {
        // Safety, enforce appropriate length
        final int marksLen = Math.min(text.length(), marks.length);
        // Scan marks
        final StringBuilder sb = new StringBuilder(marksLen);
        boolean current = false;
        for (int ix = 0; ix < marksLen; ++ix) {
            final boolean mark = marks[ix];
            // On each change of mark state, the pending run in sb is flushed escaped before the
            // tag opens or closes, so tags always fall between runs.
            if (mark && !current) {
                if (sb.length() > 0) {
                    appendEscaped(sb.toString());
                    sb.setLength(0);
                }
                current = true;
                openFontColor(Color.rgb(218, 29, 93));
            } else if (!mark && current) {
                if (sb.length() > 0) {
                    appendEscaped(sb.toString());
                    sb.setLength(0);
                }
                current = false;
                closeFontColor();
            }
            sb.append(text.charAt(ix));
        }
        if (sb.length() > 0) {
            appendEscaped(sb.toString());
            sb.setLength(0);
        }
        // Closes the tag when the text ends inside a marked run.
        if (current) {
            closeFontColor();
        }
        return this;
    }

    HtmlBuilder openFontColor(int color) {
        // Writes #AARRGGBB with alpha first. Color.rgb sets alpha to 255, so the highlight becomes
        // FF followed by its RGB.
        builder.append(String.format("<font color=\"#%02X%02X%02X%02X\">", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
        return this;
    }

    HtmlBuilder appendChar(char ch) {
        return appendEscaped(String.valueOf(ch));
    }

    HtmlBuilder appendInt(int val) {
        builder.append(val);
        return this;
    }

    HtmlBuilder appendEscaped(String val) {
        // Encoding comes before the newline replacement, so the inserted <br> tags stay unescaped.
        builder.append(TextUtils.htmlEncode(val).replace("\n", "<br>"));
        return this;
    }

    HtmlBuilder openBold() {
        builder.append("<b>");
        return this;
    }

    HtmlBuilder closeBold() {
        builder.append("</b>");
        return this;
    }

    HtmlBuilder closeFontColor() {
        builder.append("</font>");
        return this;
    }

    int length() {
        return builder.length();
    }

    HtmlBuilder clear() {
        builder.setLength(0);
        return this;
    }

    Spanned toSpanned() {
        return Html.fromHtml(builder.toString());
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}

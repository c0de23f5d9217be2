/*
 * Splits a char array into JSON-style tokens one at a time, and reuses one JsonToken that holds a
 * type code and the start and end indexes of the current token in the shared buffer. init sets the
 * buffer, the cursor and the limit. Each readToken call then skips whitespace, reads the first
 * character and hands off to a string, number, keyword or comment scanner, and leaves the cursor
 * just past the token. All scanners move the same position field, and nextChar returns '\0' at the
 * limit so they stop there. A failed scan gives type 15 and readToken returns false.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class JsonTokener implements GCommon {
    /**
     * Shared with token._buffer so that the token's start and end indexes point into this same
     * array.
     */
    private char[] buffer;
    /**
     * Exclusive end of scanning, compared against position; it is set directly from init's size
     * argument.
     */
    private int limit;
    /**
     * Cursor shared by every scanner; each one leaves it on the first character it did not
     * consume.
     */
    private int position;
    /**
     * One instance is overwritten by every readToken call, so callers must read its fields before
     * asking for the next token.
     */
    private JsonToken token = new JsonToken();

    /**
     * The keyword's leading letter has already been consumed by nextChar when matchLiteral
     * compares these characters at the cursor.
     */
    private String trueLiteral = Helpers.staticString("rue");
    private String falseLiteral = Helpers.staticString("alse");
    private String nullLiteral = Helpers.staticString("ull");

    /**
     * Must run before readToken or getCurrentChar, since both index buffer, which stays null until
     * this is called.
     */
    public void init(char[] buffer, int offset, int size) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = size;
        this.token._buffer = buffer;
    }

    /**
     * Reads without advancing and without a limit check, so it is only valid while position is
     * below limit.
     */
    public char getCurrentChar() {
        return this.buffer[this.position];
    }

    public JsonToken getToken() {
        return this.token;
    }

    /**
     * Returns false and sets type 15 when the first character starts no known token or when its
     * scanner fails; _start and _end are set in both cases.
     */
    public boolean readToken() {
        boolean success = true;
        char current = 0;

        this.skipSpaces();
        // Set after whitespace is skipped, so the span excludes leading blanks.
        this.token._start = this.position;

        // nextChar consumes the first character, so each scanner starts one past it.
        switch (current = this.nextChar()) {
            // Reached at the limit, because nextChar returns '\0' there, and also for a literal
            // NUL in the buffer.
            case '\0':
                this.token._type = 1;
                break;
            case '{':
                this.token._type = 2;
                break;
            case '}':
                this.token._type = 3;
                break;
            case '[':
                this.token._type = 4;
                break;
            case ']':
                this.token._type = 5;
                break;
            case ',':
                this.token._type = 12;
                break;
            case ':':
                this.token._type = 13;
                break;
            // The span includes both quotes; for "a\"b" readString steps over the escaped quote
            // and stops at the closing one.
            case '"':
                this.token._type = 6;
                success = this.readString();
                break;
            // A leading digit or '-' starts a number; readNumber may change the type from 7 to 8.
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
                this.token._type = 7;
                this.readNumber();
                break;
            // For "true", the 't' has been consumed and matchLiteral checks the next 3 characters;
            // a failure leaves the cursor just after 't'.
            case 't':
                this.token._type = 9;
                success = this.matchLiteral(this.trueLiteral, 3);
                break;
            case 'f':
                this.token._type = 10;
                success = this.matchLiteral(this.falseLiteral, 4);
                break;
            case 'n':
                this.token._type = 11;
                success = this.matchLiteral(this.nullLiteral, 3);
                break;
            // Comments come back as tokens of type 14, so a caller that wants to ignore them has
            // to skip them.
            case '/':
                this.token._type = 14;
                success = this.skipComment();
                break;
            default:
                success = false;
        }

        // Overwrites whatever type the matching case set, so a failed token always reports 15.
        if (!success) {
            this.token._type = 15;
        }

        // Exclusive end: for "[1]" the first call gives start 0 and end 1.
        this.token._end = this.position;

        return success;
    }

    /**
     * Only space, tab, CR and LF count as whitespace; the loop stops at the limit or at the first
     * other character.
     */
    public void skipSpaces() {
        while (this.position != this.limit) {
            char ch = this.buffer[this.position];

            if (ch == ' ' ||
                ch == '\t' ||
                ch == '\r' ||
                ch == '\n') {
                this.position++;
            } else {
                break;
            }
        }
    }

    /**
     * Plain equality test against a fixed set of characters; the five-character overload is the
     * one readNumber uses.
     */
    public static boolean within(char ch, char l1, char l2, char l3, char l4) {
        return (ch == l1) ||
               (ch == l2) ||
               (ch == l3) ||
               (ch == l4);
    }

    public static boolean within(char ch, char l1, char l2, char l3, char l4, char l5) {
        return (ch == l1) ||
               (ch == l2) ||
               (ch == l3) ||
               (ch == l4) ||
               (ch == l5);
    }

    /**
     * The '/' is already consumed; the next character must be '*' or '/', or the token fails with
     * the cursor one past it.
     */
    private boolean skipComment() {
        char ch = this.nextChar();

        if (ch == '*') {
            return this.skipBlockComment();
        } else if (ch == '/') {
            return this.skipLineComment();
        }

        return false;
    }

    private boolean skipBlockComment() {
        boolean success = false;
        char ch = 0;

        while (this.position != this.limit) {
            ch = this.nextChar();

            // Peeking at buffer[position] needs its own limit check, because the preceding
            // nextChar() advanced position. When '*' is the last char, position equals limit here.
            if ((ch == '*') && (this.position != this.limit) && (this.buffer[this.position] == '/')) {
                break;
            }
        }

        // After a break the cursor sits on '/', which this consumes; after running out, nextChar
        // returns '\0' and the result stays false.
        if (this.nextChar() == '/') {
            success = true;
        }

        return success;
    }

    /**
     * Consumes the ending CR or LF as well; reaching the limit without one still returns true.
     */
    private boolean skipLineComment() {
        while (this.position != this.limit) {
            char ch = this.nextChar();
            if (ch == '\r' || ch == '\n') {
                break;
            }
        }

        return true;
    }

    /**
     * The first digit or '-' was consumed by readToken; this consumes further digits and any of
     * '.', 'e', 'E', '+', '-'. For "-12.5," the '.' sets type 8 and the scan stops at ','.
     */
    private void readNumber() {
        while (this.position != this.limit) {
            char ch = this.buffer[this.position];

            // Any non-digit that is not one of the five number characters ends the number without
            // being consumed.
            if (ch < '0' || ch > '9') {
                if (JsonTokener.within(ch, '.', 'e', 'E', '+', '-')) {
                    this.token._type = 8;
                } else {
                    break;
                }
            }

            this.position++;
        }
    }

    /**
     * Returns true only if a closing quote was consumed; an empty buffer after the opening quote
     * leaves ch at 0, which gives false.
     */
    private boolean readString() {
        char ch = 0;

        while (this.position != this.limit) {
            ch = this.nextChar();

            // A backslash makes the next character, a quote included, get skipped without a check.
            if (ch == '\\') {
                this.nextChar();
            } else if (ch == '"') {
                break;
            }
        }

        // ch is the last character read; a trailing backslash at the limit leaves it as '\\', so
        // the result is false.
        return (ch == '"');
    }

    /**
     * Returns '\0' without moving at the limit, which lets every caller treat the end as an
     * ordinary character.
     */
    private char nextChar() {
        if (this.position == this.limit) {
            return '\0';
        }

        return this.buffer[this.position++];
    }

    /**
     * length gives how many of literal's characters are compared.
     */
    private boolean matchLiteral(String literal, int length) {
        char[] chars = literal.toCharArray();

        // Fails without reading if fewer than length characters remain, so the indexed reads below
        // stay inside the limit.
        if ((this.limit - this.position) < length) {
            return false;
        }

        // Compares from the last character back to the first; the order does not change the
        // result.
        int index = length;
        while (--index >= 0) {
            if (this.buffer[this.position + index] != chars[index]) {
                return false;
            }
        }

        // Advances only after a full match; on a mismatch the cursor stays where it was.
        this.position += length;

        return true;
    }
}

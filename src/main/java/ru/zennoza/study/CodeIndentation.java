/*
 * Computes Python-style indentation for edited code: the whitespace to insert after a newline, and
 * how much leading indentation one dedent may remove, using a four-space step.
 */
package ru.zennoza.study;

final class CodeIndentation {
    private static final String STEP = "    ";

    private CodeIndentation() {}

    static String step() {
        return STEP;
    }

    static int lineStart(CharSequence code, int cursor) {
        // Clamps the cursor to the text length, then walks back to just after the previous
        // newline, or to 0 on the first line.
        int position = Math.min(cursor, code.length());
        while (position > 0 && code.charAt(position - 1) != '\n') position--;
        return position;
    }

    static String afterNewline(CharSequence code, int cursor) {
        int start = lineStart(code, cursor);
        int content = start;
        // Copies the line's leading spaces and tabs up to the cursor. One step is added when the
        // rest before the cursor ends a block header, so "    if x:  # note" gives eight spaces.
        while (content < cursor && (code.charAt(content) == ' ' || code.charAt(content) == '\t')) {
            content++;
        }
        String indentation = code.subSequence(start, content).toString();
        String beforeCursor = code.subSequence(content, cursor).toString();
        return indentation + (endsWithBlockColon(beforeCursor) ? STEP : "");
    }

    /**
     * Skips quoted text, honouring backslash escapes inside quotes, and drops everything from a
     * '#' outside quotes before checking the trimmed end for a colon.
     */
    private static boolean endsWithBlockColon(String text) {
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == quote) quote = 0;
            } else if (value == '\'' || value == '"') {
                quote = value;
            } else if (value == '#') {
                text = text.substring(0, index);
                break;
            }
        }
        return text.trim().endsWith(":");
    }

    static int removableIndent(CharSequence code, int lineStart) {
        // Returns 0 at or past the end, 1 for a leading tab, and otherwise the number of leading
        // spaces, capped at the step width.
        if (lineStart >= code.length()) return 0;
        if (code.charAt(lineStart) == '\t') return 1;
        int count = 0;
        while (count < STEP.length()
                && lineStart + count < code.length()
                && code.charAt(lineStart + count) == ' ') {
            count++;
        }
        return count;
    }
}

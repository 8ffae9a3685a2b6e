/*
 * Stateless Python lexing and completion helpers for the editor. tokenize makes one left-to-right
 * pass that splits text into comment, string, number and word tokens. It classifies words against
 * fixed keyword, constant and builtin sets and marks a name FUNCTION when '(' follows it. complete
 * finds the word around the caret and returns nothing inside strings or comments. Otherwise it
 * offers up to six deduplicated suggestions, with names from the user's own code first and then
 * entries from STANDARD. All offsets are character indices into the given text, with end
 * exclusive.
 */
package ru.zennoza.study;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PythonEditorSupport {
    /**
     * IDENTIFIER is for ordinary names; the editor gives it no colour, and complete draws own-code
     * suggestions from IDENTIFIER and FUNCTION tokens.
     */
    enum Kind { KEYWORD, CONSTANT, BUILTIN, FUNCTION, STRING, COMMENT, NUMBER, IDENTIFIER }

    static final class Token {
        final int start, end; final Kind kind;
        Token(int start, int end, Kind kind) { this.start = start; this.end = end; this.kind = kind; }
    }

    /**
     * call marks entries that get '()' appended on insertion when no '(' already follows.
     */
    static final class Suggestion {
        final String label, detail; final boolean call;
        Suggestion(String label, String detail, boolean call) { this.label = label; this.detail = detail; this.call = call; }
    }

    /**
     * start..end is the whole identifier around the caret that a chosen suggestion replaces, and
     * it may extend past the caret.
     */
    static final class Completion {
        final int start, end; final List<Suggestion> suggestions;
        Completion(int start, int end, List<Suggestion> suggestions) { this.start = start; this.end = end; this.suggestions = suggestions; }
    }

    /**
     * Word classification checks these sets in the order keywords, constants, builtins, so a word
     * in several sets gets the first kind. Matching is case-sensitive.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
        "and", "as", "assert", "async", "await", "break", "case", "class", "continue", "def", "del",
        "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda",
        "match", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield"
    ));
    private static final Set<String> CONSTANTS = new HashSet<>(Arrays.asList("True", "False", "None"));
    private static final Set<String> BUILTINS = new HashSet<>(Arrays.asList(
        "abs", "all", "any", "bool", "dict", "enumerate", "filter", "float", "input", "int", "len", "list",
        "map", "max", "min", "open", "print", "range", "round", "set", "sorted", "str", "sum", "tuple", "type", "zip"
    ));
    /**
     * This list order is the order in which standard suggestions follow the user's own names. With
     * prefix 'i', STANDARD alone yields input, int, if, import, in.
     */
    private static final List<Suggestion> STANDARD = Arrays.asList(
        new Suggestion("print", "Вывести значение на экран", true),
        new Suggestion("input", "Чтение строки из входных данных", true),
        new Suggestion("range", "Последовательность чисел для цикла", true),
        new Suggestion("len", "Количество элементов", true),
        new Suggestion("int", "Преобразовать в целое число", true),
        new Suggestion("float", "Преобразовать в вещественное число", true),
        new Suggestion("str", "Преобразовать в строку", true),
        new Suggestion("sum", "Сумма элементов", true),
        new Suggestion("min", "Минимальное значение", true),
        new Suggestion("max", "Максимальное значение", true),
        new Suggestion("sorted", "Отсортировать элементы", true),
        new Suggestion("enumerate", "Индекс и элемент последовательности", true),
        new Suggestion("zip", "Объединить последовательности по позициям", true),
        new Suggestion("abs", "Модуль числа", true),
        new Suggestion("round", "Округлить число", true),
        new Suggestion("list", "Создать список", true),
        new Suggestion("dict", "Создать словарь", true),
        new Suggestion("set", "Создать множество", true),
        new Suggestion("tuple", "Создать кортеж", true),
        new Suggestion("if", "Условие · if условие:", false),
        new Suggestion("elif", "Следующее условие", false),
        new Suggestion("else", "Ветка без условия", false),
        new Suggestion("for", "Цикл по элементам", false),
        new Suggestion("while", "Цикл с условием", false),
        new Suggestion("def", "Определить функцию", false),
        new Suggestion("return", "Вернуть значение из функции", false),
        new Suggestion("import", "Подключить модуль", false),
        new Suggestion("from", "Импорт из модуля", false),
        new Suggestion("in", "Проверка вхождения или цикл", false),
        new Suggestion("and", "Логическое И", false),
        new Suggestion("or", "Логическое ИЛИ", false),
        new Suggestion("not", "Логическое НЕ", false),
        new Suggestion("True", "Истина", false),
        new Suggestion("False", "Ложь", false),
        new Suggestion("None", "Отсутствие значения", false),
        new Suggestion("pass", "Пустой блок", false),
        new Suggestion("break", "Выйти из цикла", false),
        new Suggestion("continue", "Следующая итерация цикла", false)
    );

    private PythonEditorSupport() {}

    static List<Token> tokenize(CharSequence text) {
        List<Token> tokens = new ArrayList<>(); int length = text.length();
        // Every branch sets end beyond index, so the loop always advances; characters that start
        // no token are skipped one at a time.
        for (int index = 0; index < length;) {
            char current = text.charAt(index); int end;
            if (current == '#') {
                // A comment runs up to the newline, and the newline is not part of the token.
                for (end = index + 1; end < length && text.charAt(end) != '\n'; end++) {}
                tokens.add(new Token(index, end, Kind.COMMENT));
            } else if (current == '\'' || current == '"') {
                // Three identical quotes open a triple-quoted string. Two quotes followed by any
                // other character are not triple, so they become an empty two-character string.
                boolean triple = index + 2 < length && text.charAt(index + 1) == current
                    && text.charAt(index + 2) == current;
                end = index + (triple ? 3 : 1);
                // A backslash skips the next character, so an escaped quote does not close the
                // string. An unclosed single-quoted string stops before the newline, while an
                // unclosed triple-quoted one runs to the end of the text.
                while (end < length) {
                    char character = text.charAt(end);
                    if (character == '\\') end = Math.min(end + 2, length);
                    else if (triple && end + 2 < length && text.charAt(end) == current
                        && text.charAt(end + 1) == current && text.charAt(end + 2) == current) { end += 3; break; }
                    else if (!triple && character == current) { end++; break; }
                    else if (!triple && character == '\n') break;
                    else end++;
                }
                tokens.add(new Token(index, end, Kind.STRING));
            } else if (Character.isDigit(current)) {
                // Starting at a digit, letters, digits, underscores and dots are all absorbed, so
                // 1_000.5e3 and 0x1F each form one NUMBER token.
                for (end = index + 1; end < length && (Character.isLetterOrDigit(text.charAt(end))
                    || text.charAt(end) == '_' || text.charAt(end) == '.'); end++) {}
                tokens.add(new Token(index, end, Kind.NUMBER));
            } else if (identifierStart(current)) {
                for (end = index + 1; end < length && identifierPart(text.charAt(end)); end++) {}
                String word = text.subSequence(index, end).toString();
                tokens.add(new Token(index, end, KEYWORDS.contains(word) ? Kind.KEYWORD
                    : CONSTANTS.contains(word) ? Kind.CONSTANT : BUILTINS.contains(word) ? Kind.BUILTIN
                    : followedByCall(text, end) ? Kind.FUNCTION : Kind.IDENTIFIER));
            } else end = index + 1;
            index = end;
        }
        return tokens;
    }

    static Completion complete(CharSequence text, int caret) {
        // The caret is clamped into range. start scans back and end scans forward over identifier
        // characters, but only start..caret forms the prefix.
        caret = Math.max(0, Math.min(caret, text.length())); int start = caret;
        while (start > 0 && identifierPart(text.charAt(start - 1))) start--;
        int end = caret;
        while (end < text.length() && identifierPart(text.charAt(end))) end++;
        List<Suggestion> result = new ArrayList<>();
        // With no identifier character just before the caret there is no prefix, and the list
        // stays empty.
        if (start == caret) return new Completion(start, end, result);
        String prefix = text.subSequence(start, caret).toString();
        // Autocompletion must not interfere while writing inside a literal or a comment.
        for (Token token : tokenize(text)) {
            // The <= end bound covers a caret right at the end of a comment or an unterminated
            // string, where token.end equals the caret.
            if ((token.kind == Kind.STRING || token.kind == Kind.COMMENT)
                && caret > token.start && caret <= token.end) return new Completion(start, end, result);
        }
        // seen keeps insertion order and removes duplicates across both sources. A name used many
        // times, or present both in the code and in STANDARD, therefore appears once.
        Set<String> seen = new LinkedHashSet<>();
        for (Token token : tokenize(text)) {
            if (token.kind != Kind.IDENTIFIER && token.kind != Kind.FUNCTION) continue;
            String label = text.subSequence(token.start, token.end).toString();
            // The word being typed is itself a token equal to the prefix, so it is skipped. With
            // the caret after 'pri' inside 'print', the full token 'print' still qualifies.
            if (label.startsWith(prefix) && !label.equals(prefix) && seen.add(label)) {
                result.add(new Suggestion(label, "Имя из твоего кода", token.kind == Kind.FUNCTION));
                if (result.size() == 6) return new Completion(start, end, result);
            }
        }
        for (Suggestion suggestion : STANDARD) {
            // An exact match is normally skipped, except a callable entry not already followed by
            // '('. For example, typing print offers print, and accepting it adds the parentheses.
            // seen.add is evaluated last, so only entries that pass the prefix tests are recorded.
            boolean exactFunction = suggestion.call && suggestion.label.equals(prefix);
            if (!suggestion.label.startsWith(prefix) || (suggestion.label.equals(prefix)
                && !(exactFunction && (end == text.length() || text.charAt(end) != '('))) || !seen.add(suggestion.label)) continue;
            result.add(suggestion);
            if (result.size() == 6) break;
        }
        return new Completion(start, end, result);
    }

    /**
     * Character.isLetter accepts any Unicode letter, so names in non-Latin scripts count as
     * identifiers.
     */
    private static boolean identifierStart(char character) { return character == '_' || Character.isLetter(character); }
    private static boolean identifierPart(char character) { return identifierStart(character) || Character.isDigit(character); }

    /**
     * Spaces and tabs may separate a name from its '(', so 'foo (' still marks foo as a call; a
     * newline between them does not.
     */
    private static boolean followedByCall(CharSequence text, int position) {
        while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) position++;
        return position < text.length() && text.charAt(position) == '(';
    }
}

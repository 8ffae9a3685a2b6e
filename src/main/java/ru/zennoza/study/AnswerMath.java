/*
 * Decides whether a typed answer matches a correct answer. It tries three checks in order: equal
 * normalized text, equal decimal values, and, if allowed, the answer evaluated as arithmetic.
 * evaluate runs a recursive-descent Parser whose methods share a cursor pos and a nesting counter
 * depth over one normalized string.
 */
package ru.zennoza.study;

import java.math.BigDecimal;
import java.util.Locale;

final class AnswerMath {
    static boolean matches(String raw, String correct, boolean allowExpr) {
        String answer = normalize(raw);
        String right = normalize(correct);
        if (answer.equals(right)) return true;
        try {
            // compareTo ignores scale, so "2.50" matches "2.5" even though the normalized strings
            // differ.
            if (new BigDecimal(answer).compareTo(new BigDecimal(right)) == 0) return true;
        } catch (NumberFormatException ex) {
            // not both plain numbers; fall through to expression check
        }
        if (!allowExpr) return false;
        try {
            // A non-numeric correct answer throws NumberFormatException here, which the
            // IllegalArgumentException handler below turns into false.
            double expected = new BigDecimal(right).doubleValue();
            double actual = evaluate(answer);
            // The absolute tolerance accepts "1/3" against "0.3333333333", whose difference is
            // about 3.3e-11.
            return Double.isFinite(expected) && Math.abs(actual - expected) <= 1e-9;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static String normalize(String raw) {
        // All whitespace is removed and a comma becomes the decimal point, so "1 , 5" reads as
        // "1.5". Typographic minus, multiplication and division signs become ASCII operators.
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "")
                .replace(',', '.').replace('\u2212', '-').replace('\u00D7', '*')
                .replace('\u00B7', '*').replace('\u00F7', '/');
    }

    static double evaluate(String raw) {
        String text = normalize(raw);
        if (text.isEmpty() || text.length() > 128) {
            throw new IllegalArgumentException("Expression length");
        }
        Parser parser = new Parser(text);
        double value = parser.sum();
        // The parser stops at the first character it cannot use, so trailing input such as the
        // bracket in "2)" is caught only by this check.
        if (parser.pos != text.length() || !Double.isFinite(value)) {
            throw new IllegalArgumentException("Invalid expression");
        }
        return value;
    }

    private static final class Parser {
        final String text;
        int pos;
        int depth;

        Parser(String text) {
            this.text = text;
        }

        boolean take(char expected) {
            if (pos < text.length() && text.charAt(pos) == expected) {
                pos++;
                return true;
            }
            return false;
        }

        double sum() {
            double result = product();
            for (;;) {
                if (take('+')) result += product();
                else if (take('-')) result -= product();
                else return result;
            }
        }

        double product() {
            double result = unary();
            for (;;) {
                if (take('*')) result *= unary();
                else if (take('/')) {
                    double right = unary();
                    // A zero divisor is rejected rather than yielding an infinity.
                    if (right == 0) throw new IllegalArgumentException("Division by zero");
                    result /= right;
                } else return result;
            }
        }

        double unary() {
            depth++;
            // depth grows with every nested sign, root and bracket, because brackets recurse back
            // through unary, so it bounds recursion depth.
            if (depth > 32) throw new IllegalArgumentException("Too deep");
            double result;
            // Signs bind looser than ^, so "-2^2" gives -4.
            if (take('+')) result = unary();
            else if (take('-')) result = -unary();
            else if (take('\u221A')) result = Math.sqrt(unary());
            else result = power();
            depth--;
            return result;
        }

        double power() {
            double base = atom();
            if (take('^')) {
                // The exponent is parsed through unary, making ^ right-associative: "2^3^2" is 2^9
                // = 512. It also admits "2^-1".
                double exp = unary();
                if (Math.abs(exp) > 12 || exp != Math.rint(exp)) throw new IllegalArgumentException("Exponent");
                return Math.pow(base, exp);
            }
            return base;
        }

        double atom() {
            if (take('(')) {
                double value = sum();
                if (!take(')')) throw new IllegalArgumentException("Closing bracket");
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            if (start == pos) throw new IllegalArgumentException("Number expected");
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}

/*
 * Turns HTML text into styled text for display and draws inline fractions as a numerator stacked
 * over a denominator. html escapes stray '<' characters, rewrites pre blocks through pre and
 * parses the result with Html.fromHtml. It then runs MathFractions.find on the parsed plain text
 * and covers each fraction with a FractionSpan, unless the range overlaps superscript, subscript
 * or monospace styling. FractionSpan measures and draws the two sides in a smaller paint around a
 * bar raised above the baseline. answer separately formats a raw numeric answer for display.
 */
package ru.zennoza.study;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MathText {
    static CharSequence html(String html) {
        // A '<' that is not followed by a letter, '/' or '!' cannot start a tag, so in "a<b" it is
        // escaped and shown as text rather than read as markup.
        String normalized = pre(html == null ? "" : html.replaceAll("<(?![a-zA-Z/!])", "&lt;"));
        SpannableStringBuilder result = new SpannableStringBuilder(Html.fromHtml(normalized, Html.FROM_HTML_MODE_COMPACT));
        // pre() has already replaced every closed pre block, so this check only sees code tags or
        // a pre with no closing tag; such text gets no fraction spans at all.
        if (normalized.contains("<code") || normalized.contains("<pre")) return result;
        // The offsets from find index the parsed text, which is the same text the spans are set
        // on.
        for (MathFractions.Fraction fraction : MathFractions.find(result.toString())) {
            if (styled(result, fraction.start, fraction.end)) continue;
            result.setSpan(new FractionSpan(fraction.top, fraction.bottom), fraction.start, fraction.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    static String pre(String html) {
        if (!html.contains("<pre")) return html;
        // DOTALL lets the lazy group cross line breaks; each block becomes tt text with spaces
        // kept as &nbsp; and newlines as <br>, because HTML parsing collapses both.
        Pattern block = Pattern.compile("<pre[^>]*>(.*?)</pre>", Pattern.DOTALL);
        Matcher matcher = block.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops '$' and '\' inside the block from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement("<br><tt>"
                    + matcher.group(1).replace("\r", "").replace(" ", "&nbsp;").replace("\n", "<br>")
                    + "</tt><br>"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static String answer(String raw) {
        String value = raw == null ? "" : raw.trim();
        // Only a plain decimal with a dot is reformatted: "-3.5" becomes "3,5" led by the minus
        // character U+2212, while "1/2" or "3,5" are only trimmed.
        if (value.matches("-?\\d+(?:\\.\\d+)?"))
            value = value.replaceFirst("\\.", ",").replaceFirst("^-", "\u2212");
        return value;
    }

    /**
     * True when any superscript, subscript or monospace span touches the range, such as the tt
     * text from pre, so exponents and code are not redrawn as fractions.
     */
    private static boolean styled(Spanned text, int start, int end) {
        if (text.getSpans(start, end, SuperscriptSpan.class).length > 0) return true;
        if (text.getSpans(start, end, SubscriptSpan.class).length > 0) return true;
        for (TypefaceSpan span : text.getSpans(start, end, TypefaceSpan.class))
            if ("monospace".equals(span.getFamily())) return true;
        return false;
    }

    static final class FractionSpan extends ReplacementSpan {
        private final String top, bottom;
        FractionSpan(String top, String bottom) { this.top = top; this.bottom = bottom; }
        /**
         * Copies the line's paint at 85% size and falls back to the default typeface when none is
         * set.
         */
        private static TextPaint small(Paint source) {
            TextPaint result = new TextPaint(source);
            result.setTextSize(source.getTextSize() * 0.85f);
            result.setTypeface(source.getTypeface() == null ? Typeface.DEFAULT : source.getTypeface());
            return result;
        }
        /**
         * axis is the bar height above the baseline, gap is the space between the bar and each
         * side, and pad is the side margin; all scale with text size, so at size 20 they are 6,
         * 2.4 and 3.
         */
        private static float axis(Paint paint) { return paint.getTextSize() * 0.30f; }
        private static float gap(Paint paint) { return paint.getTextSize() * 0.12f; }
        private static float pad(Paint paint) { return paint.getTextSize() * 0.15f; }

        @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            TextPaint fraction = small(paint);
            float width = Math.max(fraction.measureText(top), fraction.measureText(bottom));
            if (metrics != null) {
                Paint.FontMetricsInt base = paint.getFontMetricsInt(), part = fraction.getFontMetricsInt();
                // Extends the line metrics so the stack fits: the numerator ends gap above the bar
                // and rises by its full ascent, and the denominator starts gap below it; the
                // metrics only grow beyond the base font's.
                int top = Math.round(-axis(paint) - gap(paint) - part.descent + part.ascent);
                int bottom = Math.round(-axis(paint) + gap(paint) - part.ascent + part.descent);
                metrics.ascent = Math.min(base.ascent, top); metrics.top = Math.min(base.top, top);
                metrics.descent = Math.max(base.descent, bottom); metrics.bottom = Math.max(base.bottom, bottom);
                metrics.leading = base.leading;
            }
            // The width is the wider side plus padding on both ends, e.g. sides of 10 and 14 px at
            // size 20 give 14 + 6 = 20.
            return Math.round(width + pad(paint) * 2f);
        }

        @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            TextPaint fraction = small(paint); Paint.FontMetricsInt metrics = fraction.getFontMetricsInt();
            float topWidth = fraction.measureText(this.top), bottomWidth = fraction.measureText(this.bottom);
            float width = Math.max(topWidth, bottomWidth), padding = pad(paint), center = y - axis(paint);
            // Each side is centred within the wider width; the numerator baseline sits its descent
            // plus gap above the bar, and the denominator baseline sits its ascent plus gap below
            // it.
            canvas.drawText(this.top, x + padding + (width - topWidth) / 2f, center - gap(paint) - metrics.descent, fraction);
            canvas.drawText(this.bottom, x + padding + (width - bottomWidth) / 2f, center + gap(paint) - metrics.ascent, fraction);
            Paint stroke = new Paint(paint); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(Math.max(1f, paint.getTextSize() * 0.06f));
            // The bar reaches half the padding past the text on each side and is at least 1 px
            // thick.
            canvas.drawLine(x + padding * 0.5f, center, x + padding * 1.5f + width, center, stroke);
        }
    }
    private MathText() {}
}

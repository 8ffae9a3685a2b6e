/*
 * Turns an EditText into a Python editor with syntax colouring and a row of tappable completion
 * chips. Every text, selection or focus change goes through schedule, which debounces a single
 * refresh runnable by 70 ms. That refresh recolours the text from PythonEditorSupport.tokenize and
 * rebuilds the chips from PythonEditorSupport.complete. Suggestions appear only after
 * setSuggestionContainer supplies a LinearLayout, and a pending refresh is cancelled when the view
 * leaves its window. Theme colours are fixed once in the constructor from the dark flag.
 */
package ru.zennoza.study;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PythonCodeEditor extends EditText {
    private final boolean darkTheme;
    /**
     * Per-theme ARGB colours are chosen once in the constructor; color maps each token kind to one
     * of them, and the suggestion row reuses BUILTIN, KEYWORD and COMMENT for its text.
     */
    private final int KEYWORD, CONSTANT, BUILTIN, FUNCTION;
    private final int STRING, COMMENT, NUMBER;
    private LinearLayout suggestions;
    /**
     * True only while highlight runs, so refresh never starts a second highlight pass inside one.
     */
    private boolean painting;
    private final Runnable refresh = () -> { if (!painting) highlight(); updateSuggestions(); };

    PythonCodeEditor(Context context, boolean dark) { super(context); darkTheme = dark;
        KEYWORD = dark ? 0xFFC9A7FF : 0xFF7545BB; CONSTANT = dark ? 0xFFFFBA90 : 0xFFA95031;
        BUILTIN = dark ? 0xFF92BDFF : 0xFF2864B0; FUNCTION = dark ? 0xFF7FD5E5 : 0xFF087F91;
        STRING = dark ? 0xFF83DDBB : 0xFF178266; COMMENT = dark ? 0xFFA4ADB6 : 0xFF5E6B6F;
        NUMBER = dark ? 0xFFC6B591 : 0xFF875510;
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // Any edit, including the replacement made by applySuggestion, reschedules a refresh
            // rather than recolouring on every keystroke.
            @Override public void afterTextChanged(Editable editable) { schedule(); }
        });
        setOnFocusChangeListener((view, focused) -> schedule());
    }

    /**
     * Hides the container until updateSuggestions finds something to show and gives it a rounded,
     * bordered background. It then schedules a refresh so suggestions for the current caret can
     * appear at once.
     */
    void setSuggestionContainer(LinearLayout container) {
        suggestions = container; suggestions.setVisibility(GONE);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(darkTheme ? 0xFF303B45 : 0xFFEDF2E8); surface.setCornerRadius(dp(3));
        surface.setStroke(dp(1), darkTheme ? 0xFF53606C : 0xFFB9C5BB);
        suggestions.setBackground(surface); schedule();
    }

    boolean acceptFirstSuggestion() {
        if (!hasFocus() || getSelectionStart() != getSelectionEnd()) return false;
        PythonEditorSupport.Completion completion = PythonEditorSupport.complete(getText(), getSelectionStart());
        if (completion.suggestions.isEmpty()) return false;
        applySuggestion(completion.suggestions.get(0)); return true;
    }

    /**
     * Recomputes the completion at the caret instead of reusing an older one, because the text may
     * have changed since the chip was built. Nothing happens when there is a selection or no
     * caret.
     */
    private void applySuggestion(PythonEditorSupport.Suggestion suggestion) {
        int caret = getSelectionStart();
        if (caret < 0 || caret != getSelectionEnd()) return;
        Editable text = getText();
        PythonEditorSupport.Completion completion = PythonEditorSupport.complete(text, caret);
        // Example: with 'pri' typed at the end of the text, the word spans 0..3, 'print()' is
        // inserted and the caret lands at 0+5+1=6, between the parentheses. With 'pri|nt(x)', the
        // whole word 0..5 is replaced by 'print', the existing '(' is kept and the caret goes to
        // 5.
        boolean needsCallParentheses = suggestion.call && (completion.end >= text.length() || text.charAt(completion.end) != '(');
        String inserted = suggestion.label + (needsCallParentheses ? "()" : "");
        text.replace(completion.start, completion.end, inserted);
        setSelection(completion.start + suggestion.label.length() + (needsCallParentheses ? 1 : 0));
        schedule();
    }

    // refresh may still be null while the superclass constructor runs
    @Override protected void onSelectionChanged(int selStart, int selEnd) { super.onSelectionChanged(selStart, selEnd); if (refresh != null) schedule(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); schedule(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(refresh); super.onDetachedFromWindow(); }
    /**
     * Removing before posting keeps at most one pending refresh, so a burst of keystrokes yields a
     * single pass 70 ms after the last one.
     */
    private void schedule() { if (refresh == null) return; removeCallbacks(refresh); postDelayed(refresh, 70); }

    private void highlight() {
        Editable text = getText(); painting = true;
        try {
            // Only SyntaxColor spans are removed, so spans of other types on the text survive
            // recolouring.
            for (SyntaxColor span : text.getSpans(0, text.length(), SyntaxColor.class)) text.removeSpan(span);
            for (PythonEditorSupport.Token token : PythonEditorSupport.tokenize(text)) {
                int color = color(token.kind);
                // IDENTIFIER maps to 0 and gets no span. Exclusive-exclusive spans do not grow
                // over text typed at their edges; the next refresh colours that text.
                if (color != 0 && token.end > token.start) text.setSpan(new SyntaxColor(color), token.start, token.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } finally { painting = false; }
    }

    private int color(PythonEditorSupport.Kind kind) {
        return switch (kind) {
            case KEYWORD -> KEYWORD; case CONSTANT -> CONSTANT; case BUILTIN -> BUILTIN; case FUNCTION -> FUNCTION;
            case STRING -> STRING; case COMMENT -> COMMENT; case NUMBER -> NUMBER; default -> 0;
        };
    }

    private void updateSuggestions() {
        if (suggestions == null) return;
        suggestions.removeAllViews();
        // The row is cleared first so stale chips never stay visible, and it is hidden when the
        // view lacks focus, has no caret or has a selection.
        if (!hasFocus() || getSelectionStart() < 0 || getSelectionStart() != getSelectionEnd()) {
            suggestions.setVisibility(GONE); return;
        }
        PythonEditorSupport.Completion completion = PythonEditorSupport.complete(getText(), getSelectionStart());
        if (completion.suggestions.isEmpty()) { suggestions.setVisibility(GONE); return; }
        suggestions.setVisibility(VISIBLE);
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(row); suggestions.addView(scroll);
        // At most five chips are shown, although complete may return six suggestions.
        int limit = Math.min(5, completion.suggestions.size());
        for (int index = 0; index < limit; index++) {
            PythonEditorSupport.Suggestion suggestion = completion.suggestions.get(index);
            LinearLayout item = new LinearLayout(getContext()); item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(12), dp(7), dp(12), dp(7)); item.setMinimumHeight(dp(48)); item.setFocusable(true);
            TextView label = new TextView(getContext());
            label.setText(suggestion.label + (suggestion.call ? "()" : ""));
            label.setTextSize(13); label.setTextColor(suggestion.call ? BUILTIN : KEYWORD);
            label.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); item.addView(label);
            TextView detail = new TextView(getContext());
            detail.setText(suggestion.detail); detail.setTextSize(11);
            detail.setTextColor(COMMENT); detail.setGravity(Gravity.START); item.addView(detail);
            // Each chip captures its own suggestion; tapping it goes through applySuggestion,
            // which recomputes the replacement range.
            item.setOnClickListener(view -> applySuggestion(suggestion));
            row.addView(item);
        }
    }

    /**
     * Converts density-independent units to pixels; for example, 12 at density 2.0 gives 24.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * This private subclass marks the spans that highlight creates, which lets it find and remove
     * exactly those.
     */
    private static final class SyntaxColor extends ForegroundColorSpan {
        SyntaxColor(int color) { super(color); }
    }
}

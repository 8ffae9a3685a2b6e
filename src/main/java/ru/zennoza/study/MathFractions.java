/*
 * Finds inline fractions in plain text with one regular expression, and either reports them as
 * offset ranges or rewrites them into nested span markup. find runs FRACTION over the text and
 * keeps a match only when both sides pass mathy, so a word pair such as "and/or" stays plain text.
 * markup walks those matches in order, copies the text between them and recurses into each side,
 * so "(1/2)/3" nests one fraction inside another. unwrap strips one enclosing pair of parentheses
 * from each side before it is stored.
 */
package ru.zennoza.study;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MathFractions {
    /**
     * One match: start and end are offsets of the whole match in the searched text, and top and
     * bottom are the two sides after unwrap.
     */
    static final class Fraction {
        final int start, end;
        final String top, bottom;
        Fraction(int start, int end, String top, String bottom) { this.start=start; this.end=end; this.top=top; this.bottom=bottom; }
    }
    private static final String BEFORE="(?<![\\w\u0410-\u044f\u0401\u0451./:])";
    private static final String AFTER="(?![\\w\u0410-\u044f\u0401\u0451/:(]|\\.[\\w\u0410-\u044f\u0401\u0451])";
    private static final String IDX="[\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u2070\u00b9\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089]*";
    private static final String NUMBER="\\d+(?:[.,]\\d+)?";
    private static final String ATOM="(?=[\u221a\\da-zA-Z\u03b1-\u03c9\u03c0])(?:"+NUMBER+IDX+")?(?:(?:\u221a\\d+|[a-zA-Z\u03b1-\u03c9\u03c0])"+IDX+")*";
    private static final String GROUP="\\((?:[^()<>&]|\\([^()<>&]*\\))*\\)";
    /**
     * Two alternatives: groups 1 and 2 catch a compact form such as "x²/2" or "(a+b)/c", and
     * groups 3 and 4 catch a spaced form such as "12 / 5", which allows only plain numbers or
     * parenthesised groups.
     */
    private static final Pattern FRACTION=Pattern.compile(BEFORE+"("+GROUP+"|"+ATOM+")/("+GROUP+"|"+ATOM+")"+AFTER+"|"+BEFORE+"("+GROUP+"|"+NUMBER+") / ("+GROUP+"|"+NUMBER+")"+AFTER);
    private static final Pattern LETTER=Pattern.compile("[a-zA-Z\u03b1-\u03c9\u03c0]");
    private static final Pattern DIGIT=Pattern.compile("\\d"), INDEX=Pattern.compile("[\u00b2\u00b3\u00b9\u2070\u2074-\u2079\u221a\u2080-\u2089]");

    static List<Fraction> find(CharSequence text) {
        List<Fraction> result=new ArrayList<>(); Matcher matcher=FRACTION.matcher(text);
        while(matcher.find()){int top=matcher.group(1)!=null?1:3, bottom=matcher.group(2)!=null?2:4;
            String topText=matcher.group(top), bottomText=matcher.group(bottom);
            if(mathy(topText)&&mathy(bottomText))result.add(new Fraction(matcher.start(),matcher.end(),unwrap(topText),unwrap(bottomText)));}
        return result;
    }

    static String markup(String input) {
        StringBuilder result=new StringBuilder(); int position=0;
        for(Fraction fraction:find(input)) {
            result.append(input,position,fraction.start)
                .append("<span class=\"frac\"><span>").append(markup(fraction.top)).append("</span><span>")
                .append(markup(fraction.bottom)).append("</span></span>");
            position=fraction.end;
        }
        return result.append(input.substring(position)).toString();
    }

    /**
     * Returns the value unchanged unless its first parenthesis closes at the last character:
     * "(a+b)" gives "a+b", while "(a)+(b)" reaches depth 0 at index 2 and is kept as is.
     */
    static String unwrap(String value){ if(!value.startsWith("(")) return value; int depth=0; for(int i=0;i<value.length();i++){char c=value.charAt(i); depth += c=='(' ? 1 : c==')' ? -1 : 0; if(depth==0&&i<value.length()-1) return value;} return value.substring(1,value.length()-1);}
    /**
     * Parenthesised sides, anything with a digit and anything with an index or root character
     * count as math; otherwise at most one letter is allowed.
     */
    private static boolean mathy(String value){ if(value.startsWith("(")||DIGIT.matcher(value).find()||INDEX.matcher(value).find()) return true; Matcher matcher=LETTER.matcher(value); int letters=0; while(matcher.find())letters++; return letters<2;}
    private MathFractions(){}
}

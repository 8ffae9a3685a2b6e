/*
 * Calls AnswerMath, MathFractions, TaskRepository and ExamCatalog directly, with no activity, and
 * checks each rule against sample inputs.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that solving and browsing rest on: answers, fractions and the catalog's filters. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void answersAreNormalisedComparedAsDecimalsAndEvaluatedOnlyWhenAllowed() {
        // Spaces are dropped and the comma is read as a decimal point.
        assertTrue(AnswerMath.matches(" 1 , 5 ", "1.5", false));
        // U+2212 MINUS SIGN is read as an ordinary minus.
        assertTrue(AnswerMath.matches("\u22123", "-3", false));
        assertTrue(AnswerMath.matches("АБВ", "абв", false));
        assertTrue(AnswerMath.matches("2.50", "2.5", false));
        // Comparison is by decimal value, so 2.50 equals 2.5 while 2.49 does not.
        assertFalse(AnswerMath.matches("2.49", "2.5", false));
        assertTrue(AnswerMath.matches("1/3", "0.3333333333", true));
        // Without the last flag, «1/3» is compared as text and is not evaluated.
        assertFalse(AnswerMath.matches("1/3", "0.3333333333", false));
        // ^ groups to the right, 2^(3^2) = 512, and binds tighter than unary minus, −(2^2) = −4.
        assertTrue(AnswerMath.matches("2^3^2", "512", true));
        assertTrue(AnswerMath.matches("-2^2", "-4", true));
        // √ and × are accepted: √16 × 3 = 12.
        assertTrue(AnswerMath.matches("\u221a16 \u00d7 3", "12", true));
        assertEquals(0.5, AnswerMath.evaluate("2^-1"), 0);
    }

    @Test public void malformedExpressionsAreRefused() {
        // Each is refused: unbalanced brackets, division by zero, a fractional exponent, an
        // exponent of 13 (while 9 passes above), empty input and letters.
        for (String bad : new String[]{"2)", "(2", "1/0", "2^0.5", "2^13", "", "abc"}) {
            assertFalse(bad, AnswerMath.matches(bad, "1", true));
        }
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 40; i++) deep.append('-');
        // Forty unary minuses would give 1, which matches, yet the expression is refused.
        assertFalse(AnswerMath.matches(deep + "1", "1", true));
        assertFalse("a non-numeric answer is never evaluated", AnswerMath.matches("1+1", "два", true));
    }

    @Test public void fractionsAreFoundOnlyBetweenMathySides() {
        List<MathFractions.Fraction> found = MathFractions.find("3/4 + 5/8 и x²/2");
        assertEquals(3, found.size());
        // In «3/4 + 5/8 и x²/2» the fractions are 3/4, 5/8 and x²/2, so index 1 has «5» on top.
        assertEquals("5", found.get(1).top);
        assertEquals("x²", found.get(2).top);
        assertEquals(1, MathFractions.find("(a + b)/c").size());
        // The brackets around the numerator are dropped.
        assertEquals("a + b", MathFractions.find("(a + b)/c").get(0).top);
        assertEquals(1, MathFractions.find("12 / 5").size());
        assertTrue(MathFractions.find("and/or").isEmpty());
        assertTrue("a path or a date is no fraction", MathFractions.find("https://site.ru/doc.txt").isEmpty());
        // The inner (1/2) becomes its own frac span, which is the numerator of the outer one.
        assertEquals("<span class=\"frac\"><span><span class=\"frac\"><span>1</span><span>2</span></span></span><span>3</span></span>",
                MathFractions.markup("(1/2)/3"));
    }

    @Test public void catalogFiltersByTypeAndByLine() throws Exception {
        TaskRepository repository = new TaskRepository(RuntimeEnvironment.getApplication());
        int all = repository.count("ОГЭ", "informatics");
        // A null type applies no type filter.
        assertEquals(all, repository.filter("ОГЭ", "informatics", null).size());
        List<Task> presentations = repository.filter("ОГЭ", "informatics", "Презентация");
        assertEquals(2, presentations.size());
        assertTrue(presentations.size() < all);
        // A null subject with the type «Все» covers every subject.
        assertTrue(repository.filter("ОГЭ", null, "Все").size() > all);
        assertEquals(1, repository.filterByLine("ЕГЭ", "math", "Б1").size());
        for (Task task : repository.filterByLine("ЕГЭ", "math", "1")) assertEquals("1", task.line);
        assertTrue(repository.filterByLine("ОГЭ", "physics", "9").get(0).subject.equals("physics"));
        assertEquals(ExamCatalog.lines("ЕГЭ", "math").size(), 19);
        for (ExamCatalog.Line base : ExamCatalog.baseMathLines())
            for (ExamCatalog.Line profile : ExamCatalog.lines("ЕГЭ", "math")) assertFalse(base.number.equals(profile.number));
    }
}

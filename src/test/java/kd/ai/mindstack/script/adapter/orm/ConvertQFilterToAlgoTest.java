/*
 * Checks how ConvertQFilterToAlgo turns QFilter trees into algo expression strings. And-chains
 * stay flat, or-groups get parentheses and values are written as literals. Filter kinds with no
 * algo form throw IllegalArgumentException.
 */
package kd.ai.mindstack.script.adapter.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.fulltext.QMatches;

class ConvertQFilterToAlgoTest {

    private static String convert(QFilter filter) {
        return new ConvertQFilterToAlgo(filter).tryConvertToAlgoExpression();
    }

    private static QFilter eq(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    @Test
    void nestsKeepTheirMeaningThroughParentheses() {
        assertEquals("a = 1 and b = 2", convert(eq("a", 1).and(eq("b", 2))));
        // An or group is written inside parentheses, so it keeps its meaning when joined by and,
        // as the next two cases show.
        assertEquals("(a = 1 or b = 2)", convert(eq("a", 1).or(eq("b", 2))));
        assertEquals("((a = 1 or b = 2) and c = 3)", convert(eq("a", 1).or(eq("b", 2)).and(eq("c", 3))));
        assertEquals("a = 1 and (b = 2 or c = 3)", convert(eq("a", 1).and(eq("b", 2).or(eq("c", 3)))));
        // An empty not in has no condition and vanishes, but the or's parentheses stay around the
        // one term left.
        assertEquals("(b = 2)", convert(new QFilter("a", "not in", List.of()).or(eq("b", 2))));
    }

    @Test
    void valuesAreQuotedEscapedAndListedOnce() {
        assertEquals("name = 'O''Neil'", convert(eq("name", "O'Neil")));
        assertEquals("flag = true", convert(eq("flag", true)));
        // Repeated values are written once.
        assertEquals("id in (7)", convert(new QFilter("id", "in", new Object[]{7, 7})));
        assertEquals("code not in ('x''y')", convert(new QFilter("code", "NOT IN", List.of("x'y", "x'y"))));
        assertEquals("org in (5)", convert(new QFilter("org", "in", new MultiBaseDataFilterValue(List.of(5)))));
        // Nulls inside a MultiBaseDataFilterValue are skipped.
        assertEquals("org in (5,6)", convert(new QFilter("org", "in", new MultiBaseDataFilterValue(Arrays.asList(5, null, 6)))));
        // An empty in matches nothing and is written as 1 = 0; an empty not in matches everything
        // and gives an empty string.
        assertEquals("1 = 0", convert(new QFilter("id", "in", List.of())));
        assertEquals("", convert(new QFilter("id", "not in", List.of())));
    }

    @Test
    void emptyValueBecomesANullTest() {
        assertEquals("x is null", convert(eq("x", new QEmptyValue())));
        assertEquals("x is not null", convert(new QFilter("x", "!=", new QEmptyValue())));
        // With the is null operator the value is ignored.
        assertEquals("x is null", convert(new QFilter("x", "is null", "ignored")));
    }

    @Test
    void hintAndFullTextBecomeLike() {
        // STARTWITH puts the wildcard only at the end, and the quote is still doubled.
        assertEquals("name like 'ab''c%'", convert(new QFilter("name", "like", "ab'c", QFilterHint.STARTWITH)));
        assertEquals("name like '%abc%'", convert(new QFilter("name", "ftlike", "abc")));
        assertEquals("name like 'abc%'", convert(new QFilter("name", "ftlike", "abc", QFilterHint.STARTWITH)));
        // The match value names fields before the colon, separated by commas, and the text after
        // it; each field becomes a like, joined by or.
        assertEquals("(name like '%x%' or code like '%x%')",
                convert(new QFilter(QMatches.MATCH_SOLT, "match", "name,code:x")));
        // In the multi-value slot each space-separated word becomes its own like on the field,
        // joined by and.
        assertEquals("name like '%a%' and name like '%b%'",
                convert(new QFilter(QMatches.MULTI_VALUE_MATCH_SOLT, "ftlike", "name:a b")));
    }

    @Test
    void unsupportedKindsThrow() {
        QFilter join = eq("a", 1);
        join.setJoinFilter(true);
        QFilter selfDefined = eq("a", 1);
        selfDefined.__setSelfDefinedQParameter("p");
        QFilter express = eq("a", "b + 1");
        express.setExpressValue(true);
        for (QFilter filter : new QFilter[]{new QFilter("a", "exists", 1), join, selfDefined, express,
                new QFilter(QMatches.MATCH_SOLT, "match", "name:,"),
                eq("a", 1).and(new QFilter("b", "not exists", 1))}) {
            // The filter's toString is the failure message, naming which case did not throw.
            assertThrows(IllegalArgumentException.class, () -> convert(filter), filter.toString());
        }
    }
}

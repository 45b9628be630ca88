/*
 * Turns a QFilter tree into the text of an Algo filter expression. The entry method first converts
 * the filter's own condition. It then appends each nested filter through a fresh converter, joined
 * by that nest's operator, while resolveNests adds parentheses so OR and AND groups keep their
 * meaning. Full-text conditions are first rewritten into LIKE filters by parseFtlike and then
 * converted recursively. Conditions that cannot be expressed, namely EXISTS, join filters,
 * self-defined parameters, expression values and full-text matches without properties or values,
 * throw IllegalArgumentException instead of producing partial text.
 */
package kd.ai.mindstack.script.adapter.orm;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.util.StringUtils;

/**
 * 将金蝶 QFilter 树转换为 Algo 表达式。
 */
final class ConvertQFilterToAlgo {
    private final QFilter qFilter;

    ConvertQFilterToAlgo(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    String tryConvertToAlgoExpression() throws IllegalArgumentException {
        StringBuilder s = new StringBuilder(128);
        this.tryConvertToAlgoExpression(s);

        // Nested conditions are appended only after the filter's own condition, so the base
        // condition always comes first in the text.
        List<QFilter.QFilterNest> nests = this.qFilter.getNests(false);
        if (!nests.isEmpty()) {
            this.resolveNests(nests, s, nest -> {
                // Each nest is converted by a new instance, which in turn handles that nest's own
                // nests the same way.
                String subFilter =
                        new ConvertQFilterToAlgo(nest.getFilter()).tryConvertToAlgoExpression();
                // An empty sub-result is skipped entirely. The operator is written only when a
                // condition already precedes it, not just an opening parenthesis, so the output
                // never starts with a bare operator.
                if (StringUtils.isNotEmpty(subFilter)) {
                    if (s.length() > 0 && s.charAt(s.length() - 1) != '(') {
                        s.append(' ').append(nest.getOp()).append(' ');
                    }

                    s.append(subFilter);
                }

                // Function requires a return value; nothing is used from it.
                return null;
            });
        }

        return s.toString();
    }

    /**
     * Adds parentheses around the text while the callback appends each nest. For example, base x
     * with nests OR y then AND z goes from (x to (x OR y. At the switch to AND it becomes ((x OR
     * y), then ((x OR y) AND z, and the final paren gives ((x OR y) AND z).
     */
    private void resolveNests(List<QFilter.QFilterNest> nests, StringBuilder s,
                              Function<QFilter.QFilterNest, Void> nestFun) {
        boolean withOr = false;
        boolean allOr = true;

        // This first pass only classifies the nests: whether any is OR, and whether all are.
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }

        // Any OR wraps the whole result, so it stays one group when a parent joins it to other
        // conditions.
        if (withOr) {
            s.insert(0, '(');
        }

        // When every nest is OR there is no precedence to protect, so the nests are appended in
        // order.
        if (allOr) {
            for (QFilter.QFilterNest nest : nests) {
                nestFun.apply(nest);
            }
        } else {
            boolean preIsAnd = true;

            for (QFilter.QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                // On a switch from OR to AND, everything built so far is closed into its own
                // group. The AND then applies to the whole preceding OR chain rather than only its
                // last term.
                if (!preIsAnd && and) {
                    s.insert(0, '(');
                    s.append(')');
                }

                nestFun.apply(nest);
                preIsAnd = and;
            }
        }

        if (withOr) {
            s.append(')');
        }
    }

    /**
     * Writes only this filter's own condition into s; nests are handled by the caller.
     */
    private void tryConvertToAlgoExpression(StringBuilder s) {
        // The operator is lowercased with a fixed locale, so the string matches below do not
        // depend on the server's default locale.
        String lcp = this.qFilter.getCP().toLowerCase(Locale.ENGLISH);
        if (!"exists".equals(lcp) && !"not exists".equals(lcp)) {
            if (this.qFilter.isJoinFilter()) {
                throw new IllegalArgumentException("Cannot convert to Algo expression. Join filter does not supported.");
            } else if (this.qFilter.__getSelfDefinedQParameter() != null) {
                throw new IllegalArgumentException("Cannot convert to Algo expression. SelfDefinedQParameter does not supported.");
            } else if (this.qFilter.isExpressValue()) {
                throw new IllegalArgumentException("Cannot convert to Algo expression. ExpressValue does not supported.");
            } else {
                // These two flags record whether the operator and the value still need to be
                // written after the special cases below.
                boolean needAppendCp = true;
                boolean needAppendValue = true;
                if (!"ftlike".equals(lcp) && !"match".equals(lcp)) {
                    StringBuilder tmpStr = new StringBuilder();
                    tmpStr.append(this.qFilter.getProperty()).append(' ');
                    QFilterHint qFilterHint = this.qFilter.getQFilterHint();
                    // With a hint, the value is written as one quoted string whatever its type,
                    // and both flags are cleared.
                    if (qFilterHint != null) {
                        Object v = this.qFilter.getValue();
                        tmpStr.append(lcp).append(' ').append('\'')
                                .append(escapeSingleQuote(String.valueOf(v))).append('\'');
                        needAppendCp = false;
                        needAppendValue = false;
                    }

                    // An empty-value marker turns = into is null and != into is not null; any
                    // other operator falls through to the normal value path.
                    if (this.qFilter.getValue() instanceof QEmptyValue) {
                        if ("=".equals(lcp)) {
                            tmpStr.append("is null");
                            needAppendCp = false;
                            needAppendValue = false;
                        } else if ("!=".equals(lcp)) {
                            tmpStr.append("is not null");
                            needAppendCp = false;
                            needAppendValue = false;
                        }
                    }

                    if (needAppendCp) {
                        tmpStr.append(lcp);
                    }

                    // Operators that are already null tests take no value.
                    if (lcp.equals("is null") || lcp.equals("is not null")) {
                        needAppendValue = false;
                    }

                    if (needAppendValue) {
                        Object[] params = null;
                        Object value = this.qFilter.getValue();
                        // Arrays, collections and other iterables are copied into a HashSet, so
                        // duplicates drop out and the output order follows the set, not the input.
                        // For example, id in with values 1, 2, 2 becomes id in (1,2) in some
                        // order.
                        if (value.getClass().isArray()) {
                            int c = Array.getLength(value);
                            Set<Object> set = new HashSet(c);

                            for (int i = 0; i < c; ++i) {
                                set.add(Array.get(value, i));
                            }

                            params = set.toArray(new Object[0]);
                        } else if (value instanceof Set) {
                            params = ((Set) value).toArray(new Object[0]);
                        } else if (value instanceof Collection) {
                            Set<Object> set = new HashSet((Collection) value);
                            params = set.toArray(new Object[0]);
                        } else if (value instanceof Iterable) {
                            Iterable<Object> values = (Iterable) value;
                            Set<Object> set = new HashSet(16);

                            for (Object item : values) {
                                set.add(item);
                            }

                            params = set.toArray(new Object[0]);
                        } else if (value instanceof MultiBaseDataFilterValue) {
                            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
                            if (originValue instanceof Collection) {
                                params = ((Collection) originValue).toArray();
                            } else {
                                params = new Object[]{originValue};
                            }
                        } else {
                            params = new Object[]{value};
                        }

                        // Builds the comma-separated value list. Numbers and booleans go in bare;
                        // everything else is quoted, with inner single quotes doubled, so O'Neil
                        // becomes 'O''Neil'. Null items are left out.
                        StringBuilder sb = new StringBuilder(params.length * 10);

                        for (Object param : params) {
                            if (param != null) {
                                if (sb.length() > 0) {
                                    sb.append(',');
                                }

                                Class<?> cls = param.getClass();
                                if (QFilterUtil.isNumber(cls) || cls == Boolean.class) {
                                    sb.append(param);
                                } else {
                                    sb.append('\'').append(escapeSingleQuote(String.valueOf(param))).append('\'');
                                }
                            }
                        }

                        // If nothing was written, because the collection was empty or every item
                        // was null, an in matches no row; any other condition adds no text at all.
                        if (sb.length() == 0) {
                            tmpStr = lcp.equals("in") ? new StringBuilder("1 = 0") : null;
                        } else {
                            String valueString = sb.toString();
                            // Only in and not in get their list in parentheses, as in status in
                            // ('A','B'); other operators get the value after a space.
                            if (!lcp.equals("in") && !lcp.equals("not in")) {
                                tmpStr.append(' ').append(valueString);
                            } else {
                                tmpStr.append(" (").append(valueString).append(')');
                            }
                        }
                    }

                    if (tmpStr != null && tmpStr.length() > 0) {
                        s.append(tmpStr);
                    }

                } else {
                    // Full-text operators are expanded into a tree of like filters and converted
                    // by a new instance, which applies the same nesting and parenthesis rules.
                    QFilter converted = this.parseFtlike();
                    if (converted == null) {
                        throw new IllegalArgumentException("Cannot convert to Algo expression. Full-text match without properties or values does not supported.");
                    }
                    s.append(new ConvertQFilterToAlgo(converted).tryConvertToAlgoExpression());
                }
            }
        } else {
            throw new IllegalArgumentException("Cannot convert to Algo expression. QCP.EXISTS, QCP.NOT_EXISTS does not supported.");
        }
    }

    /**
     * Doubles each single quote inside a literal; strings without quotes, and null, come back
     * unchanged.
     */
    private static String escapeSingleQuote(String val) {
        return val != null && val.contains("'") ? val.replace("'", "''") : val;
    }

    /**
     * Rewrites a full-text condition as LIKE filters: each pair of property and value becomes one
     * filter, and all pairs are joined by OR.
     */
    private QFilter parseFtlike() {
        // For a match-slot property, the origin value is decoded into lists of properties and
        // values. Otherwise the filter's own property is paired with its origin value as text.
        boolean isMatchSlot = QMatches._isMatchSolt(this.qFilter.getProperty());
        QMatches.Match m;
        if (isMatchSlot) {
            m = QMatches.__decode(String.valueOf(this.qFilter.getOriginValue()));
        } else {
            m = new QMatches.Match(new String[]{String.valueOf(this.qFilter.getOriginValue())},
                    new String[]{this.qFilter.getProperty()});
        }

        // In multi-value slots each value is split into parts that must all match, so the parts
        // are joined by AND within their group before the OR.
        boolean isMultiValue = QMatches.__isMultiValueMatchSolt(this.qFilter.getProperty());
        QFilter ret = null;
        String lcp = "like";

        // For example, properties a and b with value x give a like %x% OR b like %x%.
        for (String property : m.getProperties()) {
            for (String value : m.getValues()) {
                if (isMultiValue) {
                    String[] andValues = QMatches.splitMultiValue(value);
                    QFilter f = null;

                    for (String v : andValues) {
                        QFilter partFilter;
                        // With a start-with or contains hint, the value is passed on unchanged
                        // together with that hint. Otherwise it is wrapped as %value%, so abc
                        // becomes %abc%.
                        if (ORMUtil.isFtlikeStartWith(this.qFilter.getQFilterHint())) {
                            partFilter = new QFilter(property, lcp, v, QFilterHint.STARTWITH);
                        } else if (ORMUtil.isFtlikeContains(this.qFilter.getQFilterHint())) {
                            partFilter = new QFilter(property, lcp, v, QFilterHint.CONTAINS);
                        } else {
                            v = "%" + v + "%";
                            partFilter = new QFilter(property, lcp, v);
                        }

                        f = f == null ? partFilter : f.and(partFilter);
                    }

                    ret = ret == null ? f : ret.or(f);
                } else {
                    QFilter f;
                    if (ORMUtil.isFtlikeStartWith(this.qFilter.getQFilterHint())) {
                        f = new QFilter(property, lcp, value, QFilterHint.STARTWITH);
                    } else if (ORMUtil.isFtlikeContains(this.qFilter.getQFilterHint())) {
                        f = new QFilter(property, lcp, value, QFilterHint.CONTAINS);
                    } else {
                        value = "%" + value + "%";
                        f = new QFilter(property, lcp, value);
                    }

                    ret = ret == null ? f : ret.or(f);
                }
            }
        }

        // Returns null when the match yields no properties or no values.
        return ret;
    }
}

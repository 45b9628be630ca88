/*
 * Stand-in for the platform's query filter: one condition (property, operator, value) and the
 * filters nested in it; and and or add a nest to this same filter and return it. A hint shapes
 * the stored like-pattern, while the origin value stays as given.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final Object originValue;
    private final QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();
    private boolean joinFilter;
    private boolean expressValue;
    private Object selfDefinedQParameter;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    public QFilter(String property, String cp, Object value, QFilterHint hint) {
        this.property = property;
        this.cp = cp;
        this.originValue = value;
        this.hint = hint;
        if (hint == QFilterHint.STARTWITH) {
            this.value = value + "%";
        } else if (hint == QFilterHint.CONTAINS) {
            this.value = "%" + value + "%";
        } else {
            this.value = value;
        }
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    /**
     * This filter's nests; deep also lists, after each nest, the nests inside it.
     */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (deep) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return originValue;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    /**
     * A join filter compares this entity with a joined one.
     */
    public boolean isJoinFilter() {
        return joinFilter;
    }

    public void setJoinFilter(boolean joinFilter) {
        this.joinFilter = joinFilter;
    }

    /**
     * An express value is an expression text, not a literal.
     */
    public boolean isExpressValue() {
        return expressValue;
    }

    public void setExpressValue(boolean expressValue) {
        this.expressValue = expressValue;
    }

    public Object __getSelfDefinedQParameter() {
        return selfDefinedQParameter;
    }

    public void __setSelfDefinedQParameter(Object parameter) {
        this.selfDefinedQParameter = parameter;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + nests;
    }

    public static final class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}

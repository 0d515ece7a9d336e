// Stand-in for the absent platform: a filter condition (property, compare op, value) with and/or children.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private String property;
    private String cp;
    private Object value;
    /** Children joined in order; a(.and(b)).or(c) reads ((a and b) or c). */
    private List<Nest> nests = new ArrayList<>();

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public void setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public void setNests(List<Nest> nests) {
        this.nests = nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(' ').append(n.op).append(" (").append(n.filter).append(')'));
        return sb.toString();
    }

    /** One child filter and how it joins ("and" / "or"); a bean so that fastjson round-trips it. */
    public static class Nest {

        private String op;
        private QFilter filter;

        public Nest() {
        }

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }
}

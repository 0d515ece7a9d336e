// Stand-in for the absent platform: internal DataSet over rows read into memory (queries and JDBC results).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public final class ListDataSet implements DataSet {

    private final String[] columns;
    private final Iterator<Object[]> it;

    public ListDataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.it = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Row next() {
        Object[] values = it.next();
        return new Row() {
            @Override
            public Object get(String field) {
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].equalsIgnoreCase(field)) {
                        return values[i];
                    }
                }
                throw new IllegalArgumentException("no column " + field + " in data set");
            }

            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public Long getLong(String field) {
                Object v = get(field);
                return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            }

            @Override
            public String getString(String field) {
                Object v = get(field);
                return v == null ? null : v.toString();
            }
        };
    }

    @Override
    public void close() {
    }
}

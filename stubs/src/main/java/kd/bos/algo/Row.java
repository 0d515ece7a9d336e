// Stand-in for the absent platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    String getString(String field);
}

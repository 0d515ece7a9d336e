// Stand-in for the absent platform: flat queries over the in-memory store (see MemoryQuery for the select rules).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryQuery.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryQuery.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * In this stub both queryDataSet overloads ignore algoKey, whereas the platform passes it to
     * its algo engine as the DataSet's key.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return MemoryQuery.queryDataSet(entity, selectFields, filters, orderBy, 0, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return MemoryQuery.queryDataSet(entity, selectFields, filters, orderBy, 0, top);
    }
}

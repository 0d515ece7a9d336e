// Stand-in for the absent platform: paged queries over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
            int from, int length) {
        return MemoryQuery.queryDataSet(entity, selectFields, filters, orderBy, from, length);
    }
}

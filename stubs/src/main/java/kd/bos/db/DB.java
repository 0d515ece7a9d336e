// Stand-in for the absent platform: raw SQL on the in-memory H2 database that holds the host tables.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.MemoryStore;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** The rows are read at once; Row.get(int) is 0-based. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (PreparedStatement ps = prepare(sql, null); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(columns, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T queryAlone(Supplier<T> action) {
        return action.get();
    }

    /**
     * The route argument is ignored here, as in every method of this class: all SQL runs on the
     * one H2 connection from MemoryStore. The platform instead sends SQL to the database that the
     * route names.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection connection = MemoryStore.connection();
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}

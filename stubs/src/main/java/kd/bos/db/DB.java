/*
 * Stand-in for the platform (kd.bos): runs SQL with ? parameters on the stand-in's one in-memory
 * H2 database (DATABASE_TO_LOWER, so result columns come back lower case).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DB {

    private static Connection connection;

    public static synchronized Connection getConnection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:erp;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The route is ignored here as well, so a statement for any route runs on the one shared
     * connection.
     */
    public static void execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey and route arguments are ignored in this stub, unlike the platform, where the
     * route picks the database the query runs on; here every row is read into memory before the
     * DataSet is returned.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            RowMeta meta = new RowMeta(names);
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object value = rs.getObject(i + 1);
                    values[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
                }
                rows.add(new Row(meta, values));
            }
            return new DataSet(meta, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }
}

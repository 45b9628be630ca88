/*
 * Stand-in for the platform's database: one in-memory HSQLDB database that holds the entities'
 * tables and the stand-in's own tables for metadata and permissions (platform.sql beside this
 * class). Every other platform stand-in reads and writes it.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class PlatformDatabase {

    private static Connection connection;

    private PlatformDatabase() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try (InputStream in = PlatformDatabase.class.getResourceAsStream("platform.sql")) {
                connection = DriverManager.getConnection("jdbc:hsqldb:mem:platform", "SA", "");
                runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("Cannot open the platform database", e);
            }
        }
        return connection;
    }

    /**
     * Runs each statement of a SQL script in order; statements end with ';', which is not read
     * inside quotes or after '--'.
     */
    public static void runScript(String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (!quoted && c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                execute(statement.toString());
                statement.setLength(0);
            } else {
                statement.append(c);
            }
        }
        execute(statement.toString());
    }

    private static void execute(String sql) throws SQLException {
        if (!sql.isBlank()) {
            try (Statement st = connection().createStatement()) {
                st.execute(sql);
            }
        }
    }

    /**
     * Runs one statement with its parameters; for a query, gives every row as an array of column
     * values.
     */
    public static List<Object[]> query(String sql, List<?> params) {
        try (PreparedStatement st = prepare(sql, params)) {
            List<Object[]> rows = new ArrayList<>();
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            st.setObject(i + 1, params.get(i));
        }
        return st;
    }
}

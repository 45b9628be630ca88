/*
 * Stand-in for the platform's Algo dataset cache: a snapshot of a dataset's rows in a table of the
 * platform database, under an id, until its expiry. An unknown, closed or expired id throws.
 */
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.PlatformDatabase;

public final class CachedDataSet implements AutoCloseable {

    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Map<String, Long> EXPIRIES = new ConcurrentHashMap<>();

    private final String cacheId;

    private CachedDataSet(String cacheId) {
        this.cacheId = cacheId;
    }

    static CachedDataSet create(DataSet source, long timeoutMs) {
        String cacheId = "algo_cache_" + NEXT_ID.incrementAndGet();
        StringBuilder ddl = new StringBuilder("create table ").append(cacheId).append(" (");
        try (PreparedStatement st = PlatformDatabase.prepare(source.sql, source.params)) {
            ResultSetMetaData md = st.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                int type = md.getColumnType(i);
                ddl.append(i > 1 ? ", " : "").append(DataSet.quote(md.getColumnLabel(i))).append(' ')
                        .append(md.getColumnTypeName(i));
                if (type == Types.VARCHAR || type == Types.CHAR) {
                    ddl.append('(').append(Math.max(md.getPrecision(i), 1)).append(')');
                } else if (type == Types.DECIMAL || type == Types.NUMERIC) {
                    ddl.append('(').append(md.getPrecision(i)).append(',').append(md.getScale(i)).append(')');
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + source.sql, e);
        }
        PlatformDatabase.query(ddl.append(')').toString(), Collections.emptyList());
        PlatformDatabase.query("insert into " + cacheId + " " + source.sql, source.params);
        EXPIRIES.put(cacheId, System.currentTimeMillis() + timeoutMs);
        return new CachedDataSet(cacheId);
    }

    static CachedDataSet get(String cacheId) {
        Long expiry = EXPIRIES.get(cacheId);
        if (expiry == null) {
            throw new IllegalStateException("No cached dataset: " + cacheId);
        }
        CachedDataSet cached = new CachedDataSet(cacheId);
        if (expiry < System.currentTimeMillis()) {
            cached.close();
            throw new IllegalStateException("Cached dataset expired: " + cacheId);
        }
        return cached;
    }

    public String getCacheId() {
        return cacheId;
    }

    /**
     * Reads the snapshot again as a new dataset.
     */
    public DataSet toDataSet(Algo algo, boolean flag) {
        get(cacheId);
        return new DataSet("select * from " + cacheId, Collections.emptyList());
    }

    @Override
    public void close() {
        if (EXPIRIES.remove(cacheId) != null) {
            PlatformDatabase.query("drop table " + cacheId, Collections.emptyList());
        }
    }
}

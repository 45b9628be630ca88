/*
 * Runs script OQL queries through the same permission checks as ScriptORM and keeps results in
 * Algo's dataset cache, so a repeated query within one trace can reuse the stored rows. A shared
 * distributed cache maps each trace key and a hash of the checked OQL plus its arguments to an
 * Algo cache id. query fills that map, while removeCache and clearAllCache empty it and close the
 * cached datasets. Because the key is computed after the permission rewrite, any appended
 * data-permission filter is part of what is hashed. The security switch is read from configuration
 * on every query.
 */
package kd.ai.mindstack.script.adapter.orm;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import kd.ai.mindstack.script.adapter.algo.ScriptDataSet;
import kd.ai.mindstack.script.bindings.ArgumentUnwrapper;
import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 可缓存的 ORM 查询适配器，结合 OQL 安全校验与分布式缓存。
 *
 * <p>使用 DistributeSessionlessCache + Algo.getCacheDataSet/toDataSet 实现查询缓存。
 *
 * <p>与 {@link ScriptORM} 共享相同的 OQL 安全校验逻辑，同时增加结果缓存能力。
 *
 * <p><b>临时兼容开关：</b>可通过配置项 {@code scriptorm.security.disabled} 临时关闭 OQL 安全校验。
 * 该开关仅用于脚本存量迁移阶段，迁移完成后应移除。
 *
 * @see ScriptORM
 */
public final class CachedScriptORM {

    private static final Log logger = LogFactory.getLog(CachedScriptORM.class);

    private static final String ALGO_KEY = "mindstack-script-cache";
    private static final String TRACE_KEY_PREFIX = "scriptORM_";
    private static final String SECURITY_DISABLED_CONFIG_KEY = "scriptorm.security.disabled";
    /**
     * One distributed cache shared by all instances: under each trace key it holds a map from
     * query hash to the Algo cache id of the stored result.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("scriptORM");
    /**
     * Cache lifetimes are in milliseconds: 30 minutes by default, and only values from 1 to 60
     * minutes are accepted.
     */
    private static final long DEFAULT_CACHE_TIMEOUT_MS = 1000L * 60 * 30;
    private static final long MIN_CACHE_TIMEOUT_MS = 1000L * 60;
    private static final long MAX_CACHE_TIMEOUT_MS = 1000L * 60 * 60;

    private final ORM delegate = ORM.create();
    private final String traceKey;

    CachedScriptORM(String traceId) {
        this.traceKey = TRACE_KEY_PREFIX + traceId;
    }

    /**
     * 执行带缓存的 OQL 查询。
     *
     * <p>若脚本未传入 timeoutMs，则默认缓存有效期为 30 分钟。
     *
     * @param oql    OQL 查询语句
     * @param params 参数数组
     * @return 脚本可消费的数据集对象
     */
    @ScriptMethodExport
    public ScriptDataSet query(String oql, Object[] params) {
        return query(oql, params, DEFAULT_CACHE_TIMEOUT_MS);
    }

    /**
     * 执行带缓存的 OQL 查询。
     *
     * <p>缓存键由 OQL + 参数的 SHA-256 哈希生成。第一次调用执行查询并缓存结果，
     * 后续相同查询直接从缓存读取。
     *
     * @param oql       OQL 查询语句
     * @param params    参数数组
     * @param timeoutMs 缓存超时时间（毫秒）
     * @return 脚本可消费的数据集对象
     */
    @ScriptMethodExport
    public ScriptDataSet query(String oql, Object[] params, long timeoutMs) {
        // Out-of-range values are rejected before any work is done; for example 30000 (30 seconds)
        // throws, while 60000 is accepted.
        if (timeoutMs < MIN_CACHE_TIMEOUT_MS || timeoutMs > MAX_CACHE_TIMEOUT_MS) {
            throw new SecurityException(
                    "timeoutMs out of allowed range [" + MIN_CACHE_TIMEOUT_MS + ", "
                            + MAX_CACHE_TIMEOUT_MS + "]: " + timeoutMs);
        }

        // Arguments are unwrapped once so that the checks, the cache key and the query all use the
        // same values.
        Object[] unwrapped = ArgumentUnwrapper.unwrapArray(params);

        if (!isSecurityDisabled()) {
            oql = applyPermissionCheck(oql, unwrapped);
        }

        // The key is built from the OQL as rewritten by the check, so queries whose rewritten text
        // differs never share an entry.
        String cacheKey = generateCacheKey(oql, unwrapped);
        String cacheId = cache.get(traceKey, cacheKey);

        if (cacheId != null) {
            // The stored id can fail to resolve. Any failure here is only logged, and the code
            // falls through to run the query again; the later put then replaces the stale id.
            try {
                CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
                logger.info("Cache hit for key {}", cacheKey);
                // Each hit reads a new DataSet out of the cached copy through a fresh Algo
                // instance.
                return new ScriptDataSet(
                        cachedDataSet.toDataSet(Algo.create(ALGO_KEY), false));
            } catch (Exception e) {
                logger.info("Failed to retrieve cache for key {}", cacheKey, e);
                // 缓存失效，继续执行新查询
            }
        }

        // The queried DataSet is cached with the caller's timeout and then closed by
        // try-with-resources. The script receives a DataSet read back from the cache, not the
        // original.
        try (DataSet ds = delegate.queryDataSet(ALGO_KEY, oql, unwrapped)) {
            CacheHint hint = new CacheHint();
            hint.setTimeout(timeoutMs);
            CachedDataSet cachedResult = ds.cache(hint);
            String newCacheId = cachedResult.getCacheId();
            cache.put(traceKey, cacheKey, newCacheId);

            return new ScriptDataSet(cachedResult.toDataSet(Algo.create(ALGO_KEY), false));
        }
    }

    /**
     * 移除指定查询的缓存。
     *
     * <p>根据 OQL + 参数的哈希定位缓存键，并移除对应的缓存数据。
     *
     * @param oql    OQL 查询语句
     * @param params 参数数组
     */
    @ScriptMethodExport
    public void removeCache(String oql, Object[] params) {
        Object[] unwrapped = ArgumentUnwrapper.unwrapArray(params);

        if (!isSecurityDisabled()) {
            oql = applyPermissionCheck(oql, unwrapped);
        }

        String cacheKey = generateCacheKey(oql, unwrapped);
        // The id is read before the entry is removed, because once the entry is gone the Algo
        // cache could no longer be found to close it.
        String cacheId = cache.get(traceKey, cacheKey);

        cache.remove(traceKey, cacheKey);

        if (cacheId != null) {
            closeCachedDataSet(cacheId, cacheKey);
        }
    }

    /**
     * 清除当前 trace 下的全部缓存。
     *
     * <p>清理当前 traceKey 下的所有缓存纪录，但不影响其他 trace。
     */
    @ScriptMethodExport
    public void clearAllCache() {
        // getAll returns this trace's whole map; a null or empty result skips straight to dropping
        // the group.
        Map<String, String> allEntries = cache.getAll(traceKey);
        if (allEntries != null && !allEntries.isEmpty()) {
            for (Map.Entry<String, String> entry : allEntries.entrySet()) {
                cache.remove(traceKey, entry.getKey());
                // Each entry is removed before its dataset is closed, and a close failure is only
                // logged, so the loop always reaches every entry.
                closeCachedDataSet(entry.getValue(), entry.getKey());
            }
        }

        // The group itself is removed last, which also covers the case where no entries were
        // returned.
        cache.remove(traceKey);
    }

    /**
     * Failures to resolve or close the id are logged and swallowed, so cleanup callers never see
     * an exception from here.
     */
    private void closeCachedDataSet(String cacheId, String cacheKey) {
        try {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            cachedDataSet.close();
        } catch (Exception e) {
            logger.info("Failed to close cache for key {}", cacheKey, e);
        }
    }

    /**
     * Order matters here. The OQL is normalized first so every later check parses the same text.
     * The entity taken from that text drives both permission checks. The field check is skipped
     * when no select list is returned. The result carries the appended data-permission filter.
     */
    private String applyPermissionCheck(String oql, Object[] params) {
        oql = ScriptORMPermissionChecker.normalizeOql(oql);
        ScriptORMPermissionChecker.validateParamBinding(oql, params);
        ScriptORMPermissionChecker.validateOqlStructure(oql);

        String entityName = ScriptORMPermissionChecker.extractEntityName(oql);
        ScriptORMPermissionChecker.checkEntityPermission(entityName);

        String[] fields = ScriptORMPermissionChecker.extractSelectFields(oql);
        if (fields != null) {
            ScriptORMPermissionChecker.checkFieldPermission(entityName, fields);
        }

        return ScriptORMPermissionChecker.appendDataPermission(entityName, oql);
    }

    private boolean isSecurityDisabled() {
        // The configuration is queried on every call. A missing record yields false, and only the
        // text true in any letter case turns checking off.
        String value = GaiParamConfigService.getConfigValue(SECURITY_DISABLED_CONFIG_KEY, "false");
        boolean disabled = "true".equalsIgnoreCase(value);
        if (disabled) {
            logger.warn("CachedScriptORM: OQL security validation is DISABLED via config '{}'. "
                    + "This is a temporary compatibility switch and should be removed after "
                    + "script migration.", SECURITY_DISABLED_CONFIG_KEY);
        }
        return disabled;
    }

    /**
     * Keys have the form oqlHash|paramsHash, each part a 64-character hex SHA-256; null and empty
     * parameter arrays both map to the literal empty.
     */
    private String generateCacheKey(String oql, Object[] params) {
        String oqlHash = hashString(oql);

        String paramsHash;
        if (params == null || params.length == 0) {
            paramsHash = "empty";
        } else {
            // 序列化参数数组并哈希，使用 JSON 序列化确保正确处理集合等复杂类型
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                // For example, arguments 1 and "a" serialize to [1,"a"] before hashing. Values
                // that differ only in type, such as 1 and "1", therefore give different keys.
                sb.append(JSON.toJSONString(params[i]));
            }
            sb.append("]");
            paramsHash = hashString(sb.toString());
        }

        return oqlHash + "|" + paramsHash;
    }

    private String hashString(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The UTF-8 bytes are hashed, and each of the 32 digest bytes becomes two lowercase
            // hex digits.
            byte[] hashBytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not reached on a
            // standard runtime.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }
}

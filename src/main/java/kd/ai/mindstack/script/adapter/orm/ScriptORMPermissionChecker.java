/*
 * Screens and rewrites OQL query text before a script runs it, reporting every rejection or denial
 * as a SecurityException. normalizeOql turns typed and real line breaks and tabs into spaces, and
 * validateOqlStructure rejects quotes, SQL comments and UNION. validateParamBinding requires the
 * count of ? marks to equal the count of params and forbids bare numeric comparisons.
 * extractEntityName and extractSelectFields pull the first FROM entity and plain field names; the
 * entity and field checks then test them against the current user's rights. appendDataPermission
 * merges the user's list permission filters and splices them into the WHERE clause.
 */
package kd.ai.mindstack.script.adapter.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * Holds only static helpers and immutable compiled patterns, so there is no shared mutable state
 * between calls.
 */
final class ScriptORMPermissionChecker {

    private static final Log logger = LogFactory.getLog(ScriptORMPermissionChecker.class);

    /**
     * Case-insensitive; group 1 is the run of word characters after FROM, and callers use only the
     * first match.
     */
    private static final Pattern FROM_PATTERN = Pattern.compile("(?i)\\bFROM\\s+(\\w+)\\b");

    /**
     * Lazy and DOTALL, so the field list may span lines and stops at the first FROM: "SELECT id,
     * name FROM t" gives "id, name".
     */
    private static final Pattern SELECT_FIELDS_PATTERN =
            Pattern.compile("(?is)\\bSELECT\\s+(.+?)\\s+FROM\\b");

    /**
     * The first of these keywords marks where injectPermissionCondition splits the query to insert
     * the permission condition.
     */
    private static final Pattern SUFFIX_CLAUSE_PATTERN =
            Pattern.compile("(?i)\\b(ORDER\\s+BY|GROUP\\s+BY|HAVING|LIMIT)\\b");

    private static final Pattern UNION_PATTERN = Pattern.compile("(?i)\\bUNION\\b");

    private static final Pattern WHERE_PATTERN =
            Pattern.compile("(?i)\\bWHERE\\b");

    private static final Pattern HAVING_ON_PATTERN =
            Pattern.compile("(?i)\\b(HAVING|ON)\\b");

    /**
     * Matches a number compared with a placeholder or another number, or a placeholder compared
     * with a number. It runs on text where ? is already __PARAM__, so "1 = 1" and "__PARAM__ > 5"
     * match, but "f1 = __PARAM__" does not, because no word boundary precedes its digit.
     */
    private static final Pattern NUMERIC_INJECT_PATTERN =
            Pattern.compile("(?i)(?:\\b(\\d+(\\.\\d+)?)\\s*(?:=|!=|<>|>=|<=|>|<)\\s*(?:__PARAM__|\\d+(\\.\\d+)?)\\b)"
                    + "|(?i)(?:\\b__PARAM__\\s*(?:=|!=|<>|>=|<=|>|<)\\s*(\\d+(\\.\\d+)?)\\b)");

    /**
     * Not instantiable; all members are static.
     */
    private ScriptORMPermissionChecker() {
    }

    /**
     * Returns null for null input. The first four replacements handle the two-character escape
     * text (backslash plus letter); the regex then handles real control characters. The escaped
     * CRLF pair goes first so "\r\n" typed as text becomes one space instead of two.
     */
    static String normalizeOql(String oql) {
        if (oql == null) {
            return null;
        }
        return oql
                .replace("\\r\\n", " ")
                .replace("\\n", " ")
                .replace("\\r", " ")
                .replace("\\t", " ")
                .replaceAll("\\r\\n|[\\r\\n\\t]", " ");
    }

    /**
     * Plain substring checks: any apostrophe anywhere, even outside a value, rejects the query.
     * Null or empty text passes without error.
     */
    static void validateOqlStructure(String oql) {
        if (oql == null || oql.isEmpty()) {
            return;
        }
        if (oql.contains("'")) {
            logger.warn("validateOqlStructure: string literals are not allowed in OQL, use ? parameters instead");
            throw new SecurityException("OQL rejected: string literals ('...') are not allowed. Use ? parameters instead.");
        }
        if (oql.contains("--")) {
            logger.warn("validateOqlStructure: detected SQL line comment '--' in OQL");
            throw new SecurityException("OQL rejected: SQL comment '--' is not allowed.");
        }
        if (oql.contains("/*")) {
            logger.warn("validateOqlStructure: detected SQL block comment '/*' in OQL");
            throw new SecurityException("OQL rejected: SQL block comment '/*' is not allowed.");
        }
        if (UNION_PATTERN.matcher(oql).find()) {
            logger.warn("validateOqlStructure: detected UNION keyword in OQL");
            throw new SecurityException("OQL rejected: UNION is not allowed in OQL.");
        }
    }

    /**
     * Null or empty OQL passes. Example: "... WHERE a = ? AND b = ?" passes with two params and is
     * rejected with one or three.
     */
    static void validateParamBinding(String oql, Object[] params) {
        if (oql == null || oql.isEmpty()) {
            return;
        }
        // Whole-word search, so a field merely containing "on" does not count, but a join's ON
        // does.
        boolean hasFilterClause = WHERE_PATTERN.matcher(oql).find()
                || HAVING_ON_PATTERN.matcher(oql).find();
        // With no filter clause, any non-empty params array is rejected; null and empty params are
        // both accepted.
        if (!hasFilterClause) {
            boolean hasExtraParams = params != null && params.length > 0;
            if (hasExtraParams) {
                logger.warn("validateParamBinding: OQL has no filter clause but params is not empty"
                        + " (length={}), possible misconstruction", params.length);
                throw new SecurityException("OQL rejected: params were provided but OQL has no "
                        + "WHERE/HAVING/ON clause. Either add ? placeholders to the OQL or pass empty params.");
            }
            return;
        }
        // A filter clause with no ? is rejected even when params is empty, so every filter value
        // must come through params.
        if (!oql.contains("?")) {
            logger.warn("validateParamBinding: OQL has filter clause (WHERE/HAVING/ON) but no ? placeholder,"
                    + " possible injection");
            throw new SecurityException("OQL rejected: OQL with WHERE/HAVING/ON clause must use ? placeholders."
                    + " All filter values must be passed via params.");
        }
        int placeholderCount = countPlaceholders(oql);
        // Null params counts as zero here, so it can only match OQL with no ? at all.
        int paramsCount = params != null ? params.length : 0;
        if (placeholderCount != paramsCount) {
            logger.warn("validateParamBinding: placeholder count ({}) != params count ({}),"
                    + " possible mixed injection attack", placeholderCount, paramsCount);
            throw new SecurityException("OQL rejected: the number of ? placeholders (" + placeholderCount
                    + ") must equal the number of params (" + paramsCount
                    + "). Mixed injection (literal values mixed with ? params) is not allowed.");
        }
        // Runs only after the counts agree.
        validateNumericInjection(oql);
    }

    private static void validateNumericInjection(String oql) {
        // Swapping ? for a word token lets the pattern's \b anchors apply around the placeholder.
        // Example: "WHERE 1 = 1 AND id = ?" matches "1 = 1" and is rejected.
        String oqlWithParam = oql.replace("?", "__PARAM__");
        Matcher m = NUMERIC_INJECT_PATTERN.matcher(oqlWithParam);
        if (m.find()) {
            logger.warn("validateNumericInjection: detected bare numeric comparison '{}' in OQL,"
                    + " possible mixed numeric injection", m.group());
            throw new SecurityException("OQL rejected: bare numeric comparison '" + m.group()
                    + "' detected in filter clause. All comparison values must be passed via ? parameters.");
        }
    }

    /**
     * Counts every ? character in the text, with no parsing of where it appears.
     */
    private static int countPlaceholders(String oql) {
        int count = 0;
        for (int i = 0; i < oql.length(); i++) {
            if (oql.charAt(i) == '?') {
                count++;
            }
        }
        return count;
    }

    /**
     * Throws for null or blank text and when no FROM word is found. Example: "select id from
     * bd_item where a = ?" gives "bd_item". Only the first FROM is used.
     */
    static String extractEntityName(String oql) {
        if (oql == null || oql.trim().isEmpty()) {
            throw new SecurityException("OQL must not be null or empty");
        }
        Matcher matcher = FROM_PATTERN.matcher(oql);
        if (!matcher.find()) {
            throw new SecurityException("Cannot extract entity name from OQL, query rejected for security: " + oql);
        }
        String entityName = matcher.group(1);
        if (entityName == null || entityName.trim().isEmpty()) {
            throw new SecurityException("Cannot extract entity name from OQL, query rejected for security: " + oql);
        }
        return entityName.trim();
    }

    /**
     * Returns null for null text or when no SELECT ... FROM is found, and throws when the whole
     * field list is exactly "*". Splitting on commas also splits function arguments: "concat(a,
     * b)" yields "a" and "b".
     */
    static String[] extractSelectFields(String oql) {
        if (oql == null) {
            return null;
        }
        Matcher matcher = SELECT_FIELDS_PATTERN.matcher(oql);
        if (!matcher.find()) {
            logger.debug("extractSelectFields: no match, oql repr={}", oql.replace("\n", "\\n").replace("\r", "\\r"));
            return null;
        }
        String fieldList = matcher.group(1).trim();
        if ("*".equals(fieldList)) {
            throw new SecurityException("SELECT * is not allowed in OQL for security reasons. "
                    + "Please specify the fields explicitly.");
        }
        String[] parts = fieldList.split(",");
        List<String> plainFields = new ArrayList<String>();
        for (String part : parts) {
            String field = part.trim();
            // Keeps the text after the last "(" with every ")" removed. Example: "count(DISTINCT
            // t.amount) AS n" becomes "DISTINCT t.amount AS n", then loses DISTINCT, the AS alias
            // and the dot suffix, giving "t".
            if (field.contains("(") || field.contains(")")) {
                field = field.substring(field.lastIndexOf('(') + 1).replace(")", "").trim();
            }
            field = field.replaceFirst("(?i)^DISTINCT\\s+", "");
            int asIndex = field.toUpperCase(Locale.ENGLISH).indexOf(" AS ");
            if (asIndex > 0) {
                field = field.substring(0, asIndex).trim();
            }
            // After AS is handled, a bare alias such as "name n" is cut at the first space.
            int aliasIndex = field.indexOf(' ');
            if (aliasIndex > 0) {
                field = field.substring(0, aliasIndex);
            }
            // Keeps only the part before the first dot, so "org.name" is checked as "org".
            int dotIndex = field.indexOf('.');
            if (dotIndex > 0) {
                field = field.substring(0, dotIndex);
            }
            // Parts that end up empty, such as from a trailing comma, are dropped.
            if (!field.isEmpty()) {
                plainFields.add(field);
            }
        }
        return plainFields.toArray(new String[0]);
    }

    /**
     * Denies when the entity has no metadata, when the user's usable-entity JSON is null or empty,
     * or when no listed form id equals the name ignoring case.
     */
    static void checkEntityPermission(String entityName) {
        try {
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            if (met == null) {
                logger.warn("ScriptORMPermissionChecker.checkEntityPermission: entity={} not found"
                        + " in ORM metadata, deny", entityName);
                throw new SecurityException("Unknown entity not allowed: " + entityName);
            }
            long userId = RequestContext.get().getCurrUserId();
            String usableEntitiesJson = PermissionServiceHelper.getUsableEntitiesInfo(userId);
            if (usableEntitiesJson == null || usableEntitiesJson.isEmpty()) {
                logger.warn("ScriptORMPermissionChecker.checkEntityPermission: userId={} has no usable entities,"
                        + " deny entity={}", userId, entityName);
                throw new SecurityException("No permission to query entity: " + entityName);
            }
            Set<String> allowedEntityNumbers = parseAllowedEntityNumbers(usableEntitiesJson);
            boolean permitted = allowedEntityNumbers.stream()
                    .anyMatch(entityNumber -> entityNumber.equalsIgnoreCase(entityName));
            if (!permitted) {
                logger.warn("ScriptORMPermissionChecker.checkEntityPermission: userId={} has no permission"
                        + " on entity={}", userId, entityName);
                throw new SecurityException("No permission to query entity: " + entityName);
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("ScriptORMPermissionChecker.checkEntityPermission: failed for entity={},"
                    + " deny by default", entityName, e);
            throw new SecurityException("Failed to check entity permission for: " + entityName, e);
        }
    }

    /**
     * Null or empty fields pass. Unlike checkEntityPermission, an entity missing from metadata is
     * allowed here, and null rules or an empty rule list also pass.
     */
    static void checkFieldPermission(String entityName, String[] fields) {
        if (fields == null || fields.length == 0) {
            return;
        }
        try {
            long userId = RequestContext.get().getCurrUserId();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            if (met == null) {
                logger.info("ScriptORMPermissionChecker.checkFieldPermission: entity={} not found in ORM, skip",
                        entityName);
                return;
            }
            // The metadata holds an app number; it is turned into an app id for the field-rule
            // lookup.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
            FieldControlRules fieldControlRules = PermissionServiceHelper.getFieldControlRules(userId, appId, entityName);
            if (fieldControlRules == null) {
                return;
            }
            List<FieldControlRuleDto> ruleDtos = fieldControlRules.getFieldControlRuleDtos();
            if (ruleDtos == null || ruleDtos.isEmpty()) {
                return;
            }
            // Unreadable fields from all rules are merged and lowercased; rules with no such
            // fields are skipped.
            Set<String> canNotRead = ruleDtos.stream()
                    .map(FieldControlRuleDto::getFieldControlRule)
                    .filter(r -> r != null && r.getCanNotReadFields() != null && !r.getCanNotReadFields().isEmpty())
                    .flatMap(r -> r.getCanNotReadFields().stream())
                    .map(f -> f.toLowerCase(Locale.ENGLISH))
                    .collect(Collectors.toSet());

            logger.debug("ScriptORMPermissionChecker.checkFieldPermission: userId={} entity={} canNotReadFields={}",
                    userId, entityName, canNotRead);

            if (canNotRead.isEmpty()) {
                return;
            }
            // Matching ignores case: a rule on "Price" forbids a requested "price", and every
            // forbidden field is listed in one exception.
            List<String> forbidden = Arrays.stream(fields)
                    .filter(f -> canNotRead.contains(f.toLowerCase(Locale.ENGLISH)))
                    .collect(Collectors.toList());
            if (!forbidden.isEmpty()) {
                logger.warn("ScriptORMPermissionChecker.checkFieldPermission: userId={} entity={} forbidden fields={}",
                        userId, entityName, forbidden);
                throw new SecurityException("No permission to read fields: "
                        + forbidden + " on entity: " + entityName);
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("ScriptORMPermissionChecker.checkFieldPermission: failed for entity={}", entityName, e);
            throw new SecurityException("Failed to check field permission for: " + entityName, e);
        }
    }

    /**
     * Returns the OQL unchanged when the entity is unknown, there are no filters, every filter is
     * dropped by the merge, or the expression is empty. Any failure other than a SecurityException
     * becomes a denial instead of an unfiltered query.
     */
    static String appendDataPermission(String entityName, String oql) {
        try {
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            if (met == null) {
                return oql;
            }
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
            List<QFilter> orgFilters = PermissionFilterUtil.getListPermissionFilters(met, true, appId, null,
                    new UserService());
            if (orgFilters.isEmpty()) {
                return oql;
            }
            QFilter allFilter = mergeFilters(orgFilters);
            if (allFilter == null) {
                return oql;
            }
            // 将合并后的权限过滤条件转换为 OQL 表达式
            String filterExpr = new ConvertQFilterToAlgo(allFilter).tryConvertToAlgoExpression();
            // An empty expression means the filter yielded no condition, so the query runs without
            // an added restriction.
            if (StringUtils.isEmpty(filterExpr)) {
                return oql;
            }
            long userId = RequestContext.get().getCurrUserId();
            logger.debug("ScriptORMPermissionChecker.appendDataPermission: userId={} entity={} filterExpr={}",
                    userId, entityName, filterExpr);
            return injectPermissionCondition(oql, filterExpr);
        } catch (SecurityException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            logger.warn("ScriptORMPermissionChecker.appendDataPermission: cannot convert data permission filter"
                    + " for entity={}, deny by default", entityName, e);
            throw new SecurityException("Failed to apply data permission for: " + entityName, e);
        } catch (Exception e) {
            logger.warn("ScriptORMPermissionChecker.appendDataPermission: failed for entity={}, deny by default",
                    entityName, e);
            throw new SecurityException("Failed to apply data permission for: " + entityName, e);
        }
    }

    /**
     * Skips null filters and empty "not in" filters. The result is the first kept filter object
     * after and has been called on it with each later one; the return value of and is not used.
     * Returns null when nothing is kept.
     */
    private static QFilter mergeFilters(List<QFilter> filters) {
        QFilter allFilter = null;
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            if (!isValidFilter(filter)) {
                continue;
            }
            if (allFilter == null) {
                allFilter = filter;
            } else {
                allFilter.and(filter);
            }
        }
        return allFilter;
    }

    /**
     * Only a "not in" comparison, matched ignoring case, can be dropped, and only when its value
     * is an empty array or collection; every other filter is kept.
     */
    private static boolean isValidFilter(QFilter filter) {
        String lcp = filter.getCP().toLowerCase(Locale.ENGLISH);
        if (!lcp.equals("not in")) {
            return true;
        }
        Object value = filter.getValue();
        if (value.getClass().isArray()) {
            return Array.getLength(value) != 0;
        } else if (value instanceof Set) {
            return !((Set) value).isEmpty();
        } else if (value instanceof Collection) {
            return !((Collection) value).isEmpty();
        } else {
            return true;
        }
    }

    /**
     * 解析 云 -> 应用 -> 表单 三层结构，收集所有表单 id
     */
    private static Set<String> parseAllowedEntityNumbers(String usableEntitiesJson) {
        Set<String> allowed = new HashSet<String>();
        // A null parse result gives an empty set, which makes checkEntityPermission deny every
        // entity.
        JSONArray clouds = JSON.parseArray(usableEntitiesJson);
        if (clouds == null) {
            return allowed;
        }
        for (int i = 0; i < clouds.size(); i++) {
            // Clouds and apps without a "children" array are skipped; only third-level entries
            // with a non-empty id are collected.
            JSONArray apps = clouds.getJSONObject(i).getJSONArray("children");
            if (apps == null) {
                continue;
            }
            for (int j = 0; j < apps.size(); j++) {
                JSONArray forms = apps.getJSONObject(j).getJSONArray("children");
                if (forms == null) {
                    continue;
                }
                for (int k = 0; k < forms.size(); k++) {
                    String formId = forms.getJSONObject(k).getString("id");
                    if (formId != null && !formId.isEmpty()) {
                        allowed.add(formId);
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Splits at the first ORDER BY, GROUP BY, HAVING or LIMIT, else at the end, and trims trailing
     * spaces from the front part. The existing condition is wrapped so an OR inside it cannot
     * escape the added AND.
     */
    private static String injectPermissionCondition(String oql, String permSql) {
        Matcher suffixMatcher = SUFFIX_CLAUSE_PATTERN.matcher(oql);
        int insertPos = suffixMatcher.find() ? suffixMatcher.start() : oql.length();
        String prefix = oql.substring(0, insertPos).replaceAll("\\s+$", "");
        String suffix = oql.substring(insertPos);

        Matcher whereMatcher = WHERE_PATTERN.matcher(prefix);
        // Example: "SELECT id FROM t WHERE a = ? OR b = ? ORDER BY id" with "org = 1" gives
        // "SELECT id FROM t WHERE (a = ? OR b = ?) AND (org = 1) ORDER BY id".
        if (whereMatcher.find()) {
            String head = prefix.substring(0, whereMatcher.end());
            String condition = prefix.substring(whereMatcher.end()).trim();
            return head + " (" + condition + ") AND (" + permSql + ") " + suffix;
        }
        // Without WHERE: "SELECT id FROM t" gives "SELECT id FROM t WHERE (org = 1) ", with a
        // trailing space when there is no suffix.
        return prefix + " WHERE (" + permSql + ") " + suffix;
    }
}

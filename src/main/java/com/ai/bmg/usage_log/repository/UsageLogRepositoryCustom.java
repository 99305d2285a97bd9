/*
 * Runs read-only statistics over USAGE_LOG through named-parameter JDBC, with every query sharing
 * one half-open date filter and one helper that executes it. Date bounds go in as parameters built
 * by between, optional tenant lists are appended by tenantFilter, and the only text spliced into
 * SQL is an ORDER BY checked against fixed lists.
 */
package com.ai.bmg.usage_log.repository;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 使用日志统计查询, 每行一个Map, 键为大写列名; 日期为yyyy-MM-dd, 范围包含首尾两天
 */
@Repository
public class UsageLogRepositoryCustom {
    /**
     * Matches DONE_DATE from midnight of dateStart up to but not including midnight after dateEnd,
     * so passing the same day twice takes that whole day, 23:59:59 included.
     */
    private static final String BETWEEN_DATE = " DONE_DATE >= :dateStart AND DONE_DATE < DATE_ADD(:dateEnd, INTERVAL 1 DAY)";
    /**
     * Used both as the selected DONE_DATE and as the GROUP BY key, giving one row per calendar
     * day.
     */
    private static final String DONE_DAY = "DATE_FORMAT(DONE_DATE, '%Y-%m-%d')";
    /**
     * ORDER BY cannot take a bound parameter, so the sort column and direction are spliced in only
     * after matching these lists exactly.
     */
    private static final List<String> ORDER_BY_COLS = Arrays.asList("TENANT_ID", "COUNT", "FAIL_COUNT");
    private static final List<String> ASC_OR_DESC = Arrays.asList("ASC", "DESC");

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 近十天(今天及之前九天)按能力、租户、日期的调用量; isFail为Y只计失败, 为N计全部
     */
    public List<Map> findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(String abilityId, String tenantId, String isFail) {
        // Today by the JVM clock; with minusDays(9) the window is ten whole days.
        LocalDate today = LocalDate.now();
        MapSqlParameterSource params = between(today.minusDays(9), today).addValue("abilityId", abilityId)
                .addValue("tenantId", tenantId).addValue("isFail", isFail);
        // A null abilityId or tenantId switches that filter off; isFail 'N' makes its clause true
        // for every row, while any other value keeps only rows with IS_FAIL equal to it.
        return query("SELECT ABILITY_ID, TENANT_ID, " + DONE_DAY + " AS DONE_DATE, COUNT(*) AS COUNT FROM USAGE_LOG WHERE"
                + BETWEEN_DATE + " AND (:abilityId IS NULL OR ABILITY_ID = :abilityId)"
                + " AND (:tenantId IS NULL OR TENANT_ID = :tenantId) AND (:isFail = 'N' OR IS_FAIL = :isFail)"
                + " GROUP BY ABILITY_ID, TENANT_ID, " + DONE_DAY, params);
    }

    public List<Map> findAbilityInvokeCountInfoBetweenDate(String dateStart, String dateEnd) {
        return query("SELECT ABILITY_ID, ABILITY_NAME, COUNT(*) AS COUNT FROM USAGE_LOG WHERE" + BETWEEN_DATE
                + " GROUP BY ABILITY_ID, ABILITY_NAME ORDER BY COUNT DESC", between(dateStart, dateEnd));
    }

    public List<Map> findAbilityServiceCatalogRatioBetweenDate(String dateStart, String dateEnd) {
        // RATIO is the catalog's share of all rows in the same range, in percent to two places: 4
        // of 5 gives 80.00.
        return query("SELECT SERVICE_CATALOG, COUNT(*) AS COUNT, ROUND(COUNT(*) * 100 / (SELECT COUNT(*) FROM USAGE_LOG WHERE"
                + BETWEEN_DATE + "), 2) AS RATIO FROM USAGE_LOG WHERE" + BETWEEN_DATE
                + " GROUP BY SERVICE_CATALOG ORDER BY COUNT DESC", between(dateStart, dateEnd));
    }

    public List<Map> findTenantServiceCatalogInfoBetweenDate(String dateStart, String dateEnd) {
        return query("SELECT TENANT_ID, SERVICE_CATALOG, COUNT(*) AS COUNT FROM USAGE_LOG WHERE" + BETWEEN_DATE
                + " GROUP BY TENANT_ID, SERVICE_CATALOG ORDER BY TENANT_ID, SERVICE_CATALOG", between(dateStart, dateEnd));
    }

    /**
     * 排序列只能是TENANT_ID、COUNT、FAIL_COUNT, 方向只能是ASC、DESC, 其余拒绝
     */
    public List<Map> findAbilityTenantExeInfoBetweenDate(String abilityName, String dateStart, String dateEnd, String orderByCol, String ascOrDesc) {
        // upperCase returns null for null, and null matches neither list, so it is rejected along
        // with other unknown values.
        String col = StringUtils.upperCase(orderByCol);
        String dir = StringUtils.upperCase(ascOrDesc);
        if (!ORDER_BY_COLS.contains(col) || !ASC_OR_DESC.contains(dir)) {
            throw new IllegalArgumentException("不支持的排序: " + orderByCol + " " + ascOrDesc);
        }
        // The CASE yields NULL unless IS_FAIL is 'Y', and COUNT skips NULLs, so FAIL_COUNT counts
        // failures only.
        return query("SELECT TENANT_ID, COUNT(*) AS COUNT, COUNT(CASE WHEN IS_FAIL = 'Y' THEN 1 END) AS FAIL_COUNT"
                + " FROM USAGE_LOG WHERE ABILITY_NAME = :abilityName AND" + BETWEEN_DATE
                + " GROUP BY TENANT_ID ORDER BY " + col + " " + dir,
                between(dateStart, dateEnd).addValue("abilityName", abilityName));
    }

    public List<Map> findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(String abilityId, String doneDate, String tenantIds) {
        // params must exist before tenantFilter runs, because it adds the tenant list to this same
        // object while the SQL string is built.
        MapSqlParameterSource params = between(doneDate, doneDate).addValue("abilityId", abilityId);
        return query("SELECT EXTENSION_CODE, COUNT(*) AS COUNT FROM USAGE_LOG WHERE ABILITY_ID = :abilityId AND IS_FAIL = 'Y' AND"
                + BETWEEN_DATE + tenantFilter(tenantIds, params) + " GROUP BY EXTENSION_CODE ORDER BY EXTENSION_CODE", params);
    }

    public List<Map> findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(String abilityId, String doneDate, String extensionCode, String tenantIds) {
        MapSqlParameterSource params = between(doneDate, doneDate).addValue("abilityId", abilityId)
                .addValue("extensionCode", extensionCode);
        return query("SELECT USAGE_LOG_ID, ABILITY_ID, TENANT_ID, EXTENSION_CODE, FAIL_INFO, DONE_DATE FROM USAGE_LOG"
                + " WHERE ABILITY_ID = :abilityId AND IS_FAIL = 'Y' AND EXTENSION_CODE = :extensionCode AND" + BETWEEN_DATE
                + tenantFilter(tenantIds, params) + " ORDER BY DONE_DATE, USAGE_LOG_ID", params);
    }

    /**
     * Takes Object so that both date strings and LocalDate values can be bound.
     */
    private static MapSqlParameterSource between(Object dateStart, Object dateEnd) {
        return new MapSqlParameterSource("dateStart", dateStart).addValue("dateEnd", dateEnd);
    }

    /**
     * tenantIds为逗号分隔的租户编号, 为空时不过滤
     */
    private static String tenantFilter(String tenantIds, MapSqlParameterSource params) {
        // Blank covers null, empty and spaces only, such as " ".
        if (StringUtils.isBlank(tenantIds)) {
            return "";
        }
        // "T2, T3" becomes [T2, T3]; the list parameter expands to one placeholder per element.
        params.addValue("tenantIds", Arrays.asList(StringUtils.stripAll(StringUtils.split(tenantIds, ","))));
        return " AND TENANT_ID IN (:tenantIds)";
    }

    private List<Map> query(String sql, MapSqlParameterSource params) {
        return (List) jdbcTemplate.queryForList(sql, params);
    }
}

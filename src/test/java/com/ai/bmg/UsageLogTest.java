/*
 * Integration test against the full Spring context, its database and Redis: each test reseeds
 * USAGE_LOG with six known rows, calls the query service or the analysis task, and compares the
 * results flattened to strings. Rows sit at the window edges, midnight nine days back and the last
 * second ten days back, so date bounds are checked as well as counts.
 */
package com.ai.bmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.bmg.redis.service.UsageLogRedisService;
import com.ai.bmg.usage_log.model.UsageLog;
import com.ai.bmg.usage_log.repository.UsageLogRepository;
import com.ai.bmg.usage_log.service.UsageLogQueryService;
import com.ai.bmg.usage_log.task.UsageLogAnalyzeToCache;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class UsageLogTest {
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * DAY9 is the oldest day of the ten-day window and DAY10 the day just before it.
     */
    private static final String DAY0 = TODAY.toString(), DAY9 = TODAY.minusDays(9).toString(), DAY10 = TODAY.minusDays(10).toString();

    @Autowired
    private UsageLogRepository usageLogRepository;
    @Autowired
    private UsageLogQueryService usageLogQueryService;
    @Autowired
    private UsageLogAnalyzeToCache usageLogAnalyzeToCache;
    @Autowired
    private StringRedisTemplate redis;

    private UsageLog failedOnT1;

    @BeforeEach
    void rows() {
        // Clears the table so each test sees only the rows below.
        usageLogRepository.deleteAll();
        // Ability A1 has four calls today, one success and three failures; A2 has two successes,
        // on DAY9 and DAY10.
        log("A1", "C1", "T1", "OK", "N", 0, "10:00");
        failedOnT1 = log("A1", "C1", "T1", "E1", "Y", 0, "11:00");
        log("A1", "C1", "T2", "E1", "Y", 0, "12:00");
        log("A1", "C1", "T2", "E2", "Y", 0, "13:00");
        log("A2", "C2", "T1", "OK", "N", 9, "00:00");
        log("A2", "C2", "T1", "OK", "N", 10, "23:59:59");
    }

    /**
     * The ability name is "name" plus the id and failInfo is tenant plus time, so assertions can
     * tell rows apart; doneDate uses the JVM default zone, like TODAY.
     */
    private UsageLog log(String abilityId, String catalog, String tenantId, String code, String isFail, int daysAgo, String time) {
        UsageLog usageLog = new UsageLog();
        usageLog.setAbilityId(abilityId);
        usageLog.setAbilityName("name" + abilityId);
        usageLog.setServiceCatalog(catalog);
        usageLog.setTenantId(tenantId);
        usageLog.setExtensionCode(code);
        usageLog.setIsFail(isFail);
        usageLog.setFailInfo(tenantId + " " + time);
        usageLog.setDoneDate(Date.from(TODAY.minusDays(daysAgo).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()));
        return usageLogRepository.save(usageLog);
    }

    /**
     * Joins each row's chosen columns with spaces and the rows with ", ", in query order; a
     * missing key prints as null.
     */
    private static String rows(List<Map> rows, String... columns) {
        return rows.stream().map(row -> Arrays.stream(columns).map(c -> String.valueOf(row.get(c)))
                .collect(Collectors.joining(" "))).collect(Collectors.joining(", "));
    }

    @Test
    void findUsageLogById() throws Exception {
        assertEquals("T1 11:00", usageLogQueryService.findUsageLog(failedOnT1.getUsageLogId()).getFailInfo());
        // No row has id -1, so null is expected.
        assertNull(usageLogQueryService.findUsageLog(-1L));
    }

    @Test
    void dailyCountsCoverTenDaysAndFailedOrAll() throws Exception {
        String[] cols = {"ABILITY_ID", "TENANT_ID", "DONE_DATE", "COUNT"};
        // "Y" counts only failures: one for T1 and two for T2, while A2, which never fails, is
        // absent.
        assertEquals("A1 T1 " + DAY0 + " 1, A1 T2 " + DAY0 + " 2",
                rows(usageLogQueryService.findUsageCountGroupByDonedate("Y"), cols));
        // "N" counts every row; A2's DAY10 row falls outside the window.
        assertEquals("A1 T1 " + DAY0 + " 2, A1 T2 " + DAY0 + " 2, A2 T1 " + DAY9 + " 1",
                rows(usageLogQueryService.findUsageCountGroupByDonedate("N"), cols));
        assertEquals("A1 T2 " + DAY0 + " 2",
                rows(usageLogQueryService.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate("A1", "T2", "N"), cols));
    }

    @Test
    void abilityInvokeCountsTakeBothEndDays() throws Exception {
        // DAY9 to DAY0 includes A2's midnight row but not its DAY10 row; DAY10 alone picks up the
        // 23:59:59 row.
        assertEquals("A1 nameA1 4, A2 nameA2 1",
                rows(usageLogQueryService.findAbilityInvokeCountInfoBetweenDate(DAY9, DAY0), "ABILITY_ID", "ABILITY_NAME", "COUNT"));
        assertEquals("A2 1", rows(usageLogQueryService.findAbilityInvokeCountInfoBetweenDate(DAY10, DAY10), "ABILITY_ID", "COUNT"));
    }

    @Test
    void serviceCatalogRatio() throws Exception {
        assertEquals("C1 4 80.00, C2 1 20.00",
                rows(usageLogQueryService.findAbilityServiceCatalogRatioBetweenDate(DAY9, DAY0), "SERVICE_CATALOG", "COUNT", "RATIO"));
    }

    @Test
    void tenantServiceCatalog() throws Exception {
        // T1 has two C1 calls today and one C2 call on DAY9.
        assertEquals("T1 C1 2, T1 C2 1, T2 C1 2",
                rows(usageLogQueryService.findTenantServiceCatalogInfoBetweenDate(DAY9, DAY0), "TENANT_ID", "SERVICE_CATALOG", "COUNT"));
    }

    @Test
    void abilityTenantsSortedOnlyByKnownColumns() throws Exception {
        // Lower-case input is accepted; T2, with two failures, sorts ahead of T1, with one.
        assertEquals("T2 2 2, T1 2 1", rows(usageLogQueryService.findAbilityTenantExeInfoBetweenDate("nameA1", DAY9, DAY0, "fail_count", "desc"),
                "TENANT_ID", "COUNT", "FAIL_COUNT"));
        // @Repository hands the IllegalArgumentException on inside Spring's InvalidDataAccessApiUsageException
        assertInstanceOf(IllegalArgumentException.class, assertThrows(InvalidDataAccessApiUsageException.class,
                () -> usageLogQueryService.findAbilityTenantExeInfoBetweenDate("nameA1", DAY9, DAY0, "ABILITY_NAME", "ASC")).getCause());
        // A trailing semicolon fails the exact match, so the direction is rejected.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(InvalidDataAccessApiUsageException.class,
                () -> usageLogQueryService.findAbilityTenantExeInfoBetweenDate("nameA1", DAY9, DAY0, "COUNT", "ASC;")).getCause());
    }

    @Test
    void failuresByExtensionCodeFilteredByTenants() throws Exception {
        // A blank tenant list means no filter: E1 failed for both T1 and T2.
        assertEquals("E1 2, E2 1", rows(usageLogQueryService.findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode("A1", DAY0, " "), "EXTENSION_CODE", "COUNT"));
        // Spaces are trimmed and T3 has no rows, leaving only T2's two failures.
        assertEquals("E1 1, E2 1", rows(usageLogQueryService.findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode("A1", DAY0, "T2, T3"), "EXTENSION_CODE", "COUNT"));
        // Rows are ordered by time, 11:00 before 12:00.
        assertEquals("T1 T1 11:00, T2 T2 12:00", rows(usageLogQueryService.findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode("A1", DAY0, "E1", null), "TENANT_ID", "FAIL_INFO"));
        assertEquals("T2 12:00", rows(usageLogQueryService.findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode("A1", DAY0, "E1", "T2"), "FAIL_INFO"));
    }

    @Test
    void analysisReplacesRedisHash() throws Exception {
        // A stale field that the analysis must remove, showing the hash is replaced rather than
        // merged.
        redis.opsForHash().put(UsageLogRedisService.USAGE_LOG_ANALYZE, "OLD#T9", "{}");
        // configureTasks is private, so it is called by reflection.
        ReflectionTestUtils.invokeMethod(usageLogAnalyzeToCache, "configureTasks");
        Map<Object, Object> hash = redis.opsForHash().entries(UsageLogRedisService.USAGE_LOG_ANALYZE);
        // Sorted for a stable string; each key pairs an ability and a tenant that have rows in the
        // window.
        assertEquals("[A1#T1, A1#T2, A2#T1]", new TreeSet<>(hash.keySet()).toString());
        ObjectMapper json = new ObjectMapper();
        Map a1t1 = json.readValue((String) hash.get("A1#T1"), Map.class);
        // The date list runs from DAY9 at index 0 to DAY0 at index 9.
        assertEquals(DAY9, ((List) a1t1.get("doneDate")).get(0));
        assertEquals(DAY0, ((List) a1t1.get("doneDate")).get(9));
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 1), a1t1.get("failCountByDate"));
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 1), a1t1.get("successCountByDate"));
        // T1 had one success and one failure today, giving 50.00%; days without calls hold null.
        assertEquals("[null, null, null, null, null, null, null, null, null, 50.00%]", a1t1.get("successRatio").toString());
        // A1#T2 has only failures today.
        assertEquals("0.00%", ((List) json.readValue((String) hash.get("A1#T2"), Map.class).get("successRatio")).get(9));
        // A2#T1's index 0 is DAY9, where its one call succeeded.
        assertEquals("100.00%", ((List) json.readValue((String) hash.get("A2#T1"), Map.class).get("successRatio")).get(0));
    }
}

/*
 * Serializes each usage-log analysis entry to JSON and stores the whole set as one Redis hash,
 * replacing whatever the hash held before.
 */
package com.ai.bmg.redis.service;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 使用日志分析结果的缓存
 */
@Service
public class UsageLogRedisService {
    /**
     * Redis hash: 字段为 abilityId#tenantId, 值为该项的JSON
     */
    public static final String USAGE_LOG_ANALYZE = "USAGE_LOG_ANALYZE";

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 用本次分析结果替换整个hash, 上次有而本次没有的字段不再保留
     */
    public void saveUsageLogAnalyze(Map<String, Map> usageLogAnalyze) throws Exception {
        // All values are serialized before anything in Redis changes, so a Jackson failure throws
        // with the old hash still in place.
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, Map> entry : usageLogAnalyze.entrySet()) {
            fields.put(entry.getKey(), objectMapper.writeValueAsString(entry.getValue()));
        }
        stringRedisTemplate.delete(USAGE_LOG_ANALYZE);
        // With an empty input the key stays deleted, so readers find no hash at all.
        if (!fields.isEmpty()) {
            stringRedisTemplate.opsForHash().putAll(USAGE_LOG_ANALYZE, fields);
        }
    }
}

package com.ai.bmg.usage_log.repository;

import com.ai.bmg.usage_log.model.UsageLog;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 使用日志仓库
 */
public interface UsageLogRepository extends JpaRepository<UsageLog, Long> {
}

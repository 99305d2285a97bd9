/*
 * Maps one row of USAGE_LOG: which ability a tenant called, under what service catalog and
 * extension code, whether it failed and when. The statistics queries read these columns directly
 * by name, grouping by ability, tenant, catalog, extension code and day of DONE_DATE.
 */
package com.ai.bmg.usage_log.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 使用日志: 租户调用一次能力记一行
 */
@Entity
@Table(name = "USAGE_LOG")
public class UsageLog {
    /**
     * Assigned by the database on insert, so it is null on a new object until the repository save
     * returns the stored entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "USAGE_LOG_ID")
    private Long usageLogId;

    @Column(name = "ABILITY_ID")
    private String abilityId;

    /**
     * Only this name, not the id, is matched when listing the tenants of one ability.
     */
    @Column(name = "ABILITY_NAME")
    private String abilityName;

    @Column(name = "SERVICE_CATALOG")
    private String serviceCatalog;

    @Column(name = "TENANT_ID")
    private String tenantId;

    /**
     * Failed calls are grouped and listed by this code.
     */
    @Column(name = "EXTENSION_CODE")
    private String extensionCode;

    //Y 失败, N 成功
    @Column(name = "IS_FAIL", length = 1)
    private String isFail;

    /**
     * The column holds at most 4000 characters.
     */
    @Column(name = "FAIL_INFO", length = 4000)
    private String failInfo;

    /**
     * Kept with the time of day; queries bucket it by calendar day and treat a date range as whole
     * days.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DONE_DATE")
    private Date doneDate;

    public Long getUsageLogId() {
        return usageLogId;
    }

    public void setUsageLogId(Long usageLogId) {
        this.usageLogId = usageLogId;
    }

    public String getAbilityId() {
        return abilityId;
    }

    public void setAbilityId(String abilityId) {
        this.abilityId = abilityId;
    }

    public String getAbilityName() {
        return abilityName;
    }

    public void setAbilityName(String abilityName) {
        this.abilityName = abilityName;
    }

    public String getServiceCatalog() {
        return serviceCatalog;
    }

    public void setServiceCatalog(String serviceCatalog) {
        this.serviceCatalog = serviceCatalog;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getExtensionCode() {
        return extensionCode;
    }

    public void setExtensionCode(String extensionCode) {
        this.extensionCode = extensionCode;
    }

    public String getIsFail() {
        return isFail;
    }

    public void setIsFail(String isFail) {
        this.isFail = isFail;
    }

    public String getFailInfo() {
        return failInfo;
    }

    public void setFailInfo(String failInfo) {
        this.failInfo = failInfo;
    }

    public Date getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(Date doneDate) {
        this.doneDate = doneDate;
    }
}

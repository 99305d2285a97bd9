/*
 * Read-only query facade over usage logs. The lookup by id goes through the Spring Data
 * repository, and every other method passes its arguments unchanged to the matching method of the
 * custom repository. Each result is wrapped with Optional.ofNullable and unwrapped again, so
 * callers get the repository's list as it is, or null when the repository returns null; an empty
 * list stays empty. The class-level @Transactional makes each public call run in a transaction,
 * and repository exceptions reach the caller unchanged.
 */
package com.ai.bmg.usage_log.service;

import com.ai.bmg.usage_log.model.UsageLog;
import com.ai.bmg.usage_log.repository.UsageLogRepository;
import com.ai.bmg.usage_log.repository.UsageLogRepositoryCustom;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 使用日志服务
 */
@Service
@Transactional
public class UsageLogQueryService {
    /**
     * Used only by findUsageLog for the primary-key lookup.
     */
    @Autowired
    private UsageLogRepository usageLogRepository;

    /**
     * Backs every aggregate query below; each returns a list of Map rows whose keys are set by the
     * repository's queries.
     */
    @Autowired
    private UsageLogRepositoryCustom usageLogRepositoryCustom;

    /**
     * 根据使用日志编号查找使用日志
     * @param usageLogId 使用日志编号
     * @return
     * @throws Exception
     */
    public UsageLog findUsageLog(Long usageLogId) throws Exception {
        // findById gives an empty Optional when no row has this id, and the method turns that into
        // null, so callers must null-check rather than catch an exception; Spring Data rejects a
        // null id with IllegalArgumentException.
        Optional<UsageLog> usageLog = usageLogRepository.findById(usageLogId);
        if (usageLog.isPresent()) {
            return usageLog.get();
        }
        return null;
    }

    /**
     * 查询全部能力日期失败量和成功量
     * @param isFail
     * @return
     * @throws Exception
     */
    public List<Map> findUsageCountGroupByDonedate(String isFail) throws Exception{
        // Calls the same repository query as the next method but with null ability and tenant ids;
        // isFail picks which count the rows carry, and the scheduled analysis task calls this with
        // "Y" for failures and "N" for totals.
        Optional<List<Map>> usageCountInfo = Optional.ofNullable(usageLogRepositoryCustom.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(null,null,isFail));
        if (usageCountInfo.isPresent()){
            return usageCountInfo.get();
        }
        return null;
    }
    /**
     * 根据能力编号、租户编号查询指定日期失败量和成功量
     * @param abilityId
     * @param tenantId
     * @param isFail
     * @return
     * @throws Exception
     */
    public List<Map> findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(String abilityId, String tenantId, String isFail) throws Exception{
        // Null ability or tenant ids are passed through as they are, just as the unfiltered
        // variant above does on purpose.
        Optional<List<Map>> usageCountInfo = Optional.ofNullable(usageLogRepositoryCustom.findUsageCountByAbilityIdAndRTenantIdGroupByDonedate(abilityId,tenantId,isFail));
        if (usageCountInfo.isPresent()){
            return usageCountInfo.get();
        }
        return null;
    }

    /**
     * 根据输入时间查询能力调用量信息
     * @param dateStart
     * @param dateEnd
     * @return
     * @throws Exception
     */
    public List<Map> findAbilityInvokeCountInfoBetweenDate(String dateStart,String dateEnd) throws Exception{
        // The dates stay strings and are not parsed or validated here, so their format must match
        // what the repository query expects.
        Optional<List<Map>> abilityInvokeCountInfo = Optional.ofNullable(usageLogRepositoryCustom.findAbilityInvokeCountInfoBetweenDate(dateStart,dateEnd));
        if (abilityInvokeCountInfo.isPresent()){
            return abilityInvokeCountInfo.get();
        }
        return null;
    }

    /**
     * 能力和服务目录比率
     * @param dateStart
     * @param dateEnd
     * @return
     * @throws Exception
     */
    public List<Map> findAbilityServiceCatalogRatioBetweenDate(String dateStart,String dateEnd) throws Exception{
        Optional<List<Map>> abilityServiceCatalogRatio = Optional.ofNullable(usageLogRepositoryCustom.findAbilityServiceCatalogRatioBetweenDate(dateStart,dateEnd));
        if (abilityServiceCatalogRatio.isPresent()){
            return abilityServiceCatalogRatio.get();
        }
        return null;
    }

    /**
     * 查询租户的服务目录信息
     * @param dateStart
     * @param dateEnd
     * @return
     * @throws Exception
     */
    public List<Map> findTenantServiceCatalogInfoBetweenDate(String dateStart,String dateEnd) throws Exception{
        Optional<List<Map>> tenantServiceCatalogInfo = Optional.ofNullable(usageLogRepositoryCustom.findTenantServiceCatalogInfoBetweenDate(dateStart,dateEnd));
        if (tenantServiceCatalogInfo.isPresent()){
            return tenantServiceCatalogInfo.get();
        }
        return null;
    }
    /**
     * 根据能力名称和日期范围 查询该能力的租户使用情况
     * @param abilityName
     * @param dateStart
     * @param dateEnd
     * @param orderByCol
     * @param ascOrDesc
     * @return
     * @throws Exception
     */
    public List<Map> findAbilityTenantExeInfoBetweenDate(String abilityName,String dateStart,String dateEnd, String orderByCol,String ascOrDesc ) throws Exception{
        // orderByCol and ascOrDesc reach the repository untouched; this method adds no check on
        // the column name or the sort direction.
        Optional<List<Map>> abilityTenantExeInfo = Optional.ofNullable(usageLogRepositoryCustom.findAbilityTenantExeInfoBetweenDate(abilityName,dateStart,dateEnd, orderByCol,ascOrDesc));
        if (abilityTenantExeInfo.isPresent()){
            return abilityTenantExeInfo.get();
        }
        return null;
    }

    /**
     * 根据能力编号和日期查询规范编码集合,通过租户编号过滤数据
     * @param abilityId
     * @param doneDate
     * @param tenantIds
     * @return
     * @throws Exception
     */
    public List<Map> findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(String abilityId,String doneDate, String tenantIds) throws Exception{
        // tenantIds is a single String rather than a list, so how several ids are packed into it
        // is left to the repository.
        Optional<List<Map>> usageFailInfo = Optional.ofNullable(usageLogRepositoryCustom.findUsageFailLogByAbilityIdAndDoneDateGroupByExtensionCode(abilityId,doneDate,tenantIds));
        if (usageFailInfo.isPresent()){
            return usageFailInfo.get();
        }
        return null;
    }

    /**
     * 根据能力编号、规范编码、日期查询错误日志 ,通过租户编号过滤
     * @param abilityId
     * @param doneDate
     * @param extensionCode
     * @param tenantIds
     * @return
     * @throws Exception
     */
    public List<Map> findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(String abilityId,String doneDate,String extensionCode,String tenantIds) throws Exception{
        // Narrows the previous query to one extension code, with the same null pass-through of the
        // result.
        Optional<List<Map>> usageFailInfo = Optional.ofNullable(usageLogRepositoryCustom.findUsageFailLogByAbilityIdAndDoneDateAndExtensionCode(abilityId,doneDate,extensionCode,tenantIds));
        if (usageFailInfo.isPresent()){
            return usageFailInfo.get();
        }
        return null;
    }



}

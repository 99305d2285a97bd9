/*
 * Scheduled job that, every thirty minutes, turns per-day usage counts into success ratios per
 * ability and tenant and hands them to the Redis service. It loads failure counts and total counts
 * from UsageLogQueryService and maps each of the last ten dates, today included, to an array slot.
 * It then fills one map per "abilityId#tenantId" key with ten-slot failCountByDate,
 * successCountByDate, doneDate and successRatio arrays. The failure pass must run before the total
 * pass, because success counts subtract the failures already stored. Any exception ends the run
 * before saving and is only printed.
 */
package com.ai.bmg.usage_log.task;

import com.ai.bmg.redis.service.UsageLogRedisService;
import com.ai.bmg.usage_log.service.UsageLogQueryService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 被调用量分析到缓存中定时任务 每三十分钟生成一次缓存数据
 */
@Configuration
@EnableScheduling
public class UsageLogAnalyzeToCache {
    @Autowired
    private UsageLogRedisService usageLogRedisService;

    @Autowired
    private UsageLogQueryService usageLogQueryService;

    /**
     * Cron fields are second, minute, hour, day, month and weekday, so the job fires at second 0
     * of minutes 0 and 30 of every hour.
     */
    @Scheduled(cron="0 0/30 * * * ?")
    private void configureTasks() {
        try {
            //查找出错误信息
            List<Map> failCounts = usageLogQueryService.findUsageCountGroupByDonedate("Y");
            //查找所有信息
            List<Map> allCounts = usageLogQueryService.findUsageCountGroupByDonedate("N");

            //存放按日期对应的角标
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Stepping back nine days makes the loop fill slots 0 to 9 from nine days ago up to
            // today; on the 10th of a month, slot 0 is the 1st and slot 9 the 10th.
            calendar.add(Calendar.DATE, -9);
            // LinkedHashMap keeps insertion order, which later lets dataList be filled in slot
            // order from keySet.
            Map<String,String> dateAndIndex = new LinkedHashMap<>();
            for (int i=0;i<10;i++){
                String dateStr = sdf.format(calendar.getTime());
                dateAndIndex.put(dateStr,i+"");//把日期对应的角标放进去
                calendar.add(Calendar.DATE, 1);
            }

            //存放abilityId+tenantId 对应各日期的错误量 {"abilityId#tenantId":{"failCountByDate":[...]}}
            Map<String,Map> allDatasMap = new HashMap<>();

            // A null list from the service makes this loop throw NullPointerException, which the
            // catch below absorbs, so nothing is saved for that run.
            for (Map fail : failCounts){
                // ObjectUtils.toString turns a missing id into an empty string, so such rows share
                // a key such as "#T1".
                String abilityIdAndTenantId = ObjectUtils.toString(fail.get("ABILITY_ID"))+"#"+ObjectUtils.toString(fail.get("TENANT_ID"));
                Map abiAndTenant;
                if (allDatasMap.containsKey(abilityIdAndTenantId)){
                    abiAndTenant = allDatasMap.get(abilityIdAndTenantId);
                }else{
                    abiAndTenant = new HashMap();
                    allDatasMap.put(abilityIdAndTenantId,abiAndTenant);
                }
                int[] myFailCounts;
                if (abiAndTenant.containsKey("failCountByDate")){
                    myFailCounts = (int[])abiAndTenant.get("failCountByDate");
                }else{
                    myFailCounts = new int[10];
                    abiAndTenant.put("failCountByDate",myFailCounts);
                }
                String doneDate = ObjectUtils.toString(fail.get("DONE_DATE"));
                //获取当前日期在一维数组的下标
                int index = Integer.parseInt(ObjectUtils.toString(dateAndIndex.get(doneDate)));
                // This is an assignment, not an addition, so a second row for the same key and
                // date replaces the earlier count.
                myFailCounts[index] = Integer.parseInt(ObjectUtils.toString(fail.get("COUNT")));
            }

            for (Map all : allCounts){
                String abilityIdAndTenantId = ObjectUtils.toString(all.get("ABILITY_ID"))+"#"+ObjectUtils.toString(all.get("TENANT_ID"));
                Map abiAndTenant;
                if (allDatasMap.containsKey(abilityIdAndTenantId)){
                    abiAndTenant = allDatasMap.get(abilityIdAndTenantId);
                }else{
                    abiAndTenant = new HashMap();
                    allDatasMap.put(abilityIdAndTenantId,abiAndTenant);
                }
                int[] successCounts;
                if (abiAndTenant.containsKey("successCountByDate")){
                    successCounts = (int[])abiAndTenant.get("successCountByDate");
                }else{
                    successCounts = new int[10];
                    abiAndTenant.put("successCountByDate",successCounts);
                }
                // Null when this key had no failure rows at all; the check below then counts its
                // failures as zero.
                int[] failCountsByDate = abiAndTenant.containsKey("failCountByDate")? (int[])abiAndTenant.get("failCountByDate") : null;
                String doneDate = ObjectUtils.toString(all.get("DONE_DATE"));
                //获取当前日期在一维数组的下标
                int index = Integer.parseInt(ObjectUtils.toString(dateAndIndex.get(doneDate)));
                int failTimes = 0;
                if (failCountsByDate!=null){//没有失败记录时失败量为0
                    failTimes = failCountsByDate[index];
                }
                int allTimes = Integer.parseInt(ObjectUtils.toString(all.get("COUNT")));
                // The "N" rows are treated as totals: COUNT 50 with 5 stored failures gives 45
                // successes.
                successCounts[index] = allTimes - failTimes;
            }
            //简单封装完毕
            String[] dataList = new String[10];
            int j = 0;
            for (String key : dateAndIndex.keySet()) {
                dataList[j++] = key;
            }
            //计算各个能力每天的成功率
            for (String key : allDatasMap.keySet()) {
                Map abiAndTenant = allDatasMap.get(key);
                // Every entry holds a reference to this same dataList array.
                abiAndTenant.put("doneDate",dataList);
                // A key with only failure rows or only total rows gets a zero array for the
                // missing side, so the ratio loop can index both.
                int[] failCountsByDate = abiAndTenant.containsKey("failCountByDate")? (int[])abiAndTenant.get("failCountByDate") : new int[10];
                int[] successCountByDate = abiAndTenant.containsKey("successCountByDate")? (int[])abiAndTenant.get("successCountByDate"): new int[10];
                String[] successRatio = new String[10];
                for (int i = 0;i<10;i++){
                    successRatio[i] = null;
                }
                abiAndTenant.put("successRatio",successRatio);
                DecimalFormat df = new DecimalFormat("0.00");
                for (int i = 0;i<10;i++){
                    int failTimes = failCountsByDate[i];
                    int successTimes = successCountByDate[i];
                    // Days with no calls keep a null ratio instead of dividing by zero.
                    if (failTimes + successTimes == 0){
                        successRatio[i] =  null;
                    }else {
                        // Multiplying by 1.0 forces floating-point division: 45 successes and 5
                        // failures give 0.9, formatted as "90.00%".
                        double ratio = successTimes * 1.0 / (failTimes + successTimes);
                        successRatio[i] = df.format(ratio*100) + "%";
                    }
                }
            }

            // Reached only when every row has parsed; the whole map, keyed by
            // "abilityId#tenantId", goes to the Redis service at once.
            usageLogRedisService.saveUsageLogAnalyze(allDatasMap);

            System.out.println("---------------------"+allDatasMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the try block, so the time is printed whether the analysis finished or
        // stopped in the catch.
        System.err.println("执行静态定时任务时间: "+new Date());
    }
}

/*
 * Runs one sharded scheduled-job execution by calling the JobProxyHandler that JobProxyRepository
 * holds under the current executor name. executeJob reads the shard index and total from
 * ShardingUtil. A defaultShardTotal entry in the JSON parameter can override the total, and shards
 * at or beyond it are skipped. It then merges the stored break point into the parameter, calls
 * count, optionally takes a lock, calls load, and passes each loaded item to handler, sending
 * every result on through JobDetailHandler. The first failing item ends the loop, and its uid is
 * saved as the new break point before the success count is recorded.
 */
package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.context.JobContext;
import cn.draleto.jobhelper.model.JobProxyHandler;
import cn.draleto.jobhelper.utils.JobUtil;
import cn.draleto.tower.utils.common.JsonHelper;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.util.ShardingUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class JobProxy {


    /**
     * Key in the JSON job parameter whose integer value replaces the scheduler's shard total.
     */
    private static final String DEFAULT_SHARDING_NUM_PARAM = "defaultShardTotal";

    @Autowired
    private JobDetailHandler jobDetailHandler;

    public ReturnT<String> executeJob(String param, boolean needLock, Duration lockDuration) throws Exception {
        long successCount = 0;
        // 分片参数
        ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
        int shardIndex = shardingVO.getIndex();
        int shardTotal = shardingVO.getTotal();

        // param must parse as a JSON object; this map is read only for the shard override.
        Map map = JsonHelper.readValue(param, Map.class);
        Integer defaultShardTotal = (Integer) map.get(DEFAULT_SHARDING_NUM_PARAM);
        if (null != defaultShardTotal) {
            shardTotal = defaultShardTotal;
        }
        // Example: the scheduler runs 5 shards and defaultShardTotal is 3; shards 3 and 4 return
        // SUCCESS without work, while shards 0 to 2 continue with a total of 3.
        if (shardIndex >= shardTotal) {
            log.info("shardIndex:{} , defaultShardTotal:{}, 超过默认分片数,忽略不处理", shardIndex, defaultShardTotal);
            return ReturnT.SUCCESS;
        }
        log.info("分片任务开始执行.....");
        // 业务参数
        String defineExcutorName = JobUtil.getDefineExcutorName(2);
        JobProxyHandler jobProxy = JobProxyRepository.loadJobProxy(defineExcutorName);
        if (null == jobProxy) {
            log.error("job proxy no find with executor name :%{}", defineExcutorName);
            throw new RuntimeException(String.format("job proxy no find with executor name :%s", defineExcutorName));
        }
        String appName = JobRegister.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // 读取断点
        Long breakPoint = jobDetailHandler.findBreakPoint(appName, defineExcutorName);
        Map<String, Object> breakMap = new HashMap<>();
        breakMap.put("breakPoint", breakPoint);
        // 覆盖参数
        param = JobUtil.reloadParam(param, breakMap);
        // 待处理数
        long needPlayCount = jobProxy.count(param);
        // The context is set before the zero-count check, so it is in place even when nothing is
        // processed; the count is narrowed to int here.
        JobContext jobContext = new JobContext(appName, defineExcutorName, shardIndex, shardTotal, (int) needPlayCount);
        JobContext.setJobContext(jobContext);
        // 分片待处理数为0 忽略处理
        if (needPlayCount <= 0) {
            log.info("命中分片:{}, 待处理数为0,忽略不处理", shardIndex);
            return ReturnT.SUCCESS;
        }
        // 开启记录锁
        if (needLock) {
            // A lock that cannot be taken ends the run with SUCCESS rather than an error result.
            boolean isLock = jobDetailHandler.tryJobLock(lockDuration);
            if (!isLock) {
                log.info("任务加锁失败");
                return ReturnT.SUCCESS;
            } else {
                log.info("lock async job success!");
            }
        }
        //加载待处理数据
        List<Object> datas = jobProxy.load(param);

        // 记录任务日志
        jobDetailHandler.recordJobExceLog();

        log.info("分片参数：当前分片序号 = {}, 总分片数 = {}", shardIndex, shardTotal);
        for (Object data : datas) {
            try {
                Object result = jobProxy.handler(param, data);
                jobDetailHandler.sendJobMsg(result);
                successCount++;
            } catch (Exception e) {
                log.error("job bussiness handler failed! msg:{}", e);
                // The failed item is round-tripped through JSON so its uid field can be read; that
                // uid becomes the break point, and break skips all remaining items.
                Map uidMap = JsonHelper.readValue(JsonHelper.writeValueAsString(data), Map.class);
                String uid = uidMap.get("uid").toString();
                jobDetailHandler.updateBreakpoint(Long.valueOf(uid));
                break;
            }
        }
        // 任务执行结果
        jobDetailHandler.updateExecuteResult(successCount);
        // default success
        log.info(">>>>>>>>>>>>>>>>>>>>>>>>> 定时任务执行成功");
        return ReturnT.SUCCESS;

    }
}

/*
 * An example job for job-helper to register and run. The xxl-job entry point hands the raw param
 * to JobProxy. The job's annotation names count, load and handler on this bean. load parses the
 * param, drops items before the break point and cuts out this shard's slice. handler throws for
 * any item flagged "fail", which JobProxyTest uses to leave a break point behind.
 */
package cn.draleto.jobhelper.example;

import cn.draleto.jobhelper.annotation.XxlJobHandler;
import cn.draleto.jobhelper.enums.ExecutorBlockStrategy;
import cn.draleto.jobhelper.enums.ExecutorRouteStrategy;
import cn.draleto.jobhelper.plugin.JobProxy;
import cn.draleto.jobhelper.utils.JobUtil;
import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.utils.common.JsonHelper;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.util.ShardingUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Example job: its items come from the JSON param, e.g. {"items":[{"uid":1},{"uid":2,"fail":true}]}.
 */
@Component
public class ShardingJob {

    @Autowired
    private JobProxy jobProxy;

    @XxlJob("shardingJobHandler")
    @XxlJobHandler(jobCron = "0 0/5 * * * ?", jobDesc = "example sharding job",
            executorRouteStrategy = ExecutorRouteStrategy.SHARDING_BROADCAST,
            executorBlockStrategy = ExecutorBlockStrategy.SERIAL_EXECUTION,
            countMethod = "count", loadMethod = "load", handlerMethod = "handler")
    public ReturnT<String> shardingJob(String param) throws Exception {
        // Delegates the whole run to JobProxy. JobProxyTest shows that a run takes a Redis lock
        // per shard, writes a joblog document and sends items to the shardingJobHandler queue.
        return jobProxy.executeJob(param, true, Duration.ofMinutes(10));
    }

    public Long count(String param) {
        // This is the size after the break-point filter and the shard cut, not the number of items
        // in the param. It parses the JSON again through load.
        return (long) load(param).size();
    }

    /**
     * The items from the breakPoint's uid on, and of those this shard's part.
     */
    public List<Map<String, Object>> load(String param) {
        // Jackson reads JSON integers as Integer or Long by size, so the values are handled as
        // Number. With no breakPoint the key is null and every item is kept. With breakPoint 2 and
        // uids 1, 2, 3, only uids 2 and 3 remain.
        Map<String, Object> map = JsonHelper.readValue(param, Map.class);
        Number breakPoint = (Number) map.get("breakPoint");
        List<Map<String, Object>> items = ((List<Map<String, Object>>) map.get("items")).stream()
                .filter(item -> breakPoint == null || ((Number) item.get("uid")).longValue() >= breakPoint.longValue())
                .collect(Collectors.toList());
        // Per JobUtilTest, shard 2 of 3 over 10 items gets offset 6 and limit 4. When there are
        // fewer items than shards, the shards after 0 get offset 0 and limit 0, so subList returns
        // an empty list.
        PageAdapter page = JobUtil.initShardingPage(ShardingUtil.getShardingVo(), items.size(), null);
        return items.subList(page.getOffset(), page.getOffset() + page.getLimit());
    }

    public Object handler(String param, Object item) {
        // Boolean.TRUE.equals treats a missing "fail" key (null) as false instead of throwing.
        if (Boolean.TRUE.equals(((Map<String, Object>) item).get("fail"))) {
            throw new IllegalStateException("item asked to fail: " + item);
        }
        return item;
    }
}

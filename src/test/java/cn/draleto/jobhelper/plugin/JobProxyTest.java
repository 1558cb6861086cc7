/*
 * Integration tests of JobProxy running ShardingJob in the booted application. Each run is read
 * back from three places: the joblog collection in MongoDB, the shard's lock key in Redis, and the
 * shardingJobHandler queue in RabbitMQ. All three outlive the tests, so they are emptied before
 * each test, and the sharding context is reset to shard 0 of 1. A leftover lock or message would
 * otherwise change the next test's outcome.
 */
package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.context.JobContext;
import cn.draleto.jobhelper.example.ExampleApplicationTestBase;
import cn.draleto.jobhelper.example.ShardingJob;
import cn.draleto.jobhelper.plugin.JobDetailHandler.JobMsg;
import cn.draleto.tower.utils.common.JsonHelper;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.util.ShardingUtil;
import com.xxl.job.core.util.ShardingUtil.ShardingVO;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JobProxyTest extends ExampleApplicationTestBase {

    /**
     * Three items, none flagged to fail, so a run over them should succeed for every item.
     */
    private static final String ITEMS = "{\"items\":[{\"uid\":1},{\"uid\":2},{\"uid\":3}]}";

    @Value("${spring.application.name}")
    private String appName;

    @Autowired
    private ShardingJob shardingJob;

    @Autowired
    private JobDetailHandler jobDetailHandler;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @BeforeEach
    void clearServices() {
        // An empty Query matches every document, so this clears all job logs.
        mongoTemplate.remove(new Query(), "joblog");
        redis.delete(lockKey());
        amqpAdmin.purgeQueue("shardingJobHandler", false);
        // ShardingUtil keeps the shard in a thread-local. The value set here is the one load reads
        // when a test calls the job on this thread.
        ShardingUtil.setShardingVo(new ShardingVO(0, 1));
    }

    private String lockKey() {
        // This must match the key job-helper builds, in the form
        // lock:<appName>:<handler>:<shardIndex>. Here the shard is 0.
        return "lock:" + appName + ":shardingJobHandler:0";
    }

    private List<Document> jobLogs() {
        // Sorting by _id gives insertion order, so get(0) is the first run's log and get(1) the
        // second's.
        return mongoTemplate.find(new Query().with(Sort.by("_id")), Document.class, "joblog");
    }

    private Map<String, Object> message() {
        // Waits up to two seconds for a message. Null therefore means the queue stayed empty for
        // that long. The body is a JSON string.
        Object message = rabbitTemplate.receiveAndConvert("shardingJobHandler", 2000);
        return message == null ? null : JsonHelper.readValue((String) message, Map.class);
    }

    @Test
    void aRunRecordsItsLogAndSendsEachItemUnderTheShardsLock() throws Exception {
        assertEquals(ReturnT.SUCCESS_CODE, shardingJob.shardingJob(ITEMS).getCode());
        List<Document> jobLogs = jobLogs();
        assertEquals(1, jobLogs.size());
        assertEquals("finish", jobLogs.get(0).get("status"));
        assertEquals(3L, jobLogs.get(0).get("successCount"));
        String lockValue = redis.opsForValue().get(lockKey());
        // The lock is still held after a successful run, and the JobContext on this thread still
        // carries the run's lock value. The lock is freed only through releaseJobLock, as the last
        // test shows.
        assertEquals(JobContext.getJobContext().getJobLockValue(), lockValue);
        // Messages arrive in uid order. Each carries the lock value, so whoever consumes the last
        // one can release the lock.
        for (int uid = 1; uid <= 3; uid++) {
            Map<String, Object> message = message();
            assertEquals(Map.of("uid", uid), message.get("data"));
            assertEquals(0, message.get("shardIndex"));
            assertEquals("shardingJobHandler", message.get("jobName"));
            assertEquals(appName, message.get("executorName"));
            assertEquals(lockValue, message.get("jobLockValue"));
        }
    }

    @Test
    void aFailingItemBecomesTheBreakPointOfTheNextRun() throws Exception {
        // uid 2 fails. The log stays at "start" with breakPoint 2 and successCount 1. Only uid 1
        // is sent, and uid 3 is not reached.
        shardingJob.shardingJob("{\"items\":[{\"uid\":1},{\"uid\":2,\"fail\":true},{\"uid\":3}]}");
        Document failed = jobLogs().get(0);
        assertEquals("start", failed.get("status"));
        assertEquals(2L, failed.get("breakPoint"));
        assertEquals(1L, failed.get("successCount"));
        assertEquals(Map.of("uid", 1), message().get("data"));
        assertNull(message());

        // The failed run left its lock held. Without this delete, the second run would be skipped,
        // as in aShardWhoseLockIsHeldNeitherLoadsNorRecords.
        redis.delete(lockKey());
        // The param carries no break point, yet only uids 2 and 3 are sent and playCount is 2. So
        // the run resumed from the failed log's break point.
        shardingJob.shardingJob(ITEMS);
        Document next = jobLogs().get(1);
        assertEquals(2, next.get("playCount"));
        assertEquals("finish", next.get("status"));
        assertEquals(Map.of("uid", 2), message().get("data"));
        assertEquals(Map.of("uid", 3), message().get("data"));
    }

    @Test
    void aShardPastTheDefaultShardTotalRecordsNothing() throws Exception {
        // This is shard 1 of 2, while the param's defaultShardTotal is 1. The run still reports
        // success but writes no log and sends nothing.
        ShardingUtil.setShardingVo(new ShardingVO(1, 2));
        assertEquals(ReturnT.SUCCESS_CODE, shardingJob.shardingJob("{\"defaultShardTotal\":1,\"items\":[{\"uid\":1}]}").getCode());
        assertEquals(List.of(), jobLogs());
        assertNull(message());
    }

    @Test
    void aShardWhoseLockIsHeldNeitherLoadsNorRecords() throws Exception {
        // A foreign value makes the lock look held by another run. This run must skip all work and
        // leave that value in place.
        redis.opsForValue().set(lockKey(), "another run");
        assertEquals(ReturnT.SUCCESS_CODE, shardingJob.shardingJob(ITEMS).getCode());
        assertEquals(List.of(), jobLogs());
        assertNull(message());
        assertEquals("another run", redis.opsForValue().get(lockKey()));
    }

    @Test
    void releaseJobLockFreesTheRunsLockOnlyForItsLastDataAndValue() throws Exception {
        shardingJob.shardingJob(ITEMS);
        String lockValue = JobContext.getJobContext().getJobLockValue();
        assertEquals(lockValue, redis.opsForValue().get(lockKey()));
        // The builder is reused. Each build resets lastData and jobLockValue, while executor, job
        // and shard stay fixed.
        JobMsg.JobMsgBuilder msg = JobMsg.builder().executorName(appName).jobName("shardingJobHandler").shardIndex(0);
        // Only a message with lastData true and the matching lock value deletes the key. Here
        // lastData is false, then the value is wrong, and only the third call frees the lock.
        jobDetailHandler.releaseJobLock(msg.lastData(false).jobLockValue(lockValue).build());
        assertEquals(lockValue, redis.opsForValue().get(lockKey()));
        jobDetailHandler.releaseJobLock(msg.lastData(true).jobLockValue("another run").build());
        assertEquals(lockValue, redis.opsForValue().get(lockKey()));
        jobDetailHandler.releaseJobLock(msg.lastData(true).jobLockValue(lockValue).build());
        assertNull(redis.opsForValue().get(lockKey()));
    }
}

/*
 * Records each run of a sharded job as a "start" document in the MongoDB joblog collection, guards
 * each shard with a Redis lock, and publishes per-shard messages to the jobSource RabbitMQ direct
 * exchange. Most methods read the thread's JobContext. recordJobExceLog stores the inserted log id
 * there and tryJobLock stores the lock value, and updateExecuteResult and sendJobMsg read those
 * back, so those two calls must come first. Breakpoints are written to the newest matching "start"
 * record and read back by findBreakPoint, while releaseJobLock frees a shard lock only from a
 * message flagged as the last data.
 */
package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.context.JobContext;
import cn.draleto.tower.provider.middleware.RedisProvider;
import cn.draleto.tower.utils.common.JsonHelper;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * 任务明细组件
 */
@Component
public class JobDetailHandler {
    private static final Logger log = LoggerFactory.getLogger(JobDetailHandler.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private RedisProvider redisProvider;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    AmqpAdmin amqpAdmin;
    /**
     * 记录任务执行日志
     */
    public void recordJobExceLog() {
        // The context may be null when no job is bound to the thread; then nothing is inserted and
        // only a log line is written.
        JobContext jobContext = JobContext.getJobContext();
        if (jobContext == null) {
            log.info("无任务明细");
        } else {
            recordJobExceLog(jobContext);
        }
    }

    public void recordJobExceLog(JobContext jobContext){
        // jobGroup is the spring.application.name property, the same value later used as
        // executorName in lock keys and messages; breakPoint starts unset.
        JobDetail jobDetail = JobDetail.builder().
                jobGroup(JobRegister.getApplicationContext().getEnvironment().getProperty("spring.application.name")).
                jobInfo(jobContext.getExecutorHandler()).
                shardingIndex(jobContext.getShardIndex()).
                shardingTotal(jobContext.getShardTotal()).
                playCount(jobContext.getPlayCount()).
                status("start").
                created(new Date()).build();
        JobDetail insertJobDetail = mongoTemplate.insert(jobDetail, "joblog");
        // The generated id is kept so updateExecuteResult can target exactly this record instead
        // of searching again.
        jobContext.setJobLogId(insertJobDetail.getId());
        log.info("任务明细插入成功~");
    }

    /**
     * 更新断点数据(Long型)
     */
    public void updateBreakpoint(Long uid) {
        JobContext jobContext = JobContext.getJobContext();
        Update update = new Update();
        update.set("breakPoint", uid);
        // A record matches only when getExcecutor() equals the application name stored as jobGroup
        // at insert, and only while its status is still "start".
        Criteria criteria = Criteria.where("jobGroup").is(jobContext.getExcecutor())
                .and("jobInfo").is(jobContext.getExecutorHandler())
                .and("playCount").is(jobContext.getPlayCount())
                .and("status").is("start");
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "created"));
        // Sorting by created descending puts the newest run first; get(0) throws
        // IndexOutOfBoundsException when nothing matches.
        List<JobDetail> jobDetails = mongoTemplate.find(query, JobDetail.class);
        // The id criterion is added to the same query, so the filters stay and updateFirst changes
        // only the newest record found above.
        query.addCriteria(Criteria.where("id").is(jobDetails.get(0).getId()));
        mongoTemplate.updateFirst(query, update, JobDetail.class);
    }

    /**
     * 根据断点数据(Long型)
     */
    public Long findBreakPoint(String executor, String jobName) {
        // playCount is not filtered here, so this returns the breakpoint of the newest started run
        // of any play count, or null if none exists or none was set.
        Criteria criteria = Criteria.where("jobGroup").is(executor)
                .and("jobInfo").is(jobName)
                .and("status").is("start");
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "created"));
        List<JobDetail> jobDetails = mongoTemplate.find(query, JobDetail.class);
        if (CollectionUtils.isNotEmpty(jobDetails)) {
            return jobDetails.get(0).getBreakPoint();
        }
        return null;
    }

    @Document("joblog")
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class JobDetail {
        @Id
        private BigInteger id;
        private String jobGroup;
        private String jobInfo;
        private int shardingIndex;
        private int shardingTotal;
        /**
         * Null until updateBreakpoint sets it.
         */
        private Long breakPoint;
        private Integer playCount;
        private String status;
        private Date created;
    }

    /**
     * 更新任务执行结果
     */
    public void updateExecuteResult(long successCount) {
        JobContext jobContext = JobContext.getJobContext();
        Update update = new Update();
        update.set("successCount", successCount);
        // playCount unboxes for the comparison, so a null value throws. With playCount 100 and
        // successCount 100 the status becomes finish; with 99 it stays start and remains visible
        // to findBreakPoint.
        if (jobContext.getPlayCount() == successCount) {
            update.set("status", "finish");
        }
        BigInteger jobLogId = jobContext.getJobLogId();
        Query query = new Query(Criteria.where("id").is(jobLogId));
        mongoTemplate.updateFirst(query, update, JobDetail.class);
    }

    /**
     * 释放任务锁
     */
    public void releaseJobLock(JobMsg jobMsg) {
        String executorName = jobMsg.getExecutorName();
        String jobName = jobMsg.getJobName();
        boolean lastData = jobMsg.isLastData();
        String jobLockValue = jobMsg.getJobLockValue();
        // Messages that are not the last data, or carry no lock value, return without unlocking,
        // so the lock stays held across a job's intermediate messages.
        if (!lastData || StringUtils.isBlank(jobLockValue)) {
            return;
        }
        // The key must match the format built in tryJobLock, for example "lock:app:myJob:0" for
        // shard 0.
        String lockKey = String.format("lock:%s:%s:%s", executorName, jobName, jobMsg.getShardIndex());
        boolean isUnLock = redisProvider.unLock(lockKey, jobLockValue,true);
        log.info("解锁结果:{}, 任务详情:{}", isUnLock, JsonHelper.writeValueAsString(jobMsg));
    }

    /**
     * 任务锁校验
     */
    public boolean tryJobLock(Duration duration) {
        String executorName = JobRegister.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        JobContext jobContext = JobContext.getJobContext();
        String jobName = jobContext.getExecutorHandler();
        String lockKey = String.format("lock:%s:%s:%s", executorName, jobName, jobContext.getShardIndex());
        // A fresh token per attempt; unLock is given this value back so it can compare it with the
        // holder.
        String lockValue = redisProvider.acquireLockValue();
        boolean isLocked = false;
        try {
            isLocked = redisProvider.tryLock(lockKey, lockValue, duration);
            if (!isLocked) {
                log.info("任务加锁失败,加锁失败!excutorName:{}, job:{}, lockValue:{}", executorName, jobName, lockValue);
            }
            // The value is stored whether or not tryLock succeeded.
            jobContext.setJobLockValue(lockValue);
        }
        catch (Exception e) {
            // If tryLock throws, the exception is logged and false is returned.
            log.error("任务加锁失败 excutorName:{}, job:{}, exception:{}", executorName, jobName, e);
        }
        return isLocked;
    }

    public void sendJobMsg(Object businessData) {
        JobContext jobContext = JobContext.getJobContext();
        String jobLockValue = jobContext.getJobLockValue();
        String applicationName = JobRegister.getApplicationContext().getEnvironment().getProperty("spring.application.name");
        // lastData is not set, so the builder leaves it false and messages built here never
        // trigger releaseJobLock on their own.
        JobMsg jobMsg = JobMsg.builder().shardIndex(jobContext.getShardIndex())
                .shardTotal(jobContext.getShardTotal())
                .jobName(jobContext.getExecutorHandler())
                .executorName(applicationName)
                .data(businessData)
                .jobLockValue(jobLockValue)
                .build();
        String msg = JsonHelper.writeValueAsString(jobMsg);
        // The handler name is the routing key; with the binding declared below, only the key
        // shardingJobHandler reaches the queue declared here.
        rabbitTemplate.convertAndSend("jobSource", jobContext.getExecutorHandler(), msg);
        log.debug("job info send success! msg:{}",msg);
    }

    @Data
    @Builder
    public static class JobMsg {
        private String executorName;
        private String jobName;
        private int shardIndex;
        private int shardTotal;
        private boolean lastData;
        private String jobLockValue;
        private Object data;
    }

    @Bean
    public void createExchange(){
        Exchange exchange = new DirectExchange("jobSource");
        amqpAdmin.declareExchange(exchange);
        log.info("exchange创建完成");
        // The true flag makes the queue durable, so it survives a broker restart.
        amqpAdmin.declareQueue(new Queue("shardingJobHandler",true));
        amqpAdmin.declareBinding(new Binding("shardingJobHandler",Binding.DestinationType.QUEUE,"jobSource","shardingJobHandler",null));
    }
}

/*
 * Holds the state of one job run: executor, handler name, shard index and total, business id
 * bounds, last succeeded id, play count, log id and lock value. A static ThreadLocal keeps one
 * instance per thread, so code on the same thread can reach it without passing it along.
 */
package cn.draleto.jobhelper.context;

import java.math.BigInteger;

public class JobContext {

    private String excecutor;

    private String executorHandler;

    private int shardIndex;

    private int shardTotal;

    /**
     * Boxed Long, so null means no value; this class assigns it nowhere.
     */
    private Long beginBusId;

    private Long endBusId;

    private Long lastSucceedId;

    /**
     * Final and set only by the constructor, so it stays fixed for the whole run.
     */
    private final int playCount;

    private BigInteger jobLogId;

    private String jobLockValue;

    /**
     * The id bounds, last succeeded id, log id and lock value are not set here and start as null.
     */
    public JobContext(String excecutor, String executorHandler, int shardIndex, int shardTotal, int playCount) {
        this.excecutor = excecutor;
        this.executorHandler = executorHandler;
        this.shardIndex = shardIndex;
        this.shardTotal = shardTotal;
        this.playCount = playCount;
    }

    public String getExecutorHandler() {
        return executorHandler;
    }

    public int getShardIndex() {
        return shardIndex;
    }

    public int getShardTotal() {
        return shardTotal;
    }

    public Long getBeginBusId() {
        return beginBusId;
    }

    public Long getEndBusId() {
        return endBusId;
    }

    public Long getLastSucceedId() {
        return lastSucceedId;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setJobLockValue(String jobLockValue) {
        this.jobLockValue = jobLockValue;
    }

    public String getJobLockValue() {
        return jobLockValue;
    }

    public String getExcecutor() {
        return excecutor;
    }

    public void setExcecutor(String excecutor) {
        this.excecutor = excecutor;
    }

    public BigInteger getJobLogId() {
        return jobLogId;
    }

    public void setJobLogId(BigInteger jobLogId) {
        this.jobLogId = jobLogId;
    }

    /**
     * Each thread sees only the context it stored itself. A thread that never called setJobContext
     * gets null from getJobContext.
     */
    private final static ThreadLocal<JobContext> jobContextHolder = new ThreadLocal<>();

    /**
     * Replaces any context the calling thread already held.
     */
    public static void setJobContext(JobContext jobContext) {
        jobContextHolder.set(jobContext);
    }

    public static JobContext getJobContext() {
        return jobContextHolder.get();
    }

}

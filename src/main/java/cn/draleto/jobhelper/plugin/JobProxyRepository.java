/*
 * Keeps JobProxyHandler instances in a static concurrent map keyed by job name; JobRegister fills
 * it at startup and JobProxy looks handlers up at run time.
 */
package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.model.JobProxyHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 作业参数处理器仓库
 */
@Slf4j
public class JobProxyRepository {

    public static ConcurrentMap<String, JobProxyHandler> jobProxyRepository = new ConcurrentHashMap<>();

    /**
     * 注册
     */
    public static JobProxyHandler registJobProxy(String jobName, JobProxyHandler jobProxyHandler) {
        log.info("job proxy regist success! jobName:{}, proxy:{}", jobName, jobProxyHandler);
        // Registering the same name again replaces the earlier handler; put returns the replaced
        // one or null.
        return jobProxyRepository.put(jobName, jobProxyHandler);
    }
    /**
     * 加载
     */
    public static JobProxyHandler loadJobProxy(String jobName) {
        return jobProxyRepository.get(jobName);
    }
}

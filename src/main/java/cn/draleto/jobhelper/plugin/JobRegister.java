/*
 * Registers this application's scheduled jobs with the XXL-JOB admin once all singletons exist.
 * Spring first stores the context in a static field, which JobProxy also reads.
 * afterSingletonsInstantiated then parses the admin address list and scans the beans for methods
 * that carry both XxlJobHandler and XxlJob. It collects one job description per such method and,
 * when all three proxy method names are given, registers a JobProxyHandler for the job.
 * registJobInfo then saves the executor group, looks up its id, and adds each collected job,
 * trying admin addresses in order until one succeeds.
 */
package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.annotation.XxlJobHandler;
import cn.draleto.jobhelper.model.JobProxyHandler;
import cn.draleto.jobhelper.model.XxlJobInfoDto;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.util.XxlJobRemotingUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public class JobRegister implements ApplicationContextAware, SmartInitializingSingleton {

    /**
     * Static so JobProxy can reach it through getApplicationContext; it is null until Spring calls
     * setApplicationContext.
     */
    private static ApplicationContext applicationContext;

    /**
     * Filled by loadJobHandler and read by registJobInfo.
     */
    private static List<XxlJobInfoDto> jobInfos = new ArrayList<>();

    /**
     * Stays null when no non-blank address is configured, and registJobInfo treats null as nothing
     * to register with.
     */
    private static List<String> adminAddressList;

    @Override
    public void afterSingletonsInstantiated() {

        // admin-address
        initAdminAddress();

        // Job-Handler
        try {
            // A NoSuchMethodException from getMethod ends the whole scan, not just one bean; it is
            // only logged, so the jobs collected before it are still registered below.
            loadJobHandler();
        } catch (NoSuchMethodException e) {
            log.error("load XxlJobHandler Method failed:{}", e);
            e.printStackTrace();
        }
        // 任务注册
        registJobInfo();


    }

    /**
     * 获取注册的handler处理器中定义的定时任务信息
     */
    private void loadJobHandler() throws NoSuchMethodException {

        // With includeNonSingletons false and allowEagerInit true, only singleton names are
        // listed, and lazy-init singletons and FactoryBean products may be initialized to resolve
        // their types.
        String[] beanDefinitionNames = applicationContext.getBeanNamesForType(Object.class, false, true);
        for (String beanDefinitionName : beanDefinitionNames) {
            Object bean = applicationContext.getBean(beanDefinitionName);
            Map<Method, XxlJobHandler> annotatedMethods = null;
            try {
                // selectMethods keeps only the methods for which the lookup returns non-null, so
                // the map holds methods with XxlJobHandler, including ones found through
                // meta-annotations or merged attributes.
                annotatedMethods = MethodIntrospector.selectMethods(bean.getClass(),
                        new MethodIntrospector.MetadataLookup<XxlJobHandler>() {
                            @Override
                            public XxlJobHandler inspect(Method method) {
                                return AnnotatedElementUtils.findMergedAnnotation(method, XxlJobHandler.class);
                            }
                        });
            } catch (Throwable ex) {
                // A bean whose class cannot be introspected is logged and skipped, and the scan
                // goes on.
                log.error("job-helper XxlJobHandler resolve error for bean[" + beanDefinitionName + "].", ex);
            }
            if (annotatedMethods == null || annotatedMethods.isEmpty()) {
                continue;
            }

            for (Map.Entry<Method, XxlJobHandler> methodXxlJobHandlerEntry : annotatedMethods.entrySet()) {
                Method method = methodXxlJobHandlerEntry.getKey();
                XxlJobHandler xxlJobHandler = methodXxlJobHandlerEntry.getValue();
                // getAnnotation reads only annotations present on this method itself, so a method
                // without a direct XxlJob is skipped with a warning.
                XxlJob xxlJob = method.getAnnotation(XxlJob.class);
                if (null == xxlJob) {
                    log.warn("job-helper try init xxlJobInfo failed! method {} has Annotation for XxlJobHandler but no XxlJob", method.getName());
                    continue;
                }
                // The XxlJob value serves both as the admin-side executorHandler and as the
                // repository key for the proxy handler.
                String executorHandler = xxlJob.value();
                // 构建DTO
                XxlJobInfoDto jobInfoDto = XxlJobInfoDto.builder()
                        .jobCron(xxlJobHandler.jobCron())
                        .jobDesc(xxlJobHandler.jobDesc())
                        .executorHandler(executorHandler)
                        .author(xxlJobHandler.author())
                        .alarmEmail(xxlJobHandler.alarmEmail())
                        .executorRouteStrategy(xxlJobHandler.executorRouteStrategy())
                        .executorParam(xxlJobHandler.executorParam())
                        .executorBlockStrategy(xxlJobHandler.executorBlockStrategy())
                        .executorTimeout(xxlJobHandler.executorTimeout())
                        .executorFailRetryCount(xxlJobHandler.executorFailRetryCount())
                        .glueType("BEAN")
                        .build();
                // The job is collected even when no proxy methods are named, so it is still sent
                // to the admin.
                jobInfos.add(jobInfoDto);

                // 注册作业参数处理器
                String countMethodName = xxlJobHandler.countMethod();
                String loadMethodName = xxlJobHandler.loadMethod();
                String handlerMethodName = xxlJobHandler.handlerMethod();
                // All three names must be non-empty; if any is blank, no JobProxyHandler is
                // registered for this job.
                if (!StringUtils.isEmpty(countMethodName) && !StringUtils.isEmpty(loadMethodName) && !StringUtils.isEmpty(handlerMethodName)) {
                    // getMethod finds only public methods, including inherited ones, with exactly
                    // these parameter types: count(String), load(String) and handler(String,
                    // Object).
                    Method countMethod = bean.getClass().getMethod(countMethodName, String.class);
                    Method loadMethod = bean.getClass().getMethod(loadMethodName, String.class);
                    Method handlerMethod = bean.getClass().getMethod(handlerMethodName, String.class, Object.class);
                    JobProxyHandler jobProxyHandler = new JobProxyHandler(bean, countMethod, loadMethod, handlerMethod);
                    JobProxyRepository.registJobProxy(executorHandler, jobProxyHandler);

                }
            }
        }
    }

    /**
     * 获取调度中心地址
     */
    private void initAdminAddress() {
        // 获取作业调度中心调度地址
        String adminAddresses = applicationContext.getEnvironment().getProperty("xxl.job.admin.addresses");
        // Example: "a1 , ,a2" splits into "a1 ", " " and "a2"; the blank part is dropped, and "a1
        // " and "a2" are kept as they are.
        if (adminAddresses != null && adminAddresses.trim().length() > 0) {
            for (String address : adminAddresses.trim().split(",")) {
                if (address != null && address.trim().length() > 0) {
                    // The list is created on first use, so it stays null rather than empty when no
                    // address is kept.
                    if (adminAddressList == null) {
                        adminAddressList = new ArrayList<>();
                    }
                    adminAddressList.add(address);
                }
            }
        }
    }

    /**
     * 注册定时任务
     */
    public void registJobInfo() {
        // Without admin addresses there is nowhere to register, and the start goes on.
        if (adminAddressList == null) {
            log.warn("job-helper: xxl.job.admin.addresses not set, give up regist jobInfo");
            return;
        }

        // 访问TOKEN
        String accessToken = applicationContext.getEnvironment().getProperty("xxl.job.accessToken");

        // 注册执行器自己
        String executorAppName = applicationContext.getEnvironment().getProperty("spring.application.name");
        // The application name is sent as both appname and title of the executor group.
        Map<String, Object> jobGroupMap = new HashMap<>();
        jobGroupMap.put("appname", executorAppName);
        jobGroupMap.put("title", executorAppName);
        jobGroupMap.put("addressType", 0);
        // Addresses are tried in turn and the loop stops at the first SUCCESS_CODE; if all of them
        // fail it only logs and still goes on to the id lookup.
        for (String addressUrl : adminAddressList) {
            // 执行注册请求
            ReturnT<String> registGroupResult = XxlJobRemotingUtil.postBody(addressUrl + "/jobgroup/saveUnique", accessToken, 10, jobGroupMap, Integer.class);
            if (registGroupResult != null && ReturnT.SUCCESS_CODE == registGroupResult.getCode()) {
                log.debug(">>>>>>>>>>> job-helper: jobGroup already exists, executorAppName:{}", executorAppName);
                break;
            } else {
                log.warn(">>>>>>>>>>> job-helper: jobGroup registry fail, registryParam:{}, registryResult:{}",
                        jobGroupMap, registGroupResult);
            }
        }

        // 查询自己
        Integer jobGroupId = null;
        for (String addressUrl : adminAddressList) {
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("appname", executorAppName);
            ReturnT<Integer> queryGroupResult = XxlJobRemotingUtil.postBody(addressUrl + "/jobgroup/loadIdByAppName",
                    accessToken, 30, queryMap, Integer.class);
            // The first address that answers with SUCCESS_CODE supplies the group id, and later
            // addresses are not queried.
            if (queryGroupResult != null && ReturnT.SUCCESS_CODE == queryGroupResult.getCode()) {
                jobGroupId = queryGroupResult.getContent();
                log.debug("job-helper: jobGroup query success, jobGroupId:{}", jobGroupId);
                break;
            } else {
                log.warn("job-helper: jobGroup query faild, msg:{}", queryGroupResult);
            }
        }
        // Without a group id no job can be attached, so no job is added.
        if (jobGroupId == null) {
            log.warn("job-helper: jobGroup not found, give up regist jobInfo");
            return;
        }

        // 放入ID之后，开始注册自己的定时任务
        for (XxlJobInfoDto jobInfo : jobInfos) {
            // Each job is posted to the addresses in order until one accepts it; a job that every
            // address rejects is only logged, and the next job is still tried.
            for (String addressUrl : adminAddressList) {
                // The DTOs were built without a job group, so the looked-up id has to be set
                // before posting.
                jobInfo.setJobGroup(jobGroupId);
                ReturnT<String> jobRegistResult = XxlJobRemotingUtil.postBody(addressUrl
                        + "/jobinfo/addUnique", accessToken, 10, jobInfo, String.class);
                if (jobRegistResult != null && ReturnT.SUCCESS_CODE == jobRegistResult.getCode()) {
                    log.info("job-helper: jobInfo regist success! msg:{}", jobRegistResult);
                    break;
                } else {
                    log.warn("job-helper: jobInfo regist failed, msg:{}", jobRegistResult);
                }
            }
        }
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this before afterSingletonsInstantiated, so the static field is set by the
        // time loadJobHandler and registJobInfo use it.
        JobRegister.applicationContext = applicationContext;
    }

    /**
     * Returns null if called before Spring has set the context.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}

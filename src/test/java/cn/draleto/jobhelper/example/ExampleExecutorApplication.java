/*
 * Boots a Spring application that scans every package under cn.draleto, so job-helper's components
 * and the example job are found, and declares the xxl-job executor bean from configuration
 * properties.
 */
package cn.draleto.jobhelper.example;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example xxl-job executor application that loads job-helper, as a host application does.
 */
@SpringBootApplication(scanBasePackages = "cn.draleto")
public class ExampleExecutorApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleExecutorApplication.class, args);
    }

    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses}") String adminAddresses,
                                               @Value("${xxl.job.accessToken}") String accessToken,
                                               @Value("${spring.application.name}") String appname,
                                               @Value("${xxl.job.executor.port}") int port,
                                               @Value("${xxl.job.executor.logpath}") String logPath) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAccessToken(accessToken);
        executor.setAppname(appname);
        executor.setIp("127.0.0.1");
        executor.setPort(port);
        executor.setLogPath(logPath);
        return executor;
    }
}

package cn.draleto.jobhelper.plugin;

import cn.draleto.jobhelper.example.ExampleApplicationTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class JobRegisterTest extends ExampleApplicationTestBase {

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private JobRegister jobRegister;

    @Test
    void startRegistersTheGroupAndEachAnnotatedJobWithItsProxy() {
        Integer groupId = ADMIN.getGroupIds().get(environment.getProperty("spring.application.name"));
        assertNotNull(groupId);
        Map<String, Object> job = ADMIN.getJobs().get(groupId + ":shardingJobHandler");
        assertEquals(groupId, job.get("jobGroup"));
        assertEquals("shardingJobHandler", job.get("executorHandler"));
        assertEquals("0 0/5 * * * ?", job.get("jobCron"));
        assertEquals("example sharding job", job.get("jobDesc"));
        assertEquals("SHARDING_BROADCAST", job.get("executorRouteStrategy"));
        assertEquals("SERIAL_EXECUTION", job.get("executorBlockStrategy"));
        assertEquals("BEAN", job.get("glueType"));
        assertNotNull(JobProxyRepository.loadJobProxy("shardingJobHandler"));
    }

    @Test
    void aWrongAccessTokenRegistersNothing() {
        Map<String, Integer> groups = new HashMap<>(ADMIN.getGroupIds());
        Map<String, Map<String, Object>> jobs = new HashMap<>(ADMIN.getJobs());
        // addFirst gives these properties precedence over the application's own. The different
        // appname means a successful registration would add a new group, so a missing token check
        // would show up.
        environment.getPropertySources().addFirst(new MapPropertySource("wrongToken",
                Map.of("xxl.job.accessToken", "wrong_token", "spring.application.name", "other-executor")));
        try {
            jobRegister.registJobInfo();
        } finally {
            // The context is shared by all tests, so the override must be removed even when
            // registJobInfo throws.
            environment.getPropertySources().remove("wrongToken");
        }
        assertEquals(groups, ADMIN.getGroupIds());
        assertEquals(jobs, ADMIN.getJobs());
    }

    @Test
    void noAdminAddressesRegistersNothingAndDoesNotFail() {
        // The list as initAdminAddress leaves it when xxl.job.admin.addresses is absent or blank.
        Object addresses = ReflectionTestUtils.getField(JobRegister.class, "adminAddressList");
        // adminAddressList is static, so it is read and written on the class, and it must be
        // restored for later tests.
        ReflectionTestUtils.setField(JobRegister.class, "adminAddressList", null);
        try {
            assertDoesNotThrow(jobRegister::registJobInfo);
        } finally {
            ReflectionTestUtils.setField(JobRegister.class, "adminAddressList", addresses);
        }
    }
}

package cn.draleto.jobhelper.example;

import cn.draleto.stubs.StandInLauncher;
import cn.draleto.stubs.XxlJobAdminStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Boots the example application once, after the admin stand-in and the in-memory MongoDB that its
 * settings point at; Redis and RabbitMQ are the real servers on localhost.
 */
@SpringBootTest(classes = ExampleExecutorApplication.class)
public abstract class ExampleApplicationTestBase {

    protected static final XxlJobAdminStandIn ADMIN;

    static {
        try {
            ADMIN = StandInLauncher.start(8080, 27017, "example_token");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Marks a method with the settings of one scheduled job: cron, description, routing and blocking
 * strategy, timeout and retry count, plus the names of a class and of count, load and handler
 * methods.
 */
package cn.draleto.jobhelper.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the settings be read by reflection while the program runs.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface XxlJobHandler {

    String jobCron();

    String jobDesc();

    String author() default "";

    String alarmEmail() default "";

    /**
     * No default, so each use of the annotation must set this, as with jobCron, jobDesc and
     * executorBlockStrategy.
     */
    String executorRouteStrategy();

    String executorParam() default "";

    String executorBlockStrategy();

    int executorTimeout() default 0;

    int executorFailRetryCount() default 0;

    String inovkeClass() default "";

    String countMethod() default "";

    String loadMethod() default "";

    String handlerMethod() default "";

}

/*
 * Carries the fields of one job definition. Lombok generates the accessors, equals, hashCode,
 * toString, the empty and all-field constructors, and a builder.
 */
package cn.draleto.jobhelper.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class XxlJobInfoDto {

    /**
     * Primitive, so it is 0 when unset, while the String fields stay null.
     */
    private int jobGroup;
    private String jobCron;
    private String jobDesc;
    private String author;
    private String alarmEmail;
    private String executorRouteStrategy;
    private String executorHandler;
    private String executorParam;
    private String executorBlockStrategy;
    private int executorTimeout;
    private int executorFailRetryCount;
    private String glueType;

}

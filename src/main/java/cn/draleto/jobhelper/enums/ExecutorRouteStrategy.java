/*
 * Ten route-strategy names as interface constants, which are implicitly public static final. Each
 * value equals its field name, so it can be used directly as text.
 */
package cn.draleto.jobhelper.enums;

public interface ExecutorRouteStrategy {

    String FIRST = "FIRST";
    String LAST = "LAST";
    String ROUND = "ROUND";
    String RANDOM = "RANDOM";
    String CONSISTENT_HASH = "CONSISTENT_HASH";
    String LEAST_FREQUENTLY_USED = "LEAST_FREQUENTLY_USED";
    String LEAST_RECENTLY_USED = "LEAST_RECENTLY_USED";
    String FAILOVER = "FAILOVER";
    String BUSYOVER = "BUSYOVER";
    String SHARDING_BROADCAST = "SHARDING_BROADCAST";
}

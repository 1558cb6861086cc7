package cn.draleto.tower.provider.middleware;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's tower library, which no registry serves: a Redis lock over
 * StringRedisTemplate.
 */
@Component
public class RedisProvider {

    private static final DefaultRedisScript<Long> UNLOCK_IF_HELD = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    @Autowired
    private StringRedisTemplate redisTemplate;

    public String acquireLockValue() {
        return UUID.randomUUID().toString();
    }

    public boolean tryLock(String key, String value, Duration duration) {
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value, duration));
    }

    /**
     * Deletes the key; when checkValue is true, only while it still holds value.
     */
    public boolean unLock(String key, String value, boolean checkValue) {
        if (!checkValue) {
            return Boolean.TRUE.equals(redisTemplate.delete(key));
        }
        Long deleted = redisTemplate.execute(UNLOCK_IF_HELD, Collections.singletonList(key), value);
        return deleted != null && deleted > 0;
    }
}

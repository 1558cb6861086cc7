/*
 * Unit tests, with no Spring context, of how JobUtil splits records across shards and how it
 * overrides keys in a JSON param.
 */
package cn.draleto.jobhelper.utils;

import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.utils.common.JsonHelper;

import com.xxl.job.core.util.ShardingUtil.ShardingVO;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JobUtilTest {

    private static String page(int index, int total, long records) {
        PageAdapter page = JobUtil.initShardingPage(new ShardingVO(index, total), records, "uid");
        // Shortens each page to "offset+limit" so each assertion fits on one line.
        return page.getOffset() + "+" + page.getLimit();
    }

    @Test
    void initShardingPageGivesTheLastShardTheRemainder() {
        // With 10 records over 3 shards, each shard takes 10 / 3 = 3. Shards 0 and 1 start at 0
        // and 3. The last shard starts at 6 and takes the remaining 10 - 6 = 4.
        assertEquals("0+3", page(0, 3, 10));
        assertEquals("3+3", page(1, 3, 10));
        assertEquals("6+4", page(2, 3, 10));
    }

    @Test
    void initShardingPageGivesShardZeroAllOfFewerRecordsThanShards() {
        // With 2 records over 3 shards, shard 0 takes both. Shards 1 and 2 get offset 0 and limit
        // 0, that is, nothing.
        assertEquals("0+2", page(0, 3, 2));
        assertEquals("0+0", page(1, 3, 2));
        assertEquals("0+0", page(2, 3, 2));
    }

    @Test
    void reloadParamOverridesTheMapsKeysAndKeepsTheOthers() {
        // breakPoint is replaced by the map's 7, and defaultShardTotal, absent from the map, keeps
        // its value 2.
        String param = JobUtil.reloadParam("{\"breakPoint\":1,\"defaultShardTotal\":2}", Map.of("breakPoint", 7));
        assertEquals(Map.of("breakPoint", 7, "defaultShardTotal", 2), JsonHelper.readValue(param, Map.class));
    }
}

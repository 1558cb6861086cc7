/*
 * Helpers for XXL-JOB handlers: splitting a record count across shards into an offset and size
 * page, reading the XxlJob name of a method on the call stack, and merging extra entries into a
 * JSON parameter string. The methods share no state apart from the logger.
 */
package cn.draleto.jobhelper.utils;

import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.utils.common.JsonHelper;

import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.util.ShardingUtil;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobUtil {

	private static final Logger log = LoggerFactory.getLogger(JobUtil.class);

	/**
	 * 分片
	 * 
	 * @param total
	 * @param order
	 * @return
	 */
	public static PageAdapter initShardingPage(ShardingUtil.ShardingVO shardingVO, long total,
			String order) {
		// 分片参数
		int shardIndex = shardingVO.getIndex();
		int shardTotal = shardingVO.getTotal();
		
		log.info("命中分片: {},分片总数: {}, 待处理记录数: {} ", shardIndex, shardTotal, total);

		// 计算分片处理的记录数
		long shardingPlayCount = total / shardTotal;
		// 起始位置按未加余数的分片大小计算
		long shardingOffset = shardIndex * shardingPlayCount;

		// 处理余数问题，最后一个分片才执行
		if (shardIndex == shardTotal - 1 && shardingPlayCount > 0) {
			// The last shard also takes the remainder; for example, total 10 over 3 shards gives
			// size 3 at offsets 0, 3 and 6, and the last shard's size becomes 4, so it covers
			// records 6 to 9.
			shardingPlayCount += total % shardTotal;
		} else if (shardIndex == 0 && shardingPlayCount == 0) {
			// When total is less than shardTotal, the size is 0, so shard 0 takes every record
			// from offset 0 and the other shards get a size of 0.
			shardingPlayCount = total;
		}

		return new PageAdapter(Long.valueOf(shardingOffset).intValue(),
				Long.valueOf(shardingPlayCount).intValue(), order);
	}

	/**
	 * 获取自定义的执行器名称
	 * 
	 * @param stackIndex
	 * @return
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 */
	public static String getDefineExcutorName(int stackIndex) throws NoSuchMethodException, ClassNotFoundException {
		Throwable stackTrace = new Throwable();
		StackTraceElement[] stack = stackTrace.getStackTrace();

		// Index 0 is normally this method and 1 is its direct caller, so stackIndex picks how far
		// up the stack the job method sits.
		String methodName = stack[stackIndex].getMethodName();
		// The method must be public and take exactly one String parameter, or
		// NoSuchMethodException is thrown.
		Method method = Class.forName(stack[stackIndex].getClassName()).getMethod(methodName, String.class);
		XxlJob xxlJob = method.getAnnotation(XxlJob.class);
		return xxlJob.value();
	}

	/**
	 * 重载参数
	 * 
	 * @param param
	 * @param map
	 * @return
	 */
	public static String reloadParam(String param, Map<String, Object> map) {

		@SuppressWarnings("unchecked")
		Map<String, Object> paramMap = (Map<String, Object>) JsonHelper.readValue(param, Map.class);
		// Keys in map overwrite the same keys parsed from param; for example, {"a":1,"b":2} merged
		// with a=5 gives {"a":5,"b":2}.
		paramMap.putAll(map);
		return JsonHelper.writeValueAsString(paramMap);
	}

	
}

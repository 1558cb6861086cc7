/*
 * Serves three JSON endpoints over the JDK HttpServer, each checking the access-token header
 * before handing the parsed body to its handler and writing the ReturnT back with status 200.
 * Groups get ids 1, 2, 3 in the order new appnames arrive; a job is kept only the first time its
 * group and handler pair is posted.
 */
package cn.draleto.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.util.XxlJobRemotingUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the xxl-job admin, a server that commands executors and is not rebuilt here. It
 * answers only the three calls that JobRegister makes, keeping groups and jobs in memory; any
 * other path gets 404.
 */
public class XxlJobAdminStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String accessToken;

    private final Map<String, Integer> groupIds = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();

    public XxlJobAdminStandIn(String accessToken) {
        this.accessToken = accessToken;
    }

    public void start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/jobgroup/saveUnique", exchange -> answer(exchange, this::saveUnique));
        server.createContext("/jobgroup/loadIdByAppName", exchange -> answer(exchange, this::loadIdByAppName));
        server.createContext("/jobinfo/addUnique", exchange -> answer(exchange, this::addUnique));
        server.start();
    }

    /**
     * Group ids by appname.
     */
    public Map<String, Integer> getGroupIds() {
        return groupIds;
    }

    /**
     * Jobs as posted, by "jobGroup:executorHandler".
     */
    public Map<String, Map<String, Object>> getJobs() {
        return jobs;
    }

    private ReturnT<?> saveUnique(Map<String, Object> group) {
        String appname = (String) group.get("appname");
        if (!groupIds.containsKey(appname)) {
            groupIds.put(appname, groupIds.size() + 1);
            System.out.println("xxl-job admin stand-in: group " + groupIds.get(appname) + " " + group);
        }
        return ReturnT.SUCCESS;
    }

    private ReturnT<?> loadIdByAppName(Map<String, Object> query) {
        Integer id = groupIds.get((String) query.get("appname"));
        return id == null ? new ReturnT<>(ReturnT.FAIL_CODE, "unknown appname") : new ReturnT<>(id);
    }

    private ReturnT<?> addUnique(Map<String, Object> job) {
        if (!groupIds.containsValue(job.get("jobGroup"))) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "unknown jobGroup");
        }
        if (jobs.putIfAbsent(job.get("jobGroup") + ":" + job.get("executorHandler"), job) == null) {
            System.out.println("xxl-job admin stand-in: job " + job);
        }
        return ReturnT.SUCCESS;
    }

    private void answer(HttpExchange exchange, Function<Map<String, Object>, ReturnT<?>> call) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(XxlJobRemotingUtil.XXL_JOB_ACCESS_TOKEN);
        ReturnT<?> result;
        if (accessToken != null && !accessToken.isEmpty() && !accessToken.equals(token)) {
            result = new ReturnT<>(ReturnT.FAIL_CODE, "The access token is wrong.");
        } else {
            result = call.apply(JSON.readValue(exchange.getRequestBody(), Map.class));
        }
        byte[] body = JSON.writeValueAsBytes(result);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

package cn.draleto.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;

/**
 * Starts on 127.0.0.1 what job-helper needs and this machine does not serve: the xxl-job admin
 * stand-in and, in place of MongoDB, the in-memory mongo-java-server.
 * Arguments: [admin port] [mongo port] [access token]; defaults 8080, 27017 and no token.
 */
public class StandInLauncher {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 27017,
                args.length > 2 ? args[2] : null);
    }

    public static XxlJobAdminStandIn start(int adminPort, int mongoPort, String accessToken) throws IOException {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", mongoPort);
        XxlJobAdminStandIn admin = new XxlJobAdminStandIn(accessToken);
        admin.start("127.0.0.1", adminPort);
        System.out.println("MongoDB (in memory) on 127.0.0.1:" + mongoPort + ", xxl-job admin stand-in on 127.0.0.1:" + adminPort);
        return admin;
    }
}

package com.zalmevel.mongodb.tools;

import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.MongoStandIn;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionTest {

    private static MongoServer server;
    private static String port;

    @BeforeAll
    static void start() {
        server = MongoStandIn.start("127.0.0.1", 0, "admin", "p@ss:/?!");
        port = String.valueOf(server.getLocalAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    private static Map<String, String> params(String password) {
        Map<String, String> params = new HashMap<>();
        params.put("host", "127.0.0.1");
        params.put("port", port);
        params.put("username", "admin");
        params.put("password", password);
        params.put("database", "admin");
        return params;
    }

    @Test
    void connectionCheck() throws Exception {
        assertTrue(MongodbInit.testMongoConnection(params("p@ss:/?!")));
        assertFalse(MongodbInit.testMongoConnection(params("wrong")));

        Map<String, String> noPort = params("p@ss:/?!");
        noPort.remove("port");
        assertFalse(MongodbInit.testMongoConnection(noPort));

        Map<String, String> addrs = params("p@ss:/?!");
        addrs.remove("host");
        addrs.remove("port");
        addrs.put("addrs", "127.0.0.1:" + port);
        assertTrue(MongodbInit.testMongoConnection(addrs));
    }
}

package com.zalmevel.mongodb.tools;

import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.Test;
import stub.MongoStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** main switches MongodbInit to test mode for good, so it runs in a JVM of its own (reuseForks=false). */
class MainTest {

    @Test
    void mainChecksTheServerNamedBySettings() {
        MongoServer server = MongoStandIn.start("127.0.0.1", 0, "root", "s3cret");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            String port = String.valueOf(server.getLocalAddress().getPort());
            System.setProperty("mongodb.host", "127.0.0.1");
            System.setProperty("mongodb.port", port);
            System.setProperty("mongodb.user", "root");
            System.setProperty("mongodb.password", "s3cret");
            System.setOut(new PrintStream(out, true));
            MongodbInit.main(new String[0]);
            assertTrue(out.toString().contains("mongodb://root:******@127.0.0.1:" + port + "/admin"), out.toString());
            assertFalse(out.toString().contains("can't write"), out.toString());
        } finally {
            System.setOut(old);
            server.shutdownNow();
        }
    }
}

package com.zalmevel.mongodb.tools;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.MongoStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptRunTest {

    private static MongoServer server;
    private static MongoClient client;
    private static String port;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() {
        server = MongoStandIn.start("127.0.0.1", 0, "admin", "p@ss!");
        port = String.valueOf(server.getLocalAddress().getPort());
        client = MongoClients.create("mongodb://admin:p%40ss%21@127.0.0.1:" + port + "/admin");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    private static Map<String, Object> params(String database) {
        Map<String, Object> params = new HashMap<>();
        params.put("host", "127.0.0.1");
        params.put("port", port);
        params.put("username", "admin");
        params.put("password", "p@ss!");
        params.put("database", database);
        params.put("targetPage", "page");
        return params;
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> run(Path dir, String database, ByteArrayOutputStream out) {
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            return MongodbInit.runMongodbScript(dir.toString(), params(database));
        } finally {
            System.setOut(old);
        }
    }

    private static List<String> names(Iterable<Document> documents, String key) {
        List<String> names = new ArrayList<>();
        documents.forEach(d -> names.add(d.getString(key)));
        return names;
    }

    private static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("cluster-")).count();
    }

    @Test
    void runsScriptsInOrderRecordsAndMovesThem() throws Exception {
        long threads = clientThreads();
        Path dir = tmp.resolve("sqlupgrade/mongodb");
        write(dir.resolve("sql2024010100101.sql"),
                "{\"collName\":\"user\",\"indexName\":\"idx_name\",\"docs\":\"{\\\"name\\\":1}\",\"unique\":true,\n"
                        + " \"initSql\":\"{\\\"name\\\":\\\"root\\\",\\\"age\\\":1}\",\"selectSql\":\"{\\\"name\\\":\\\"root\\\"}\"};\n"
                        + "{\"collName\":\"user\",\"indexName\":\"idx_Old\",\"docs\":\"{\\\"age\\\":1}\"};\n"
                        + "{\"collName\":\"user\",\"indexName\":\"idx_Tmp\",\"docs\":\"{\\\"city\\\":1}\"};\n");
        write(dir.resolve("sub/sql2024010100102.sql"),
                "{\"collName\":\"user\",\"indexNames\":[\"IDX_OLD\"]};\n"
                        + "{\"collName\":\"user\",\"retainIndexNames\":[\"idx_name\"]};\n");
        Path update = write(dir.resolve("sql2024010100103.sql"),
                "{\"collName\":\"user\",\"executeSql\":\"{\\\"age\\\":18}\",\"selectSql\":\"{\\\"name\\\":\\\"root\\\"}\"};\n"
                        + "{\"collName\":\"user\",\"executeSql\":\"{\\\"age\\\":5}\",\"selectSql\":\"{\\\"name\\\":\\\"guest\\\"}\",\"upsert\":true};\n"
                        + "{\"collName\":\"t\",\"executeSql\":\"{\\\"v\\\":1}\",\"selectSql\":\"{\\\"k\\\":1}\",\"tableNum\":256,\"upsert\":true};\n");
        write(dir.resolve("sql2024.sql"), "{};");

        // a relative scriptDir, as a host may give it
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Object> result = run(Path.of("").toAbsolutePath().relativize(dir), "appdb", out);

        assertEquals("1", result.get("status"), result.toString());
        for (int i = 0; i < 50 && clientThreads() > threads; i++) Thread.sleep(100);
        assertEquals(threads, clientThreads(), "the run's client is closed");
        MongoDatabase db = client.getDatabase("appdb");
        assertEquals(List.of("_id_", "idx_name"), names(db.getCollection("user").listIndexes(), "name"));
        assertEquals(18, db.getCollection("user").find(Filters.eq("name", "root")).first().getInteger("age"));
        assertEquals(5, db.getCollection("user").find(Filters.eq("name", "guest")).first().getInteger("age"));
        assertEquals(1, db.getCollection("t_00").countDocuments(Filters.eq("v", 1)));
        assertEquals(1, db.getCollection("t_ff").countDocuments(Filters.eq("v", 1)));
        assertEquals(List.of("sql2024010100101.sql", "sql2024010100102.sql", "sql2024010100103.sql"),
                names(db.getCollection("execute_sql_log").find(), "fileName"));
        Path moved = tmp.resolve("data/mongodb");
        assertTrue(Files.exists(moved.resolve("sub/sql2024010100102.sql")));
        assertTrue(Files.exists(moved.resolve("sql2024010100103.sql")));
        assertFalse(Files.exists(update));
        String messages = out.toString();
        assertTrue(messages.contains("[page] "), messages);
        assertTrue(messages.contains("sql2024.sql，第(1/4)个脚本,脚本命名错误"), messages);
        assertTrue(messages.contains("sql2024010100103.sql，第(4/4)个脚本"), messages);

        // a recorded file is skipped when it comes back
        db.getCollection("user").updateOne(Filters.eq("name", "root"), Updates.set("age", 99));
        Files.move(moved.resolve("sql2024010100103.sql"), update);
        assertEquals("1", run(dir, "appdb", new ByteArrayOutputStream()).get("status"));
        assertEquals(99, db.getCollection("user").find(Filters.eq("name", "root")).first().getInteger("age"));
    }

    @Test
    void blockingFailureKeepsTheFileAndRecordsTheError() throws Exception {
        Path dir = tmp.resolve("sqlupgrade/mongodb");
        Path bad = write(dir.resolve("sql2024010100203.sql"), "{\"collName\":\"user\",\"selectSql\":\"{}\"};\n");

        Map<String, Object> result = run(dir, "faildb", new ByteArrayOutputStream());

        assertEquals("0", result.get("status"), result.toString());
        assertEquals(bad.toAbsolutePath().toString(), result.get("scriptFilePath"));
        assertTrue(Files.exists(bad));
        MongoDatabase db = client.getDatabase("faildb");
        assertEquals(List.of("sql2024010100203.sql"), names(db.getCollection("execute_sql_err_log").find(), "fileName"));
        assertEquals(0, db.getCollection("execute_sql_log").countDocuments());
    }
}

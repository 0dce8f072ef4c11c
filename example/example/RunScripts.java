package example;

import com.zalmevel.mongodb.tools.MongodbInit;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: checks the connection, then runs the scripts and prints what comes back.
 * Arguments: scriptDir host port username password database
 */
public class RunScripts {

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("host", args[1]);
        params.put("port", args[2]);
        params.put("username", args[3]);
        params.put("password", args[4]);
        params.put("database", args[5]);
        params.put("targetPage", "upgrade");
        System.out.println("connection: " + MongodbInit.testMongoConnection(params));
        System.out.println(MongodbInit.runMongodbScript(args[0], new HashMap<String, Object>(params)));
    }
}

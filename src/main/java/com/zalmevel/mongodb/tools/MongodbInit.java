/*
 * Runs MongoDB upgrade scripts found under a directory and reports progress as it goes.
 * runMongodbScript turns the parameter map into a Request and checks that it has either addrs or
 * both host and port. It works out a move directory, then calls execute(), which opens one client
 * and collects every file in the tree. Misnamed files and files already recorded in the database
 * are moved away and dropped. The rest are sorted by type and number and run one by one, stopping
 * at the first failure. Messages go to a helper class loaded by reflection, and the test flag
 * switches console output on and file moves off.
 */
package com.zalmevel.mongodb.tools;

import com.mongodb.client.MongoClient;
import com.zalmevel.mongodb.tools.entity.ExecuteResult;
import com.zalmevel.mongodb.tools.entity.ExecuteSqlEntity;
import com.zalmevel.mongodb.tools.entity.IndexDeleteEntity;
import com.zalmevel.mongodb.tools.entity.IndexEntity;
import com.zalmevel.mongodb.tools.entity.Request;
import com.zalmevel.mongodb.tools.utils.FastJsonUtil;
import com.zalmevel.mongodb.tools.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * All state is static, so every caller in the process shares the test flag, the date formatter and
 * the cached reflective handles.
 */
public class MongodbInit {

    /**
     * Accepted names are "sql", eleven digits, a type of 01, 02 or 03, then the extension.
     * Character positions 3–13 hold the eleven digits and 14–15 the type, which sort() and
     * executeFile() rely on.
     */
    private static String pattern = "sql\\d{4}[0-1][0-9][0-3][0-9]\\d{3}0[1-3].sql";
    /**
     * When the script directory ends with this suffix, buildMoveDir swaps it for movePath to build
     * the directory that finished scripts are moved into.
     */
    private static String path = "/sqlupgrade/mongodb";

    private static String movePath = "/data/mongodb";

    /**
     * Set to true only by main; then println writes to stdout, and buildMoveDir and moveFile do
     * nothing.
     */
    private static boolean test = false;



    /**
     * The trailing slash is stripped first so the endsWith check can match. For example,
     * "/opt/x/sqlupgrade/mongodb/" becomes "/opt/x/sqlupgrade/mongodb" and gives the move dir
     * "/opt/x/data/mongodb". If the directory does not end with the suffix, moveDir stays unset
     * and moveFile leaves every file in place.
     */
    private static void buildMoveDir(Request request) {
        if (!test) {
            if (request.getDir().endsWith("/")) {
                request.setDir(request.getDir().substring(0, request.getDir().length() - 1));
            }
            if (request.getDir().endsWith(path)) {
                request.setMoveDir(request.getDir().substring(0, request.getDir().length() - path.length()) + movePath);
            }
        }
    }


    /**
     * Returns true only when createClient reports success; the client is closed at once, so this
     * only proves the connection can be made. The method is synchronized on the class, so
     * concurrent tests run one at a time.
     */
    public static synchronized boolean testMongoConnection(Map<String, String> params) throws Exception {
        Request request = parseRequest(params);
        // This rejects the request only when addrs is empty and host or port is also empty; addrs
        // alone, or host plus port alone, is enough.
        if ((StringUtils.isEmpty(request.getAddrs())) && (StringUtils.isEmpty(request.getHost()) || StringUtils.isEmpty(request.getPort()))) {
            println("MongodbInit execute failed execute failed: addrs or host,port is null " + FastJsonUtil.objecToString(params));
            return false;
        }

        ExecuteResult<MongoClient> result = MongodbClient.createClient(request.getHost(), request.getPort(), request.getUsername(), request.getPassword(),
                request.getDatabase(), request.getAddrs(), request.getUrlParam());

        if (!result.isResult()) {
            println(result.getMsg());
            return false;
        }
        // A failure while closing is ignored because the connection has already been shown to
        // work.
        try {
            result.getData().close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns null for a null or empty map. Each value is cast to String, so a non-string value
     * under one of these keys throws ClassCastException. wsMsgBody is kept as an Object and only
     * passed through to sendMessage.
     */
    private static Request parseRequest(Map<String, ?> params) {
        if (null == params || params.isEmpty()) return null;

        Object wsMsgBodyObj = params.getOrDefault("wsMsgBody", null);
        String targetPage = (String) params.getOrDefault("targetPage", null);

        String username = (String) params.get("username");
        String password = (String) params.get("password");

        String host = (String) params.get("host");
        String port = (String) params.get("port");
        String database = (String) params.get("database");

        String addrs = null;
        if (params.containsKey("addrs")) {
            addrs = (String) params.get("addrs");
        }

        String urlParam = null;
        if (params.containsKey("urlParam")) {
            urlParam = (String) params.get("urlParam");
        }

        Request request = new Request()
                .setDatabase(database)
                .setHost(host)
                .setPort(port)
                .setPassword(password)
                .setUsername(username)
                .setTargetPage(targetPage)
                .setWsMsgBodyObj(wsMsgBodyObj);
        request.setAddrs(addrs).setUrlParam(urlParam);

        return request;
    }


    /**
     * Returns a map whose status is "1" on success and "0" otherwise. A blocking failure also
     * carries the failing statement and the file path. Any exception, including a missing
     * directory, becomes status "0" with the first 100 characters of its stack trace.
     */
    public static Map<String, Object> runMongodbScript(String scriptDir, Map<String, Object> params) {
        try {
            Request request = parseRequest(params);
            request.setDir(scriptDir);

            if ((StringUtils.isEmpty(request.getAddrs())) && (StringUtils.isEmpty(request.getHost()) || StringUtils.isEmpty(request.getPort()))) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "0");
                resultMap.put("msg", "execute failed: addrs or host,port is null " + FastJsonUtil.objecToString(params));
                println("MongodbInit execute failed");
                return resultMap;
            }
            buildMoveDir(request);
            ExecuteResult result = execute(request);
            // A non-blocking failure also counts as success here, although execute() stopped at
            // that script. executeFile has already recorded such a script as executed.
            if (result.isResult() || !result.isBlock()) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "1");
                resultMap.put("msg", "所有脚本执行成功");
                println("MongodbInit execute success");
                return resultMap;
            } else {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "0");
                resultMap.put("msg", "execute failed: " + result.getMsg());
                resultMap.put("mongoScript", result.getMongoScript());
                resultMap.put("scriptFilePath", result.getScriptFilePath());
                println("MongodbInit execute failed");
                return resultMap;
            }
        } catch (Exception e) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "0");
            resultMap.put("msg", "MongodbInit execute exception: " + exceptionToString(e));
            println("MongodbInit execute exception");
            return resultMap;
        }
    }

    /**
     * The result is cut to 100 characters, so usually only the exception line and the first frames
     * survive.
     */
    private static String exceptionToString(Exception e) {
        StringWriter write = new StringWriter();
        PrintWriter pr = new PrintWriter(write);
        e.printStackTrace(pr);
        String str = write.toString();
        if (str.length() > 100) {
            return str.substring(0, 100);
        }
        return str;
    }

    /**
     * mkdirs also creates missing parents; its return value is not checked, so a failed create
     * only shows up later when the move fails.
     */
    private static void checkExistsDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Holds one client for the whole run, and the finally block closes it on every path after it
     * is created. Files are handled in two passes: first filtering, then sorted execution.
     */
    private static ExecuteResult execute(Request request) throws Exception {
        ExecuteResult<MongoClient> result = MongodbClient.createClient(request.getHost(), request.getPort(),
                request.getUsername(), request.getPassword(), request.getDatabase(), request.getAddrs(), request.getUrlParam());

        if (!result.isResult()) {
            String msg = result.getMsg();
            sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
            // A connection failure is marked blocking, so runMongodbScript reports status "0".
            return ExecuteResult.failed(msg).setBlock(true);
        }
        MongoClient client = result.getData();
        try {
            List<File> files = getFileList(request.getDir());

            if (files == null || files.isEmpty()) {
                String msg = "未发现脚本文件,执行完成";
                sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
                return ExecuteResult.SUCCESS;
            }

            // index is shared by both passes, so skipped files are numbered first and executed
            // files continue the same count up to total.
            int index = 0;
            int total = files.size();

            Iterator<File> it = files.iterator();
            while (it.hasNext()) {
                File file = it.next();
                String fileName = file.getName();
                // A misnamed file is moved away and removed from the list, so it is neither sorted nor
                // run. This matters because sort() parses fixed positions of the name.
                if (!Pattern.matches(pattern, fileName)) {
                    String msg = "正在执行" + fileName + "，第(" + (++index) + "/" + total + ")个脚本,脚本命名错误,不执行";
                    sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
                    moveFile(file, request);
                    it.remove();
                    continue;
                }
                // Files are matched by name only, so a recorded name is skipped even if the file's
                // content has changed since it ran.
                if (MongodbClient.queryExistsExecuteFiles(client, request.getDatabase(), fileName)) {
                    String msg = "正在执行" + fileName + "，第(" + (++index) + "/" + total + ")脚本,脚本已经执行,不重复执行";
                    sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
                    moveFile(file, request);
                    it.remove();
                }
            }
            // Sorting happens only now, after the filter has removed names whose fixed positions
            // sort() could not parse.
            if (!files.isEmpty()) {
                files = sort(files);
                for (File f : files) {
                    String msg = "正在执行" + f.getName() + "，第(" + (++index) + "/" + total + ")个脚本";
                    sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
                    ExecuteResult executeResult = executeFile(request, client, f);
                    if (!executeResult.isResult()) {
                        msg = "正在执行" + f.getName() + "，第(" + index + "/" + total + ")个脚本失败:" + executeResult.getMsg();
                        sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
                        // A blocking failure leaves the file in the script directory so the next
                        // run tries it again. A non-blocking one is moved away, matching
                        // executeFile recording it as executed.
                        if (!executeResult.isBlock()) {
                            moveFile(f, request);
                        }
                        return executeResult;
                    }
                    moveFile(f, request);
                }
            } else {
                String msg = "未发现需要执行的脚本文件,执行完成";
                sendMessage(request.getWsMsgBodyObj(), request.getTargetPage(), msg);
            }
            return ExecuteResult.SUCCESS;
        } finally {
            client.close();
        }
    }

    /**
     * Dispatches on the last six characters of the name: 01 creates indexes, 02 drops indexes and
     * 03 runs general statements. The name pattern allows only these three types, so files passed
     * in by execute() never reach the else branch. After the handler returns, the outcome is
     * written to the database.
     */
    private static ExecuteResult executeFile(Request request, MongoClient client, File file) {
        String fileName = file.getName();
        ExecuteResult result = null;
        if (fileName.endsWith("01.sql")) {
            result = executeCreateIndex(request, client, file);
        } else if (fileName.endsWith("02.sql")) {
            result = executeDeleteIndex(request, client, file);
        } else if (fileName.endsWith("03.sql")) {
            result = executeSql(request, client, file);
        } else {
            return ExecuteResult.SUCCESS;
        }
        // A blocking failure goes to the error records with its message. Success and non-blocking
        // failure both go to the executed records, which is what later makes
        // queryExistsExecuteFiles skip the file.
        if (null == request || result.isBlock()) {
            result.setScriptFilePath(file.getAbsolutePath());
            MongodbClient.insertExecuteErrorFiles(client, request.getDatabase(), file.getName(), result.getMsg());
        } else {
            MongodbClient.insertExecuteFiles(client, request.getDatabase(), file.getName());
        }
        return result == null ? ExecuteResult.failed(" executeFile " + " failed").setMongoScript("").setScriptFilePath(file.getAbsolutePath()) : result;
    }



    /**
     * Scanner splits the file on whitespace, and the tokens are joined with no separator until one
     * ends with ";". That semicolon is removed and the buffer is parsed as JSON. For example, the
     * tokens {"a": and 1}; become {"a":1}. Statements therefore cannot depend on whitespace inside
     * values. Text after the last semicolon is never parsed.
     */
    private static ExecuteResult executeSql(Request request, MongoClient client, File file) {
        FileInputStream in = null;
        Scanner sc = null;
        try {
            in = new FileInputStream(file);
            sc = new Scanner(in);
            StringBuilder sb = new StringBuilder();
            while (sc.hasNext()) {
                String tmp = sc.next();
                if (!tmp.trim().endsWith(";")) {
                    sb.append(tmp);
                    continue;
                }
                sb.append(tmp.trim()).deleteCharAt(sb.length() - 1);
                ExecuteSqlEntity index = FastJsonUtil.jsonToObject(ExecuteSqlEntity.class, sb.toString());
                // A statement that will not parse or fails validate() is a blocking failure. The
                // file stops at that point, and statements before it have already been applied.
                if (index != null && index.validate()) {
                    // A failed database call is returned with its own block flag, plus the
                    // statement text and file path for the caller's report.
                    ExecuteResult result = MongodbClient.executeSql(client, request.getDatabase(), index, file.getName());
                    if (!result.isResult()) {
                        result.setMongoScript(sb.toString());
                        result.setScriptFilePath(file.getAbsolutePath());
                        return result;
                    }
                } else {
                    return ExecuteResult.failed("error ExecuteSqlEntity format :" + sb.toString()).setBlock(true);
                }
                sb = new StringBuilder();
            }
            return ExecuteResult.SUCCESS;
        } catch (Exception e) {
            // Exceptions such as a read error or a parser exception are turned into a failed
            // result here, which is not marked blocking.
            e.printStackTrace();
            return ExecuteResult.failed(" execute " + file.getName() + " failed : " + MongodbInit.exceptionToString(e));
        } finally {
            try {
                in.close();
                sc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same token-joining and semicolon rules as executeSql, but parses IndexDeleteEntity
     * and calls indexDrop.
     */
    private static ExecuteResult executeDeleteIndex(Request request, MongoClient client, File file) {
        FileInputStream in = null;
        Scanner sc = null;
        try {
            in = new FileInputStream(file);
            sc = new Scanner(in);
            StringBuilder sb = new StringBuilder();
            while (sc.hasNext()) {
                String tmp = sc.next();
                if (!tmp.trim().endsWith(";")) {
                    sb.append(tmp);
                    continue;
                }
                sb.append(tmp.trim()).deleteCharAt(sb.length() - 1);
                IndexDeleteEntity index = FastJsonUtil.jsonToObject(IndexDeleteEntity.class, sb.toString());
                if (index != null && index.validate()) {
                    ExecuteResult result = MongodbClient.indexDrop(client, request.getDatabase(), index, file.getName());
                    if (!result.isResult()) {
                        result.setMongoScript(sb.toString());
                        result.setScriptFilePath(file.getAbsolutePath());
                        return result;
                    }
                } else {
                    return ExecuteResult.failed("error IndexDeleteEntity format :" + sb.toString()).setBlock(true);
                }
                sb = new StringBuilder();
            }
            return ExecuteResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return ExecuteResult.failed(" execute " + file.getName() + " failed : " + MongodbInit.exceptionToString(e));
        } finally {
            try {
                in.close();
                sc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same token-joining and semicolon rules as executeSql, but parses IndexEntity and
     * calls createIndex.
     */
    private static ExecuteResult executeCreateIndex(Request request, MongoClient client, File file) {
        FileInputStream in = null;
        Scanner sc = null;
        try {
            in = new FileInputStream(file);
            sc = new Scanner(in);
            StringBuilder sb = new StringBuilder();
            while (sc.hasNext()) {
                String tmp = sc.next();
                if (!tmp.trim().endsWith(";")) {
                    sb.append(tmp);
                    continue;
                }
                sb.append(tmp.trim()).deleteCharAt(sb.length() - 1);
                IndexEntity index = FastJsonUtil.jsonToObject(IndexEntity.class, sb.toString());
                if (index != null && index.validate()) {
                    ExecuteResult result = MongodbClient.createIndex(client, request.getDatabase(), index, file.getName());
                    if (!result.isResult()) {
                        result.setMongoScript(sb.toString());
                        result.setScriptFilePath(file.getAbsolutePath());
                        return result;
                    }
                } else {
                    return ExecuteResult.failed("error IndexEntity format :" + sb.toString()).setBlock(true);
                }
                sb = new StringBuilder();
            }
            sc.close();
            return ExecuteResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return ExecuteResult.failed(" execute " + file.getName() + " failed : " + MongodbInit.exceptionToString(e));
        } finally {
            try {
                in.close();
                sc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A path that is not a directory throws RuntimeException, which runMongodbScript turns into
     * status "0".
     */
    private static List<File> getFileList(String dir) {
        File file = new File(dir);
        if (!file.isDirectory()) {
            throw new RuntimeException(dir + " is not dir");
        }
        // sorting happens in execute() after misnamed files have been filtered out
        return getAllFileList(file);
    }

    /**
     * Walks the tree recursively and returns one flat list of files. The order of listFiles() is
     * unspecified, so sort() imposes the run order.
     */
    private static List<File> getAllFileList(File file) {
        if (null != file && file.isDirectory()) {
            List<File> list = new ArrayList<>();
            // Files in nested directories are included, and moveFile later keeps their sub-path
            // under the move directory.
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    list.addAll(getAllFileList(f));
                } else {
                    list.add(f);
                }
            }
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Orders first by the two-digit type at positions 14–15, then by the eleven-digit number at
     * 3–13. So sql2023020100101.sql (type 01) runs before sql2023010100103.sql (type 03), even
     * though its number is larger. Long is needed because eleven digits can exceed the int range.
     */
    private static List<File> sort(List<File> files) {
        if (null == files || files.isEmpty()) return files;
        files = files.stream().sorted((f1, f2) -> {
            int i1 = Integer.parseInt(f1.getName().substring(14, 16));
            int i2 = Integer.parseInt(f2.getName().substring(14, 16));
            if (i1 != i2) return i1 > i2 ? 1 : -1;
            Long n1 = Long.parseLong(f1.getName().substring(3, 14));
            Long n2 = Long.parseLong(f2.getName().substring(3, 14));
            return n1.compareTo(n2);
        }).collect(Collectors.toList());
        return files;
    }

    /**
     * Prints only in test mode, so messages are silent on the console otherwise and reach callers
     * only through sendMessage.
     */
    public static void println(String str) {
        if (test) System.out.println(str);
    }

    /**
     * Keeps each file's path relative to the script directory. With dir /a/sqlupgrade/mongodb,
     * file /a/sqlupgrade/mongodb/v1/x.sql and moveDir /a/data/mongodb, the substring is "/v1" and
     * the target is /a/data/mongodb/v1/x.sql. A file directly in dir gives "" and lands in
     * /a/data/mongodb. The renameTo result is not checked, and Throwable is caught, so a failed
     * move never stops the run.
     */
    private static void moveFile(File file, Request request) {
        if (test) return;
        try {
            if (StringUtils.isEmpty(request.getMoveDir()) || null == file) return;
            String fileName = file.getName();
            String path = file.getPath();
            path = request.getMoveDir() + path.substring(request.getDir().length(), path.length() - fileName.length() - 1);
            checkExistsDir(path);
            File target = new File(path + File.separator + fileName);
            file.renameTo(target);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the timestamp that sendMessage puts in front of every progress message.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * On first use, loads the messaging class, looks up its three-argument method and creates an
     * instance. init is checked again inside the class lock, so only one thread does this. Any
     * failure, such as the class being absent, is printed and swallowed, so messaging never
     * interrupts a run. Because init is cleared only after the lookups succeed, a failed load is
     * tried again on the next call.
     */
    private static void sendMessage(Object wsMsgBodyObj, String targetPage, String msg) {
        try {
            msg = sdf.format(new Date()) + " : " + msg;
            println(msg);
            if (init) {
                synchronized (MongodbInit.class) {
                    if (init) {
                        String webSocketUtilClassPath = "weaver.monitor.netty.upmsg.UpWebSocketUtil";
                        Class<?> webSocketUtilClass = Class.forName(webSocketUtilClassPath);
                        sendMongodbExecMsgMethod = webSocketUtilClass.getDeclaredMethod("sendMongodbExecMsg", String.class, String.class, Object.class);
                        webSocketUtilInstance = webSocketUtilClass.getDeclaredConstructor().newInstance();
                        init = false;
                    }
                }
            }
            sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, msg, targetPage, wsMsgBodyObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Filled once by sendMessage and then reused. volatile, together with init being written last,
     * lets other threads see the handles once init reads false.
     */
    static volatile Method sendMongodbExecMsgMethod;

    static volatile Object webSocketUtilInstance;

    private static volatile boolean init = true;

    /**
     * A manual connection check: it reads connection settings from system properties, turns on
     * test mode, and prints createClient's message against the admin database.
     */
    public static void main(String[] args) {
        try {
            String host = System.getProperty("mongodb.host", "10.10.27.22");
            String port = System.getProperty("mongodb.port", "27017");
            String user = System.getProperty("mongodb.user", "admin");
            String pass = System.getProperty("mongodb.password", "<password>");

            test = true;

            String result = MongodbClient.createClient(host, port, user, pass, "admin", null, "").getMsg();
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Bundles what one request carries: a message body object, a target page name, connection settings
 * (username, password, host, port, database, URL parameters), script and move directories, and an
 * addrs string. Fields hold whatever the chained setters were given, with no checks, and any field
 * never set stays null.
 */
package com.zalmevel.mongodb.tools.entity;

/**
 * 请求对象类
 */
public class Request {
    /**
     * message 消息体对象
     */
    Object wsMsgBodyObj;
    /**
     * 用于跳转界面
     */
    String targetPage;
    /**
     * These four, like the fields above, have package access, so code in this package can read or
     * set them without the setters; port is kept as a String and is never parsed or range-checked
     * here.
     */
    String username;
    String password;
    String host;
    String port;
    /**
     * 数据库名
     */
    String database;
    /**
     * 执行的脚本文件夹名
     */
    String dir;
    /**
     * 迁移的集合脚本文件存放路径
     */
    private String moveDir;
    /**
     * 新增一个 mongo复制集合的服务器
     */
    private String addrs;
    /**
     * mongo连接url
     */
    private String urlParam;

    /**
     * The body is typed Object, so callers must cast it back to whatever type was stored.
     */
    public Object getWsMsgBodyObj() {
        return wsMsgBodyObj;
    }

    public Request setWsMsgBodyObj(Object wsMsgBodyObj) {
        this.wsMsgBodyObj = wsMsgBodyObj;
        return this;
    }

    public String getTargetPage() {
        return targetPage;
    }

    public Request setTargetPage(String targetPage) {
        this.targetPage = targetPage;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Request setUsername(String username) {
        this.username = username;
        return this;
    }

    /**
     * Returns the password exactly as stored, as a plain String.
     */
    public String getPassword() {
        return password;
    }

    public Request setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Request setHost(String host) {
        this.host = host;
        return this;
    }

    public String getPort() {
        return port;
    }

    public Request setPort(String port) {
        this.port = port;
        return this;
    }

    public String getDatabase() {
        return database;
    }

    public Request setDatabase(String database) {
        this.database = database;
        return this;
    }

    public String getDir() {
        return dir;
    }

    public Request setDir(String dir) {
        this.dir = dir;
        return this;
    }

    public String getMoveDir() {
        return moveDir;
    }

    public Request setMoveDir(String moveDir) {
        this.moveDir = moveDir;
        return this;
    }

    public String getAddrs() {
        return addrs;
    }

    public Request setAddrs(String addrs) {
        this.addrs = addrs;
        return this;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public Request setUrlParam(String urlParam) {
        this.urlParam = urlParam;
        return this;
    }
}

/*
 * Carries one operation's outcome: a success flag and message, plus optional script text, script
 * file path, large-table flag and typed payload. Each setter returns this object, so results are
 * built by chaining setters after the constructor, failed(...) or SUCCESS.
 */
package com.zalmevel.mongodb.tools.entity;

/**
 * 执行结果信息
 */
public class ExecuteResult<T> {
    private boolean result; //结果
    private String msg; //显示信息
    private boolean block; //是否操作大表, 默认false
    private String mongoScript; //执行mongo脚本命令
    /**
     * grid脚本,sql形式 脚本文件路径
     */
    private String scriptFilePath;
    /**
     * 存放结果数据
     */
    private T data;

    /**
     * Single shared instance; its setters change this same object, so values set through SUCCESS
     * are seen by every other user of it.
     */
    public static ExecuteResult SUCCESS = new ExecuteResult(true, "SUCCESS");

    public ExecuteResult(boolean result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    /**
     * Builds a new result with result false; block stays false and the other fields stay null
     * until set.
     */
    public static ExecuteResult failed(String msg) {
        return new ExecuteResult(false, msg);
    }

    public boolean isResult() {
        return result;
    }

    public ExecuteResult setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public ExecuteResult setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public boolean isBlock() {
        return block;
    }

    public ExecuteResult setBlock(boolean block) {
        this.block = block;
        return this;
    }

    public String getMongoScript() {
        return mongoScript;
    }

    public ExecuteResult setMongoScript(String mongoScript) {
        this.mongoScript = mongoScript;
        return this;
    }

    public String getScriptFilePath() {
        return scriptFilePath;
    }

    public ExecuteResult setScriptFilePath(String scriptFilePath) {
        this.scriptFilePath = scriptFilePath;
        return this;
    }

    public T getData() {
        return data;
    }

    /**
     * Only this setter keeps T in its return type; chaining through any other setter yields the
     * raw type.
     */
    public ExecuteResult<T> setData(T data) {
        this.data = data;
        return this;
    }
}

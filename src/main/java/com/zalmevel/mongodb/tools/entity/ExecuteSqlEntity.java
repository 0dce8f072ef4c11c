/*
 * Holds one statement to run against a named collection, with a table count, an optional select
 * statement and an upsert flag. Setters return this for chaining, and validate() is the only check
 * on the values.
 */
package com.zalmevel.mongodb.tools.entity;

import com.zalmevel.mongodb.tools.utils.StringUtils;

/**
 * 执行sql实体类
 */
public class ExecuteSqlEntity {
    private String collName;
    private int tableNum;
    private String executeSql;
    private String selectSql;
    private boolean upsert;

    /**
     * 校验基本数据是否正确
     * @return
     */
    public boolean validate(){
        // Only the collection name and executeSql are required; tableNum, selectSql and upsert are
        // not checked, so 0, null and false still pass.
        if (StringUtils.isEmpty(collName))
            return false;
        if (StringUtils.isEmpty(executeSql))
            return false;
        return true;
    }
    public String getCollName() {
        return collName;
    }

    public ExecuteSqlEntity setCollName(String collName) {
        this.collName = collName;
        return this;
    }

    public int getTableNum() {
        return tableNum;
    }

    public ExecuteSqlEntity setTableNum(int tableNum) {
        this.tableNum = tableNum;
        return this;
    }

    public String getExecuteSql() {
        return executeSql;
    }

    public ExecuteSqlEntity setExecuteSql(String executeSql) {
        this.executeSql = executeSql;
        return this;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public ExecuteSqlEntity setSelectSql(String selectSql) {
        this.selectSql = selectSql;
        return this;
    }

    public boolean isUpsert() {
        return upsert;
    }

    public ExecuteSqlEntity setUpsert(boolean upsert) {
        this.upsert = upsert;
        return this;
    }
}

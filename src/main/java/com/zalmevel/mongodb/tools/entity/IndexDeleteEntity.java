/*
 * Describes which indexes to drop from a named collection: names to delete, names to retain and a
 * table count. Setters chain, and validate() checks the collection name and that at least one name
 * list is given.
 */
package com.zalmevel.mongodb.tools.entity;

import com.zalmevel.mongodb.tools.utils.StringUtils;

import java.util.List;

/**
 * 删除集合索引实体类
 */
public class IndexDeleteEntity {
    private String collName;
    private List<String> indexNames;
    private List<String> retainIndexNames;
    private int tableNum;

    public boolean validate(){
        if (StringUtils.isEmpty(collName))
            return false;
        // Fails only when both lists are null or empty; for example indexNames null with
        // retainIndexNames ["a"] passes, while two empty lists return false. tableNum is not
        // checked.
        if ((null == indexNames || indexNames.isEmpty()) &&
                (null == retainIndexNames || retainIndexNames.isEmpty()))
            return false;
        return true;
    }

    public String getCollName() {
        return collName;
    }

    public IndexDeleteEntity setCollName(String collName) {
        this.collName = collName;
        return this;
    }

    public List<String> getIndexNames() {
        return indexNames;
    }

    public IndexDeleteEntity setIndexNames(List<String> indexNames) {
        this.indexNames = indexNames;
        return this;
    }

    public List<String> getRetainIndexNames() {
        return retainIndexNames;
    }

    public IndexDeleteEntity setRetainIndexNames(List<String> retainIndexNames) {
        this.retainIndexNames = retainIndexNames;
        return this;
    }

    public int getTableNum() {
        return tableNum;
    }

    public IndexDeleteEntity setTableNum(int tableNum) {
        this.tableNum = tableNum;
        return this;
    }
}

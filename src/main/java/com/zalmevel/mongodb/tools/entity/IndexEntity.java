/*
 * Describes one index to build on a named collection: its name, the docs string, a unique flag,
 * optional initSql and selectSql, a table count and a block flag. Setters return this so fields
 * can be chained, and validate() decides whether the required values are present.
 */
package com.zalmevel.mongodb.tools.entity;

import com.zalmevel.mongodb.tools.utils.StringUtils;

/**
 * Index实体类
 */
public class IndexEntity {
    private String collName;
    private String indexName;
    private String docs;
    /**
     * Defaults to false, as does block, when the setter is never called.
     */
    private boolean unique;
    private String initSql;
    private String selectSql;
    private int tableNum;
    private boolean block;

    public boolean validate() {
        // Returns false at the first empty value, checked in the order collName, indexName, docs;
        // unique, initSql, selectSql, tableNum and block are not checked, so their defaults of
        // false, null and 0 pass.
        if (StringUtils.isEmpty(collName))
            return false;
        if (StringUtils.isEmpty(indexName))
            return false;
        if (StringUtils.isEmpty(docs))
            return false;
        return true;
    }

    public String getCollName() {
        return collName;
    }

    public IndexEntity setCollName(String collName) {
        this.collName = collName;
        return this;
    }

    public String getIndexName() {
        return indexName;
    }

    public IndexEntity setIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public String getDocs() {
        return docs;
    }

    public IndexEntity setDocs(String docs) {
        this.docs = docs;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public IndexEntity setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public String getInitSql() {
        return initSql;
    }

    public IndexEntity setInitSql(String initSql) {
        this.initSql = initSql;
        return this;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public IndexEntity setSelectSql(String selectSql) {
        this.selectSql = selectSql;
        return this;
    }

    public int getTableNum() {
        return tableNum;
    }

    public IndexEntity setTableNum(int tableNum) {
        this.tableNum = tableNum;
        return this;
    }

    public boolean isBlock() {
        return block;
    }

    public IndexEntity setBlock(boolean block) {
        this.block = block;
        return this;
    }
}

/*
 * Contract each registered table class implements, so DatabaseManager can create, inject, fill and
 * read its table.
 */
package com.talrerex.homeport.dataobjects.database;

import java.util.ArrayList;

public interface ITableHelper {
    String getTableName();
    String getTableCreateCommand();
    void setDatabaseManagerInstance(DatabaseManager db);
    void fillTable();
    ArrayList<?> loadFromTable();
}

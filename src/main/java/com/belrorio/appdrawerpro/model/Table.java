package com.belrorio.appdrawerpro.model;

/**
 * A table name with the exact columns it must hold; DBHelper.checkDbIsValid checks a database
 * file against these.
 */
public class Table {

    private String mName;
    private String[] mColumns;

    public Table(String name, String[] columns) {
        mName = name;
        mColumns = columns;
    }

    public String getName() {
        return mName;
    }

    public String[] getColumns() {
        return mColumns;
    }
}

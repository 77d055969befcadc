/*
 * Holds a temporary TableManager and a list of column names to update.
 */
package com.github.obmemex.schedule2.beans;

import com.github.obmemex.jdbc.util.TableManager;

import java.util.List;

public class TableUpdateInfo {

    private TableManager tempTable;

    private List<String> updateColumns;
}

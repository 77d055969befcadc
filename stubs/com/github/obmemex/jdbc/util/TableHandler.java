// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The work tables of one run, keyed by "database.table"; each stays here until clear().
 */
public class TableHandler {

    private final Map<String, TableManager> tableManagerMap = new LinkedHashMap<>();

    /**
     * The manager of "template_version" in targetDatabase, shaped like database.template. The
     * int only tells this overload from the typed one (JobEnvironment passes 1).
     */
    public TableManager create(String database, String template, String targetDatabase, String version, int mode) {
        return register(new TableManager(database, template, targetDatabase, String.join("_", template, version)));
    }

    /**
     * The manager of "template_type_version" in targetDatabase, shaped like database.template.
     */
    public TableManager create(String database, String template, String targetDatabase, String type, String version) {
        return register(new TableManager(database, template, targetDatabase, String.join("_", template, type, version)));
    }

    private TableManager register(TableManager tableManager) {
        return tableManagerMap.computeIfAbsent(tableManager.getDatabaseTable(), key -> tableManager);
    }

    public Map<String, TableManager> getTableManagerMap() {
        return tableManagerMap;
    }

    public void clear() {
        tableManagerMap.clear();
    }
}

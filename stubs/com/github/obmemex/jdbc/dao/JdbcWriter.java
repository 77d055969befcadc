// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao;

import java.util.Map;

/**
 * Collects rows and writes them in batches; end() writes what is left.
 */
public interface JdbcWriter {

    void add(Map<String, Object> row) throws Exception;

    void end() throws Exception;
}

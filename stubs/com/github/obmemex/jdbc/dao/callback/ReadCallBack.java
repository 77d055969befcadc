// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao.callback;

import java.util.List;

/**
 * Receives one batch of a streamed read: page counts from 1, batch is the batch size asked for,
 * rows holds up to batch rows.
 */
public interface ReadCallBack<T> {
    void readData(int page, int batch, List<T> rows) throws Exception;
}

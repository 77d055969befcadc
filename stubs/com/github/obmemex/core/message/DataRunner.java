// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.message;

/**
 * Handles one queued item of CommonMessageService.
 */
public interface DataRunner<T> {

    void execute(T data) throws Exception;
}

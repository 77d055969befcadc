// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util.callback;

/**
 * Turns one item into its text for StringUtil.join.
 */
public interface JoinCallBack<T> {

    String call(T t);
}

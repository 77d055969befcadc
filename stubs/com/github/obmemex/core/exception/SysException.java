// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.exception;

/**
 * Unchecked error of the library and of the code that uses it.
 */
public class SysException extends RuntimeException {

    public SysException(String message) {
        super(message);
    }

    public SysException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.github.obmemex.schedule2.exception;

/**
 * A task param that is required is missing or blank.
 */
public class ParamNotFoundException extends RuntimeException {

    public ParamNotFoundException(String message) {
        super(message);
    }
}

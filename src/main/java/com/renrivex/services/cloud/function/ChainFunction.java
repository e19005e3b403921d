package com.renrivex.services.cloud.function;

/**
 * Callback that takes one argument and returns nothing, so each step only acts by side effect.
 */
public interface ChainFunction<T> {

    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     */
    void apply(T t);

}

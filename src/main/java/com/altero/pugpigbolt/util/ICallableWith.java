/*
 * A single abstract method, so lambdas and method references fit it.
 */
package com.altero.pugpigbolt.util;

/**
 * A function taking one value and returning a result.
 */
public interface ICallableWith<T, R> {
    R call(T value);
}

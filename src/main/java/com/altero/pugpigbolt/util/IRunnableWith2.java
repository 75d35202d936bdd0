/*
 * Single abstract method, so a two-argument lambda returning nothing implements it.
 */
package com.altero.pugpigbolt.util;

/**
 * A callback taking two values.
 */
public interface IRunnableWith2<T, U> {
    void run(T first, U second);
}

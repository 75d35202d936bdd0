/*
 * Ids of the data binding variables, turned back into names by
 * DataBinderMapperImpl.convertBrIdToString.
 */
package com.altero.pugpigbolt;

/**
 * Ids of the binding variables, written by hand in the form the data binding compiler generates.
 */
public class BR {
  public static final int _all = 0;

  public static final int theme = 1;
}

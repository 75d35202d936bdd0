/*
 * Registers the app package's mapper, so data binding lookups for the app's layouts are delegated
 * to it.
 */
package androidx.databinding;

/**
 * DataBindingUtil instantiates this class by name; written by hand in the form the data binding
 * compiler generates.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.altero.pugpigbolt.DataBinderMapperImpl());
  }
}

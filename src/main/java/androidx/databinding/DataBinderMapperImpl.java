/*
 * Builds a merged data-binding mapper by registering one other mapper when it is constructed.
 */
package androidx.databinding;

/** The merged mapper that DataBindingUtil loads (normally generated into the app module). */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.solletor.partner.DataBinderMapperImpl());
  }
}

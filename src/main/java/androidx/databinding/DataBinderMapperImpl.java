package androidx.databinding;

/**
 * The entry mapper the data-binding processor would generate for this app: DataBindingUtil creates
 * it and it hands layouts to the app's own mapper (which adds the library mappers it depends on).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.privaria.golfer.DataBinderMapperImpl());
    }
}

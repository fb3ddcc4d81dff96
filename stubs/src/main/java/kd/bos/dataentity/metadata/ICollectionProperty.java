// Stand-in for the host platform: a property holding a collection of rows (entries, multi-basedata, languages).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    Object getItemType();
}

// Stand-in for the host platform: a property holding one referenced data entity (basedata).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}

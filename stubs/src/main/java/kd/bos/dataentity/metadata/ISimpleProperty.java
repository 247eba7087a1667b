// Stand-in for the host platform's simple property metadata (kd.bos).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}

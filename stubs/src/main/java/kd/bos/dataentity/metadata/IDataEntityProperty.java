// Stand-in for the host platform's property metadata (kd.bos).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}

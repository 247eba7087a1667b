// Stand-in for the host platform's multi-type reference property (kd.bos): a reference whose entity
// is the value of another field of the same row (its type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
	private final String typePropName;

	public ItemClassProp(String name, String typePropName) {
		super(name, null);
		this.typePropName = typePropName;
	}

	public String getTypePropName() {
		return typePropName;
	}
}

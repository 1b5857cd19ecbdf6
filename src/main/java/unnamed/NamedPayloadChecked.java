/*
 * Variant whose decode returns this same typed instance, or null when the base decode fails.
 */
package unnamed;

public class NamedPayloadChecked extends NamedPayload {
	public NamedPayloadChecked() {
		super();
	}
	public NamedPayloadChecked(String name, byte[] data) {
		super(name, data);
	}
	 
	//returns null when decoding fails
	public NamedPayloadChecked tryDecode(byte[] data) {
		// Calls super.decode directly, because decode is overridden to route here and calling it
		// would recurse.
		return super.decode(data) != null?this:null;
	}
	@Override
	public NamedPayload decode(byte[] data) {
		return this.tryDecode(data);
	}
}

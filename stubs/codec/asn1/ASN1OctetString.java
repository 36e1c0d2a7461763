// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

/**
 * An OCTET STRING (tag 0x04).
 */
public class ASN1OctetString extends ASN1Type {
	private byte[] _value;

	public ASN1OctetString() {
		_value = new byte[0];
	}

	public ASN1OctetString(byte[] value) {
		_value = value.clone();
	}

	public byte[] getByteArray() {
		return _value.clone();
	}

	int getTag() {
		return 0x04;
	}

	byte[] getContents() {
		return _value;
	}

	void setContents(byte[] contents) {
		_value = contents;
	}
}

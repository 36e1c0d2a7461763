// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

import java.math.BigInteger;

/**
 * An INTEGER (tag 0x02), held as a two's complement big-endian value.
 */
public class ASN1Integer extends ASN1Type {
	private BigInteger _value;

	public ASN1Integer() {
		_value = BigInteger.ZERO;
	}

	public ASN1Integer(int value) {
		_value = BigInteger.valueOf(value);
	}

	public BigInteger getBigInteger() {
		return _value;
	}

	int getTag() {
		return 0x02;
	}

	byte[] getContents() {
		return _value.toByteArray();
	}

	void setContents(byte[] contents) throws ASN1Exception {
		if (contents.length == 0) {
			throw new ASN1Exception("empty INTEGER");
		}
		_value = new BigInteger(contents);
	}
}

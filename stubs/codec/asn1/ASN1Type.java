// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

import java.io.IOException;

/**
 * A value that can be written and read in DER form.
 */
public abstract class ASN1Type {
	public void encode(DEREncoder enc) throws ASN1Exception, IOException {
		enc.writeTLV(getTag(), getContents());
	}

	public void decode(DERDecoder dec) throws ASN1Exception, IOException {
		setContents(dec.readTLV(getTag()));
	}

	abstract int getTag();

	abstract byte[] getContents() throws ASN1Exception, IOException;

	abstract void setContents(byte[] contents) throws ASN1Exception, IOException;
}

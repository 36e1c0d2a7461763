// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SEQUENCE (tag 0x30). Decoding fills the children already added, in order.
 */
public class ASN1Sequence extends ASN1Type {
	private final List<ASN1Type> _children;

	public ASN1Sequence(int capacity) {
		_children = new ArrayList<ASN1Type>(capacity);
	}

	public void add(ASN1Type child) {
		_children.add(child);
	}

	int getTag() {
		return 0x30;
	}

	byte[] getContents() throws ASN1Exception, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DEREncoder enc = new DEREncoder(out);
		for (ASN1Type child : _children) {
			child.encode(enc);
		}
		return out.toByteArray();
	}

	void setContents(byte[] contents) throws ASN1Exception, IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(contents);
		DERDecoder dec = new DERDecoder(in);
		for (ASN1Type child : _children) {
			child.decode(dec);
		}
		if (in.available() > 0) {
			throw new ASN1Exception("extra data in SEQUENCE");
		}
	}
}

// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads DER tag, length and contents from the stream.
 */
public class DERDecoder {
	private final InputStream _in;

	public DERDecoder(InputStream in) {
		_in = in;
	}

	byte[] readTLV(int tag) throws ASN1Exception, IOException {
		int t = _in.read();
		if (t != tag) {
			throw new ASN1Exception("expected tag " + tag + ", found " + t);
		}
		int len = readByte();
		if (len >= 0x80) {
			int n = len & 0x7f;
			if (n == 0 || n > 3) {
				throw new ASN1Exception("unsupported length form");
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | readByte();
			}
		}
		byte[] contents = _in.readNBytes(len);
		if (contents.length != len) {
			throw new ASN1Exception("truncated contents");
		}
		return contents;
	}

	private int readByte() throws ASN1Exception, IOException {
		int b = _in.read();
		if (b < 0) {
			throw new ASN1Exception("truncated length");
		}
		return b;
	}

	public void close() throws IOException {
		_in.close();
	}
}

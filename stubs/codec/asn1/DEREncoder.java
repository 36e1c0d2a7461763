// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DER tag, length and contents straight through to the stream.
 */
public class DEREncoder {
	private final OutputStream _out;

	public DEREncoder(OutputStream out) {
		_out = out;
	}

	void writeTLV(int tag, byte[] contents) throws IOException {
		_out.write(tag);
		int len = contents.length;
		if (len < 0x80) {
			_out.write(len);
		} else {
			int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
			_out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				_out.write(len >>> (8 * i));
			}
		}
		_out.write(contents);
	}

	public void close() throws IOException {
		_out.close();
	}
}

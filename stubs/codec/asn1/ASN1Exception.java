// Stands in for the ASN.1 DER library of package codec.asn1: only the members this project calls.
package codec.asn1;

/**
 * Thrown for input that is not the expected DER encoding.
 */
public class ASN1Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public ASN1Exception(String message) {
		super(message);
	}
}

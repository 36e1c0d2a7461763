package com.sybase.security.core;

import codec.asn1.ASN1Exception;
import codec.asn1.ASN1Integer;
import codec.asn1.ASN1OctetString;
import codec.asn1.ASN1Sequence;
import codec.asn1.DERDecoder;
import codec.asn1.DEREncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A certificate Blob object used for certificate authentication.
 * <p>
 * The blob is an ASN.1 SEQUENCE of
 * <ul>
 * <li>certificate OCTET STRING - the encoded X509 certificate
 * <li>encryptedDigest OCTET STRING - the digest of the certificate encrypted
 * with the private key
 * <li>algorithmID INTEGER - the algorithms used for digest and encryption
 * </ul>
 * </p>
 * The login module supports the following algorithm combinations
 * <ul>
 * <li>algID = 0x01 -- MessageDigestAlgorithm SHA1 -- CipherTransformation
 * RSA/ECB/PKCS1Padding
 * </ul>
 * 
 */

public class CertificateBlob extends ASN1Sequence {
	/**
	 * an ASN1 Octet string containing the X509 certificate
	 */
	private ASN1OctetString x509Cert;

	/**
	 * an ASN1 Octet String containing the message digest encrypted using the
	 * private key
	 */
	private ASN1OctetString encryptedDigest;

	/**
	 * an ASN1 Integer algorithm identifier
	 */
	private ASN1Integer algorithm;

	/**
	 * Contructor
	 * 
	 * @param cert
	 *                the encoded Certificate in the Blob
	 * @param digest
	 *                the digest of the Certificate encrypted with
	 *                the affirming user's private key
	 * @param alg
	 *                the algorithm ID used for the digest of the certificate
	 *                and its encryption
	 */
	public CertificateBlob(byte[] cert, byte[] digest, int alg) {
		super(2);

		x509Cert = new ASN1OctetString(cert);
		encryptedDigest = new ASN1OctetString(digest);
		algorithm = new ASN1Integer(alg);

		// Added in encoding order, certificate, encrypted digest, algorithm ID; the default
		// constructor adds the same order so decoding fills the matching fields.
		super.add(x509Cert);
		super.add(encryptedDigest);
		super.add(algorithm);
	}

	/**
	 * Default contructor
	 */
	public CertificateBlob() {
		super(2);
		// Empty components serve as targets that decode fills in; the getters read them
		// afterwards.
		x509Cert = new ASN1OctetString();
		encryptedDigest = new ASN1OctetString();
		algorithm = new ASN1Integer();

		super.add(x509Cert);
		super.add(encryptedDigest);
		super.add(algorithm);
	}

	/**
	 * @return the encoded X509 Certificate
	 */
	public byte[] getCertificate() {
		return x509Cert.getByteArray();
	}

	/**
	 * @return the encrypted digest of the Certificate
	 */
	public byte[] getEncryptedDigest() {
		return encryptedDigest.getByteArray();
	}

	/**
	 * @return the algorithm used for the digest and encryption of the
	 *         certificate covered by the blob
	 */
	public int getAlgorithmID() {
		// intValue keeps only the low 32 bits, so an ID beyond int range wraps to a different
		// value.
		return algorithm.getBigInteger().intValue();
	}

	/**
	 * Get the blob as a byte array
	 * 
	 * @throws IOException
	 *                 For errors encoding the stream
	 * @throws ASN1Exception
	 *                 for errors creating the encoded blob
	 */
	public byte[] getEncoded() throws ASN1Exception, IOException {
		// Produces the DER form that decode and the login module read.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DEREncoder encoder = new DEREncoder(out);

		// encode the sequence into the byte array
		this.encode(encoder);

		// convert the output stream into a byte array
		byte[] encodedAsn1Object = out.toByteArray();
		// close the DER encoder stream
		encoder.close();
		return encodedAsn1Object;
	}

	/**
	 * Decode the byte array to instantiate the object. Re-uses the
	 * implementation in ASN1Sequence to perform the work.
	 * 
	 * @throws IOException
	 *                 For errors decoding the stream
	 * @throws ASN1Exception
	 *                 for errors decoding the blob
	 */
	public void decode(byte[] encodedData) throws ASN1Exception, IOException {
		// Overwrites the current field values with those decoded from encodedData.
		ByteArrayInputStream in = new ByteArrayInputStream(encodedData);
		DERDecoder decoder = new DERDecoder(in);
		this.decode(decoder);
		decoder.close();
	}

}

package com.sybase.security.core;

import com.sybase.security.internal.Base64Tools;
import com.sybase.security.internal.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

/**
 * This class includes a set of static methods that enable the encoding of a
 * password according to a user-specified algorithm. All digest algorithms
 * supported by {@link MessageDigest} are supported. The <code>{TXT}</code>
 * algorithm is also supported, which simply stores the raw password. Salt data
 * can be specified for encoding a hashed password.
 * 
 */
public class PasswordUtils
{
	/**
	 * {@link Messages} class for obtaining the localized messages that are used
	 * by this class.
	 */
	private static final Messages MESSAGES = Messages
			.getInstance(PasswordUtils.class);

	/**
	 * The default hash algorithm to use for encoding the password.
	 * <code>SHA-256</code> is currently the default.
	 */
	public static final String DEFAULT_HASH_ALGORITHM = "SHA-256"; //$NON-NLS-1$

	/** The hash algorithm that is used for storing cleartext passwords. */
	public static final String CLEARTEXT_HASH_ALGORITHM = "TXT"; //$NON-NLS-1$

	protected static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	/** Cache to store already created MessageDigest objects */
	private static final HashMap<String, MessageDigest> _digestHash = new HashMap<String, MessageDigest>();

	/** Cache the Random object so it doesn't have to be recreated all the time */
	private static final Random _random = new SecureRandom();

	/**
	 * The number of bytes to be used for the Salt data.
	 */
	protected static final int SALT_LENGTH = 8;

	// ----------------------------------------------------------------
	// Exceptions
	// ----------------------------------------------------------------

	/**
	 * A <code>PasswordException</code> is thrown when a problem occurs with the
	 * password encoding or decoding.
	 * 
	 */
	public static class PasswordException
			extends
				Exception
	{

		/** The root exception that caused the PasswordException */
		private final Throwable _rootException;

		/**
		 * Construct a PasswordException object with a given message string.
		 * 
		 * @param message
		 *            The message describing the exception.
		 */
		public PasswordException(final String message)
		{
			super(message);
			_rootException = null;
		}

		/**
		 * Construct a PasswordException object with a root exception.
		 * 
		 * @param e
		 *            The Exception that triggered the PasswordException.
		 */
		public PasswordException(final Throwable e)
		{
			super(e.getLocalizedMessage());
			_rootException = e;
		}

		/**
		 * Get the root exception that caused the PasswordException exception to
		 * be thrown.
		 * 
		 * @return The root exception.
		 */
		public Throwable getRootException()
		{
			return _rootException;
		}
	} // PasswordException class

	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------

	/**
	 * Check whether the given <code>password</code> matches the given encoded
	 * password.
	 * 
	 * @param password
	 *            The password to check.
	 * @param encodedPassword
	 *            The encoded password to check against.
	 * @return <code>true</code> if the password matches, <code>false</code>
	 *         otherwise or if the encoded password is empty.
	 * 
	 * @throws PasswordException
	 *             If the encoded password has an invalid format or algorithm.
	 */
	public static boolean checkPassword(char[] password,
			String encodedPassword) throws PasswordException
	{
		// An empty stored value never matches any password. A null value fails at this call
		// instead of returning false.
		if (encodedPassword.length() == 0)
			return false;
		try
		{
			// A value without a leading "{" and a closing "}" yields null and is rejected as an
			// invalid format.
			String algorithm = extractEncodingAlgorithm(encodedPassword);
			if (algorithm == null)
			{
				String msg = MESSAGES.format("INVALID_PASSWORD_ENCODING"); //$NON-NLS-1$
				throw new PasswordException(msg);
			}
			byte[] saltData = extractSaltData(encodedPassword);
			String passwordData = extractRawPassword(encodedPassword);

			String raw = getRawEncodedPassword(password, saltData, algorithm);
			// A constant-time comparison, so the time taken does not depend on how many leading
			// bytes match.
			return MessageDigest.isEqual(getByteArrayFromString(raw),
					getByteArrayFromString(passwordData));
		}
		catch (NoSuchAlgorithmException nae)
		{
			String msg = MESSAGES.format("INVALID_PASSWORD_ENCODING"); //$NON-NLS-1$
			throw new PasswordException(msg);
		}
		catch (IOException e)
		{
			throw new PasswordException(e);
		}
	}

	/**
	 * Encode the given <code>password</code> using the default encoding
	 * algorithm and the default number of salt data bytes.
	 * 
	 * @param password
	 *            The password to encode.
	 * @return The encoded password.
	 * 
	 * @throws PasswordException
	 *             If a problem occurs encoding the password.
	 */
	public static String getEncodedPassword(char[] password)
			throws PasswordException
	{
		// Uses SHA-256 with a fresh 8-byte random salt.
		return getEncodedPassword(password, DEFAULT_HASH_ALGORITHM, true);
	}

	/**
	 * Encode the given <code>password</code> using the specified encoding
	 * algorithm and appropriate number of salt data bytes. All algorithms
	 * supported by {@link MessageDigest} are supported in addition to the
	 * <code>{TXT}</code> algorithm which is a text-only algorithm (no digest is
	 * computed). The resulting encoded password string that is returned has the
	 * following format:
	 * 
	 * <p>
	 * <code>{<i>algorithm</i>:<i>salt</i>}<i>encodedpassword</i></code> where
	 * <i>salt</i> is Base64 encoding of the binary salt data.
	 * 
	 * <p>
	 * If <code>generateSalt</code> is set, then a new set of salt data bytes
	 * is added:
	 * 
	 * <p>
	 * <code>{<i>algorithm</i>:<i>salt</i>}<i>encodedpassword</i></code>
	 * 
	 * <p>
	 * If <code>generateSalt</code> is not set, then no salt data is added:
	 * 
	 * <p>
	 * <code>{<i>algorithm</i>}<i>encodedpassword</i></code>
	 * 
	 * @param password
	 *            The password to encode.
	 * @param algorithm
	 *            The hash algorithm to use to encode the password.
	 * @param generateSalt
	 *            A flag indicating whether salt data should be included in the
	 *            resultant encoded password.
	 * @return The encoded password.
	 * 
	 * @throws PasswordException
	 *             If a problem occurs encoding the password.
	 */
	public static String getEncodedPassword(char[] password, String algorithm,
			boolean generateSalt) throws PasswordException
	{
		try
		{
			byte[] salt;
			if (generateSalt)
				salt = generateSaltData();
			else
				salt = new byte[0];

			// The salt is generated before hashing because the same bytes must be both digested
			// and stored in the prefix, or checkPassword could not rebuild the hash.
			String passwordData = getRawEncodedPassword(password, salt,
					algorithm);
			String saltString = "";
			if (salt.length > 0)
				saltString = ":" + getBase64String(salt); //$NON-NLS-1$ 
			// Example: "{SHA-256:<base64 salt>}<base64 digest>". Without salt it is
			// "{SHA-256}<base64 digest>".
			return "{" + algorithm + saltString + "}" + passwordData; //$NON-NLS-1$
		}
		catch (Exception e)
		{
			throw new PasswordException(e);
		}
	}

	/**
	 * Examine the encoded password and determine the encoding algorithm used.
	 * 
	 * @param encodedPassword
	 *            The encoded password to examine.
	 * @return The encoding algorithm <code>String</code>.
	 */
	public static String extractEncodingAlgorithm(String encodedPassword)
	{
		String retval = null;

		int openIndex = encodedPassword.indexOf("{"); //$NON-NLS-1$
		int endIndex = encodedPassword.indexOf("}"); //$NON-NLS-1$
		int colonIndex = encodedPassword.indexOf(":"); //$NON-NLS-1$
		// A ":" before the "}" marks the start of the salt, so the algorithm name ends there.
		// Example: "{SHA-256:abc}x" gives "SHA-256".
		if (colonIndex < endIndex && colonIndex != -1)
			endIndex = colonIndex;
		// The "{" must be the first character. The name is upper-cased, so "{txt}" matches TXT.
		if (openIndex == 0 && endIndex != -1)
			retval = encodedPassword.substring(openIndex + 1, endIndex).toUpperCase();

		return retval;
	}

	/**
	 * Examine the encoded password and determine the encoded password.
	 * 
	 * @param encodedPassword
	 *            The encoded password to examine.
	 * @return The encoded password <code>String</code>.
	 */
	public static String extractRawPassword(String encodedPassword)
	{
		String retval = null;

		int closeIndex = encodedPassword.indexOf("}"); //$NON-NLS-1$
		// Everything after the first "}" is the stored value; returns null if there is no "}".
		if (closeIndex != -1)
			retval = encodedPassword.substring(closeIndex + 1);

		return retval;
	}

	// ----------------------------------------------------------------
	// Protected Methods.
	// ----------------------------------------------------------------

	/**
	 * Extracts the salt data <code>String</code> from the given encoded
	 * password <code>String</code>. The salt data is encoded as a <code>
	 * Base64</code> string.
	 * 
	 * @param encodedPassword
	 *            The encoded password <code>String</code>.
	 * @return The salt data that was encoded in the encoded password, or an
	 *         empty array if none found.
	 * 
	 * @throws IOException
	 *             When an error occurs converting the data.
	 */
	protected static byte[] extractSaltData(String encodedPassword)
			throws IOException
	{

		int closeIndex = encodedPassword.indexOf("}"); //$NON-NLS-1$       
		int colonIndex = encodedPassword.indexOf(":"); //$NON-NLS-1$
		// Salt is read only when a ":" appears before the first "}". Otherwise the salt is empty,
		// which matches how unsalted values are encoded.
		if (colonIndex < closeIndex && colonIndex != -1)
		{
			String data = encodedPassword.substring(colonIndex + 1, closeIndex);
			return extractBase64Data(data);
		}
		else
			return new byte[0];
	}

	/**
	 * Computes the value part that follows the "{...}" prefix: Base64 of the digest over salt
	 * bytes and then UTF-8 password bytes, or the password itself for TXT.
	 */
	protected static String getRawEncodedPassword(char[] password,
			byte[] saltData, String algorithm) throws NoSuchAlgorithmException,
			IOException
	{
		String passwordData;
		if (algorithm.equals(CLEARTEXT_HASH_ALGORITHM))
		{
			// The only algorithm that isn't a hash algorithm is the TXT
			// encoding which means that a plain text password is to be used.
			// Any salt data is ignored.
			passwordData = new String(password);
		}
		else
		{
			MessageDigest digest = getMessageDigest(algorithm);
			//get the byte array value of the password
			byte[] data = getByteArrayFromCharArray(password);
			// The salt is fed in before the password, and the encoder and checker must both keep
			// this order.
			digest.update(saltData);
			byte[] encdata = digest.digest(data);
			passwordData = getBase64String(encdata);
		}
		return passwordData;
	}

	/**
	 * Extract the binary data after converting from a <code>Base64</code> String
	 * to a binary array.
	 * 
	 * @param data
	 *            The <code>String</code> containing the <code>Base64</code>
	 *            data.
	 * @return A binary array from the base64 data.
	 * 
	 * @throws IOException
	 *             If an error occurs processing the base64 data.
	 */
	protected static byte[] extractBase64Data(String data) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringReader sr = new StringReader(data);
		Base64Tools.decode(sr, baos);
		sr.close();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Get a MessageDigest for the given algorithm.
	 * 
	 * @param algorithm
	 *            The algorithm to use for calculating the MessageDigest.
	 * @return A MessageDigest object.
	 */
	protected synchronized static MessageDigest getMessageDigest(String algorithm)
			throws NoSuchAlgorithmException
	{
		// The cached instance is never handed out, only clones of it, so callers never share
		// digest state. The method is synchronized because the HashMap is not thread-safe.
		MessageDigest digest = _digestHash.get(algorithm);
		boolean save = true;
		if (digest != null)
		{
			try
			{
				MessageDigest clone = (MessageDigest) digest.clone();
				clone.reset();
				return clone;
			}
			catch (CloneNotSupportedException e)
			{
				//
				// We wont be able to cache it because it`s not cloneable
				//
				save = false;
			}
		}
		// If the digest cannot be cloned, every call creates a fresh instance and nothing is
		// cached.
		digest = MessageDigest.getInstance(algorithm);
		if (save)
			_digestHash.put(algorithm, digest);

		return digest;
	}

	/**
	 * Generate a byte array of salt data of the default length.
	 * 
	 * @return The byte array of salt data.
	 */
	protected static byte[] generateSaltData()
	{

		// The salt length is fixed at 8 bytes.
		byte[] data = new byte[SALT_LENGTH];
		//
		//Creating a randomized array of bytes.
		_random.nextBytes(data);
		return data;
	}

	/**
	 * Take and input character array and convert it to a byte array using the
	 * known encoding style.
	 * 
	 * @param ch
	 *            The character array to convert.
	 * @return The byte array for the given character array.
	 */
	protected static byte[] getByteArrayFromCharArray(char[] ch)
	{
		if (ch == null)
			return null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bytes are always UTF-8 so that a hash can be reproduced on any platform's
			// default charset.
			OutputStreamWriter osw = new OutputStreamWriter(baos,
					DEFAULT_ENCODING);
			try
			{
				osw.write(ch);
			}
			finally
			{
				osw.close();
			}
			return baos.toByteArray();
		}
		catch (IOException e)
		{ //should never get here
			fatalJVMError(e);
			return null;
		}
	}

	/**
	 * Get the Base64 string representing the given binary array.
	 * 
	 * @param data
	 *            The binary array to convert.
	 * @return The Base64 string representation of the given binary array.
	 * 
	 * @throws IOException
	 *             When an error occurs converting the data.
	 */
	protected static String getBase64String(byte[] data) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		StringWriter sw = new StringWriter();
		Base64Tools.encode(bais, sw, false);
		sw.close();
		bais.close();
		return sw.toString();
	}

	/**
	 * Convert the given <code>String</code> to a byte array using the input
	 * encoding.
	 * 
	 * @param str
	 *            The <code>String</code> to convert.
	 * @return The byte array of the given <code>String</code>.
	 */
	protected final static byte[] getByteArrayFromString(String str)
	{
		if (str == null)
			return null;
		try
		{
			return str.getBytes(DEFAULT_ENCODING);
		}
		catch (IOException e)
		{ //should never get here
			fatalJVMError(e);
			return null;
		}
	}

	protected static void fatalJVMError(Throwable e)
	{
		e.printStackTrace();
		// Turns the missing UTF-8 charset into an Error, because every JVM is required to support
		// UTF-8.
		throw new Error(MESSAGES.format("UNSUPPORTED_ENCODING", //$NON-NLS-1$
				DEFAULT_ENCODING));
	}

}

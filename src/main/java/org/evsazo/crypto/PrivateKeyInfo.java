/*
 * Holds the handle, CKA_LABEL, CKA_ID and key type of one private key on a token as final fields,
 * and renders them in one log line with the id as lowercase hex.
 */
package org.evsazo.crypto;

/**
 * A private key object found on a PKCS#11 token.
 */
public class PrivateKeyInfo
{
	public final long handle;
	public final String label;
	public final byte[] id;
	public final long keyType;

	public PrivateKeyInfo (long handle, String label, byte[] id, long keyType)
	{
		this.handle = handle;
		this.label = label;
		this.id = id;
		this.keyType = keyType;
	}

	public static String bytesToHex (byte[] bytes)
	{
		if (null == bytes)
		{
			return "null";
		}
		StringBuilder bld = new StringBuilder();
		for (byte b : bytes)
		{
			// Masking turns a negative byte such as -100 into 156, which prints as "9c"; a null
			// array prints as "null" instead.
			bld.append(String.format("%02x", b & 0xff));
		}
		return bld.toString();
	}

	@Override
	public String toString ()
	{
		return "Private key handle: " + handle + ", CKA_LABEL: " + label + ", CKA_ID: " + bytesToHex(id)
			+ ", CKA_KEY_TYPE: " + keyType;
	}
}

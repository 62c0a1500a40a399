package com.handmark.mpp.crypto;

import java.math.BigInteger;

/**
 * Raw RSA, no padding: a block is read as an unsigned big-endian number m and turned into
 * m^exponent mod modulus. With a public key the result is left-padded with zeros to the modulus
 * size (128 bytes for a 1024-bit modulus); with a private key leading zeros are dropped.
 */
public class RSAEngine
{
	private RSAKeyParameters mKey = null;

	public void init(RSAKeyParameters key)
	{
		mKey = key;
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen)
	{
		int size = (mKey.modulus.bitLength() + 7) / 8;
		if (inLen > size)
			throw new IllegalArgumentException("input too large for RSA cipher.");
		byte[] block = new byte[inLen];
		System.arraycopy(in, inOff, block, 0, inLen);
		BigInteger input = new BigInteger(1, block);
		if (input.compareTo(mKey.modulus) >= 0)
			throw new IllegalArgumentException("input too large for RSA cipher.");

		byte[] output = input.modPow(mKey.exponent, mKey.modulus).toByteArray();
		int start = (output[0] == 0) ? 1 : 0;
		int outLen = mKey.isPrivate ? output.length - start : size;
		byte[] result = new byte[outLen];
		System.arraycopy(output, start, result, outLen - (output.length - start), output.length - start);
		return result;
	}
}

package com.handmark.mpp.crypto;

import java.math.BigInteger;

/**
 * An RSA key: its modulus and exponent, public or private.
 */
public class RSAKeyParameters
{
	final boolean isPrivate;
	final BigInteger modulus;
	final BigInteger exponent;

	public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent)
	{
		this.isPrivate = isPrivate;
		this.modulus = modulus;
		this.exponent = exponent;
	}
}

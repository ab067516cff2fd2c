package LorvaNia;

/**
 * The values of an XML RSAKeyValue, as unsigned big-endian bytes; absent ones stay null.
 */
class RsaKeyParameters
{
	byte[] modulus;
	byte[] publicExponent;
	byte[] privateExponent;
	byte[] p;
	byte[] q;
	byte[] inverseQ;
}

package LorvaNia;

/**
 * The values of an XML DSAKeyValue, as unsigned big-endian bytes; absent ones stay null.
 */
class DsaKeyParameters
{
	byte[] p;
	byte[] q;
	byte[] g;
	byte[] y;
	byte[] x;
}

package LorvaNia;

/**
 * A failure of a cryptographic operation.
 */
class CryptoException extends Exception
{
	CryptoException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}

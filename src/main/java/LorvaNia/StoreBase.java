package LorvaNia;

/**
 * Base of the certificate stores: the SecurityConfig base with the sync lock it is given.
 */
abstract class StoreBase extends SecurityConfig
{
	protected static final byte[] EMPTY_BYTES = emptyBytes;

	protected StoreBase(Object syncLock)
	{
		super(syncLock);
	}
}

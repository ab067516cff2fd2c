package LorvaNia;

/**
 * A store that gives a key and certificates as the JDK's types, for TLS.
 */
public interface KeyStoreSource
{
}

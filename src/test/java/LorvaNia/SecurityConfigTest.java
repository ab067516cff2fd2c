/*
 * Sets and reads SecurityConfig names through CertificateStore.config, which takes name=value to
 * set and a bare name to read. It also checks how stored and pending errors come out of
 * throwPending. Some of these settings are JVM-wide, so each test ends by restoring them.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.Provider;

import org.junit.After;
import org.junit.Test;

/** The SecurityConfig base, through the certificate store built on it. */
public class SecurityConfigTest {

    /**
     * The provider in place before the test, put back after it.
     */
    private final Provider provider = CryptoProviders.getProvider();

    @After
    public void restoreTheJvmWideSettings() {
        SecurityConfig.setUsePlatformSecurityApi(true);
        SecurityConfig.useFipsApi = false;
        CryptoProviders.setFipsMode(false);
        CryptoProviders.setProvider(provider);
    }

    @Test
    public void configGetsAndSetsEachNameItKnowsAndRefusesAnUnknownOne() {
        CertificateStore store = new CertificateStore();
        store.config("UsePlatformSecurityAPI=false");
        // Names match regardless of case, and UseInternalSecurityAPI reads as the opposite of
        // UsePlatformSecurityAPI.
        assertEquals("false", store.config("useplatformsecurityapi"));
        assertEquals("true", store.config("UseInternalSecurityAPI"));
        store.config("UseManagedSecurityAPI=false");
        // Setting UseManagedSecurityAPI to false turns UsePlatformSecurityAPI back to true.
        assertEquals("true", store.config("UsePlatformSecurityAPI"));
        store.config("UseFIPSCompliantAPI=true");
        assertEquals("true", store.config("UseFIPSCompliantAPI"));
        // The FIPS setting reaches the JVM-wide CryptoProviders flag, which the @After method
        // resets.
        assertTrue(CryptoProviders.fipsMode);
        store.config("CryptoProvider=SunJCE");
        assertEquals("SunJCE", store.config("CryptoProvider"));
        store.config("encoding=ISO-8859-1");
        // encoding and Charset read and write the same value.
        assertEquals("ISO-8859-1", store.config("Charset"));
        store.config("CharsetMode=1");
        assertEquals("1", store.config("charsetmode"));
        try {
            // An unknown name throws DecodeException.
            store.config("NoSuchName=1");
            fail();
        } catch (DecodeException e) {
        }
    }

    @Test
    public void theFirstErrorIsKeptAndThrownOnceBeforeThePendingOne() {
        CertificateStore store = new CertificateStore();
        IOException first = new IOException("first");
        store.setException(first);
        store.setException(new DecodeException(1, "second"));
        store.pendingError = new DecodeException(2, "pending");
        try {
            // The first stored error wins over the second. throwPending throws it as the cause of
            // a DecodeException before the pending one.
            store.throwPending();
            fail();
        } catch (DecodeException e) {
            assertSame(first, e.getCause());
        }
        try {
            // Each error is thrown once: the second call throws the pending one and the third
            // returns quietly.
            store.throwPending();
            fail();
        } catch (DecodeException e) {
            assertEquals("pending", e.getMessage());
        }
        store.throwPending();

        store.setException(new DecodeException(3, "cleared"));
        // Setting null drops the stored error, so nothing is thrown.
        store.setException(null);
        store.throwPending();
    }
}

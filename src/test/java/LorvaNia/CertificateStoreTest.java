package LorvaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class CertificateStoreTest {
	private static final String LEAF = "CN=leaf.example,O=Lorva";
	private static final String CA = "CN=Test CA,O=Lorva";

	private static String path(String name) throws Exception {
		return new File(CertificateStoreTest.class.getResource("certs/" + name).toURI()).getPath();
	}

	private static byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(path(name)).toPath());
	}

	private static CertificateStore load(int type, byte[] data, String password) {
		CertificateStore store = new CertificateStore();
		store.load(type, data, password);
		return store;
	}

	private static byte[] der(String pem) {
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}

	/** The RSA key that every RSA test file holds. */
	private static RSAPrivateKey rsaKey() throws Exception {
		return (RSAPrivateKey)load(7, read("rsa_legacy.key"), "secret").getPrivateKey("", "");
	}

	private static void assertStoreError(int type, byte[] data, String password, String message) {
		try {
			load(type, data, password);
			fail("no error for " + message);
		} catch (MimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void pemChainIsDescribedAndChained() throws Exception {
		CertificateStore store = load(7, read("chain.pem"), "");
		CertificateInfo info = store.selectCertificate("leaf", null);
		assertEquals(LEAF, info.subject);
		assertEquals(CA, info.issuer);
		assertEquals("0A1B", info.serialNumber);
		assertEquals("17-Dec-2026 15:22:48", info.validFrom);
		assertEquals("14-Dec-2036 15:22:48", info.validTo);
		assertEquals(Arrays.asList("digitalSignature", "keyEncipherment"), info.keyUsage);
		assertEquals("64e1941e02e4ac2d0a87d1168f0e3c9168d39593", info.sha1Fingerprint);
		assertEquals("ECC", info.keyAlgorithm);
		assertEquals(256, info.keySize);
		assertEquals("V3", info.version);
		assertEquals(-1, store.getKeyType());

		EncodedCertificate[] chain = store.getCertificateChain(LEAF);
		assertEquals(2, chain.length);
		Certificate[] certificates = store.getCertificates(LEAF);
		assertEquals(((X509Certificate)certificates[0]).getIssuerX500Principal(), ((X509Certificate)certificates[1]).getSubjectX500Principal());
		certificates[0].verify(certificates[1].getPublicKey());
		assertArrayEquals(info.encoded, store.getX509Certificate().getEncoded());

		List<String> listed = new ArrayList<String>();
		store.listCertificates((pem, subject, issuer, serial, hasKey) -> listed.add(subject + "/" + serial));
		assertEquals(2, listed.size());
		assertEquals(LEAF + "/0A1B", listed.get(0));
		assertTrue(store.exportPublicKey(CA, null).startsWith("-----BEGIN EC PUBLIC KEY-----"));
	}

	@Test
	public void fileDerAndBase64CertificatesLoad() throws Exception {
		assertEquals(LEAF, load(6, path("chain.pem").getBytes(StandardCharsets.UTF_8), "").selectCertificate("*", null).subject);
		byte[] der = der(new String(read("chain.pem"), StandardCharsets.US_ASCII).split("-----END CERTIFICATE-----")[0]);
		assertEquals(LEAF, load(7, der, "").selectCertificate("*", null).subject);
		byte[] base64 = Base64.getEncoder().encode(der);
		assertEquals(LEAF, load(9, base64, "").selectCertificate("*", null).subject);
	}

	@Test
	public void encryptedRsaKeyGetsSelfSignedCertificate() throws Exception {
		CertificateStore store = load(7, read("rsa_legacy.key"), "secret");
		assertEquals(1, store.getKeyType());
		assertTrue(store.hasPrivateKey(""));
		CertificateInfo info = store.selectCertificate("*", null);
		assertTrue(info.generated);
		assertTrue(info.subject.startsWith("CN=pem_key_"));
		assertEquals("RSA", info.keyAlgorithm);
		assertEquals(1024, info.keySize);
		store.getCertificates("")[0].verify(store.getPublicKey("", null));

		String exported = store.exportPrivateKey("", "");
		assertTrue(exported.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		RSAPrivateKey reloaded = (RSAPrivateKey)load(7, exported.getBytes(StandardCharsets.US_ASCII), "").getPrivateKey("", "");
		assertEquals(((RSAPrivateKey)store.getPrivateKey("", "")).getPrivateExponent(), reloaded.getPrivateExponent());
		assertStoreError(7, read("rsa_legacy.key"), "wrong", "Cannot open certificate store");
	}

	@Test
	public void encryptedPkcs8KeyLoads() throws Exception {
		CertificateStore store = load(7, read("rsa_pkcs8.key"), "secret");
		assertEquals(rsaKey().getPrivateExponent(), ((RSAPrivateKey)store.getPrivateKey("", "")).getPrivateExponent());
		assertStoreError(7, read("rsa_pkcs8.key"), "wrong", "Failed to decode PKCS8 private key");
	}

	@Test
	public void ecKeyIsSignedAndItsPublicKeyDescribedAsEcc() throws Exception {
		CertificateStore store = load(7, read("ec.key"), "");
		assertEquals(3, store.getKeyType());
		assertTrue(store.getPrivateKey("", "") instanceof ECPrivateKey);
		store.getCertificates("")[0].verify(store.getPublicKey("", null));

		String exported = store.exportPublicKey("", null);
		CertificateStore publicStore = load(9, exported.getBytes(StandardCharsets.US_ASCII), "");
		CertificateInfo info = publicStore.selectCertificate("*", null);
		assertEquals("ECC", info.keyAlgorithm);
		assertEquals(CryptoUtil.digest("SHA256", store.getPublicKey("", null).getEncoded()), info.sha256Fingerprint);
		assertNull(publicStore.getPrivateKey("", ""));
		assertNull(publicStore.getX509Certificate());
	}

	@Test
	public void failedPublicKeyLoadLeavesSelectCertificateWorking() throws Exception {
		CertificateStore store = new CertificateStore();
		byte[] bad = "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----\n".getBytes(StandardCharsets.US_ASCII);
		try {
			store.load(9, bad, "");
			fail();
		} catch (MimeException expected) {
		}
		CertificateInfo info = store.selectCertificate("*", null);
		assertEquals("", info.keyAlgorithm);
		assertEquals(CryptoUtil.digest("SHA1", new byte[3]), info.sha1Fingerprint);
	}

	@Test
	public void openSshPublicKeyHasSshFingerprint() throws Exception {
		CertificateStore store = load(10, read("rsa.pub"), "");
		assertEquals(1, store.getKeyType());
		assertEquals(rsaKey().getModulus(), ((RSAPublicKey)store.getPublicKey("", null)).getModulus());
		// as "ssh-keygen -l -E md5" shows it
		assertEquals("af17cbf5d4be82d3cc473c8260fd6cc7", store.selectCertificate("*", null).md5Fingerprint);
	}

	@Test
	public void sshComPublicKeyFileLoads() throws Exception {
		CertificateStore store = load(13, path("rsa_sshcom.pub").getBytes(StandardCharsets.UTF_8), "");
		assertEquals(rsaKey().getModulus(), ((RSAPublicKey)store.getPublicKey("", null)).getModulus());
		assertEquals("af17cbf5d4be82d3cc473c8260fd6cc7", store.selectCertificate("*", null).md5Fingerprint);
	}

	@Test
	public void sshComEncryptedPrivateKeyLoads() throws Exception {
		CertificateStore store = load(10, read("rsa_sshcom.key"), "secret");
		assertEquals(rsaKey().getPrivateExponent(), ((RSAPrivateKey)store.getPrivateKey("", "")).getPrivateExponent());
		assertStoreError(10, read("rsa_sshcom.key"), "wrong", "Cannot open certificate store");
	}

	@Test
	public void puttyKeysLoad() throws Exception {
		CertificateStore rsa = load(15, read("rsa.ppk"), "secret");
		assertEquals(rsaKey().getPrivateExponent(), ((RSAPrivateKey)rsa.getPrivateKey("", "")).getPrivateExponent());
		CertificateStore dsa = load(14, path("dsa.ppk").getBytes(StandardCharsets.UTF_8), "");
		assertEquals(2, dsa.getKeyType());
		DSAPrivateKey key = (DSAPrivateKey)dsa.getPrivateKey("", "");
		DSAPublicKey publicKey = (DSAPublicKey)dsa.getPublicKey("", null);
		assertEquals(publicKey.getY(), key.getParams().getG().modPow(key.getX(), key.getParams().getP()));
		dsa.getCertificates("")[0].verify(publicKey);
	}

	private static String b64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return Base64.getEncoder().encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
	}

	@Test
	public void xmlKeysAndCertificatesLoad() throws Exception {
		RSAPrivateKey rsa = rsaKey();
		RSAPublicKey rsaPublic = (RSAPublicKey)load(10, read("rsa.pub"), "").getPublicKey("", null);
		String xml = "<RSAKeyValue><Modulus>" + b64(rsa.getModulus()) + "</Modulus><Exponent>" + b64(rsaPublic.getPublicExponent())
				+ "</Exponent><D>" + b64(rsa.getPrivateExponent()) + "</D></RSAKeyValue>";
		CertificateStore store = load(17, xml.getBytes(StandardCharsets.UTF_8), "");
		assertEquals(rsa.getPrivateExponent(), ((RSAPrivateKey)store.getPrivateKey("", "")).getPrivateExponent());
		assertTrue(store.selectCertificate("*", null).generated);

		DSAPublicKey dsa = (DSAPublicKey)load(15, read("dsa.ppk"), "").getPublicKey("", null);
		xml = "<KeyInfo xmlns:ds=\"urn:x\"><ds:X509Data><ds:X509Certificate>" + Base64.getEncoder().encodeToString(der(new String(read("chain.pem"), StandardCharsets.US_ASCII).split("-----END CERTIFICATE-----")[0]))
				+ "</ds:X509Certificate></ds:X509Data><KeyValue><DSAKeyValue><P>" + b64(dsa.getParams().getP()) + "</P><Q>" + b64(dsa.getParams().getQ()) + "</Q><G>" + b64(dsa.getParams().getG())
				+ "</G><Y>" + b64(dsa.getY()) + "</Y></DSAKeyValue></KeyValue></KeyInfo>";
		store = load(17, xml.getBytes(StandardCharsets.UTF_8), "");
		assertEquals(2, store.getKeyType());
		assertFalse(store.hasPrivateKey(""));
		assertEquals(LEAF, store.selectCertificate("*", null).subject);
		assertEquals(1, store.getCertificateChain("").length);
	}

	@Test
	public void badDataGivesStoreErrors() throws Exception {
		byte[] text = "no store data here".getBytes(StandardCharsets.US_ASCII);
		assertStoreError(7, text, "", "Cannot open certificate store: could not read store data.");
		assertStoreError(9, text, "", "Invalid certificate.");
		assertStoreError(15, text, "", "Cannot open certificate store: PPK encoding method is unknown.");
		assertStoreError(17, text, "", "Cannot open certificate store: XML encoding method is unknown.");
		assertStoreError(17, "<RSAKeyValue><Modulus>AQAB</Modulus></RSAKeyValue>".getBytes(StandardCharsets.US_ASCII), "", "Cannot open certificate store: invalid key data");
		assertStoreError(10, "AAAAC3NzaC1lZDI1NTE5".getBytes(StandardCharsets.US_ASCII), "", "Cannot open certificate store: unrecognized SSH public key algorithm.");
		assertStoreError(7, read("rsa_sshcom.pub"), "", "Cannot open certificate store: public key encoding method is unknown.");
		assertStoreError(6, "/no/such/file.pem".getBytes(StandardCharsets.US_ASCII), "", "Cannot open certificate store: could not read store data.");
		try {
			load(7, read("chain.pem"), "").selectCertificate("nothing like it", null);
			fail();
		} catch (MimeException e) {
		}
	}
}

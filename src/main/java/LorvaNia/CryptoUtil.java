package LorvaNia;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The patterns and cryptographic steps that CertificateStore uses; the JDK and BouncyCastle do
 * the work.
 */
class CryptoUtil
{
	/**
	 * An armored block: "-----BEGIN label-----" or ssh.com's "---- BEGIN SSH2 kind KEY ----".
	 * Groups: 3 the label (5-dash form only), 5 the key type ("RSA PRIVATE", "PUBLIC"; the kind in
	 * the ssh.com form), 7 the key kind ("PRIVATE" or "PUBLIC"; "ENCRYPTED PRIVATE" in the ssh.com
	 * form), 8 the header lines, 9 the base64 body.
	 */
	static final PatternMatch PEM_BLOCK = new PatternMatch("(-----|---- )BEGIN (SSH2 )?(?:(?<=-----BEGIN )(?=([A-Z0-9 ]+)-----))?((?:X509 )?CERTIFICATE|((?:(?<=-----BEGIN )((?:[A-Z0-9]+ )+))?((?:ENCRYPTED )?PRIVATE|PUBLIC)) KEY) ?-{4,5}[ \\t]*\\r?\\n((?:[A-Za-z0-9-]+:[^\\r\\n]*\\r?\\n)*)\\s*([A-Za-z0-9+/=\\s]*?)\\s*(-----|---- )END [^\\r\\n-]*-{4,5}");
	/** A header line: group 1 the name, group 2 the value. */
	static final PatternMatch PEM_HEADER = new PatternMatch("([A-Za-z0-9-]+):[ \\t]*([^\\r\\n]*)");
	/** An OpenSSH public key line: group 1 the algorithm, group 6 the base64 key. */
	static final PatternMatch SSH2_PUBLIC_KEY = new PatternMatch("((ssh-(rsa|dss))|(ecdsa-sha2-([a-z0-9]+)))\\s+([A-Za-z0-9+/=]+)");
	/** A PuTTY key file: group 3 the encryption, 6 the public blob, 8 the private blob. */
	static final PatternMatch PPK_KEY = new PatternMatch("PuTTY-User-Key-File-(\\d+):\\s*(\\S+)\\s+Encryption:\\s*(\\S+)\\s+Comment:([^\\r\\n]*)\\s+Public-Lines:\\s*(\\d+)\\s+([A-Za-z0-9+/=\\s]+?)\\s*Private-Lines:\\s*(\\d+)\\s+([A-Za-z0-9+/=\\s]+?)\\s*Private-MAC:");

	private static final String[] KEY_USAGE_NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
	private static final Provider BC = new BouncyCastleProvider();

	/** The store types that name a file: the file's bytes. */
	static byte[] decodeStoreText(String path)
	{
		try
		{
			return Files.readAllBytes(Paths.get(path));
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: could not read store data.");
		}
	}

	/** Base64 text; characters outside the alphabet (line breaks) are skipped. */
	static byte[] decodeBase64(byte[] data)
	{
		try
		{
			return Base64.getMimeDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: invalid base64 data.");
		}
	}

	/** The DER content of the first armored block in pem. */
	static byte[] decodePem(byte[] pem)
	{
		PatternMatch match = PEM_BLOCK.match(new String(pem, StandardCharsets.ISO_8859_1));
		if (!match.find())
			throw new MimeException(271, "Invalid PEM data.");
		return decodeBase64(match.group(9).getBytes(StandardCharsets.ISO_8859_1));
	}

	static BigInteger toInteger(byte[] unsigned)
	{
		return (unsigned == null) ? null : new BigInteger(1, unsigned);
	}

	/** Lowercase hex of the digest; algorithm is "MD5", "SHA1" or "SHA256". */
	static String digest(String algorithm, byte[] data)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm.replaceFirst("^SHA(\\d)", "SHA-$1")).digest(data));
		}
		catch (GeneralSecurityException e)
		{
			throw new MimeException(e);
		}
	}

	static KeyPair toKeyPair(PrivateKey privateKey, PublicKey publicKey)
	{
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * A certificate for keyPair, valid from startDays after now for validityDays days, signed with
	 * hashAlgorithm ("SHA1", "SHA256") by the issuer's key, or self-signed when issuer is null.
	 */
	static X509Structure createCertificate(Object keyPair, String subject, int serialNumber, int startDays, int validityDays, X509Certificate issuer, PrivateKey issuerKey, String hashAlgorithm) throws CryptoException
	{
		try
		{
			KeyPair pair = (KeyPair)keyPair;
			X500Name subjectName = new X500Name(subject);
			X500Name issuerName = (issuer == null) ? subjectName : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
			PrivateKey signer = (issuer == null) ? pair.getPrivate() : issuerKey;
			long start = System.currentTimeMillis() + startDays * 86400000L;
			String keyAlgorithm = signer.getAlgorithm().equals("EC") ? "ECDSA" : signer.getAlgorithm();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serialNumber), new Date(start), new Date(start + validityDays * 86400000L), subjectName, pair.getPublic());
			return new X509Structure(builder.build(new JcaContentSignerBuilder(hashAlgorithm + "with" + keyAlgorithm).setProvider(BC).build(signer)).getEncoded());
		}
		catch (Exception e)
		{
			throw new CryptoException(e);
		}
	}

	/** PuTTY's private blob: "none", or "aes256-cbc" with the key made from SHA-1 of the password. */
	static byte[] decryptPpkPrivate(byte[] data, String password, String encryption)
	{
		if (encryption.equalsIgnoreCase("none"))
			return data;
		if (!encryption.equalsIgnoreCase("aes256-cbc"))
			throw new MimeException(271, "Cannot open certificate store: unsupported encryption \"" + encryption + "\".");
		byte[] key = new byte[40];
		for (int i = 0; i < 2; i++)
			System.arraycopy(hash("SHA-1", new byte[] {0, 0, 0, (byte)i}, secret(password)), 0, key, 20 * i, 20);
		return crypt("AES/CBC/NoPadding", Arrays.copyOf(key, 32), new byte[16], data);
	}

	/**
	 * sshCom false: a PEM key under a DEK-Info header (OpenSSL's key derivation); cipher null means
	 * not encrypted. sshCom true: an ssh.com key blob, "none" or "3des-cbc", whose decrypted data is
	 * a string holding the key.
	 */
	static byte[] decryptKey(byte[] data, String password, String cipher, byte[] iv, boolean sshCom)
	{
		try
		{
			if (sshCom)
			{
				if (cipher.equalsIgnoreCase("3des-cbc"))
				{
					byte[] first = hash("MD5", secret(password));
					byte[] key = Arrays.copyOf(first, 24);
					System.arraycopy(hash("MD5", secret(password), first), 0, key, 16, 8);
					data = crypt("DESede/CBC/NoPadding", key, new byte[8], data);
				}
				else if (!cipher.equalsIgnoreCase("none"))
					throw new MimeException(271, "Cannot open certificate store: unsupported encryption \"" + cipher + "\".");
				return new SshBuffer(data).readBytes();
			}
			if (cipher == null)
				return data;
			return new JcePEMDecryptorProviderBuilder().setProvider(BC).build(new String(secret(password), StandardCharsets.UTF_8).toCharArray()).get(cipher).decrypt(data, iv);
		}
		catch (MimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: could not decrypt the private key: " + MimeException.describe(e));
		}
	}

	/** PBES2 with PBKDF2 (prf such as "hmacsha1"); cipher must be "DES-EDE3-CBC". */
	static byte[] decryptPbes2(byte[] data, String password, String cipher, byte[] salt, boolean encrypt, String prf, int iterations, byte[] iv) throws GeneralSecurityException
	{
		if (!cipher.equals("DES-EDE3-CBC"))
			throw new MimeException(271, "Unsupported cipher " + cipher + ".");
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmac" + prf.substring(4).toUpperCase());
		byte[] key = factory.generateSecret(new PBEKeySpec(new String(secret(password), StandardCharsets.UTF_8).toCharArray(), salt, iterations, 192)).getEncoded();
		Cipher engine = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		engine.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return engine.doFinal(data);
	}

	private static byte[] secret(String password)
	{
		return ((password == null) ? "" : password).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] hash(String algorithm, byte[]... parts)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			for (byte[] part : parts)
				digest.update(part);
			return digest.digest();
		}
		catch (GeneralSecurityException e)
		{
			throw new MimeException(e);
		}
	}

	private static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/'))), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: could not decrypt the private key: " + MimeException.describe(e));
		}
	}

	/** tag 23 is UTCTime, otherwise GeneralizedTime. */
	static Date toDate(String text, int tag)
	{
		try
		{
			return (tag == 23) ? new ASN1UTCTime(text).getAdjustedDate() : new ASN1GeneralizedTime(text).getDate();
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Invalid certificate date \"" + text + "\".");
		}
	}

	static Vector keyUsageNames(KeyUsage keyUsage)
	{
		Vector names = new Vector();
		for (int i = 0; i < KEY_USAGE_NAMES.length; i++)
			if (keyUsage.has(i))
				names.add(KEY_USAGE_NAMES[i]);
		return names;
	}

	static String nameToString(X500Name name)
	{
		return name.toString();
	}

	/** The key bits in hex. */
	static String describePublicKey(SubjectPublicKeyInfo info)
	{
		return HexFormat.of().formatHex(info.getPublicKeyData().getBytes());
	}

	/** "RSA", "DSA", "ECC", or the algorithm's OID. */
	static String publicKeyAlgorithm(SubjectPublicKeyInfo info)
	{
		String oid = info.getAlgorithm().getAlgorithm().getId();
		if (oid.equals("1.2.840.113549.1.1.1"))
			return "RSA";
		if (oid.equals("1.2.840.10040.4.1"))
			return "DSA";
		if (oid.equals("1.2.840.10045.2.1"))
			return "ECC";
		return oid;
	}

	static int publicKeySize(SubjectPublicKeyInfo info)
	{
		PublicKey key = toPublicKey(info);
		if (key instanceof RSAPublicKey)
			return ((RSAPublicKey)key).getModulus().bitLength();
		if (key instanceof DSAPublicKey)
			return ((DSAPublicKey)key).getParams().getP().bitLength();
		if (key instanceof ECPublicKey)
			return ((ECPublicKey)key).getParams().getOrder().bitLength();
		return 0;
	}

	/** Such as "SHA256WITHRSA". */
	static String algorithmName(String oid)
	{
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
	}

	static PublicKey toPublicKey(SubjectPublicKeyInfo info)
	{
		try
		{
			return new JcaPEMKeyConverter().getPublicKey(info);
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Unsupported public key: " + MimeException.describe(e));
		}
	}

	/** False when the issuer's key does not verify the signature. */
	static boolean isSignedBy(X509Structure certificate, EncodedCertificate issuer) throws CryptoException
	{
		try
		{
			toX509Certificate(certificate.encoded).verify(toX509Certificate(issuer.getBytes()).getPublicKey());
			return true;
		}
		catch (SignatureException | InvalidKeyException e)
		{
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e);
		}
	}

	/** From DER or PEM. */
	static X509Certificate toX509Certificate(byte[] data)
	{
		try
		{
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Invalid certificate.");
		}
	}
}

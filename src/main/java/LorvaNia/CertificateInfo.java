/*
 * Carries what is known of one certificate or key as plain fields behind getters and setters.
 * Every field starts empty, zero or false, so a getter returns null only after a setter stores
 * null. The byte-array constructor parses the data through CertificateHolder, keeps the encoded
 * form and fills only the SHA-1 fingerprint; every other field stays at its default until a setter
 * fills it. Getters hand back the stored array and Vector themselves, so changes made through them
 * show in this object.
 */
package LorvaNia;

import java.util.Vector;

/**
 * What CertificateStore.selectCertificate tells of a certificate or key.
 */
public class CertificateInfo
{
	/**
	 * Stays an empty array until the byte-array constructor or setEncoded sets it.
	 */
	byte[] encoded = new byte[0];
	String subject = "";
	String issuer = "";
	String serialNumber = "";
	String validFrom = "";
	String validTo = "";
	Vector keyUsage = new Vector();
	String keyAlgorithm = "";
	/**
	 * Zero until setKeySize stores a size.
	 */
	int keySize = 0;
	byte[] keyData = new byte[0];
	String signatureAlgorithm = "";
	String version = "";
	String md5Fingerprint = "";
	String sha1Fingerprint = "";
	String sha256Fingerprint = "";
	String alias = "";
	String label = "";
	boolean generated = false;

	public CertificateInfo()
	{
	}

	/** Reads a DER certificate; data that is no certificate gives a MimeException. */
	public CertificateInfo(byte[] certificate)
	{
		// If load throws, the constructor fails before any field is given a new value.
		CertificateHolder holder = new CertificateHolder();
		holder.load(certificate);
		// Keeps the bytes the parsed structure holds rather than storing the argument directly.
		this.encoded = holder.getEncoded();
		// SHA-1 is the only digest computed here; the MD5 and SHA-256 fingerprints stay empty
		// strings until their setters run.
		this.sha1Fingerprint = CryptoUtil.digest("SHA1", this.encoded);
	}

	/**
	 * Returns the stored array itself, with no copy.
	 */
	public byte[] getEncoded()
	{
		return this.encoded;
	}

	/** The SHA-1 fingerprint in hex. */
	public String getHash()
	{
		return this.sha1Fingerprint;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public String getIssuer()
	{
		return this.issuer;
	}

	public String getSerialNumber()
	{
		return this.serialNumber;
	}

	public String getValidFrom()
	{
		return this.validFrom;
	}

	public String getValidTo()
	{
		return this.validTo;
	}

	/**
	 * Returns the stored Vector itself, so adding to it changes this object's key usage.
	 */
	public Vector getKeyUsage()
	{
		return this.keyUsage;
	}

	public String getKeyAlgorithm()
	{
		return this.keyAlgorithm;
	}

	public int getKeySize()
	{
		return this.keySize;
	}

	public byte[] getKeyData()
	{
		return this.keyData;
	}

	public String getSignatureAlgorithm()
	{
		return this.signatureAlgorithm;
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getMd5Fingerprint()
	{
		return this.md5Fingerprint;
	}

	public String getSha256Fingerprint()
	{
		return this.sha256Fingerprint;
	}

	public String getAlias()
	{
		return this.alias;
	}

	public String getLabel()
	{
		return this.label;
	}

	public boolean isGenerated()
	{
		return this.generated;
	}

	public void setEncoded(byte[] value)
	{
		this.encoded = value;
	}

	public void setSubject(String value)
	{
		this.subject = value;
	}

	public void setIssuer(String value)
	{
		this.issuer = value;
	}

	public void setSerialNumber(String value)
	{
		this.serialNumber = value;
	}

	public void setValidFrom(String value)
	{
		this.validFrom = value;
	}

	public void setValidTo(String value)
	{
		this.validTo = value;
	}

	public void setKeyUsage(Vector value)
	{
		this.keyUsage = value;
	}

	public void setKeyAlgorithm(String value)
	{
		this.keyAlgorithm = value;
	}

	public void setKeySize(int value)
	{
		this.keySize = value;
	}

	public void setKeyData(byte[] value)
	{
		this.keyData = value;
	}

	public void setSignatureAlgorithm(String value)
	{
		this.signatureAlgorithm = value;
	}

	public void setVersion(String value)
	{
		this.version = value;
	}

	public void setMd5Fingerprint(String value)
	{
		this.md5Fingerprint = value;
	}

	/**
	 * Replaces the fingerprint the byte-array constructor computed, which is also what getHash
	 * returns.
	 */
	public void setSha1Fingerprint(String value)
	{
		this.sha1Fingerprint = value;
	}

	public void setSha256Fingerprint(String value)
	{
		this.sha256Fingerprint = value;
	}

	public void setAlias(String value)
	{
		this.alias = value;
	}

	public void setLabel(String value)
	{
		this.label = value;
	}

	public void setGenerated(boolean value)
	{
		this.generated = value;
	}
}

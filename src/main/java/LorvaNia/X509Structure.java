/*
 * Parses DER certificate bytes with BouncyCastle in the constructor and copies the fields it needs
 * into small holder objects that mirror the certificate's structure. The version, serial number
 * and validity dates are re-encoded and read back through the package's own value readers, while
 * the names, public key info and key usage extension stay in BouncyCastle or raw byte form. Any
 * exception during this work surfaces as one MimeException.
 */
package LorvaNia;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * The parts of an X.509 certificate that CertificateStore describes. BouncyCastle splits the
 * certificate; the integers and dates are read with AsnInteger and TextValue.
 */
class X509Structure
{
	final byte[] encoded;
	final Tbs tbs = new Tbs();
	final Algorithm signatureAlgorithm = new Algorithm();

	X509Structure(byte[] data)
	{
		try
		{
			Certificate certificate = Certificate.getInstance(data);
			TBSCertificate part = certificate.getTBSCertificate();
			// The version holder is typed as a plain TaggedValue, so an AsnInteger is created here
			// before the encoded INTEGER is read into it.
			this.tbs.version.value = new AsnInteger();
			this.tbs.version.value.read(part.getVersion().getEncoded());
			this.tbs.serialNumber.read(part.getSerialNumber().getEncoded());
			this.tbs.issuer.name = part.getIssuer();
			this.tbs.subject.name = part.getSubject();
			// Each date is passed in its DER encoding, which under X.509 is either UTCTime or
			// GeneralizedTime.
			this.tbs.validity.notBefore.read(part.getStartDate().getEncoded());
			this.tbs.validity.notAfter.read(part.getEndDate().getEncoded());
			this.tbs.publicKeyInfo = part.getSubjectPublicKeyInfo();
			// Extensions exist only from version 3 onward, so a null extension list is treated the
			// same as a missing key usage extension.
			Extension keyUsage = (part.getExtensions() == null) ? null : part.getExtensions().getExtension(Extension.keyUsage);
			this.tbs.keyUsageExtension.present = (keyUsage != null);
			// Only the raw octets of the extension value are kept, still DER-encoded and not
			// decoded here; present records whether value was set.
			if (keyUsage != null)
				this.tbs.keyUsageExtension.value = keyUsage.getExtnValue().getOctets();
			// The signature algorithm is kept only as its dotted OID string.
			this.signatureAlgorithm.algorithm.oid = certificate.getSignatureAlgorithm().getAlgorithm().getId();
			this.encoded = data;
		}
		catch (Exception e)
		{
			// Any exception from BouncyCastle or from the readers is wrapped with its cause and
			// described in the message.
			throw new MimeException(e, 271, "Invalid certificate: " + MimeException.describe(e));
		}
	}

	static class Tbs
	{
		final Explicit version = new Explicit();
		final AsnInteger serialNumber = new AsnInteger();
		final Name issuer = new Name();
		final Name subject = new Name();
		final Validity validity = new Validity();
		SubjectPublicKeyInfo publicKeyInfo;
		final ExtensionValue keyUsageExtension = new ExtensionValue();
	}

	/** A value under an explicit tag. */
	static class Explicit
	{
		TaggedValue value;
	}

	static class Name
	{
		X500Name name;
	}

	static class Validity
	{
		final TextValue notBefore = new TextValue();
		final TextValue notAfter = new TextValue();
	}

	static class ExtensionValue
	{
		boolean present = false;
		byte[] value;
	}

	static class Algorithm
	{
		final ObjectId algorithm = new ObjectId();
	}

	static class ObjectId
	{
		String oid;
	}
}

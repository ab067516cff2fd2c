/*
 * Loads certificates and at most one key from a single block of store data in one of several text
 * or binary encodings, then answers lookups for certificates, public and private keys and
 * certificate chains. load records the password and type and hands the bytes to loadEntries, which
 * appends CertificateEntry objects to entries and sets key. The static parse helpers turn PEM
 * bodies, SSH2, PPK, PKCS#8 or XML key values into KeyMaterial. Later lookups read only that
 * shared state, and findCertificate also records its match in alias and certificateBytes for later
 * calls. setPassword, setKeyEntry, addKeyEntry and setCertificate each throw MimeException with
 * code 702.
 */
package LorvaNia;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

public class CertificateStore extends StoreBase implements KeyStoreSource
{
	/**
	 * The single key parsed from the data, or null when only certificates were found; each
	 * key-related lookup checks it before or instead of the entries.
	 */
	protected KeyMaterial key = null;
	/**
	 * Passed unchanged to every key constructor; nothing shown here assigns it, so keys receive
	 * the empty string.
	 */
	protected String provider = "";
	/**
	 * Set by load before parsing, because loadEntries reads it both to decrypt keys and to decide
	 * whether a PEM block without a label is private.
	 */
	protected String password = "";
	/**
	 * CertificateEntry objects in load order, including a generated self-signed entry when a
	 * private key arrived without a certificate; lookups scan it front to back.
	 */
	protected Vector entries = new Vector();
	/**
	 * Subject of the certificate most recently matched by findCertificate.
	 */
	protected String alias = "";
	/**
	 * Type given to load; loadEntries receives the type as an argument rather than reading this
	 * field.
	 */
	protected int storeType = 0;
	/**
	 * Encoding of the certificate most recently matched by findCertificate, or empty when the last
	 * lookup matched none.
	 */
	protected byte[] certificateBytes = EMPTY_BYTES;
	protected byte[] rawData = EMPTY_BYTES;
	/**
	 * Public key as it appeared in the input, either a whole PEM block or SSH2 key bytes; when
	 * non-empty, findCertificate describes this key instead of any certificate.
	 */
	protected byte[] publicKeyBytes = EMPTY_BYTES;
	/**
	 * Input text as it was before decodeStoreText, kept only for the types that go through that
	 * step; clearPemText resets it.
	 */
	protected String pemText = null;

	protected CertificateStore()
	{
		super(new Object());
	}

	/**
	 * Password and type are stored before parsing because loadEntries reads this.password. Entries
	 * already present are kept, so a repeated call appends to them.
	 */
	public void load(int type, byte[] data, String password)
	{
		this.password = password;
		this.storeType = type;
		loadEntries(type, data);
	}

	public void clearPemText()
	{
		this.pemText = null;
	}

	/**
	 * The format is decided first by PEM blocks found anywhere in the text, whatever the type.
	 * Only when no block is found does the type number decide: 8 or 9 as one base64 certificate,
	 * 10 or 13 as an SSH2 public key, 14 or 15 as PPK, 16 or 17 as XML, 6 or 7 as binary
	 * certificate bytes. Any other type without a PEM block throws code 271.
	 */
	private void loadEntries(int type, byte[] data)
	{
		String text = StringUtil.readText(data);
		// For these types the input is text that decodeStoreText turns into the real store bytes.
		// The text is rebuilt from those bytes so that the PEM search below runs on the decoded
		// content.
		if ((type == 6) || (type == 8) || (type == 13) || (type == 14) || (type == 16))
		{
			this.pemText = text;
			data = CryptoUtil.decodeStoreText(text);
			text = StringUtil.toText(data);
		}
		// Empty text, whether before or after that decoding, loads nothing and leaves the store
		// unchanged.
		if (StringUtil.isNullOrEmpty(text))
			return;
		// Entry count before parsing, so the self-signed step at the end can tell whether this
		// call added a certificate.
		int entryCount = this.entries.size();
		// PEM_BLOCK groups supply the whole block, the label, key type, key kind, headers and
		// base64 body, and each block found is handled in turn.
		PatternMatch match = CryptoUtil.PEM_BLOCK.match(text);
		if (match.find())
		{
			do
			{
				String block = match.group(0);
				String label = match.group(3);
				String keyType = match.group(5);
				String keyKind = match.group(7);
				String headers = match.group(8);
				String body = match.group(9);
				// For a block without a label, types 6 to 9 refuse it. Types 10 and 13 treat it as
				// SSH2 by prefixing the kind: for example, a kind of ENCRYPTED PRIVATE yields SSH2
				// ENCRYPTED PRIVATE, which parseKeyData handles as an encrypted SSH2 key.
				if ((label == null) || (label.length() == 0))
				{
					switch (type)
					{
					case 6:
					case 7:
					case 8:
					case 9:
						throw new MimeException(271, "Cannot open certificate store: public key encoding method is unknown.");
					case 10:
					case 13:
						keyType = "SSH2 " + keyKind;
						break;
					}
					// Without a label the key kind follows from whether a password was given
					if ((this.password != null) && (this.password.length() > 0))
						keyKind = "PRIVATE";
					else
						keyKind = "PUBLIC";
				}
				// Certificate blocks become entries named by their subject. Every other block is
				// parsed as a key, and each later key block replaces key, so the last one parsed
				// wins.
				if ((label != null) && (label.equalsIgnoreCase("CERTIFICATE")))
				{
					CertificateEntry entry = new CertificateEntry();
					entry.certificate = fromBytes(CryptoUtil.decodeBase64(StringUtil.toBytes(body)));
					entry.alias = getSubjectName(entry.certificate);
					this.entries.add(entry);
				}
				else
				{
					// Only a public key keeps its whole block text, which findCertificate later
					// decodes and fingerprints.
					if (StringUtil.sameText(keyKind, "PUBLIC"))
						this.publicKeyBytes = StringUtil.toBytes(block);
					this.key = parseKeyString(body, this.password, headers, keyKind, keyType, this.provider);
				}
			}
			while (match.findNext());
		}
		else if ((type == 8) || (type == 9))
			try
			{
				// Reached only when no PEM block was found: the whole input is taken as base64 of
				// one certificate. A MimeException from decoding is rethrown as code 271 with the
				// cause kept.
				CertificateEntry entry = new CertificateEntry();
				entry.certificate = fromBytes(CryptoUtil.decodeBase64(data));
				entry.alias = getSubjectName(entry.certificate);
				this.entries.add(entry);
			}
			catch (MimeException e)
			{
				throw new MimeException(e, 271, "Invalid certificate.");
			}
		else if ((type == 13) || (type == 10))
		{
			// When SSH2_PUBLIC_KEY matches, group 6 is parsed into the key bytes; otherwise the
			// input bytes are used as they are. Either way they are kept as publicKeyBytes before
			// parseKeyData base64-decodes them.
			match = CryptoUtil.SSH2_PUBLIC_KEY.match(text);
			if (match.find())
				data = StringUtil.parseBytes(match.group(6));
			this.publicKeyBytes = data;
			this.key = parseKeyData(data, "", "", "PUBLIC", "SSH2 PUBLIC", this.provider);
		}
		else if ((type == 14) || (type == 15))
		{
			// PPK text must match PPK_KEY. The match object itself goes to parseSshKey, which
			// reads its groups.
			PatternMatch ppkMatch = CryptoUtil.PPK_KEY.match(text);
			if (ppkMatch.find())
				this.key = parseSshKey(ppkMatch, this.password, this.provider);
			else
				throw new MimeException(271, "Cannot open certificate store: PPK encoding method is unknown.");
		}
		else if ((type == 16) || (type == 17))
		{
			// A substring check rejects text that contains none of the three element names before
			// any XML parsing is done.
			if ((text.indexOf("DSAKeyValue") < 0) && (text.indexOf("RSAKeyValue") < 0) && (text.indexOf("X509Data") < 0))
				throw new MimeException(271, "Cannot open certificate store: XML encoding method is unknown.");
			// The document is parsed leniently. parseXmlKey adds certificates straight to entries
			// and collects keys in a separate vector, of which only the first becomes key.
			XmlDocument document = new XmlDocument(null, new Object());
			document.setLenient(true);
			document.parse(text);
			Vector keys = new Vector();
			parseXmlKey(document.root, this.provider, this.entries, keys);
			if ((this.entries.size() > 0) || (keys.size() > 0))
			{
				if (keys.size() > 0)
					this.key = ((KeyMaterial)keys.get(0));
			}
			else
				throw new MimeException(271, "Cannot open certificate store: XML encoding method is unknown.");
		}
		else if ((type == 7) || (type == 6))
			try
			{
				// Binary certificate data. Any MimeException from loading is replaced by a generic
				// code 271 error that does not keep the cause.
				CertificateEntry entry = new CertificateEntry();
				entry.certificate = fromBytes(data);
				entry.alias = getSubjectName(entry.certificate);
				this.entries.add(entry);
			}
			catch (MimeException e)
			{
				throw new MimeException(271, "Cannot open certificate store: could not read store data.");
			}
		else
			throw new MimeException(271, "Cannot open certificate store: could not read store data.");
		// A private key without any certificate gets a generated self-signed one
		if ((this.entries.size() == entryCount) && (this.key != null) && (this.key.getPrivateKey() != null))
		{
			// Runs after every branch. The encoding is checked with checkBytes before the entry is
			// named, and the entry is flagged as generated so that findCertificate reports it
			// through setGenerated.
			CertificateEntry entry = new CertificateEntry();
			entry.certificate = buildSelfSignedCertificate(this.key);
			StringUtil.checkBytes(getEncoded(entry.certificate));
			entry.alias = getSubjectName(entry.certificate);
			entry.generated = true;
			this.entries.add(entry);
		}
	}

	/**
	 * Converts the private and public parts to a key pair by key type: type 2 is cast as DSA, type
	 * 3 as EC, and any other type as RSA. It then creates a certificate with that pair whose
	 * subject is CN=pem_key_ followed by a unique id. A CryptoException is wrapped in a
	 * MimeException.
	 */
	private static CertificateHolder buildSelfSignedCertificate(KeyMaterial keyMaterial)
	{
		CertificateHolder holder = new CertificateHolder();
		Object keyPair = null;
		if (keyMaterial.getKeyType() == 2)
			keyPair = CryptoUtil.toKeyPair((DSAPrivateKey)keyMaterial.getPrivateKey(), (DSAPublicKey)keyMaterial.getPublicKey());
		else if (keyMaterial.getKeyType() == 3)
			keyPair = CryptoUtil.toKeyPair((ECPrivateKey)keyMaterial.getPrivateKey(), (ECPublicKey)keyMaterial.getPublicKey());
		else
			keyPair = CryptoUtil.toKeyPair((RSAPrivateKey)keyMaterial.getPrivateKey(), (RSAPublicKey)keyMaterial.getPublicKey());
		try
		{
			holder.cert = CryptoUtil.createCertificate(keyPair, "CN=pem_key_" + StringUtil.uniqueId(), 1, 0, 365, null, null, "SHA1");
		}
		catch (CryptoException e)
		{
			throw new MimeException(e);
		}
		return holder;
	}

	/**
	 * Wraps raw certificate bytes in a new holder; any parse error comes from holder.load.
	 */
	private static CertificateHolder fromBytes(byte[] data)
	{
		CertificateHolder holder = new CertificateHolder();
		holder.load(data);
		return holder;
	}

	/**
	 * Walks the XML tree depth first. X509Data, RSAKeyValue and DSAKeyValue elements are consumed
	 * and not descended into, while any other element recurses into each of its children in order.
	 * Key values are base64-decoded by child element name; other names are ignored, and missing
	 * ones stay unset in the parameter objects.
	 */
	private static void parseXmlKey(XmlElement element, String provider, Vector certificates, Vector keys)
	{
		if (element == null)
			return;
		XmlElement child;
		int i;
		if (element.hasName("X509Data"))
		{
			// Only the child returned by findChild is read, and an X509Data element without an
			// X509Certificate child adds nothing.
			child = element.findChild("X509Certificate");
			if (child != null)
			{
				CertificateEntry entry = new CertificateEntry();
				entry.certificate = fromBytes(StringUtil.decodeBase64(child.getText()));
				entry.alias = getSubjectName(entry.certificate);
				certificates.add(entry);
			}
		}
		else if (element.hasName("RSAKeyValue"))
		{
			RsaKeyParameters rsaParameters = new RsaKeyParameters();
			for (i = 0; i < element.getChildCount(); i++)
			{
				child = element.getChild(i);
				if (child.hasName("Modulus"))
					rsaParameters.modulus = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("Exponent"))
					rsaParameters.publicExponent = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("D"))
					rsaParameters.privateExponent = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("P"))
					rsaParameters.p = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("Q"))
					rsaParameters.q = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("InverseQ"))
					rsaParameters.inverseQ = StringUtil.decodeBase64(child.getText());
			}
			// An RSAKeyValue always yields a key, even one that holds only public fields.
			keys.add(new RsaXmlKey(rsaParameters, provider));
		}
		else if (element.hasName("DSAKeyValue"))
		{
			DsaKeyParameters dsaParameters = new DsaKeyParameters();
			for (i = 0; i < element.getChildCount(); i++)
			{
				child = element.getChild(i);
				if (child.hasName("P"))
					dsaParameters.p = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("Q"))
					dsaParameters.q = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("G"))
					dsaParameters.g = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("Y"))
					dsaParameters.y = StringUtil.decodeBase64(child.getText());
				else if (child.hasName("X"))
					dsaParameters.x = StringUtil.decodeBase64(child.getText());
			}
			keys.add(new DsaXmlKey(dsaParameters, provider));
		}
		else
			for (i = 0; i < element.getChildCount(); i++)
				parseXmlKey(element.getChild(i), provider, certificates, keys);
	}

	/**
	 * The private blob is base64-decoded and decrypted with the password and the encryption named
	 * in the match before the public blob is read. The algorithm string at the start of the public
	 * blob picks the RSA or DSA class. The public buffer reaches that constructor already
	 * positioned past the algorithm name.
	 */
	private static KeyMaterial parseSshKey(PatternMatch match, String password, String provider)
	{
		String encryption = match.group(3);
		String publicBlob = match.group(6);
		String privateBlob = match.group(8);
		SshBuffer privateBuffer = new SshBuffer(CryptoUtil.decryptPpkPrivate(CryptoUtil.decodeBase64(StringUtil.toBytes(privateBlob)), password, encryption));
		SshBuffer publicBuffer = new SshBuffer(CryptoUtil.decodeBase64(StringUtil.toBytes(publicBlob)));
		String algorithm = "";
		try
		{
			algorithm = publicBuffer.readString();
		}
		catch (MimeException e)
		{
			// A public blob that cannot yield a leading string is reported as a badly encoded key,
			// with the cause kept.
			throw new MimeException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
		}
		if (algorithm.equalsIgnoreCase("ssh-rsa"))
			return new PpkRsaKey(publicBuffer, privateBuffer, provider);
		if (algorithm.equalsIgnoreCase("ssh-dss"))
			return new PpkDsaKey(publicBuffer, privateBuffer, provider);
		throw new MimeException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
	}

	/**
	 * The body text is passed on as bytes; parseKeyData does the base64 decoding.
	 */
	private static KeyMaterial parseKeyString(String body, String password, String headers, String keyKind, String keyType, String provider)
	{
		return parseKeyData(StringUtil.toBytes(body), password, headers, keyKind, keyType, provider);
	}

	/**
	 * Reads DEK-Info from the PEM headers first, then picks a parser by keyType and keyKind. The
	 * choices are SSH2 encrypted private, SSH2 public, private, or one of the public forms. A
	 * private key uses PKCS#8 when there is no DEK-Info and the type is PRIVATE or ENCRYPTED
	 * PRIVATE; otherwise it goes through decryptKey and is parsed as RSA, DSA or EC. Any
	 * combination that leaves result null throws code 271.
	 */
	private static KeyMaterial parseKeyData(byte[] data, String password, String headers, String keyKind, String keyType, String provider)
	{
		byte[] iv = null;
		String cipher = null;
		boolean isPrivate = (keyKind != null) && (keyKind.equalsIgnoreCase("PRIVATE"));
		KeyMaterial result = null;
		// Only DEK-Info is used: its value is split at the comma into a cipher name and a hex IV.
		// Other headers and empty values are skipped, and a later DEK-Info overrides an earlier
		// one.
		if ((headers != null) && (headers.length() > 0))
		{
			PatternMatch headerMatch = CryptoUtil.PEM_HEADER.match(headers);
			if (headerMatch.find())
				do
				{
					String name = headerMatch.group(1);
					String value = headerMatch.group(2);
					if ((value != null) && (value.length() > 0))
					{
						value = value.trim();
						if (name.equalsIgnoreCase("DEK-Info"))
						{
							String[] parts = StringUtil.split(value, ",", true);
							cipher = parts[0];
							iv = StringUtil.decodeHex(8, StringUtil.toBytes(parts[1]));
						}
					}
				}
				while (headerMatch.findNext());
		}
		// The body is base64-decoded once here, and every branch below reads from these bytes.
		byte[] decoded = CryptoUtil.decodeBase64(data);
		if (keyType.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
		{
			SshBuffer buffer = new SshBuffer(decoded);
			// magic number at the start of an encrypted SSH2 key
			if (buffer.readInt() != 1064303083)
				throw new MimeException(271, "Cannot open certificate store: invalid header in \"" + keyType + "\" data.");
			// The next int is read and not used. Then come the algorithm and cipher names, and
			// finally the key bytes, which are decrypted without an IV.
			buffer.readInt();
			String algorithm = buffer.readString();
			String cipherName = buffer.readString();
			byte[] keyData = CryptoUtil.decryptKey(buffer.readBytes(), password, cipherName, null, true);
			// Names are compared lower-cased by prefix, so a name beginning IF-MODN{SIGN{RSA still
			// gives an RSA key. An unmatched name leaves result null and ends in the format error
			// below.
			String algorithmName = algorithm.toLowerCase();
			if (algorithmName.startsWith("if-modn{sign{rsa"))
				result = new Ssh2RsaPrivateKey(keyData, provider);
			else if (algorithmName.startsWith("dl-modp{sign{dsa"))
				result = new Ssh2DsaPrivateKey(keyData, provider);
			else if (algorithmName.startsWith("ec-modp"))
				result = new Ssh2EcPrivateKey(keyData, provider);
		}
		else if (keyType.equalsIgnoreCase("SSH2 PUBLIC"))
		{
			SshBuffer buffer = new SshBuffer(decoded);
			String algorithm = "";
			try
			{
				algorithm = buffer.readString();
			}
			catch (MimeException e)
			{
				throw new MimeException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
			}
			// The buffer, now positioned past the algorithm name, goes to the key constructor.
			if (algorithm.equalsIgnoreCase("ssh-rsa"))
				result = new Ssh2RsaPublicKey(buffer, provider);
			else if (algorithm.equalsIgnoreCase("ssh-dss"))
				result = new Ssh2DsaPublicKey(buffer, provider);
			else if (algorithm.startsWith("ecdsa-sha2-"))
				result = new Ssh2EcdsaPublicKey(buffer, provider);
			else
				throw new MimeException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
		}
		else if (isPrivate)
		{
			// The PKCS#8 path is taken only for plain PRIVATE or ENCRYPTED PRIVATE blocks without
			// DEK-Info; the bytes are already decoded, so decode is false. Typed labels such as
			// RSA PRIVATE, or any block with DEK-Info, go through decryptKey with the header
			// cipher and IV, both null when no DEK-Info was present.
			if ((cipher == null) && (iv == null) && ((keyType.equalsIgnoreCase("ENCRYPTED PRIVATE")) || (keyType.equalsIgnoreCase("PRIVATE"))))
				result = parsePkcs8Key(decoded, false, keyType.equalsIgnoreCase("ENCRYPTED PRIVATE"), password, provider);
			else
			{
				decoded = CryptoUtil.decryptKey(decoded, password, cipher, iv, false);
				if (keyType.equalsIgnoreCase("RSA PRIVATE"))
					result = new RsaPrivateKeyData(decoded, provider);
				else if (keyType.equalsIgnoreCase("DSA PRIVATE"))
					result = new DsaPrivateKeyData(decoded, provider);
				else if (keyType.equalsIgnoreCase("EC PRIVATE"))
					result = new EcPrivateKeyData(decoded, provider);
			}
		}
		else if (keyType.equalsIgnoreCase("RSA PUBLIC"))
			result = new RsaPublicKeyData(decoded, provider);
		else if (keyType.equalsIgnoreCase("DSA PUBLIC"))
			result = new DsaPublicKeyData(decoded, provider);
		else if (keyType.equalsIgnoreCase("EC PUBLIC"))
			result = new EcPublicKeyData(decoded, provider);
		else if (keyType.equalsIgnoreCase("PUBLIC"))
			result = parsePublicKey(decoded, provider);
		if (result == null)
			throw new MimeException(271, "Cannot open certificate store: the private key format is unknown.");
		return result;
	}

	/**
	 * When encrypted, the ASN.1 is read at fixed child positions for the scheme, KDF, salt,
	 * iteration count, cipher and IV. Only the scheme and KDF named in the first error message and
	 * the cipher named in the second are accepted, and the data is replaced by its decryption. The
	 * plain key info then picks the RSA, DSA or EC class by the algorithm OID at child 1.
	 */
	private static KeyMaterial parsePkcs8Key(byte[] data, boolean decode, boolean encrypted, String password, String provider)
	{
		KeyMaterial result = null;
		try
		{
			if (decode)
				data = CryptoUtil.decodeBase64(data);
			if (encrypted)
			{
				Asn1Node root = new Asn1Node(data);
				byte[] encryptedData = root.child(0).childBytes(1);
				String schemeOid = root.child(0).child(0).oid();
				String kdfOid = root.child(0).child(0).child(1).child(0).oid();
				Asn1Node kdfParameters = root.child(0).child(0).child(1).child(0).child(1);
				// Salt and iteration count are both read from the same KDF parameter node.
				byte[] salt = kdfParameters.bytes();
				int iterations = kdfParameters.intValue();
				Asn1Node cipherParameters = root.child(0).child(0).child(1).child(1);
				String cipherOid = cipherParameters.oid();
				byte[] cipherIv = cipherParameters.bytes();
				if ((!kdfOid.equals("1.2.840.113549.1.5.12")) || (!schemeOid.equals("1.2.840.113549.1.5.13")))
					throw new MimeException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
				if (!cipherOid.equals("1.2.840.113549.3.7"))
					throw new MimeException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
				// hmacsha1 is passed as the PBKDF2 function, with the iteration count and IV taken
				// from the parsed structure.
				data = CryptoUtil.decryptPbes2(encryptedData, password, "DES-EDE3-CBC", salt, false, "hmacsha1", iterations, cipherIv);
			}
			Asn1Node keyInfo = new Asn1Node(data);
			keyInfo.decode();
			String algorithmOid = keyInfo.child(1).oid();
			if (algorithmOid.equals("1.2.840.113549.1.1.1"))
				result = new RsaPrivateKeyData(data, provider);
			else if (algorithmOid.equals("1.2.840.10040.4.1"))
				result = new DsaPrivateKeyData(data, provider);
			else if (algorithmOid.equals("1.2.840.10045.2.1"))
				result = new Pkcs8EcPrivateKeyData(data, provider);
			else
				throw new MimeException(271, "Cannot open certificate store: unknown algorithm OID: " + algorithmOid);
		}
		catch (MimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MimeException(271, "Failed to decode PKCS8 private key: " + MimeException.describe(e));
		}
		return result;
	}

	/**
	 * Uses the same OID choice as parsePkcs8Key, but reads it from child 0 and builds the public
	 * key classes.
	 */
	private static KeyMaterial parsePublicKey(byte[] data, String provider)
	{
		KeyMaterial result = null;
		try
		{
			Asn1Node keyInfo = new Asn1Node(data);
			keyInfo.decode();
			String algorithmOid = keyInfo.child(0).oid();
			if (algorithmOid.equals("1.2.840.113549.1.1.1"))
				result = new RsaPublicKeyData(data, provider);
			else if (algorithmOid.equals("1.2.840.10040.4.1"))
				result = new DsaPublicKeyData(data, provider);
			else if (algorithmOid.equals("1.2.840.10045.2.1"))
				result = new EcPublicKeyData(data, provider);
			else
				throw new MimeException(271, "Cannot open certificate store: unknown algorithm OID: " + algorithmOid);
		}
		catch (MimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MimeException(271, "Failed to decode public key: " + MimeException.describe(e));
		}
		return result;
	}

	/**
	 * Lookup by subject or exact encoding only: the empty issuer and serial make findCertificate
	 * skip issuer matching.
	 */
	public CertificateInfo selectCertificate(String subject, byte[] encoded)
	{
		return findCertificate("", "", subject, encoded);
	}

	/**
	 * With both issuer and serial given, an entry matches on an equal issuer and a
	 * case-insensitive serial, and the last match wins. Otherwise, * takes the first entry and a
	 * subject equal by sameText ends the scan at once. A case-insensitive substring match is kept
	 * only if nothing matched before, and an entry whose encoding equals encoded replaces any
	 * earlier choice. Example: for subject CN=alpha with entries CN=alpha,O=x then CN=alpha, the
	 * first is held as a substring match, and the second is an equal subject, so it wins.
	 */
	protected CertificateInfo findCertificate(String issuer, String serialNumber, String subject, byte[] encoded)
	{
		CertificateEntry found = null;
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)this.entries.get(i);
			if ((issuer.length() > 0) && (serialNumber.length() > 0))
			{
				String entryIssuer = getIssuerName(entry.certificate);
				String entrySerial = getSerialNumber(entry.certificate);
				if ((entryIssuer.equals(issuer)) && (entrySerial.toUpperCase().equals(serialNumber.toUpperCase())))
					found = entry;
			}
			else
			{
				String entrySubject = getSubjectName(entry.certificate);
				if (subject.equals("*"))
				{
					found = entry;
					break;
				}
				if (StringUtil.sameText(entrySubject, subject))
				{
					found = entry;
					break;
				}
				if ((found == null) && (entrySubject.toLowerCase().indexOf(subject.toLowerCase()) > -1))
					found = entry;
				if (StringUtil.bytesEqual(encoded, getEncoded(entry.certificate)))
					found = entry;
			}
		}
		CertificateInfo info = new CertificateInfo();
		// A loaded public key takes precedence over any matched certificate. The info then carries
		// the key bytes, an algorithm taken from the key type, and fingerprints of the decoded key
		// rather than of a certificate.
		if ((this.publicKeyBytes != null) && (this.publicKeyBytes.length > 0))
		{
			info.setEncoded(this.publicKeyBytes);
			if (getKeyType() == 1)
				info.setKeyAlgorithm("RSA");
			else if (getKeyType() == 2)
				info.setKeyAlgorithm("DSA");
			else if (getKeyType() == 3)
				info.setKeyAlgorithm("ECC");
			byte[] keyData = EMPTY_BYTES;
			// publicKeyBytes holds either a whole PEM block or bare base64 from SSH2 input, so the
			// fingerprint source is decoded to match.
			if (!CryptoUtil.PEM_BLOCK.match(StringUtil.asText(this.publicKeyBytes)).find())
				keyData = CryptoUtil.decodeBase64(this.publicKeyBytes);
			else
				keyData = CryptoUtil.decodePem(this.publicKeyBytes);
			info.setMd5Fingerprint(CryptoUtil.digest("MD5", keyData));
			info.setSha1Fingerprint(CryptoUtil.digest("SHA1", keyData));
			info.setSha256Fingerprint(CryptoUtil.digest("SHA256", keyData));
			if (this.key != null)
				info.setKeyData(this.key.getKeyData());
		}
		else if (found != null)
		{
			// The subject is stored in alias as well as returned in the info.
			this.alias = getSubjectName(found.certificate);
			byte[] encodedCertificate = getEncoded(found.certificate);
			info.setEncoded(encodedCertificate);
			info.setValidFrom(getNotBefore(found.certificate));
			info.setValidTo(getNotAfter(found.certificate));
			info.setKeyUsage(getKeyUsage(found.certificate));
			info.setIssuer(getIssuerName(found.certificate));
			info.setAlias(found.alias);
			info.setKeyAlgorithm(getKeyAlgorithm(found.certificate));
			info.setKeySize(getKeySize(found.certificate));
			info.setSerialNumber(getSerialNumber(found.certificate));
			info.setSignatureAlgorithm(getSignatureAlgorithm(found.certificate));
			info.setSubject(this.alias);
			info.setMd5Fingerprint(CryptoUtil.digest("MD5", encodedCertificate));
			info.setSha1Fingerprint(CryptoUtil.digest("SHA1", encodedCertificate));
			info.setSha256Fingerprint(CryptoUtil.digest("SHA256", encodedCertificate));
			info.setVersion(getVersion(found.certificate));
			info.setLabel(found.label);
			info.setGenerated(found.generated);
		}
		else if (this.key == null)
			throw new MimeException(272, "Cannot find specified certificate.");
		// Recorded for getX509Certificate, which returns null until a lookup has found a certificate.
		this.certificateBytes = (found != null) ? getEncoded(found.certificate) : EMPTY_BYTES;
		return info;
	}

	public void setPassword(String password)
	{
		throw new MimeException(702, "Not implemented.");
	}

	protected byte[] getEncoded(CertificateHolder holder)
	{
		return StringUtil.copyBytes(holder.getEncoded());
	}

	/**
	 * The time tag tells CryptoUtil.toDate how to read the text, and the result is formatted as
	 * dd-MMM-yyyy HH:mm:ss; getNotAfter works the same way.
	 */
	protected String getNotBefore(CertificateHolder holder)
	{
		return DateUtil.format(CryptoUtil.toDate(holder.cert.tbs.validity.notBefore.text, holder.cert.tbs.validity.notBefore.tag), "dd-MMM-yyyy HH:mm:ss");
	}

	protected String getNotAfter(CertificateHolder holder)
	{
		return DateUtil.format(CryptoUtil.toDate(holder.cert.tbs.validity.notAfter.text, holder.cert.tbs.validity.notAfter.tag), "dd-MMM-yyyy HH:mm:ss");
	}

	/**
	 * Without a key usage extension an empty vector is returned rather than null.
	 */
	protected Vector getKeyUsage(CertificateHolder holder)
	{
		if (holder.cert.tbs.keyUsageExtension.present)
		{
			KeyUsage keyUsage = new KeyUsage();
			keyUsage.decode(holder.cert.tbs.keyUsageExtension.value);
			return CryptoUtil.keyUsageNames(keyUsage);
		}
		return new Vector();
	}

	protected String getIssuerName(CertificateHolder holder)
	{
		return CryptoUtil.nameToString(holder.cert.tbs.issuer.name);
	}

	protected static String getPublicKeyHex(CertificateHolder holder)
	{
		return CryptoUtil.describePublicKey(holder.cert.tbs.publicKeyInfo);
	}

	protected String getKeyAlgorithm(CertificateHolder holder)
	{
		return CryptoUtil.publicKeyAlgorithm(holder.cert.tbs.publicKeyInfo);
	}

	protected int getKeySize(CertificateHolder holder)
	{
		return CryptoUtil.publicKeySize(holder.cert.tbs.publicKeyInfo);
	}

	/**
	 * The value is read as unsigned, and the padding goes by byte count, so leading zero bytes
	 * survive. Example: bytes 00 0A give the value 10, hex A, padded to four digits as 000A.
	 */
	protected String getSerialNumber(CertificateHolder holder)
	{
		byte[] serialBytes = holder.cert.tbs.serialNumber.bytes;
		String serial = new BigInteger(1, serialBytes).toString(16).toUpperCase();
		// pad to two hex digits per byte
		for (int length = serial.length(); length < serialBytes.length * 2; length++)
			serial = "0" + serial;
		return serial;
	}

	protected String getSignatureAlgorithm(CertificateHolder holder)
	{
		return CryptoUtil.algorithmName(holder.cert.signatureAlgorithm.algorithm.oid);
	}

	protected static String getSubjectName(CertificateHolder holder)
	{
		return CryptoUtil.nameToString(holder.cert.tbs.subject.name);
	}

	/**
	 * The stored version integer counts from zero, so 0 to 2 become V1 to V3; any other value
	 * gives the empty string.
	 */
	protected String getVersion(CertificateHolder holder)
	{
		switch (((AsnInteger)holder.cert.tbs.version.value).intValue)
		{
		case 0:
			return "V1";
		case 1:
			return "V2";
		case 2:
			return "V3";
		}
		return "";
	}

	/**
	 * Alias and password are ignored, since the store holds at most one key.
	 */
	public PrivateKey getPrivateKey(String alias, String password)
	{
		if (this.key != null)
			return this.key.getPrivateKey();
		return null;
	}

	/**
	 * A loaded key wins over certificates. Among entries, * and exact subject matches keep the
	 * last matching entry, a substring match is kept only when none matched yet, and an equal
	 * encoding overrides. Unlike findCertificate, matching here is case-sensitive and never stops
	 * early.
	 */
	public PublicKey getPublicKey(String subject, byte[] encoded)
	{
		if (this.key != null)
			return this.key.getPublicKey();
		CertificateEntry found = null;
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)this.entries.get(i);
			if (subject.equals("*"))
				found = entry;
			else if (getSubjectName(entry.certificate).equals(subject))
				found = entry;
			else if ((found == null) && (getSubjectName(entry.certificate).indexOf(subject) > -1))
				found = entry;
			if (StringUtil.bytesEqual(encoded, getEncoded(entry.certificate)))
				found = entry;
		}
		if (found == null)
			return null;
		return toPublicKey(found.certificate);
	}

	protected PublicKey toPublicKey(CertificateHolder holder)
	{
		if (holder == null)
			return null;
		return CryptoUtil.toPublicKey(holder.cert.tbs.publicKeyInfo);
	}

	/**
	 * Prefers a matching certificate's key over the loaded key, the reverse of getPublicKey. The
	 * encoded key is wrapped in PEM with a label chosen by the algorithm, and any other algorithm
	 * returns the raw encoded bytes as text.
	 */
	public String exportPublicKey(String subject, byte[] encoded)
	{
		CertificateEntry found = null;
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)this.entries.get(i);
			if (subject.equals("*"))
				found = entry;
			else if (getSubjectName(entry.certificate).equals(subject))
				found = entry;
			else if ((found == null) && (getSubjectName(entry.certificate).indexOf(subject) > -1))
				found = entry;
			if (StringUtil.bytesEqual(encoded, getEncoded(entry.certificate)))
				found = entry;
		}
		byte[] keyData = EMPTY_BYTES;
		PublicKey publicKey = null;
		String algorithm = "";
		if ((found != null) && (found.certificate != null))
		{
			publicKey = toPublicKey(found.certificate);
			algorithm = getKeyAlgorithm(found.certificate);
		}
		else if (this.key != null)
		{
			publicKey = this.key.getPublicKey();
			if (this.key.getKeyType() == 1)
				algorithm = "RSA";
			else if (this.key.getKeyType() == 2)
				algorithm = "DSA";
			else if (this.key.getKeyType() == 3)
				algorithm = "ECC";
		}
		if (publicKey != null)
			keyData = publicKey.getEncoded();
		if (algorithm.equals("RSA"))
			keyData = StringUtil.toPem(keyData, "RSA PUBLIC KEY");
		else if (algorithm.equals("DSA"))
			keyData = StringUtil.toPem(keyData, "DSA PUBLIC KEY");
		else if (algorithm.equals("ECC"))
			keyData = StringUtil.toPem(keyData, "EC PUBLIC KEY");
		return StringUtil.toText(keyData);
	}

	/**
	 * Only key types 1 and 2 get a PEM wrapper, with the RSA or DSA private label; other types
	 * come back as their encoded bytes as text. Having no key gives null, and so does any
	 * exception.
	 */
	public String exportPrivateKey(String alias, String password)
	{
		try
		{
			if (this.key == null)
				return null;
			PrivateKey privateKey = this.key.getPrivateKey();
			byte[] keyData = EMPTY_BYTES;
			if (privateKey != null)
				keyData = privateKey.getEncoded();
			switch (getKeyType())
			{
			case 1:
				keyData = StringUtil.toPem(keyData, "RSA PRIVATE KEY");
				break;
			case 2:
				keyData = StringUtil.toPem(keyData, "DSA PRIVATE KEY");
			}
			return StringUtil.toText(keyData);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * An exception from getPrivateKey counts as having no private key.
	 */
	public boolean hasPrivateKey(String alias)
	{
		try
		{
			if (this.key == null)
				return false;
			return this.key.getPrivateKey() != null;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public String getDefaultAlias(String alias)
	{
		return "";
	}

	/**
	 * Without a key, -1 means certificates only and 0 means an empty store. Otherwise the key's
	 * own type is returned, which the code elsewhere maps 1, 2 and 3 to RSA, DSA and ECC.
	 */
	public int getKeyType()
	{
		if (this.key == null)
		{
			if (this.entries.size() > 0)
				return -1;
			return 0;
		}
		return this.key.getKeyType();
	}

	/**
	 * Takes the last entry whose alias equals the argument, or else the first entry, PEM-encodes
	 * it, and appends its issuers through addChainCertificates. An empty store gives an empty
	 * array.
	 */
	public EncodedCertificate[] getCertificateChain(String alias)
	{
		Vector chain = new Vector();
		CertificateHolder holder = null;
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)this.entries.get(i);
			if (entry.alias.equals(alias))
				holder = entry.certificate;
		}
		if ((holder == null) && (this.entries.size() > 0))
			holder = ((CertificateEntry)this.entries.get(0)).certificate;
		if (holder != null)
		{
			chain.add(new EncodedCertificate(StringUtil.toPem(getEncoded(holder), "CERTIFICATE")));
			addChainCertificates(holder, chain);
		}
		return (EncodedCertificate[])chain.toArray(new EncodedCertificate[0]);
	}

	/**
	 * Stops at a certificate whose subject equals its issuer. Otherwise the first entry whose
	 * subject is the issuer and that isSignedBy confirms is appended and followed recursively. A
	 * CryptoException from the check moves on to the next candidate, and the chain ends when no
	 * issuer is confirmed.
	 */
	private void addChainCertificates(CertificateHolder holder, Vector chain)
	{
		String subject = getSubjectName(holder);
		String issuer = getIssuerName(holder);
		if (subject.equals(issuer))
			return;
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)this.entries.get(i);
			if (issuer.equals(getSubjectName(entry.certificate)))
			{
				EncodedCertificate issuerCertificate = new EncodedCertificate(StringUtil.toPem(getEncoded(entry.certificate), "CERTIFICATE"));
				try
				{
					if (CryptoUtil.isSignedBy(holder.cert, issuerCertificate))
					{
						chain.add(issuerCertificate);
						addChainCertificates(entry.certificate, chain);
						return;
					}
				}
				catch (CryptoException e)
				{
				}
			}
		}
	}

	/**
	 * Reports every entry, generated ones included, as PEM with its subject, issuer and serial,
	 * passing false as the last argument each time.
	 */
	public void listCertificates(CertificateSink sink)
		throws Exception
	{
		for (int i = 0; i < this.entries.size(); i++)
		{
			CertificateHolder holder = ((CertificateEntry)this.entries.get(i)).certificate;
			sink.add(StringUtil.toPem(getEncoded(holder), "CERTIFICATE"), getSubjectName(holder), getIssuerName(holder), getSerialNumber(holder), false);
		}
	}

	/**
	 * Uses the same selection as getCertificateChain, with each PEM certificate converted to an
	 * X509Certificate in chain order.
	 */
	public Certificate[] getCertificates(String alias)
	{
		EncodedCertificate[] chain = getCertificateChain(alias);
		Certificate[] certificates = new Certificate[chain.length];
		for (int i = 0; i < chain.length; i++)
			certificates[i] = CryptoUtil.toX509Certificate(chain[i].getBytes());
		return certificates;
	}

	public void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain)
	{
		throw new MimeException(702, "Functionality not available");
	}

	public void addKeyEntry(String alias, int keyType, int keySize, int validity, EncodedCertificate issuerCertificate, CertificateInfo info, Vector keyUsage, String signatureAlgorithm, int serialNumber, String password)
	{
		throw new MimeException(702, "Functionality not available");
	}

	public X509Certificate getX509Certificate()
	{
		if ((this.certificateBytes != null) && (this.certificateBytes.length > 0))
			return CryptoUtil.toX509Certificate(this.certificateBytes);
		return null;
	}

	public void setCertificate(X509Certificate certificate)
	{
		throw new MimeException(702, "Functionality not available");
	}
}

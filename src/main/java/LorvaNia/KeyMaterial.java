package LorvaNia;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECPointUtil;

/**
 * A public key, with its private key when there is one, of type 1 (RSA), 2 (DSA) or 3 (EC). Each
 * subclass reads one format in its constructor; data it cannot read gives the store's error.
 */
abstract class KeyMaterial
{
	private final int keyType;
	private final String provider;
	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;

	protected KeyMaterial(int keyType, String provider)
	{
		this.keyType = keyType;
		this.provider = provider;
	}

	public int getKeyType()
	{
		return this.keyType;
	}

	public PrivateKey getPrivateKey()
	{
		return this.privateKey;
	}

	public PublicKey getPublicKey()
	{
		return this.publicKey;
	}

	/** The public key as a SubjectPublicKeyInfo. */
	public byte[] getKeyData()
	{
		return this.publicKey.getEncoded();
	}

	interface Reader
	{
		void read() throws Exception;
	}

	protected void load(Reader reader)
	{
		try
		{
			reader.read();
		}
		catch (MimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MimeException(e, 271, "Cannot open certificate store: invalid key data: " + MimeException.describe(e));
		}
	}

	/** True for PKCS#8 and SubjectPublicKeyInfo data, whose algorithm is a SEQUENCE at index. */
	protected static boolean isKeyInfo(byte[] data, int index)
	{
		return ASN1Sequence.getInstance(data).getObjectAt(index) instanceof ASN1Sequence;
	}

	private KeyFactory factory() throws GeneralSecurityException
	{
		String algorithm = (this.keyType == 1) ? "RSA" : ((this.keyType == 2) ? "DSA" : "EC");
		if (StringUtils.isEmpty(this.provider))
			return KeyFactory.getInstance(algorithm);
		return KeyFactory.getInstance(algorithm, this.provider);
	}

	protected void setPublicKey(byte[] keyInfo) throws GeneralSecurityException
	{
		this.publicKey = factory().generatePublic(new X509EncodedKeySpec(keyInfo));
	}

	/** From PKCS#8 data; the public key is worked out from the private one. */
	protected void setPrivateKey(byte[] keyInfo) throws GeneralSecurityException
	{
		setPrivateKey(factory().generatePrivate(new PKCS8EncodedKeySpec(keyInfo)));
	}

	private void setPrivateKey(PrivateKey key) throws GeneralSecurityException
	{
		this.privateKey = key;
		if (key instanceof RSAPrivateCrtKey)
			this.publicKey = factory().generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKey)key).getModulus(), ((RSAPrivateCrtKey)key).getPublicExponent()));
		else if (key instanceof DSAPrivateKey)
		{
			DSAParams params = ((DSAPrivateKey)key).getParams();
			this.publicKey = factory().generatePublic(new DSAPublicKeySpec(params.getG().modPow(((DSAPrivateKey)key).getX(), params.getP()), params.getP(), params.getQ(), params.getG()));
		}
		else if (key instanceof ECPrivateKey)
		{
			ECParameterSpec params = ((ECPrivateKey)key).getParams();
			this.publicKey = factory().generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(EC5Util.convertSpec(params).getG().multiply(((ECPrivateKey)key).getS()).normalize()), params));
		}
	}

	/** privateExponent may be null for a public key alone. */
	protected void setRsa(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) throws GeneralSecurityException
	{
		this.publicKey = factory().generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		if (privateExponent != null)
			this.privateKey = factory().generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
	}

	/** x may be null for a public key alone. */
	protected void setDsa(BigInteger p, BigInteger q, BigInteger g, BigInteger y, BigInteger x) throws GeneralSecurityException
	{
		this.publicKey = factory().generatePublic(new DSAPublicKeySpec(y, p, q, g));
		if (x != null)
			this.privateKey = factory().generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
	}

	/**
	 * curve is an SSH curve name such as "nistp256". Either the public point or the private value
	 * is given; the public key is worked out from the private value.
	 */
	protected void setEc(String curve, byte[] point, BigInteger privateValue) throws GeneralSecurityException
	{
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp" + curve.substring(5) + "r1"));
		ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
		if (privateValue != null)
			setPrivateKey(factory().generatePrivate(new ECPrivateKeySpec(privateValue, spec)));
		else
			this.publicKey = factory().generatePublic(new ECPublicKeySpec(ECPointUtil.decodePoint(spec.getCurve(), point), spec));
	}
}

package LorvaNia;

import java.math.BigInteger;

/**
 * An INTEGER: its content bytes and, for small values, its int value.
 */
class AsnInteger extends TaggedValue {
	int intValue = 0;
	byte[] bytes = new byte[0];

	public AsnInteger() {
		tag = 2;
	}

	@Override
	protected void readValue() {
		bytes = data;
		intValue = new BigInteger(data).intValue();
	}
}

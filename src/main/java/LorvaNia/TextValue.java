/*
 * Holds text as a primitive tagged value that starts with the UTC-time tag, writing the text as
 * bytes and reading bytes back.
 */
package LorvaNia;

import org.bouncycastle.asn1.BERTags;

class TextValue extends TaggedValue {
	public TextValue() {
		super();
		tag = BERTags.UTC_TIME;
		setConstructed(false);
	}

	@Override
	public void writeTo(ValueWriter writer) throws MimeException {
		writer.write(StringUtil.stringToBytes(text), tag);
	}

	@Override
	protected void readValue() {
		text = StringUtil.bytesToString(data);
		// After a read the value keeps the tag it was read with, not UTC_TIME.
		tag = sourceTag;
	}

	String text = "";

}

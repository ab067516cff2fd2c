/*
 * Checks the DER element decoder. It rejects an element whose tag differs from the one set, and it
 * runs the completion hook even for an element with no content. It also resumes an element whose
 * content arrived only in part, and it reads and rewrites a text value byte for byte.
 */
package LorvaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DerDecoderTest {
	@Test
	public void zeroLengthElementWithWrongTagIsRejected() {
		DerDecoder decoder = new DerDecoder();
		decoder.setTag(2);
		try {
			decoder.decodeFully(new byte[] {5, 0});
			fail();
		} catch (DecodeException e) {
		}
	}

	@Test
	public void zeroLengthElementIsFinishedWithItsCompletionStep() {
		final boolean[] done = {false};
		DerDecoder decoder = new DerDecoder() { protected void onFinished() { done[0] = true; } };
		decoder.decodeFully(new byte[] {5, 0});
		assertTrue(done[0]);
	}

	@Test
	public void partialElementIsFinishedByALongerBuffer() {
		DerDecoder decoder = new DerDecoder();
		decoder.setTag(4);
		// The two header bytes are read, but only two of the three content bytes are there. The
		// offset stops after the header, and the element stays unfinished. The next call resumes
		// from that offset over the longer buffer and ends at 5.
		int offset = decoder.decodeFrom(new byte[] {4, 3, 1, 2}, 0);
		assertEquals(2, offset);
		assertFalse(decoder.finished);
		assertEquals(5, decoder.decodeFrom(new byte[] {4, 3, 1, 2, 3}, offset));
		assertTrue(decoder.finished);
		assertArrayEquals(new byte[] {1, 2, 3}, decoder.content);
	}

	@Test
	public void textValueKeepsTheTagItRead() {
		byte[] generalizedTime = {24, 15, '2', '0', '5', '0', '0', '1', '0', '1', '0', '0', '0', '0', '0', '0', 'Z'};
		TextValue value = new TextValue();
		value.read(generalizedTime);
		assertEquals("20500101000000Z", value.text);
		ValueWriter writer = new ValueWriter();
		value.writeTo(writer);
		assertArrayEquals(generalizedTime, writer.toByteArray());
	}
}

/*
 * Decodes and encodes MIME messages through one message object whose bytes buffer does double
 * duty. It holds raw data before loadFromBytes and the result after saveToBytes, and it holds a
 * file path for loadFromFile and saveToFile. Tests load a fixed two-part sample, build a message
 * with a base64 part and a quoted-printable part, and check that each way of saving decodes back.
 * Further tests check the rules for listeners, boundaries, quoted-printable, header folding,
 * encoded words, the version header and configuration names.
 */
package LorvaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MimeMessageTest {

	/**
	 * Two parts follow a preamble: a base64 body split across lines, and a quoted-printable
	 * attachment whose soft line break joins soft and break.
	 */
	private static final String MESSAGE =
		"Content-Type: multipart/mixed; boundary=\"XyZ\"\r\n" +
		"MIME-Version: 1.0\r\n" +
		"\r\n" +
		"This is the preamble.\r\n" +
		"--XyZ\r\n" +
		"Content-Type: text/plain; charset=utf-8\r\n" +
		"Content-Transfer-Encoding: base64\r\n" +
		"\r\n" +
		"SGVsbG8sIHdvcmxk\r\nIQ==\r\n" +
		"--XyZ\r\n" +
		"Content-Type: text/plain\r\n" +
		"Content-Transfer-Encoding: quoted-printable\r\n" +
		"Content-Disposition: attachment; filename=\"notes.txt\"\r\n" +
		"\r\n" +
		"caf=C3=A9 =3D 1, soft=\r\n break\r\n" +
		"--XyZ--\r\n";

	/**
	 * The raw data is set before loading, because loading reads the message from the bytes buffer.
	 */
	private static MimeMessage loadBytes(byte[] data) {
		MimeMessage message = new MimeMessageDefault();
		message.setBytes(data);
		message.loadFromBytes();
		return message;
	}

	private static String text(byte[] data) {
		return StringUtil.fromBytes(data);
	}

	/**
	 * Returns null when the part has no header of that name, otherwise the header's value.
	 */
	private static String header(MimePart part, String name) {
		HeaderField field = HeaderUtil.find(part.getHeaders(), name);
		return field == null ? null : field.getValue();
	}

	/**
	 * Checks the parsed sample whichever way it was loaded. The boundary comes unquoted from the
	 * Content-Type, the base64 text decodes across its line break, and the quoted-printable part
	 * turns escapes back into UTF-8 text.
	 */
	private static void assertSampleParts(MimeMessage message) {
		assertEquals("multipart/mixed", message.getContentType());
		assertEquals("XyZ", message.getBoundary());
		assertEquals(2, message.getParts().size());
		assertEquals("utf-8", message.getPart(0).getCharset());
		assertEquals("Hello, world!", text(message.getPartBytes(0)));
		assertEquals("notes.txt", message.getPart(1).getFilename());
		assertEquals("café = 1, soft break", text(message.getPartBytes(1)));
	}

	/** A message built of a base64 part and a quoted-printable part, written with its headers. */
	private static MimeMessage buildMessage() {
		MimeMessage message = new MimeMessageDefault();
		// IncludeHeaders makes saving write the message headers too, so the saved text carries the
		// Content-Type and boundary that loading it back needs.
		message.config("IncludeHeaders=true");
		message.setBoundary("b0undary");
		message.addPart(new MimePart(false, message));
		message.addPart(new MimePart(false, message));
		message.setPartContentType(0, "application/octet-stream");
		// Encoding 2 writes base64 and encoding 1 writes quoted-printable, as the saved text in
		// the encoding test shows.
		message.setPartEncoding(0, 2);
		message.setPartDisposition(0, "form-data; name=\"file\"");
		// The name is written as a filename parameter added to the disposition.
		message.setPartName(0, "data.bin");
		// Zero, 0xFF, a CRLF and a double dash check that binary content survives base64 and is
		// never taken for a boundary.
		message.setPartBytes(0, new byte[] { 0, 1, (byte)0xFF, 13, 10, '-', '-' });
		message.setPartContentType(1, "text/plain");
		message.setPartEncoding(1, 1);
		// The non-ASCII letter, the equals sign and the trailing space all need quoted-printable
		// escapes.
		message.setPartBytes(1, StringUtil.toBytes("naïve = true\r\nline two "));
		return message;
	}

	private static void assertBuiltParts(MimeMessage decoded) {
		assertEquals("b0undary", decoded.getBoundary());
		assertEquals(2, decoded.getParts().size());
		assertArrayEquals(new byte[] { 0, 1, (byte)0xFF, 13, 10, '-', '-' }, decoded.getPartBytes(0));
		assertEquals("data.bin", decoded.getPart(0).getFilename());
		assertEquals("application/octet-stream", decoded.getPart(0).getContentType());
		assertEquals("form-data; name=\"file\"; filename=\"data.bin\"", header(decoded.getPart(0), "Content-Disposition"));
		assertEquals("naïve = true\r\nline two ", text(decoded.getPartBytes(1)));
	}

	@Test
	public void decodesFromBytesFromAFileAndFromAStreamLeavingItsPosition() throws Exception {
		MimeMessage message = loadBytes(StringUtil.toBytes(MESSAGE));
		assertSampleParts(message);
		// Top-level headers stay on the message, and after loading the bytes buffer holds only the
		// preamble.
		assertEquals("1.0", HeaderUtil.find(message.getHeaders(), "MIME-Version").getValue());
		assertEquals("This is the preamble.\r\n", text(message.getBytes()));

		File file = File.createTempFile("mime", ".eml");
		file.deleteOnExit();
		Files.write(file.toPath(), StringUtil.toBytes(MESSAGE));
		message = new MimeMessageDefault();
		// For file loading, the bytes buffer holds the path instead of data.
		message.setBytes(StringUtil.toBytes(file.getPath()));
		message.loadFromFile();
		assertSampleParts(message);

		ByteArrayInputStream stream = new ByteArrayInputStream(StringUtil.toBytes(MESSAGE));
		message = new MimeMessageDefault();
		message.loadFromStream(stream);
		assertSampleParts(message);
		// The stream still reports all its bytes as available, so loading leaves its read position
		// where it was.
		assertEquals(StringUtil.toBytes(MESSAGE).length, stream.available());
	}

	@Test
	public void encodesToBytesToAFileAndToAStreamThatDecodeBack() throws Exception {
		MimeMessage message = buildMessage();
		message.saveToBytes();
		byte[] saved = message.getBytes();
		String savedText = StringUtil.fromBytes(saved);
		// The base64 part ends right before the next boundary, and the trailing space becomes =20
		// before the line break.
		assertTrue(savedText.contains("filename=\"data.bin\"\r\n\r\nAAH/DQotLQ==\r\n--b0undary\r\n"));
		assertTrue(savedText.contains("na=C3=AFve =3D true\r\nline two=20\r\n--b0undary--\r\n"));
		assertBuiltParts(loadBytes(saved));

		File file = File.createTempFile("mime", ".eml");
		file.deleteOnExit();
		message = buildMessage();
		message.setBytes(StringUtil.toBytes(file.getPath()));
		message.saveToFile();
		MimeMessage decoded = new MimeMessageDefault();
		decoded.setBytes(StringUtil.toBytes(file.getPath()));
		decoded.loadFromFile();
		assertBuiltParts(decoded);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		buildMessage().saveToStream(out);
		assertBuiltParts(loadBytes(out.toByteArray()));
	}

	@Test
	public void contentBufferCollectsBytesAndComparesWithText() {
		ContentBuffer buffer = new ContentBuffer();
		// An empty buffer counts as equal to null.
		assertTrue(buffer.contentEquals(null));
		for (byte b : StringUtil.toBytes("é!"))
			buffer.writeByte(b);
		assertArrayEquals(StringUtil.toBytes("é!"), buffer.getBytes());
		// equals compares against the bytes of the text, so the accented letter matters.
		assertTrue(buffer.equals("é!"));
		assertFalse(buffer.equals("e!"));
	}

	// rules

	@Test
	public void listenerGetsEachPartsHeadersUnderItsOwnIndex() {
		final List<String> seen = new ArrayList<String>();
		MessageListener listener = new MessageListener() {
			// Top-level headers come with index -1, and each part's headers come with its position
			// from 0, in the order they appear.
			public void onPartHeader(int partIndex, String name, byte[] value) {
				seen.add(partIndex + " " + name);
			}
			public void onProgress(int percentDone) {
			}
		};
		MimeMessage message = new MimeMessage(listener, new Object());
		message.setBytes(StringUtil.toBytes(MESSAGE));
		message.loadFromBytes();
		assertEquals("[-1 Content-Type, -1 MIME-Version, 0 Content-Type, 0 Content-Transfer-Encoding, "
			+ "1 Content-Type, 1 Content-Transfer-Encoding, 1 Content-Disposition]", seen.toString());
	}

	@Test
	public void removingPartsFromPastTheLastLeavesThePartsAsTheyAre() {
		MimeMessage message = buildMessage();
		// An index past the last part removes nothing, so both parts still save and load back.
		message.removePartsFrom(5);
		message.saveToBytes();
		assertBuiltParts(loadBytes(message.getBytes()));
	}

	@Test
	public void contentIdAndDescriptionGoToTheirOwnHeaders() {
		MimeMessage message = new MimeMessageDefault();
		message.addPart(new MimePart(false, message));
		message.setPartContentType(0, "text/plain");
		message.setPartContentId(0, "<part1@example>");
		message.setPartDescription(0, "The first part");
		MimePart part = message.getPart(0);
		assertEquals("text/plain", header(part, "Content-Type"));
		// A Content-Type with no charset parameter gives an empty charset.
		assertEquals("", part.getCharset());
		assertEquals("<part1@example>", header(part, "Content-ID"));
		assertEquals("The first part", header(part, "Content-Description"));
	}

	@Test
	public void missingClosingBoundaryFailsUnlessAllowed() {
		// The second part never reaches a closing boundary.
		String truncated = "Content-Type: multipart/mixed; boundary=XyZ\r\n\r\n--XyZ\r\n\r\nfirst\r\n--XyZ\r\n\r\ncut off";
		try {
			loadBytes(StringUtil.toBytes(truncated));
			fail();
		} catch (MimeException e) {
		}
		MimeMessage message = new MimeMessageDefault();
		// When a missing boundary is allowed, the last part runs to the end of the data.
		message.setAllowMissingBoundary(true);
		message.setBytes(StringUtil.toBytes(truncated));
		message.loadFromBytes();
		assertEquals(2, message.getParts().size());
		assertEquals("first", text(message.getPartBytes(0)));
		assertEquals("cut off", text(message.getPartBytes(1)));
	}

	@Test
	public void withoutBoundaryTheBodyIsTheOnlyPart() {
		// Without a boundary parameter the body is one part, and a line starting with two dashes
		// stays in it.
		MimeMessage message = loadBytes(StringUtil.toBytes("Content-Type: text/plain\r\n\r\n--not a boundary\r\n"));
		assertEquals(1, message.getParts().size());
		assertEquals("--not a boundary\r\n", text(message.getPartBytes(0)));
	}

	@Test
	public void defaultBoundaryIsMadeAndQuotedUnlessAskedNotTo() {
		MimeMessage message = new MimeMessageDefault();
		message.config("IncludeHeaders=true");
		message.config("DontQuoteBoundary=true");
		message.addPart(new MimePart(false, message));
		// No boundary was set, so saving makes one of boundary followed by digits.
		// DontQuoteBoundary leaves it bare in the Content-Type, which is written after
		// MIME-Version.
		message.saveToBytes();
		String boundary = message.getBoundary();
		assertTrue(boundary.matches("boundary[0-9]+"));
		assertTrue(text(message.getBytes()).startsWith("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=" + boundary + "\r\n"));
	}

	@Test
	public void invalidQuotedPrintableFailsUnlessIgnored() {
		String message = "Content-Type: multipart/mixed; boundary=XyZ\r\n\r\n--XyZ\r\n"
			+ "Content-Transfer-Encoding: quoted-printable\r\n\r\n100=% sure\r\n--XyZ--\r\n";
		try {
			// An equals sign followed by %, not two hex digits, is invalid. With
			// IgnoreInvalidQPEncoding the text is kept as written.
			loadBytes(StringUtil.toBytes(message)).getPartBytes(0);
			fail();
		} catch (MimeException e) {
		}
		MimeMessage lenient = new MimeMessageDefault();
		lenient.config("IgnoreInvalidQPEncoding=true");
		lenient.setBytes(StringUtil.toBytes(message));
		lenient.loadFromBytes();
		assertEquals("100=% sure", text(lenient.getPartBytes(0)));
	}

	@Test
	public void quotedPrintableBreaksLongLines() {
		MimeMessage message = new MimeMessageDefault();
		message.setBoundary("B");
		message.addPart(new MimePart(false, message));
		// A 100-character line has to be broken with soft line breaks, an equals sign before CRLF,
		// so that no line passes 76 characters.
		message.setPartEncoding(0, 1);
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < 100; i++)
			line.append('x');
		message.setPartBytes(0, StringUtil.toBytes(line.toString()));
		message.saveToBytes();
		String saved = text(message.getBytes());
		for (String l : saved.split("\r\n"))
			assertTrue(l.length() <= 76);
		assertTrue(saved.contains("=\r\n"));
	}

	@Test
	public void longHeadersAreFoldedAndUnfolded() {
		MimeMessage message = new MimeMessageDefault();
		message.config("IncludeHeaders=true");
		message.setBoundary("B");
		message.addPart(new MimePart(false, message));
		String description = "a description that is long enough to need folding when it is written out as a header";
		message.setPartDescription(0, description);
		message.saveToBytes();
		byte[] saved = message.getBytes();
		// Folding breaks at a space before 70 characters and starts the continuation with that
		// space, and loading unfolds it back to the original value. With FoldHeaders=false, the
		// same message saves the header on one line.
		assertTrue(text(saved).contains("Content-Description: a description that is long enough to need folding\r\n when"));
		for (String l : text(saved).split("\r\n"))
			assertTrue(l.length() <= 70);
		assertEquals(description, header(loadBytes(saved).getPart(0), "Content-Description"));

		message.config("FoldHeaders=false");
		message.saveToBytes();
		assertTrue(text(message.getBytes()).contains("Content-Description: " + description + "\r\n"));
	}

	@Test
	public void encodedWordsInHeadersAreDecoded() {
		MimeMessage message = loadBytes(StringUtil.toBytes("Content-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\n"
			+ "Content-Disposition: attachment; filename=\"=?UTF-8?B?w6l0w6k=?= =?ISO-8859-1?Q?_=E0_Paris?=.txt\"\r\n"
			+ "\r\nx\r\n--B--\r\n"));
		// Each encoded word is decoded by its own charset, and the Q word's underscore becomes a
		// space. The space between the two encoded words is dropped.
		assertEquals("été à Paris.txt", message.getPart(0).getFilename());
	}

	@Test
	public void requiredVersionHeaderMustBeOnePointZero() {
		MimeMessage message = new MimeMessageDefault();
		message.config("RequireVersionHeader=true");
		// A comment in parentheses after 1.0 is accepted, while version 2.0 fails.
		message.setBytes(StringUtil.toBytes("MIME-Version: 1.0 (made by hand)\r\nContent-Type: text/plain\r\n\r\nbody"));
		message.loadFromBytes();
		message.setBytes(StringUtil.toBytes("MIME-Version: 2.0\r\nContent-Type: text/plain\r\n\r\nbody"));
		try {
			message.loadFromBytes();
			fail();
		} catch (MimeException e) {
		}
	}

	@Test
	public void configNamesReachTheMessageThenItsBase() {
		MimeMessage message = new MimeMessageDefault();
		// Names match without regard to case, and a call with no equals sign returns the current
		// value.
		message.config("maxparts=1");
		assertEquals("1", message.config("MaxParts"));
		message.config("CharsetMode=1");
		assertEquals("1", message.config("charsetmode"));
	}
}

package LorvaNia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

/**
 * One part of a MimeMessage (or the message itself, as its root part): its headers, and its
 * content in memory or in a file. The setters keep the Content-Type,
 * Content-Disposition, Content-Transfer-Encoding, Content-ID and Content-Description headers in
 * step. A part parsed from a message is decoded from it when its bytes are first asked for.
 */
public class MimePart {
	/** The content (for the root: the message, or a file path; see MimeMessage). */
	public byte[] content = SecurityConfig.emptyBytes;
	/** Where the encoded content starts in the message parsed, and its length; -1 if not parsed. */
	public long startPosition = 0;
	public long contentLength = -1;

	private final boolean decodeToFile;
	private final MimeMessage message;
	private boolean decoded = false;
	private Vector headers = new Vector();
	private String mediaType = "";
	private String boundary = "";
	private String charset = "";
	private String disposition = "";
	private String filename = "";
	private int encoding = 0;
	private String filePath = "";

	/**
	 * @param decodeToFile true to decode parsed content into a temporary file, false to memory.
	 * @param message The message the part belongs to.
	 */
	public MimePart(boolean decodeToFile, MimeMessage message) {
		this.decodeToFile = decodeToFile;
		this.message = message;
	}

	public Vector getHeaders() {
		return headers;
	}

	/**
	 * Takes the headers parsed for this part, and the values of the headers it knows. Only the
	 * root takes the boundary parameter; in a part it stays in the content type.
	 * @param replace true to drop the headers the part had.
	 */
	public void applyHeaders(Vector list, boolean replace, boolean root) {
		if (replace)
			headers.clear();
		headers.addAll(list);
		for (int i = 0; i < list.size(); i++) {
			HeaderField header = (HeaderField)list.get(i);
			String value = header.getValue();
			String[] found = { "" };
			if (header.isNamed("Content-Type")) {
				if (root) {
					value = removeParam(value, "boundary", found);
					boundary = found[0];
					found[0] = "";
				}
				mediaType = removeParam(value, "charset", found);
				charset = found[0];
			} else if (header.isNamed("Content-Disposition")) {
				disposition = removeParam(value, "filename", found);
				filename = found[0];
				if (message.isSanitizeFilename())
					filename = filename.replaceAll(".*[/\\\\]", "").replaceAll("[:*?\"<>|]", "");
			} else if (header.isNamed("Content-Transfer-Encoding")) {
				encoding = value.equalsIgnoreCase("quoted-printable") ? 1 : value.equalsIgnoreCase("base64") ? 2 : 0;
			}
		}
	}

	public String getContentType() {
		return mediaType;
	}

	/** Takes a whole Content-Type value; its boundary and charset parameters, when given, too. */
	public void setContentType(String value) {
		String[] b = { boundary }, c = { charset };
		mediaType = removeParam(removeParam(value, "boundary", b), "charset", c);
		boundary = b[0];
		charset = c[0];
		updateContentType();
	}

	/** Sets the type, as it is, leaving boundary and charset. */
	public void setMediaType(String value) {
		mediaType = value;
		updateContentType();
	}

	public String getBoundary() {
		return boundary;
	}

	public void setBoundary(String value) {
		boundary = value;
		updateContentType();
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String value) {
		charset = value;
		updateContentType();
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String value) {
		filename = value == null ? "" : value;
		updateDisposition();
	}

	/** Sets the Content-Disposition without its filename parameter, e.g. "form-data; name=\"file\"". */
	public void setDisposition(String value) {
		disposition = value;
		updateDisposition();
	}

	/** 0: as it is (no header), 1: quoted-printable, 2: base64. */
	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int value) {
		encoding = value;
		setHeader("Content-Transfer-Encoding", value == 1 ? "quoted-printable" : value == 2 ? "base64" : "");
	}

	public void setContentId(String value) {
		setHeader("Content-ID", value);
	}

	public void setDescription(String value) {
		setHeader("Content-Description", value);
	}

	public String getFilePath() {
		return filePath;
	}

	/** The content is read from this file. */
	public void setFilePath(String value) {
		filePath = value == null ? "" : value;
		decoded = true;
	}

	/** No part here is given a stream of its own: the content is in its file or its bytes. */
	public InputStream getInputStream() {
		return null;
	}

	public byte[] getBytes() {
		if (contentLength >= 0 && !decoded) {
			decoded = true;
			message.readPartData(this, decodeToFile);
		}
		if (filePath.length() == 0)
			return content;
		try {
			return Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			throw new MimeException(e, 303, "Could not open file \"" + filePath + "\".");
		}
	}

	public void setBytes(byte[] value) {
		content = value == null ? SecurityConfig.emptyBytes : value;
		filePath = "";
		decoded = true;
	}

	/** The size of the content in bytes. */
	public int getSize() {
		return filePath.length() > 0 ? (int)new File(filePath).length() : getBytes().length;
	}

	private void updateContentType() {
		String value = mediaType;
		if (value.length() > 0 && boundary.length() > 0)
			value += "; boundary=" + (message.isDontQuoteBoundary() ? boundary : "\"" + boundary + "\"");
		if (value.length() > 0 && charset.length() > 0)
			value += "; charset=" + charset;
		setHeader("Content-Type", value);
	}

	private void updateDisposition() {
		String value = disposition;
		if (filename.length() > 0)
			value = (value.length() == 0 ? "attachment" : value) + "; filename=\"" + filename + "\"";
		setHeader("Content-Disposition", value);
	}

	// sets the header, adding it at the end if missing; an empty value removes it
	private void setHeader(String name, String value) {
		HeaderField header = HeaderUtil.find(headers, name);
		if (value.length() == 0)
			headers.remove(header);
		else if (header != null)
			header.setValue(value);
		else
			headers.add(new HeaderField(name, value));
	}

	/**
	 * Returns the header value without the named parameter, and puts the parameter's value, without
	 * quotes, in found[0] (left as it was when absent).
	 */
	private static String removeParam(String value, String name, String[] found) {
		StringBuilder rest = new StringBuilder();
		for (String p : value.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name))
				found[0] = p.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
			else if (p.trim().length() > 0)
				rest.append(rest.length() == 0 ? "" : "; ").append(p.trim());
		}
		return rest.toString();
	}
}

package LorvaNia;

public class ResultFilter implements CertificateCallback {
	private StringBuffer buffer = new StringBuffer();

	public ResultFilter(String idFilter, String nameFilter, String hostFilter, String hashFilter) {
		this.idFilter = idFilter;
		this.nameFilter = nameFilter;
		this.hostFilter = hostFilter;
		this.hashFilter = hashFilter;
	}

	public void clear() {
		buffer = new StringBuffer();
	}

	/**
	 * Records the arguments every time, then sets result[0] only when every non-empty filter
	 * matches its field. idFilter is compared with id, nameFilter with name, hostFilter with host,
	 * and hashFilter with the certificate hash. A result that is already true is left as is.
	 */
	public void accept(byte[] bytes, String id, String name, String host, boolean[] result) {
		this.data = bytes;
		this.idValue = id;
		this.nameValue = name;
		this.hostValue = host;

		if (result[0]) {
			return;
		}

		// Without any filter set, nothing is marked as matched
		if (nameFilter.length() == 0 && hostFilter.length() == 0 && idFilter.length() == 0
				&& hashFilter.length() == 0) {
			return;
		}

		if (idFilter.length() != 0 && !idFilter.equals(id)) {
			return;
		}

		if (nameFilter.length() != 0 && !nameFilter.equals(name)) {
			return;
		}

		if (hostFilter.length() != 0 && !hostFilter.equals(host)) {
			return;
		}

		if (hashFilter.length() != 0) {
			try {
				CertificateInfo certificate = new CertificateInfo(bytes);
				if (!hashFilter.equals(certificate.getHash())) {
					return;
				}
			} catch (MimeException ignored) {
				// A certificate that cannot be parsed never matches.
				return;
			}
		}

		result[0] = true;
	}

	public void appendLine(String line) {
		// Every line ends with CRLF whatever the platform.
		buffer.append(line + "\r\n");
	}

	private byte[] data;
	private String nameFilter = "";
	private String hostFilter = "";
	private String idFilter = "";
	private String hashFilter = "";
	private String nameValue = "";
	private String hostValue = "";
	private String idValue = "";
	private String label = "";
}

package LorvaNia;

/**
 * A MimeMessage with its own sync lock and no listener.
 */
public class MimeMessageBase extends MimeMessage {

	public MimeMessageBase() {
		super(null, new Object());
	}
}

package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * An error of a collector: a message id and a text whose {n} places take the arguments.
 */
public class CollectorException extends Exception {
	/**
	 * Kept apart from the message text so that getErrorMessages can name the Message by the id
	 * alone.
	 */
	private String id;

	/**
	 * @param id the message id
	 * @param text the text, in java.text.MessageFormat's form
	 * @param args the arguments of the text
	 */
	public CollectorException(String id, String text, Object[] args) {
		this(id, text, args, null);
	}

	/**
	 * @param id the message id
	 * @param text the text, in java.text.MessageFormat's form
	 * @param args the arguments of the text
	 * @param cause the exception that caused this one
	 */
	public CollectorException(String id, String text, Object[] args, Throwable cause) {
		// For example, id "HCVHC0012E", text "The {0} command exited with {1}" and args {"a.sh",
		// "2"} give "HCVHC0012E The a.sh command exited with 2". MessageFormat treats an
		// apostrophe in text as a quote, so a literal one must be written twice.
		super(id + " " + MessageFormat.format(text, args), cause);
		this.id = id;
	}

	/**
	 * @param id the message id
	 * @param catalog the message catalog; none ships, so the text given is the text
	 * @param text the text, in java.text.MessageFormat's form
	 * @param args the arguments of the text
	 */
	public CollectorException(String id, String catalog, String text, Object[] args) {
		// The catalog is ignored.
		this(id, text, args, null);
	}

	/**
	 * @param id the message id
	 * @param catalog the message catalog; none ships, so the text given is the text
	 * @param text the text, in java.text.MessageFormat's form
	 * @param args the arguments of the text
	 * @param cause the exception that caused this one
	 */
	public CollectorException(String id, String catalog, String text, Object[] args, Throwable cause) {
		this(id, text, args, cause);
	}

	/**
	 * @param ctx the collector that failed
	 * @return one message named by the id, whose one row holds the collector's class name and this message
	 */
	public Message[] getErrorMessages(CollectorV2 ctx) {
		Message message = new Message(id);
		message.getDataVector().addElement(new Object[] { ctx.getClass().getName(), getMessage() });
		return new Message[] { message };
	}

	/**
	 * @param ctx the collector that failed
	 * @param e the exception that the collector did not handle
	 * @return the HCVHC0000E error messages with the exception's own text
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 ctx, Exception e) {
		// The exception's text is passed as an argument, not as the pattern, so braces or
		// apostrophes in it stay as they are. A null text shows as "null".
		return new CollectorException("HCVHC0000E", "{0}", new Object[] { e.getMessage() }, e).getErrorMessages(ctx);
	}
}

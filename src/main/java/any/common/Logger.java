package any.common;

import com.ibm.jac.Message;

import java.io.PrintStream;

/**
 * Writes the log records of a collector or of the shared helpers, one line a record with its
 * level and the owner's class name, on standard error or, if asked, on standard output.
 */
public class Logger {
	/**
	 * The owner is null, so the records of this shared logger show "-" in place of a class name.
	 */
	private static Logger instance = new Logger(null);
	private Object owner;
	private boolean appendToStdout = false;

	/**
	 * @param owner the object whose records this logger writes, may be null
	 */
	public Logger(Object owner) {
		this.owner = owner;
	}

	/**
	 * @return the logger shared by the helpers that have no owner
	 */
	public static Logger getInstance() {
		return instance;
	}

	/**
	 * @param appendToStdout true to write on standard output instead of standard error
	 */
	public void setAppendToStdout(boolean appendToStdout) {
		this.appendToStdout = appendToStdout;
	}

	/**
	 * Writes a record at the DEBUG level.
	 * @param message the record
	 */
	public void debug(Object message) {
		write("DEBUG", message);
	}

	/**
	 * Writes a record at the INFO level.
	 * @param message the record
	 */
	public void info(Object message) {
		write("INFO", message);
	}

	/**
	 * Writes a record at the WARN level.
	 * @param message the record
	 */
	public void warn(Object message) {
		write("WARN", message);
	}

	/**
	 * Writes a record at the ERROR level.
	 * @param message the record
	 */
	public void error(Object message) {
		write("ERROR", message);
	}

	/**
	 * Writes that the owner collector has started.
	 */
	public void logCollectorEntryInformation() {
		info("Collector started");
	}

	/**
	 * Writes each message that a collector returns.
	 * @param messages the messages
	 */
	public void logResultMessages(Message[] messages) {
		// An empty array logs nothing. Each message is written through its toString.
		for (int i = 0; i < messages.length; i++) {
			info(messages[i]);
		}
	}

	private void write(String level, Object message) {
		// The stream is chosen on each write, so setAppendToStdout takes effect from the next
		// record.
		PrintStream out = appendToStdout ? System.out : System.err;
		// Gives lines like "WARN any.common.Foo: text". It uses the owner's runtime class, so a
		// subclass shows its own name. A null message prints as "null".
		out.println(level + " " + (owner != null ? owner.getClass().getName() : "-") + ": " + message);
	}
}

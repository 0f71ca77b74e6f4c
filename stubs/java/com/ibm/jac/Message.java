package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the compliance agent host's result message: a named table of rows. The host's
 * API is not served anywhere, so this holds only what the collectors here call.
 */
public class Message {
	private String name;
	private Vector dataVector = new Vector();

	/**
	 * @param name the name of the table or the message id
	 */
	public Message(String name) {
		this.name = name;
	}

	/**
	 * @return the rows, each an Object[]
	 */
	public Vector getDataVector() {
		return dataVector;
	}

	/**
	 * @return the name, then each row on a line of its own
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(name);
		for (int i = 0; i < dataVector.size(); i++) {
			sb.append(System.lineSeparator()).append(Arrays.asList((Object[]) dataVector.elementAt(i)));
		}
		return sb.toString();
	}
}

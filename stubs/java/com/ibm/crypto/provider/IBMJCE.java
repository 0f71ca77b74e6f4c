package com.ibm.crypto.provider;

import java.security.Provider;

/**
 * Stand-in for the host JVM's IBMJCE security provider: registered under its name, it offers no
 * services of its own, and the JDK's providers serve MD5 and the signature algorithms.
 */
public final class IBMJCE extends Provider {

	/**
	 * Creates the provider.
	 */
	public IBMJCE() {
		super("IBMJCE", "1.0", "Stand-in for the IBMJCE provider");
	}
}

package com.ibm.jac.client;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the compliance agent host's class loader, which the host loads each collector
 * through. The host's API is not served anywhere, so this holds only what the code here calls.
 */
public class CollectorClassLoader extends URLClassLoader {
	private String collectorClassName;

	/**
	 * @param collectorClassName the collector class this loader loads
	 * @param urls where the collector's classes and scripts are
	 * @param parent the parent class loader
	 */
	public CollectorClassLoader(String collectorClassName, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.collectorClassName = collectorClassName;
	}

	/**
	 * @return the collector class this loader loads
	 */
	public String getCollectorClassName() {
		return collectorClassName;
	}
}

package any.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Runs a script and parses its output: a line [name] opens a node, and each key=value line after
 * it adds a property to that node.
 */
public class PropertiesRuntimeParser {
	private ScriptRuntime runtime;
	/**
	 * Nodes are kept in output order, and every node of a repeated name is kept.
	 */
	private ArrayList nodes = new ArrayList();

	/**
	 * @param runtime the script to run
	 */
	public PropertiesRuntimeParser(ScriptRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Starts the script, reads its standard output to the end and waits for it to finish.
	 * @throws CollectorException when the script can't be run or exits non-zero
	 * @throws IOException when its output can't be read
	 */
	public void runAndParse() throws CollectorException, IOException {
		runtime.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(runtime.getProcess().getInputStream()));
		Node node = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// Trimming drops the \r of CRLF output and any surrounding blanks, so "[computer]\r"
			// is still a header.
			line = line.trim();
			// Only the first '=' splits, so "Name=a=b" gives key "Name" and value "a=b".
			int equals = line.indexOf('=');
			// The header test comes first, so "[a=b]" opens a node named "a=b" and does not set a
			// property.
			if (line.startsWith("[") && line.endsWith("]")) {
				node = new Node(line.substring(1, line.length() - 1));
				nodes.add(node);
			} else if (node != null && equals != -1) {
				node.properties.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
		// The output is read to the end before join, so the script never blocks on a full output
		// pipe while it is being waited for.
		reader.close();
		runtime.join();
		// Checked only after parsing, so a failing script's nodes are already in nodes when this
		// throws.
		if (runtime.getExitValue() != 0) {
			throw new CollectorException("HCVHC0012E", "The {0} command exited with {1}",
					new Object[] { runtime.runtimeFile.getName(), String.valueOf(runtime.getExitValue()) });
		}
	}

	/**
	 * @param name the name of the nodes
	 * @return the nodes of that name, in the order of the output
	 */
	public AbstractList getNodesWithName(String name) {
		ArrayList result = new ArrayList();
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			Node node = (Node) iter.next();
			// Names are compared case-sensitively.
			if (node.name.equals(name)) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * A node of the output: its name and its properties.
	 */
	public static class Node {
		private String name;
		private Hashtable properties = new Hashtable();

		Node(String name) {
			this.name = name;
		}

		/**
		 * @param key the property's name
		 * @return the property's value, or null where the node has none
		 */
		public String getProperty(String key) {
			return (String) properties.get(key);
		}
	}
}

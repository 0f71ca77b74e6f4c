/*
 * Runs small shell scripts through PropertiesRuntimeParser and checks the nodes it builds from
 * their output, and the error it throws when the script exits non-zero.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.AbstractList;

import org.junit.Test;

import win.any.InventoryExtensionV1;

public class PropertiesRuntimeParserTest {

	@Test
	public void parsesNodesInOrder() throws Exception {
		// The output covers each branch of the parser: a property before any header is dropped,
		// CRLF endings are trimmed away, only the first = splits key from value, a line without =
		// is skipped, and a second [computer] header starts a fresh node.
		ScriptRuntimeTest.writeScript("nodes.sh", "printf 'Name=before\\n[computer]\\r\\nName=a=b\\r\\nnot a property\\n"
				+ "[other]\\nName=other\\n[computer]\\nDomain=d\\n'");
		PropertiesRuntimeParser parser = new PropertiesRuntimeParser(new ScriptRuntime("nodes.sh", new InventoryExtensionV1()));
		parser.runAndParse();
		AbstractList nodes = parser.getNodesWithName("computer");
		assertEquals(2, nodes.size());
		PropertiesRuntimeParser.Node first = (PropertiesRuntimeParser.Node) nodes.get(0);
		PropertiesRuntimeParser.Node second = (PropertiesRuntimeParser.Node) nodes.get(1);
		assertEquals("a=b", first.getProperty("Name"));
		assertNull(first.getProperty("Domain"));
		assertNull(second.getProperty("Name"));
		assertEquals("d", second.getProperty("Domain"));
	}

	@Test
	public void nonZeroExitGivesHCVHC0012E() throws Exception {
		ScriptRuntimeTest.writeScript("fails.sh", "echo '[computer]'\nexit 2");
		try {
			new PropertiesRuntimeParser(new ScriptRuntime("fails.sh", new InventoryExtensionV1())).runAndParse();
			fail();
		} catch (CollectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HCVHC0012E"));
		}
	}
}

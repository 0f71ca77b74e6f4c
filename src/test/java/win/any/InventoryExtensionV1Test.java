/*
 * Runs the InventoryExtensionV1 collector against a fresh copy of its embedded script, checks the
 * table row it reports for this machine, and checks that it refuses a changed unpacked copy.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;

public class InventoryExtensionV1Test {
	private static final Path UNPACKED = Path.of("scripts", "win.any.InventoryExtensionV1", "inventoryextension.vbs");

	@Before
	public void unpackScript() throws Exception {
		// Each test starts from the embedded script copied to where it is unpacked, so the
		// checksum check passes unless a test alters the file.
		Files.createDirectories(UNPACKED.getParent());
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("scripts/win.any.InventoryExtensionV1/inventoryextension.vbs")) {
			Files.copy(in, UNPACKED, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void reportsThisMachine() throws Exception {
		Message[] messages = new InventoryExtensionV1().executeV2();
		assertEquals(1, messages.length);
		assertEquals("WIN_INVENTORY_EXTENSION_V1", messages[0].toString().split("\\R")[0]);
		assertEquals(2, messages[0].getDataVector().size());
		Object[] row = (Object[]) messages[0].getDataVector().elementAt(1);
		// The expected name is the host name up to its first dot, upper-cased; the reported name
		// need only be a non-empty prefix of it.
		String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim().split("\\.")[0].toUpperCase();
		String name = (String) row[0];
		assertTrue(name, name.length() > 0 && host.startsWith(name));
		assertEquals("WORKGROUP", row[1]);
		assertEquals(Short.valueOf((short) 0), row[2]);
		assertEquals(Short.valueOf((short) 0), row[3]);
	}

	@Test
	public void refusesAlteredScript() throws Exception {
		// Appending one line changes the unpacked copy's MD5, so the collector returns an
		// HCVHC0012E error message in place of its table.
		Files.writeString(UNPACKED, "WScript.Echo \"[computer]\"\r\n", StandardOpenOption.APPEND);
		Message[] messages = new InventoryExtensionV1().executeV2();
		assertEquals(1, messages.length);
		assertEquals("HCVHC0012E", messages[0].toString().split("\\R")[0]);
		Object[] row = (Object[]) messages[0].getDataVector().elementAt(0);
		assertEquals("win.any.InventoryExtensionV1", row[0]);
		assertEquals("HCVHC0012E An error occured attempting to run the inventoryextension.vbs [checksum not correct] command", row[1]);
	}
}

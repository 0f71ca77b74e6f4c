/*
 * Checks that CheckSumCollater.isExecutableTheSame answers false both when the unpacked copy of an
 * embedded script is gone and when an unpacked script has no embedded copy on the class path.
 */
package any.common;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import win.any.InventoryExtensionV1;

public class CheckSumCollaterTest {

	@Test
	public void missingCopyIsNotTheSame() throws Exception {
		InventoryExtensionV1 ctx = new InventoryExtensionV1();
		Files.deleteIfExists(Path.of("scripts", "win.any.InventoryExtensionV1", "inventoryextension.vbs"));
		assertFalse(CheckSumCollater.isExecutableTheSame("inventoryextension.vbs", ctx));
		ScriptRuntimeTest.writeScript("unembedded.sh", "true");
		assertFalse(CheckSumCollater.isExecutableTheSame("unembedded.sh", ctx));
	}
}

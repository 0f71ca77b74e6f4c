/*
 * Runs a script through RuntimeHelper.exec and checks how RuntimeHelper builds the path of a
 * collector's unpacked runtime when the JVM reports a 64-bit amd64 machine.
 */
package any.common;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import win.any.InventoryExtensionV1;

public class RuntimeHelperTest {
	private static final String DIR = "scripts" + File.separator + "win.any.InventoryExtensionV1" + File.separator;

	@Test
	public void execRunsEmbeddedRuntime() throws Exception {
		ScriptRuntimeTest.writeScript("greet.sh", "echo \"$1 $GREETING\"");
		Process process = RuntimeHelper.exec("greet.sh", new String[] { "hello" }, new String[] { "GREETING=world" },
				new InventoryExtensionV1(), true);
		assertEquals("hello world", new String(process.getInputStream().readAllBytes()).trim());
		assertEquals(0, process.waitFor());
	}

	@Test
	public void amd64SuffixGoesBeforeExtension() {
		String arch = System.getProperty("os.arch");
		String model = System.getProperty("sun.arch.data.model");
		// The JVM is made to look like a 64-bit amd64 one, and the finally block puts the real
		// values back so that later tests see the host's own.
		System.setProperty("os.arch", "amd64");
		System.setProperty("sun.arch.data.model", "64");
		try {
			InventoryExtensionV1 ctx = new InventoryExtensionV1();
			// Expected: the _amd64 suffix goes before the extension unless the third argument is
			// true, and a name ending in a filtered extension, here even in another case, keeps
			// its name.
			assertEquals(DIR + "tool_amd64.exe", RuntimeHelper.getRuntimePath("tool.exe", ctx));
			assertEquals(DIR + "tool.exe", RuntimeHelper.getRuntimePath("tool.exe", ctx, true));
			assertEquals(DIR + "run.SH", RuntimeHelper.getFilteredRuntimePath("run.SH", ctx, new String[] { ".vbs", ".sh" }));
			assertEquals(DIR + "tool_amd64.exe", RuntimeHelper.getFilteredRuntimePath("tool.exe", ctx, new String[] { ".sh" }));
		} finally {
			System.setProperty("os.arch", arch);
			System.setProperty("sun.arch.data.model", model);
		}
	}
}

/*
 * Tests ScriptRuntime against shell scripts written where the collector's scripts are unpacked: a
 * run with an argument and an environment that keeps its exit code, a missing script, and a run
 * ended at its timeout.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import win.any.InventoryExtensionV1;

public class ScriptRuntimeTest {

	/**
	 * Writes an executable shell script where the host unpacks the collector's scripts.
	 */
	static void writeScript(String name, String body) throws Exception {
		// The runtimes under test look for the script under scripts plus the collector's class
		// name, relative to the working directory.
		Path script = Path.of("scripts", "win.any.InventoryExtensionV1", name);
		Files.createDirectories(script.getParent());
		Files.writeString(script, "#!/bin/sh\n" + body + "\n");
		// Without the execute bit, the script can't be started directly through its shebang line.
		script.toFile().setExecutable(true);
	}

	@Test
	public void runsScriptWithArgumentsAndEnvironment() throws Exception {
		writeScript("greet.sh", "echo \"$1 $GREETING\"\nexit 3");
		ScriptRuntime runtime = new ScriptRuntime("greet.sh", new InventoryExtensionV1());
		runtime.addArgument("hello");
		runtime.setEnvironment(new String[] { "GREETING=world" });
		runtime.setTimeout(30);
		runtime.start();
		// The output is read to its end before join, in the same order that
		// PropertiesRuntimeParser uses.
		String output = new String(runtime.getProcess().getInputStream().readAllBytes()).trim();
		runtime.join();
		assertEquals("hello world", output);
		assertEquals(3, runtime.getExitValue());
	}

	@Test
	public void missingScriptGivesHCVHC0003E() throws Exception {
		try {
			new ScriptRuntime("missing.sh", new InventoryExtensionV1()).start();
			fail();
		} catch (CollectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HCVHC0003E"));
		}
	}

	@Test
	public void runPastTimeoutIsDestroyed() throws Exception {
		// exec makes sleep replace the shell, so destroying the process ends the sleep itself, and
		// the final waitFor returns within five seconds.
		writeScript("sleep.sh", "exec sleep 30");
		ScriptRuntime runtime = new ScriptRuntime("sleep.sh", new InventoryExtensionV1());
		runtime.setTimeout(1);
		runtime.start();
		try {
			runtime.join();
			fail();
		} catch (CollectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HCVHC0012E"));
		}
		assertTrue(runtime.getProcess().waitFor(5, TimeUnit.SECONDS));
	}
}

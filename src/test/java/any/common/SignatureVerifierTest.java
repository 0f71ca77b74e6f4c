package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureVerifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File writeJar(String name) throws Exception {
		File jar = folder.newFile(name);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("signed".getBytes());
		}
		return jar;
	}

	private File signedJar() throws Exception {
		File jar = writeJar("signed.jar");
		String keystore = new File(folder.getRoot(), "keys.p12").getPath();
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		run(bin + "keytool", "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-alias", "fresh",
				"-keyalg", "RSA", "-dname", "CN=Fresh", "-validity", "2");
		run(bin + "jarsigner", "-keystore", keystore, "-storepass", "secret", jar.getPath(), "fresh");
		return jar;
	}

	private void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}

	/**
	 * Runs verify and returns what it logged on standard error.
	 */
	private String verify(File jar) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(new SignatureVerifier().verify(jar.getPath()));
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void refusesJarOfUnknownSigner() throws Exception {
		String log = verify(signedJar());
		assertTrue(log, log.contains("contains unknown certificates"));
	}

	@Test
	public void refusesUnsignedChangedAndMissingJars() throws Exception {
		String log = verify(writeJar("unsigned.jar"));
		assertTrue(log, log.contains("digest missing for a.txt"));

		File signed = signedJar();
		File changed = new File(folder.getRoot(), "changed.jar");
		try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
			for (Enumeration entries = in.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals("a.txt") ? "changed".getBytes() : in.getInputStream(entry).readAllBytes());
			}
		}
		log = verify(changed);
		assertTrue(log, log.contains("digest error for a.txt"));

		log = verify(new File(folder.getRoot(), "missing.jar"));
		assertTrue(log, log.contains("has not been found"));
	}
}

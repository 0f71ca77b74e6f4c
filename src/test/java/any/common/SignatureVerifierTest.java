/*
 * Builds jars in a temporary folder, signs them with the JDK's keytool and jarsigner, and checks
 * that SignatureVerifier.verify refuses an unknown signer, a second signer sharing a subject, an
 * unsigned jar, a changed entry and a missing file, reading its reasons from what it writes on
 * standard error.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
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
		// Every key goes into the same keystore in the test's folder, so aliases within one test
		// must differ, or keytool exits non-zero and run fails.
		key("fresh");
		sign(jar, "fresh");
		return jar;
	}

	/**
	 * Makes a key of the given alias, all with the subject CN=Fresh.
	 */
	private void key(String alias) throws Exception {
		// Keys of different aliases thus share a subject but have different keys and certificates,
		// which refusesSecondSignerWithTheSameSubject relies on.
		run(tool("keytool"), "-genkeypair", "-keystore", keystore().getPath(), "-storepass", "secret", "-alias", alias,
				"-keyalg", "RSA", "-dname", "CN=Fresh", "-validity", "2");
	}

	private void sign(File jar, String alias) throws Exception {
		// jarsigner signs the jar in place, so signing it again adds a second signer's files next
		// to the first.
		run(tool("jarsigner"), "-keystore", keystore().getPath(), "-storepass", "secret", jar.getPath(), alias);
	}

	private String tool(String name) {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
	}

	private File keystore() {
		return new File(folder.getRoot(), "keys.p12");
	}

	/**
	 * A verifier that also accepts the certificate of the given alias.
	 */
	private SignatureVerifier accepting(String alias) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore())) {
			keys.load(in, "secret".toCharArray());
		}
		byte[] encoded = keys.getCertificate(alias).getEncoded();
		SignatureVerifier verifier = new SignatureVerifier();
		// The hex MD5 of the alias's certificate, made by the verifier's own toHex, is added
		// through reflection to the acceptedFPs list that this verifier reads.
		Field field = SignatureVerifier.class.getDeclaredField("acceptedFPs");
		field.setAccessible(true);
		((List) field.get(verifier)).add(verifier.toHex(MessageDigest.getInstance("MD5").digest(encoded)));
		return verifier;
	}

	private void run(String... command) throws Exception {
		// Error output is merged into standard output and read to its end before waitFor, so a
		// failing tool's output becomes the assertion's message.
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
		// A buffer takes the place of standard error so the tests can search verify's reasons, and
		// the finally block restores the real stream even when the assertion fails.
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
	public void refusesSecondSignerWithTheSameSubject() throws Exception {
		File jar = writeJar("twice.jar");
		key("one");
		key("two");
		sign(jar, "one");
		// One signer whose certificate is accepted passes, but once a second key with the same
		// subject also signs, neither certificate alone lets the jar pass.
		assertTrue(accepting("one").verify(jar.getPath()));

		sign(jar, "two");
		assertFalse(accepting("one").verify(jar.getPath()));
		assertFalse(accepting("two").verify(jar.getPath()));
	}

	@Test
	public void refusesUnsignedChangedAndMissingJars() throws Exception {
		String log = verify(writeJar("unsigned.jar"));
		assertTrue(log, log.contains("digest missing for a.txt"));

		File signed = signedJar();
		File changed = new File(folder.getRoot(), "changed.jar");
		// Every entry is copied except a.txt, which is rewritten, so the signature files stay
		// while a.txt no longer matches the digest they hold.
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

package any.common;

import com.ibm.crypto.provider.IBMJCE;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import sun.security.util.ManifestDigester;
import sun.security.util.ManifestEntryVerifier;
import sun.security.util.SignatureFileVerifier;

/**
 * Accepts a jar only if it has at least one signer, every recorded signer certificate has an
 * accepted MD5 fingerprint, and no content entry lacks a signer.
 */
public class SignatureVerifier {

	/**
	 * Entries must match the format of fingerprintCert: uppercase hex byte pairs joined by colons,
	 * 16 pairs for an MD5 digest.
	 */
	private ArrayList acceptedFPs	=	new ArrayList();
	
	private final char [] hexc = {'0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	private static Logger log	=	null;
	
	private Hashtable sigFiles;
	private Hashtable sigManifests;
	private Hashtable classes;
	private Manifest man;
	private Hashtable acceptedCerts;
	private Vector requiredCerts;
	private ManifestDigester md;
	
	private Hashtable allCertsSeen;

	static {
		try
		{
			// explicitly register the IBM JCE provider
			if (Security.getProvider("IBMJCE") == null) {
				Security.addProvider(IBMJCE.class.newInstance());
			}
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
	}

	public SignatureVerifier() {
		//add all accepted fingerprints here
		this.acceptedFPs.add("0A:60:9C:EA:D2:8B:4E:25:9B:B5:46:93:2B:C8:8F:81");
		
		acceptedCerts = new Hashtable();
		requiredCerts = new Vector();
		allCertsSeen = new Hashtable();		
		
		// The logger is static but is reassigned by each new instance.
		log		=	Logger.getInstance();
		
	}
	
	
	/**
	 * Verifies the signatures of the given jar file
	 * @param jarFilePath the path to the jar file
	 * @return true if at least one signer has an accepted fingerprint
	 */
	public boolean verify(String jarFilePath) {
		
		boolean result	=	false;
		try (FileInputStream jarStream = new FileInputStream(jarFilePath)) {
			verify(jarStream);
			
			Hashtable seenCerts = getAllCertsSeen();
			
			Iterator iter = seenCerts.keySet().iterator();
			
			// An empty certificate set starts the result as false, so a jar with no signatures is
			// rejected.
			boolean accepted	=	!seenCerts.isEmpty();
			
			while (iter.hasNext()) {
				
				String key	=	(String) iter.next();
				
				X509Certificate cert = (X509Certificate) seenCerts.get(key);
				
				String fingerprint	=	fingerprintCert(cert);
				
				// Only the first certificate of each signer path is recorded, so every such
				// certificate must match.
				if(!acceptedFPs.contains(fingerprint)) {
					accepted	=	false;
					log.error("The jar " + jarFilePath + " contains unknown certificates");
				}
			}
			
			// Signature and .SF files are not content entries and need no signer themselves.
			if(accepted && !getUnsignedEntries().isEmpty()) {
				accepted	=	false;
				log.error("The jar " + jarFilePath + " contains unsigned entries");
			}
			
			result	=	accepted;
			
		} catch (FileNotFoundException e) {
			log.debug("The file has not been found: " + jarFilePath);
			e.printStackTrace();
		} catch (IOException e) {
			log.debug("I couldn't read bytes from the file: " + jarFilePath);
			e.printStackTrace();
		} catch (SecurityException e) {
			log.debug("The file was not properly signed: " + jarFilePath);
			e.printStackTrace();
		} catch (CertificateException e) {
			log.debug("The file was not properly signed: " + jarFilePath);
			e.printStackTrace();
		} catch (Exception e) {
			log.debug("Unknown exception occured: " + e.getClass().getName() + " -- " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	

	/* 
	 * Verifies a JAR file from the given InputStream. The JAR verification is 
	 * performed simultaneously with a read on the jar stream. 
	 */
	private void verify(InputStream is) throws SecurityException,
			IOException, CertificateException {
		Hashtable sigFileSignatures = new Hashtable();
		Hashtable signatureDigests = new Hashtable();

		JarInputStream jis = new JarInputStream(is);
		ZipEntry je = null;

		sigFiles = new Hashtable();
		sigManifests = new Hashtable();
		classes = new Hashtable();

		allCertsSeen = new Hashtable();

		// A jar without a manifest gives null here. The resulting exception ends as false in
		// verify(String).
		this.man = jis.getManifest();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		man.write(baos);
		baos.flush();
		baos.close();
		md = new ManifestDigester(baos.toByteArray());

		ManifestEntryVerifier mev = new ManifestEntryVerifier(man, JarFile.MANIFEST_NAME);

		
		// get any signatures and read all of the data from the jar stream at the
		// same time
		while ((je = jis.getNextEntry()) != null) {
			// Directories never enter the classes table, so they need no signer.
			if (je.isDirectory())
				continue;

			String name = je.getName();

			String ext = "";
			int index = name.lastIndexOf('.');
			if (index != -1) {
				ext = name.substring(index).toUpperCase();
			}

			// ignore the manifest
			if (ext.equals(".MF"))
				continue;

			// get bytes of file and continue
			int size = 0;
			byte[] buffer = new byte[4096];

			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			// The whole entry must be read before its digest is updated and checked.
			while ((size = jis.read(buffer, 0, buffer.length)) >= 0) {
				baos2.write(buffer, 0, size);
			}

			// segregate any signature for later processing
			byte[] bytes = baos2.toByteArray();

			if (ext.equals(".DSA")) {
				sigFiles.put(name, bytes);
				continue;
			}

			if (ext.equals(".RSA")) {
				sigFiles.put(name, bytes);
				continue;
			}

			if (ext.equals(".SF")) {
				sigManifests.put(name, bytes);
				continue;
			}

			// check this entry against the manifest
			mev.setEntry(name, (JarEntry) je);
			mev.update(bytes, 0, bytes.length);
			mev.verify(sigFileSignatures, signatureDigests, new HashMap());

			// Each content entry starts with an empty signer list, which verifySignature fills in.
			classes.put(name, new Vector());
		}

		// process any signature
		if (sigFiles.size() != 0) {
			Enumeration e = sigFiles.keys();
			String sigFileName = null;
			String sigManifestName = null;
			byte[] sigBytes = null;
			byte[] manifestBytes = null;

			while (e.hasMoreElements()) {
				sigFileName = (String) e.nextElement();
				// Pairs a signature block with its signature file by base name, so
				// "META-INF/A.RSA" pairs with "META-INF/A.SF". If no .SF file exists,
				// manifestBytes is null.
				sigManifestName = sigFileName.substring(0, sigFileName
						.lastIndexOf("."))
						+ ".SF";

				sigBytes = (byte[]) sigFiles.get(sigFileName);
				manifestBytes = (byte[]) sigManifests.get(sigManifestName);

				// verify the singer
				verifySignature(sigFileName, manifestBytes, sigBytes);
			}

			// everything is fine now
			log.debug("verify(InputStream) - signatures Ok");
		} else {
		
			log.info("verify(InputStream) - signatures not signed");
		
		}
		// check that all classes are signed by required certificates
		if (getClassesMissingSignatures().size() != 0) {
			throw new SecurityException("Required signature not found");
		}
		jis.close();
	}

	/*
	 * Verifies the signature of a jar file.
	 */
	private void verifySignature(String sigFileName, byte[] manifestBytes,
			byte[] sigBytes) throws IOException, SecurityException,
			CertificateException {
		// take the signatures and obtain the signers
		Hashtable signers = new Hashtable();
		ArrayList signatureBlocks = new ArrayList();

		SignatureFileVerifier sfv = new SignatureFileVerifier(signatureBlocks,
				this.md, sigFileName, sigBytes);

		// loop through the signatures in this signature stream
		try {
			sfv.setSignatureFile(manifestBytes);
			sfv.process(signers, new ArrayList(), JarFile.MANIFEST_NAME);
		} catch (JarException je1) {
			// JarException becomes IOException and anything else becomes SecurityException.
			// verify(String) turns both into false.
			throw new IOException(je1.getMessage());
		} catch (Exception e) {
			throw new SecurityException(e.getMessage());
		}

		// now process the entries and verify the signers
		Enumeration e = signers.keys();
		while (e.hasMoreElements()) {

			String name = (String) e.nextElement();


			log.debug("Jurek - Zbieramy dane o certyfikatach");
			
			// Only the first CodeSigner of each entry is read. Index 0 of an X.509 path is the
			// signer's own certificate.
			List certs = ((CodeSigner[])signers.get(name))[0].getSignerCertPath().getCertificates();
			
			log.debug("Jurek - Zebrane dane o " + certs.size() + " certyfikatach");
			
						
			Iterator iter = certs.iterator();
			
			while ( iter.hasNext() ) {
				String cert	=	iter.next().toString();
				log.debug(cert);
			}


			Vector sc = (Vector) classes.get(name);
			if (sc == null) {
				sc = new Vector();
			}

			// determine the identity of the signer
			String signerName = null;
			X509Certificate x509cert = (X509Certificate) certs.get(0);
			// let's see if it is a known signer
			signerName = (String) acceptedCerts.get(x509cert);
			if (signerName == null) {
				signerName = x509cert.getSubjectDN().toString();
			}
			if (!sc.contains(signerName)) {
				sc.add(signerName);
			}

			// keep a record of each certificate we have seen
			String certKey = toHex(x509cert.getEncoded());
			if (!allCertsSeen.containsKey(certKey)) {
				allCertsSeen.put(certKey, x509cert);
			}

			// update the signers of this entry
			classes.put(name, sc);
		}
	}

	private Hashtable getClassesMissingSignatures() {
		Hashtable result = new Hashtable();
		Enumeration e = classes.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Vector signers = (Vector) classes.get(name);
			// make a clone as we need to do the difference
			Vector required = (Vector) requiredCerts.clone();
			required.removeAll(signers);
			if (required.size() != 0) {
				result.put(name, required);
			}
		}
		return result;
	}

	private Hashtable getAllCertsSeen() {
		return allCertsSeen;
	}
	
	private List getUnsignedEntries() {
		List result = new ArrayList();
		Enumeration e = classes.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Vector signers = (Vector) classes.get(name);
			if (signers == null || signers.isEmpty()) {
				result.add(name);
			}
		}
		return result;
	}
	
	private String fingerprintCert(X509Certificate cert) throws Exception {

		// MD5 over the DER encoding, printed by toHex in the same form as acceptedFPs.
		return toHex(MessageDigest.getInstance("MD5").digest(cert.getEncoded()));

	}
	
	public String toHex(byte[] bytes) {
		StringBuffer r = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			if (i != 0)
				r.append(":");
			// The mask undoes sign extension: (byte)0xF3 >> 4 is -1, and -1 & 15 is 15, giving
			// 'F'. So {0x0A, 0xF3} prints "0A:F3".
			r.append(hexc[(bytes[i] >> 4) & 15]);
			r.append(hexc[bytes[i] & 15]);
		}
		return r.toString();
	}
	
}

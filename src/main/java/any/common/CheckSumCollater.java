package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Compares a collector's unpacked script with the copy embedded in the collector.
 */
public class CheckSumCollater {

	/**
	 * @param name the script's file name
	 * @param ctx the collector the script is embedded in
	 * @return true only when the unpacked script has the MD5 of the embedded one, false when either is missing
	 * @throws IOException when a copy can't be read
	 * @throws NoSuchAlgorithmException when MD5 is not served
	 */
	public static boolean isExecutableTheSame(String name, CollectorV2 ctx) throws IOException, NoSuchAlgorithmException {
		// Names ending in a listed extension keep their name, matched regardless of case; other
		// names can get an architecture suffix, as RuntimeHelperTest shows.
		File unpacked = new File(RuntimeHelper.getFilteredRuntimePath(name, ctx, new String[] { ".vbs", ".bat", ".sh" }));
		InputStream embedded = ctx.getClass().getClassLoader().getResourceAsStream(
				"scripts/" + RuntimeHelper.getRunningCollectorName(ctx) + "/" + name);
		// Checked first, so there is no stream left to close when the resource is absent.
		if (embedded == null) {
			return false;
		}
		if (!unpacked.isFile()) {
			// md5 is not reached on this path, so the embedded stream must be closed here.
			embedded.close();
			return false;
		}
		// Arguments run left to right: the embedded copy is digested and closed before the file is
		// opened, so a failure there leaves no file stream open.
		return MessageDigest.isEqual(md5(embedded), md5(new FileInputStream(unpacked)));
	}

	/**
	 * Closes the stream whether or not the digest succeeds, and reads the whole stream into memory
	 * first.
	 */
	private static byte[] md5(InputStream in) throws IOException, NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance("MD5").digest(in.readAllBytes());
		} finally {
			in.close();
		}
	}
}

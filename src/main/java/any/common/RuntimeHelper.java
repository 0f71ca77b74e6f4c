package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runtime helper class contains all redundant operation needed to run embedded scripts, binaries, etc.<br>
 */
public class RuntimeHelper {
	/**
	 * Inserted before the last dot of a runtime name on 64-bit amd64 JVMs, so "test.exe" becomes
	 * "test_amd64.exe".
	 */
	private static final String AMD64_SUFFIX = "_amd64";
	private static final String SCRIPTS_DIR = "scripts";
	private static final String OS_ARCH = "os.arch";
	private static final String DATA_MODEL_PROPERTY = "sun.arch.data.model";
	private static Logger log = null;
	static {
		// The logger is created once for the class and also writes to stdout.
		log = new Logger(null);
		log.setAppendToStdout(true);
	}

	/**
	 * This method executes script/runtime given as a parameeter. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param ctx The CollectorV2 context object
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, CollectorV2 ctx) throws IOException {
		return exec(runtime, ctx, false);
	}
	/**
	 * This method executes script/runtime given as a parameeter. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param ctx The CollectorV2 context object
	 * @param noPlatformSuffix Do not add the _amd64 suffix even on Windows/Linux AMD64
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, CollectorV2 ctx, boolean noPlatformSuffix) throws IOException {
		// A null argument array runs the executable with no arguments.
		return exec(runtime, null, ctx, noPlatformSuffix);
	}
	/**
	 * This method executes given script/runtime with array of arguments. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param arguments The array of arguments
	 * @param ctx The CollectorV2 context object
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, String[] arguments, CollectorV2 ctx) throws IOException {
		return exec(runtime, arguments, ctx, false);
	}
	/**
	 * This method executes given script/runtime with array of arguments. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param arguments The array of arguments
	 * @param ctx The CollectorV2 context object
	 * @param noPlatformSuffix Do not add the _amd64 suffix even on Windows/Linux AMD64
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, String[] arguments, CollectorV2 ctx, boolean noPlatformSuffix) throws IOException {
		return exec(runtime, arguments, null, ctx, noPlatformSuffix);
	}
	/**
	 * This method executes given script/runtime with array of arguments and given environment. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param arguments The array of arguments
	 * @param environment The array of environment string delimited by "="
	 * @param ctx The CollectorV2 context object
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, String[] arguments, String[] environment, CollectorV2 ctx) throws IOException {
		return exec(runtime, arguments, environment, ctx, false);
	}
	/**
	 * This method executes given script/runtime with array of arguments and given environment. The proper platform suffix to runtime executable will be added dynamically
	 * @param runtime The runtime to run
	 * @param arguments The array of arguments
	 * @param environment The array of environment string delimited by "="
	 * @param ctx The CollectorV2 context object
	 * @param noPlatformSuffix Do not add the _amd64 suffix even on Windows/Linux AMD64
	 * @return The Process object
	 * @throws IOException
	 */
	public static Process exec(String runtime, String[] arguments, String[] environment, CollectorV2 ctx, boolean noPlatformSuffix) throws IOException {
		// run the executable
		String[] cmdArray = buildCmdArray(runtime, arguments, ctx, noPlatformSuffix);
		log.debug("Launching: " + Arrays.asList(cmdArray));
		// Each array element reaches the process as one argument, so spaces inside an element are
		// kept. A null environment makes the child inherit this JVM's environment.
		return Runtime.getRuntime().exec(cmdArray, environment);
	}

	/**
	 * Executes the runtime with its arguments given as a single space separated string
	 * @param runtime The runtime to run
	 * @param arguments The arguments appended after a space, may be null
	 * @param ctx The CollectorV2 context object
	 * @return The Process object
	 * @throws IOException
	 */
	protected static Process exec(String runtime, String arguments, CollectorV2 ctx) throws IOException {
		String execstr = getRuntimePath(runtime, ctx);
		if(arguments!=null) {
			execstr+=" ";
			execstr+=arguments;
		}
		// Runtime.exec(String) splits the whole string on whitespace, so a path or argument
		// containing spaces becomes several tokens. Use the array overloads when that matters.
		return Runtime.getRuntime().exec(execstr);
	}
	/**
	 * This method returns array of strings contained runtime executable (proper derived from platform) and all arguments given as a parameter
	 * @param runtime
	 * @param arguments
	 * @param ctx
	 * @return An array of strings
	 */
	private static String[] buildCmdArray(String runtime, String[] arguments, CollectorV2 ctx, boolean noPlatformSuffix) {
		// The executable takes slot 0, followed by the arguments in order. For example, two
		// arguments give an array of length 3.
		String[] cmdArray = new String[arguments!=null?arguments.length+1:1];
		cmdArray[0] = getRuntimePath(runtime, ctx, noPlatformSuffix);
		if(arguments!=null) {
			System.arraycopy(arguments, 0, cmdArray, 1, arguments.length);
		}
		return cmdArray;		
	}	
	public static String getRuntimePath(String runtime, CollectorV2 ctx) {
		return getRuntimePath(runtime, ctx, false);
	}
	/**
	 * Returns adjusted runtime path according to the version of runtime (x86/amd64)
	 * @param runtime The runtime (script/exe)
	 * @param ctx The CollectorV2 context object
	 * @param noPlatformSuffix Do not add the _amd64 suffix even on Windows/Linux AMD64
	 * @return The runtime path
	 */
	public static String getRuntimePath(String runtime, CollectorV2 ctx, boolean noPlatformSuffix) {
		return getFilteredRuntimePath(runtime, ctx, null, noPlatformSuffix);
	}
	public static String getFilteredRuntimePath(String runtime, CollectorV2 ctx, String[] fileExts) {
		return getFilteredRuntimePath(runtime, ctx, fileExts, false);
	}
	public static String getFilteredRuntimePath(String runtime, CollectorV2 ctx, String[] fileExts, boolean noPlatformSuffix) {
		
		// The path is relative to the working directory: "scripts", then the collector name, then
		// the runtime name. For collector "a.B" and runtime "test.exe" on 64-bit amd64 it is
		// scripts/a.B/test_amd64.exe. With an empty collector name it is "scripts" followed by two
		// separators.
		String execstr = SCRIPTS_DIR + File.separator + getRunningCollectorName(ctx) + File.separator;
		
		// runtimes ending with one of the given extensions get no platform suffix
		boolean isException = false;
		// The match ignores case, skips null extensions and stops at the first hit. A null list or
		// null runtime disables the filter.
		if(fileExts!=null && runtime!=null) {
			String runtimeLowerCase = runtime.toLowerCase();
			for(int i = 0; i < fileExts.length && !isException; i++) {
				String str = fileExts[i];
				if(str!=null) {
					isException = runtimeLowerCase.endsWith(str.toLowerCase());
				}
			}
		}
		if(!isException) {
			
			execstr += getPlatformExeName(runtime, noPlatformSuffix);
		} else {
			execstr += runtime;
		}
		return execstr;
	}
	/**
	 * Returns the name of runtime according to the version of runtime (x86/amd64)<br>
	 * For example will be transformed to test_amd64.exe if run on WindowsAMD64
	 * @param exeFileName The runtime file
	 * @return Platform specific name of runtime file
	 */
	private static String getPlatformExeName(String exeFileName) {
		return getPlatformExeName(exeFileName, false);
	}
	/**
	 * Returns the name of runtime according to the version of runtime (x86/amd64)<br>
	 * For example will be transformed to test_amd64.exe if run on WindowsAMD64
	 * @param exeFileName The runtime file
	 * @param noPlatformSuffix Do not add the _amd64 suffix even on Windows/Linux AMD64
	 * @return Platform specific name of runtime file
	 */
	private static String getPlatformExeName(String exeFileName, boolean noPlatformSuffix) {
		String exeFileNameTransformed = exeFileName;
		// Both the 64-bit data model and os.arch "amd64" are required. Otherwise the name is
		// returned unchanged.
		if(!noPlatformSuffix && exeFileName!=null && is64BitArchitecture() && isAMD64Architecture()) {
			// find last dot (file extension always starts with dot)
			int lastDot = exeFileName.lastIndexOf('.');
			// A name without any dot gets no suffix at all; nothing is appended at the end.
			if(lastDot!=-1) {
				// insert amd64 suffix before last dot ("test.exe" will be tranasformed to "test_amd64.exe")
				exeFileNameTransformed = exeFileName.substring(0, lastDot)+AMD64_SUFFIX+exeFileName.substring(lastDot);
			}
		}
		return exeFileNameTransformed;
	}
	public static String getPlatformSuffix() {
		// Returns "_amd64" or the empty string, under the same rule that getPlatformExeName uses.
		return is64BitArchitecture() && isAMD64Architecture()?AMD64_SUFFIX:"";
	}
	public static boolean isX86Architecture() {
		return "x86".equalsIgnoreCase(System.getProperty(OS_ARCH));
	}
	public static boolean isAMD64Architecture() {
		return "amd64".equalsIgnoreCase(System.getProperty(OS_ARCH));
	}
	public static boolean is32BitArchitecture() {
		// If sun.arch.data.model is not set, both this and is64BitArchitecture return false.
		return "32".equals(System.getProperty(DATA_MODEL_PROPERTY));
	}
	public static boolean is64BitArchitecture() {
		return "64".equals(System.getProperty(DATA_MODEL_PROPERTY));
	}		
	public static String getRunningCollectorName(CollectorV2 ctx) {
		String collector = "";
		// get the class loader
		ClassLoader cl = null;
		if(ctx!=null) {
			// The loader of the concrete context class is asked, so a collector loaded by its own
			// CollectorClassLoader is identified.
			cl = ctx.getClass().getClassLoader();
		} else {
			cl = RuntimeHelper.class.getClassLoader();
		}
		if(cl instanceof CollectorClassLoader) {
			// get the class name
			CollectorClassLoader ccl = (CollectorClassLoader)cl;
			collector = ccl.getCollectorClassName();
		} else {
			// Falls back to the fully qualified class name of ctx, or to the empty string when ctx
			// is null.
			collector = ctx!=null?ctx.getClass().getName():"";
		}
		log.debug("Running program embedded in collector: " + collector);
		return collector;
	}
}

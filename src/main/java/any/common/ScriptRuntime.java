/*
 * Wraps one script or executable kept under the running collector's scripts directory, resolved by
 * RuntimeHelper so that names ending in .vbs, .bat or .sh never get the platform suffix. Callers
 * build the wrapper, optionally add arguments, environment and a timeout, then call start() before
 * join(). start() launches the process and a watcher thread that waits for it, stores its exit
 * code in exitValue and sets cleanlyFinished. join() waits up to the timeout and destroys the
 * process if the watcher has not yet finished.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The wrapper class around a script or executable file
 */
public class ScriptRuntime {	
	public static int TYPE_EXE = 1;
	public static int TYPE_VBS = 2;
	Process process = null;
	File runtimeFile = null;
	private int runtimeType = 0;
	private ArrayList arguments = new ArrayList();
	private String[] environment = null;
	private String[] processExecString = null;
	private int timeout = 0;
	/**
	 * Stays -1 until the watcher thread records the real exit code.
	 */
	int exitValue = -1;
	/**
	 * Set by the watcher in a finally block, so it turns true whenever the watcher ends, even if
	 * waiting failed.
	 */
	boolean cleanlyFinished = false;
	private Thread subProcess = null;
	Logger log = null;
	/**
	 * Returns the exit code from running the script; only usable after the process has ended
	 * @return
	 */
	public int getExitValue() { return exitValue; }
	public boolean isCleanlyFinished() { return cleanlyFinished;	}
	
	/**
	 * Used for instantiating the wrapper object
	 * @param runtime - the path to the file of the executable on disk
	 */
	public ScriptRuntime(String runtime, CollectorV2 ctx) {
		this.log = Logger.getInstance();
		// get a filename that all runtimes should not attempt to append the platform suffix
		String scriptPath = RuntimeHelper.getFilteredRuntimePath(runtime, ctx, new String[]{".vbs",".bat", ".sh"});
		// Rejects a resolved path that is null or only whitespace before any File is built from
		// it.
		if(scriptPath==null || scriptPath.trim().length()==0) {
			IllegalArgumentException iae = new IllegalArgumentException("Empty runtime path");
			log.warn(iae);
			throw iae;
		}
		this.runtimeFile = new File(scriptPath);
		// The type depends on the resolved path, so only .vbs scripts are later run through
		// cscript.exe.
		if(scriptPath.trim().toLowerCase().endsWith(".vbs")) {
			this.runtimeType = ScriptRuntime.TYPE_VBS;
		} else {
			this.runtimeType = ScriptRuntime.TYPE_EXE;
		}
	}
	/**
	 * Adds an argument to the script before executing
	 * @param argument
	 */
	public void addArgument(String argument){
		this.arguments.add(argument);
	}
	public void addArgument(String[] arguments){
		addArgument(Arrays.asList(arguments));
	}
	public void addArgument(Collection arguments){
		this.arguments.addAll(arguments);
	}
	public void setEnvironment(String[] env){
		this.environment = env;
	}
	public void setTimeout(int timeout){
		// Zero or negative values are ignored; the default of 0 makes join() wait with no limit.
		if(timeout>0)
			this.timeout = timeout;
	}
	
	/**
	 * Starts the script
	 * @throws CollectorException
	 */
	public void start() throws CollectorException {
		String script = this.runtimeFile.getAbsolutePath();
		if(!this.runtimeFile.exists()) {
			CollectorException ce = new CollectorException("HCVHC0003E", "The {0} does not exist.", new String[]{this.runtimeFile.getAbsolutePath()});
			log.error(ce);
			throw(ce);
		}
		try {
			//Build the array of strings to allow for spaces in the filename
			int start = 0;
			// Each argument gets its own array slot, so spaces in the script path or arguments
			// need no quoting.
			if(this.runtimeType == TYPE_VBS){
				// Two extra slots hold cscript.exe and /nologo ahead of the script; with two
				// arguments the array has 5 entries.
				this.processExecString = new String[3+this.arguments.size()];
				processExecString[start++] = "cscript.exe";
				processExecString[start++] =  "/nologo";
			}else this.processExecString = new String[1+this.arguments.size()];
			processExecString[start++] = script;
			Iterator iter = this.arguments.iterator();
			while (iter.hasNext()) {
				processExecString[start++] = (String) iter.next();
			}
			log.debug("Full command line (total of " + start + " entries in array)");
			for(int i=0;i<processExecString.length;i++) {
				log.debug(i + "|" + processExecString[i] + "|");
			}
			
			if (environment != null)
			{
				log.debug("Program environment: " + environment);
				for(int i=0;i<environment.length;i++) {
					log.debug(i + "|" + environment[i] + "|");
				}
			}
			
			process = Runtime.getRuntime().exec(processExecString, this.environment);
			// The watcher thread lets join() wait with a time limit instead of blocking on
			// waitFor() directly.
			subProcess	=	new Thread() {
				public void run() {
					cleanlyFinished = false;					
					try { 
						if(process!=null) {
							process.waitFor();
							exitValue = process.exitValue();
						}
					}
					catch (Exception ie) { 
					}
					finally { 
						cleanlyFinished = true;				
					}
				}
			};
			subProcess.start();
		} catch (Exception ioe) {
			// Any launch failure is wrapped in a CollectorException that shows the command line
			// that was built.
			CollectorException ce = new CollectorException("HCVHC0012E","An error occured attempting to run the {0} command",new String[]{this.array2String(processExecString)}, ioe);
			log.error(ioe);
			log.error(ce);
			throw(ce);
		}
	}
		
	private String array2String(String[] array) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<array.length;i++) {
			sb.append(array[i]).append(" ");
		}
		return sb.toString();
	}
	
	/**
	 * Wait for the process to finish
	 * @throws CollectorException
	 */
	public void join() throws CollectorException {
		try {
			// The timeout is in seconds; 30 becomes 30000 ms, and the long multiplication prevents
			// int overflow.
			this.subProcess.join(timeout*1000L);
			if(!this.cleanlyFinished) {
				log.info("A timeout occured during running the program " + this.array2String(processExecString));
				// The process is killed before the error is thrown, so a timed-out program does
				// not keep running.
				this.process.destroy();
				throw(new CollectorException("HCVHC0012E","An error occured during running the {0} command",new String[]{this.array2String(processExecString)}) );
			}
		} catch (CollectorException ce) { 
			throw ce;
		} catch (Exception ie) { 
			log.error(ie);
			CollectorException ce = new CollectorException("HCVHC0012E","An error occured attempting to run the {0} command",new String[]{this.array2String(processExecString)}, ie);
			throw(ce);
		}
	}
	
	public Process getProcess() {
		return this.process;
	}
	
}

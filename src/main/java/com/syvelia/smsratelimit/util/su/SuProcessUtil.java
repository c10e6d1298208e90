package com.syvelia.smsratelimit.util.su;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Utility class that encapsulates 'su' process; sets execution permission for the selected file.
 */
public class SuProcessUtil {
	
	/**
	 * Started with no arguments, so commands reach the root shell through its standard input.
	 */
	public static final String SU_CMD = "su";
	
	private static final String TAG = SuProcessUtil.class.getSimpleName();

	/**
	 * Avoids instantiation of this class.
	 */
	private SuProcessUtil() {
	}

	/**
	 * Sets execution permission for the selected file.
	 * @param filePath path to the file.
	 * @throws IOException when unable to execute command via SU.
	 * @throws BusyBoxRequiredException when system is missing busybox executable.
	 */
	public static void setExecPermission(final String filePath) throws IOException, BusyBoxRequiredException {
		// 700 gives the owner read, write and execute; group and others get nothing.
		setPermissions(filePath, "700");
	}
	
	/**
	 * Sets file permissions for the selected file.
	 * @param filePath path to the file.
	 * @param permissionsMask permissions mask, for example "740"
	 * @throws IOException when unable to execute command via SU.
	 * @throws BusyBoxRequiredException when system is missing busybox executable.
	 */
	public static void setPermissions(final String filePath, String permissionsMask) throws IOException, BusyBoxRequiredException {
		final int exitValue = executeAsRoot("chmod " + permissionsMask + " " + quote(filePath));
		// 127 is the shell's command-not-found status, so chmod itself is missing; any other
		// nonzero status means chmod ran and failed.
		if(exitValue == 127) {
			throw new BusyBoxRequiredException("chmod");
		}
		else if(exitValue != 0) {
			throw new IOException("Setting execution permission failed; exitValue: " + exitValue);
		}
	}
	
	/**
	 * Quotes an argument for the root shell, so that it stays one word whatever it holds.
	 * @param argument the argument, for example a file path.
	 * @return the argument in single quotes.
	 */
	static String quote(String argument) {
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Executes command as super user and returns it's exit value.
	 * @param command command to execute.
	 * @return exit value of the process
	 * @throws IOException if the 'su' process could not be started or written to.
	 * @see {@link Process#exitValue()}
	 */
	public static int executeAsRoot(String command) throws IOException {
		// The output is read and dropped, so that a command with much of it cannot block.
		return executeAsRoot(command, null, null);
	}
	
	/**
	 * Executes command as super user, appends process result to the StringBuilder
	 * and returns it's exit value.
	 * @param command command to execute.
	 * @param resultString provided StringBuilder, if 'null' will not be used.
	 * @param errorString provided StringBuilder, if 'null' will not be used.
	 * @return exit value of the process
	 * @throws IOException if the 'su' process could not be started or written to.
	 * @see {@link Process#exitValue()}
	 */
	public static int executeAsRoot(String command, StringBuilder resultString, StringBuilder errorString) throws IOException {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(SU_CMD);
			return executeAndExit(process, command, resultString, errorString);
		} catch (InterruptedException e) {
			// -1 marks interruption and is kept apart from any shell exit status.
			Log.w(TAG, e);
		} finally {
			// Runs after the exit value is taken; it closes the streams and kills su only if it is
			// still running.
			destroySafely(process);
		}
		
		// If code reaches here, means that the InterruptedException occurred.
		return -1;
	}
	
	/**
	 * Executes the command in the specified process and exits.
	 * 'LD_LIBRARY_PATH' is exported before the command.
	 * @param process process to execute.
	 * @param command command written to the process.
	 * @param resultString provided StringBuilder for the output, if 'null' the output is dropped.
	 * @param errorString provided StringBuilder for the error output, if 'null' it is dropped.
	 * @return exit value of the process
	 * @see {@link Process#exitValue()}
	 * @throws IOException if some I/O error occurs while reading from or writing to output stream for this process.
	 * @throws InterruptedException if an error occurs while waiting.
	 */
	private static int executeAndExit(Process process, String command, StringBuilder resultString, StringBuilder errorString) throws IOException, InterruptedException {
		// Output is read while the command runs, since a command whose output fills a pipe would
		// block, and waitFor with it. Both builders are filled even when this throws.
		final Thread resultReader = startReading(process, false, resultString);
		final Thread errorReader = startReading(process, true, errorString);
		try {
			final DataOutputStream dos = new DataOutputStream(process.getOutputStream());
			
			/* export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/vendor/lib:/system/lib
			command ; exit */
			dos.writeBytes("export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/vendor/lib:/system/lib\n");
			// Without exit the root shell keeps waiting for input and waitFor never returns. Exit
			// with no status passes on the command's own exit status.
			dos.writeBytes(command + " ; exit\n"); // Executes command and exit.
			dos.flush();
			
			process.waitFor();
			
			// Cannot throw IllegalThreadStateException here, because waitFor has returned.
			return process.exitValue();
		} finally {
			resultReader.join();
			errorReader.join();
		}
	}
	
	/**
	 * Starts a thread that reads the output, or the error output, of the specified process to its
	 * end and appends it to the builder.
	 * @param process the process to read from.
	 * @param error whether to read the error stream instead of the input stream.
	 * @param builder provided StringBuilder, if 'null' the output is dropped.
	 * @return the started thread; the builder is filled once it has ended.
	 */
	private static Thread startReading(final Process process, final boolean error, final StringBuilder builder) {
		final Thread reader = new Thread() {
			@Override
			public void run() {
				final String read = error ? getErrorString(process) : getResultString(process);
				if(builder != null) {
					// A failed read yields null, which StringBuilder.append adds as the text "null".
					builder.append(read);
				}
			}
		};
		reader.start();
		return reader;
	}
	
	/**
	 * Reads and returns string from the input stream of the specified process. 
	 * @param process the process to read from.
	 * @return string read from input stream.
	 */
	private static String getResultString(Process process) {
		try {
			// Reads until end of stream, which the shell closes when it exits.
			return IOUtils.toString(process.getInputStream());
		} catch (IOException e) {
			Log.w(TAG, "Unable to read from input stream.");
			return null;
		}
	}
	
	/**
	 * Reads and returns string from the error stream of the specified process. 
	 * @param process the process to read from.
	 * @return string read from error stream.
	 */
	private static String getErrorString(Process process) {
		try {
			return IOUtils.toString(process.getErrorStream());
		} catch (IOException e) {
			Log.w(TAG, "Unable to read from error stream.");
			return null;
		}
	}
	
	/**
	 * Destroys specified process without IllegalThreadStateException.
	 * Closes all of the streams first.
	 * @param process process to destroy.
	 */
	private static void destroySafely(Process process) {
		if(process != null) {
			// Streams are closed on every path so the pipes are released even after a normal exit.
			IOUtils.closeQuietly(process.getInputStream());
			IOUtils.closeQuietly(process.getOutputStream());
			IOUtils.closeQuietly(process.getErrorStream());
			
			try {
				// exitValue throws IllegalThreadStateException while the process still runs; only
				// then is it destroyed.
				process.exitValue();
			} catch (IllegalThreadStateException e) {
				process.destroy();
			}
		}
	}
	
}

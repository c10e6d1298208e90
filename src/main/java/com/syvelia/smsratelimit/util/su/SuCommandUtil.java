package com.syvelia.smsratelimit.util.su;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helper class for executing commands as super user.
 * Extracts native executable and writes it into /data folder, executes it with 'su' executable.
 */
public class SuCommandUtil {

	private static final String TAG = SuCommandUtil.class.getSimpleName();
	/**
	 * InputStream of binary executable data.
	 */
	private final InputStream mIn;
	/**
	 * Temporary copy of the executable; its name is reused for the copy in /data.
	 */
	private File mTempFile;
	
	/**
	 * Creates instance of SuCommandUtil.
	 * @param rawResId raw resource id of executable data.
	 * @throws IOException
	 */
	public SuCommandUtil(Context context, int rawResId) throws IOException, BusyBoxRequiredException,
			com.syvelia.smsratelimit.util.su.BusyBoxRequiredException {
		// The opened resource stream is owned by this instance and is closed only by close().
		this(context, context.getResources().openRawResource(rawResId));
	}

	/**
	 * Creates instance of SuCommandUtil.
	 * @param in InputStream of binary executable data.
	 * @throws IOException
	 */
	public SuCommandUtil(Context context, InputStream in) throws IOException, BusyBoxRequiredException,
			com.syvelia.smsratelimit.util.su.BusyBoxRequiredException {
		// The unqualified BusyBoxRequiredException here is the nested class, thrown for cp. The
		// package-level one comes from SuProcessUtil.setExecPermission.
		mIn = in;
		
		try {
    		// Falls back to the app cache directory when the default temporary directory cannot be
    		// used. The empty suffix gives names like "command12345", and the same name is reused
    		// under /data.
    		mTempFile = File.createTempFile("command", "");
    	} catch (IOException e) {
    		Log.w(TAG, e);
    		
    		final File cacheDir = context.getCacheDir();
    		Log.i(TAG, "cacheDir: " + cacheDir);
    		mTempFile = File.createTempFile("command", "", cacheDir);
    	}
    	Log.i(TAG, "mTempFile: " + mTempFile);
    	// Covers only this local copy; the /data copy is removed only by close().
    	mTempFile.deleteOnExit();
    	
    	try {
			// The root shell reads this local copy, and cp or cat then places it under /data with
			// the same name.
			FileUtils.copyInputStreamToFile(in, mTempFile);
			
			// Firstly tries to use 'cp' from toolbox.
			int exitValue = SuProcessUtil.executeAsRoot("cp " + SuProcessUtil.quote(mTempFile.getPath()) + " /data/" + mTempFile.getName());
			// Only 127 triggers the cat fallback; any other cp failure goes straight to the
			// IOException below.
			if(exitValue == 127) {
				/*
				 * 127 means that 'cp' from toolbox does not exist.
				 * Falling back to 'cat'.
				 */
				exitValue = SuProcessUtil.executeAsRoot("cat " + SuProcessUtil.quote(mTempFile.getPath()) + " > /data/" + mTempFile.getName());
			}
			// Still 127 here means cat was not found either, though the message names cp.
			if(exitValue == 127) {
				throw new BusyBoxRequiredException("cp");
			}
			else if (exitValue != 0) {
				throw new IOException("cp/cat exit value: " + exitValue);
			}
			
			SuProcessUtil.setExecPermission("/data/" + mTempFile.getName());
		} catch (IOException | com.syvelia.smsratelimit.util.su.BusyBoxRequiredException e) {
			// No instance is returned, so nothing else would remove the copies or close the stream.
			close();
			throw e;
		}
	}
	
	/**
	 * Executes command with the given parameters.
	 * Command is executed with 'su' executable.
	 * @param args command arguments.
	 * @return exit value of selected process
	 * @throws IOException if input or output error related to the selected process
	 * @see {@link SuProcessUtil#executeAsRoot(String)}
	 */
	public int executeAsRoot(String args) throws IOException {
		// args are appended unquoted and parsed by the root shell, so spaces split arguments.
		return SuProcessUtil.executeAsRoot("/data/" + mTempFile.getName() + " " + args);
	}
	
	/**
	 * Executes command with the given parameters.
	 * Command is executed with 'su' executable.
	 * Result string is appended to the specified <code>StringBuilder</code>
	 * @param args command arguments.
	 * @param resultString result string.
	 * @param errorString string that contains error.
	 * @return exit value of selected process
	 * @throws IOException if input or output error related to the selected process
	 * @see {@link SuProcessUtil#executeAsRoot(String)}
	 */
	public int executeAsRoot(String args, StringBuilder resultString, StringBuilder errorString) throws IOException {
		return SuProcessUtil.executeAsRoot("/data/" + mTempFile.getName() + " " + args, resultString, errorString);
	}
	
	/**
	 * Closes SuCommandUtil and removes extracted executable file.
	 * Also closes the InputStream of binary executable data.
	 */
	public void close() {
		try {
			// A nonzero rm exit status is ignored; only a failure to start su is logged.
			SuProcessUtil.executeAsRoot("rm /data/" + mTempFile.getName());
		} catch (IOException e) {
			Log.w(TAG, "Failed to remove temporary file: /data/" + mTempFile.getName());
		}
		
		if(!mTempFile.delete()) {
			Log.w(TAG, "Failed to remove temporary file: " + mTempFile.getPath());
		}
		
		// Closes the stream the caller passed in, which must not be used afterwards.
		IOUtils.closeQuietly(mIn);
	}
	
	/**
	 * This exception probably means that there is missing busybox executable on the device. 
	 */
	public static class BusyBoxRequiredException extends com.syvelia.smsratelimit.util.su.BusyBoxRequiredException {

		public BusyBoxRequiredException(String detailMessage) {
			super(detailMessage);
		}
		
	}
	
}

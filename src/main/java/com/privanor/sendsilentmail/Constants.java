package com.privanor.sendsilentmail;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Locale plug-in constants
 */
public final class Constants {
    /*
     * Global logger control boolean.  This should be set to false for all production builds.
     */
    
    /**
     * Logging.
     */
    public static final boolean IS_LOGGABLE = BuildConfig.DEBUG;
    /**
     * Parameter checking tests preconditions and postconditions.  These conditions
     * would catch programming logic errors, but aren't that important for end-users.  Thus, 
     * these are enabled when IS_LOGGABLE is true.
     */
    public static final boolean IS_PARAMETER_CHECKING_ENABLED = IS_LOGGABLE;
    /**
     * Verify that methods are called on the correct thread, and throw an exception if they're
     * not.  For example, some methods must be called on the main thread.
     */
    public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = IS_LOGGABLE;
    /**
     * The tag used for general logging.
     */
    public static final String LOG_TAG = "SendSilentMail"; //$NON-NLS-1$

    /**
     * Hidden private constructor to prevent instantiation.
     * 
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Constants() {
        // Throwing here also blocks creation through reflection.
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
    /*
     * constants used for the activities.
     */
    public static final int ADD_ATTACHMENT = 1;
	public static final int IMPORT_FILE = 2;
	public static final int SELECT_BODY_FILE = 3;
	
	/**
	 * One shared static list for the whole process. final fixes only the reference, and ArrayList
	 * gives no synchronization across threads.
	 */
	public static final ArrayList<CMailTemplate> MailCache = new ArrayList<CMailTemplate>();
	
	
	/**
	 * getVersion Returns current version code.
	 * @param ctx a valid context object.
	 **/
	public static int getVersionCode(Context ctx) {
		// Returned unchanged when the context throws UnsupportedOperationException, so such
		// contexts report version 1.
		int versionCode = 1;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0); 
			versionCode = pi.versionCode;
		} catch (UnsupportedOperationException e) {
			
		} catch (Exception e) {
			// Any other failure, including the package not being found, is rethrown unchecked to
			// the caller.
			throw new RuntimeException(e);
		} 
		return versionCode;
	}
}

package net.alremex.bfi.fluence.api;

import android.app.Activity;
import android.util.Log;

import java.util.Properties;

import net.alremex.bfi.fluence.api.impl.FluenceImpl;

/**
 * This class is a Factory of Fluence object.
 */
public class FluenceFactory {
		
	private static final String LOG_PREFIX = "FLUENCEFACTORY:";
	
    private static final String TAG = "net.alremex.bfi.fluence.api";
	
    /**
     * Shared by every caller until releaseInstance clears it; no locking guards the
     * check-then-create in getInstance.
     */
    private static Fluence fluence;	
    			
    /**
     * Gets a single shared instance of Fluence object.
     * @param parentActivity : the parent activity
     * @param credential : an object which contains user credentials
     * @param localisedMessageProp : the localised messages
     * @return a Fluence object
     */
    public static Fluence getInstance(Activity parentActivity, Credentials credential, Properties localisedMessageProp) {
		Log.d(TAG, LOG_PREFIX + "getInstance() : fluence object : "+fluence);
    	// Lazy loading
    	if (fluence == null) {
    		Log.d(TAG, LOG_PREFIX + "getInstance() : create a new fluence object");
    		// Arguments matter only on the first call after a release; later calls return the
    		// existing object and ignore the activity, credentials and messages they pass.
    		fluence = new FluenceImpl(parentActivity, credential, localisedMessageProp);
    	}
    	return fluence;
    }
	
    /**
     * Releases a single shared instance of Fluence object.
     */
    public static void releaseInstance() {
		Log.d(TAG, LOG_PREFIX + "releaseInstance() : ");
    	// Only drops the reference; the next getInstance builds a fresh object with its new
    	// arguments.
    	fluence = null;
    }
}

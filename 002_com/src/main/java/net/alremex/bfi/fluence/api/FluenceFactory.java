package net.alremex.bfi.fluence.api;

import android.app.Activity;

import java.util.Properties;

import net.alremex.bfi.fluence.api.impl.FluenceImpl;

/**
 * Holds the one Fluence instance for the process.
 */
public class FluenceFactory
{
    private static Fluence fluence;


	/**
	 * Only one instance of Fluence is created during the whole aplication life time
	 * @return the singleton instance of Imp
	 */
    public static Fluence getInstance(Activity parentActivity, Credentials credential, Properties localisedMessageProp)
    {
        // The arguments are used only on the first call; later calls return the first instance and
        // ignore them. No locking is done, so the first call should come from one thread.
        if (fluence == null)
        {
            fluence = new FluenceImpl(parentActivity, credential, localisedMessageProp);
        }

        return fluence;
    }

}

package net.alremex.bfi.fluence.api.impl;

/**
 * This interface defines the Event Manager services used to fire events.
 */
public interface EventManager {

	/**
	 * This method fires a Fluence event.
	 */
	public void fireEvent(int eventDomain, int errorCode, String eventMessage, int severity);
	
}

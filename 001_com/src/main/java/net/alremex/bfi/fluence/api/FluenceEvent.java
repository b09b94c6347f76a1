/*
 * Holds one event's domain, code, severity and plain and localized messages, starting from
 * Fluence.UNKNOWN and empty strings so no field is null unless a caller passes null; the longer
 * constructors build on the shorter ones.
 */
package net.alremex.bfi.fluence.api;

/**
 * This class is a VO for Fluence event.
 */
public class FluenceEvent {

	/** Event domain */
	protected int eventDomain;
	
	/** Event code */
	protected int eventCode;
	
	/** Event message */
	protected String eventMessage;

	/** Event severity */
	protected int severity;

	/** Localized event message */
	protected String localizedEventMessage;
	
	/**
	 * Fluence.UNKNOWN is -1, so an unset domain, code or severity reads as -1.
	 */
	public FluenceEvent() {
		eventDomain		= Fluence.UNKNOWN;
		eventCode		= Fluence.UNKNOWN;
		eventMessage	= "";
		localizedEventMessage = "";
		severity		= Fluence.UNKNOWN;
	}
	
	/**
	 * Delegates to the four-argument constructor, which runs the defaults first, then sets the
	 * localized message last.
	 */
	public FluenceEvent(int eventDomain, int eventCode, String eventMessage, int severity, String localizedEventMessage) {
		this(eventDomain, eventCode, eventMessage, severity);
		this.localizedEventMessage = localizedEventMessage;
	}

	/**
	 * Calling this() first leaves localizedEventMessage as "" rather than null.
	 */
	public FluenceEvent(int eventDomain, int eventCode, String eventMessage, int severity) {
		this();
		this.eventDomain = eventDomain;
		this.eventCode = eventCode;
		this.eventMessage = eventMessage;
		this.severity = severity;
	}
	
	public int getEventDomain() {
		return eventDomain;
	}

	public void setEventDomain(int eventDomain) {
		this.eventDomain = eventDomain;
	}

	public int getEventCode() {
		return eventCode;
	}

	public void setEventCode(int eventCode) {
		this.eventCode = eventCode;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	public void setEventMessage(String eventMessage) {
		this.eventMessage = eventMessage;
	}

	public String getLocalizedEventMessage() {
		return localizedEventMessage;
	}

	public void setLocalizedEventMessage(String localizedEventMessage) {
		this.localizedEventMessage = localizedEventMessage;
	}
	
	@Override
	public String toString() {
		// Severity is not printed; for example domain 1, code 3, message "x" and no localized text
		// gives "EVT Domain : 1, EVT Code : 3, [x], []".
		return "EVT Domain : "+eventDomain + ", EVT Code : "+ eventCode + ", ["+eventMessage+"], ["+localizedEventMessage+"]"; 
	}	
}

package com.calbelia.android.sdk.common.utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Manages and notifies Events.
 */
public final class EventManager {
    /**
     * Lazy singleton without synchronization; two threads calling getInstance at once can each
     * create an instance.
     */
    private static EventManager instance = null;

    /**
     * The method to get an instance of this singleton object.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    private Dictionary<String, Event> events = null;

    // Class Constructor
    private EventManager() {
        reset();
    }

    /**
     * Clears and initializes all registered Events.
     */
    public void reset() {
        // Replaces the whole table, so every receiver registered so far is dropped, not just
        // emptied per event.
        events = new Hashtable<String, Event>();
    }

    /**
     * Adds an EventReceiver to a particular Event. Creates an Event in the
     * process if it wasn't already created.
     *
     * @param eventName The name of the Event.
     * @param receiver  The EventReceiver.
     */
    public void addReceiver(String eventName, EventReceiver receiver) {
        // The Hashtable rejects a null key, so a null eventName throws here.
        Event event = findEvent(eventName);
        if (event == null) {
            event = new Event(eventName);
            events.put(eventName, event);
        }
        // The same receiver can be added twice and will then be notified twice per event.
        event.addReceiver(receiver);
    }

    /**
     * Removes a specific EventReceiver from a particular Event.
     *
     * @param eventName The name of the Event.
     * @param receiver  The EventReceiver.
     * @return true if the Event exists, otherwise false.
     */
    public boolean removeReceiver(String eventName, EventReceiver receiver) {
        Event event = findEvent(eventName);
        // Returns true whenever the event exists, even if the receiver was not registered with it.
        if (event != null) {
            event.removeReceiver(receiver);
            return true;
        } else
            return false;
    }

    /**
     * Notifies all EventReceivers for an Event. If the Event is not registered
     * with the EventsManager, no EventReceivers will be notified.
     *
     * @param eventName The name of the Event.
     * @param data      The data to be passed to the EventReceiver to further inform
     *                  the receiver of the Action.
     * @return always false.
     */
    public boolean notifyEvent(String eventName, Dictionary<String, Object> data) {

        Event event = findEvent(eventName);
        if (event != null)
            event.notifyEvent(data);

        // The result carries no information; callers cannot tell whether anyone was notified.
        return false;
    }

    /**
     * Find an Event with the given Event identifier.
     *
     * @param eventName Event identifier.
     */
    private Event findEvent(String eventName) {
        return events.get(eventName);
    }

    private class Event {
        public String eventName;
        public List<EventReceiver> receivers;

        public Event(String eventName) {
            this.eventName = eventName;
            receivers = new ArrayList<>();
        }

        public void addReceiver(EventReceiver receiver) {
            receivers.add(receiver);
        }

        public void removeReceiver(EventReceiver receiver) {
            receivers.remove(receiver);
        }

        public void notifyEvent(Dictionary<String, Object> data) {
            // Iterates over a snapshot, so a receiver may add or remove receivers for this event
            // during onEvent.
            for (EventReceiver receiver : new ArrayList<>(receivers)) {
                receiver.onEvent(eventName, data);
            }
        }
    }

    /**
     * Gets notification when an Event has occurred.
     */
    public interface EventReceiver {
        void onEvent(String eventName, Dictionary<String, Object> data);
    }

}

/*
 * Keeps one shared registry from event names to ordered receiver lists, created on the first
 * getInstance call. addReceiver creates a name's entry on demand, notifyEvent hands one data
 * dictionary to each receiver of that name, and reset drops every name and receiver at once.
 */
package com.calbelia.android.powapos.common.utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public final class EventManager {
    private static EventManager instance = null;

    /**
     * Hashtable rejects null keys, so each method taking an event name throws NullPointerException
     * when that name is null.
     */
    private Dictionary<String, Event> events = null;

    private EventManager() {
        reset();
    }

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }

        return instance;
    }

    public void reset() {
        this.events = new Hashtable<String, Event>();
    }

    /**
     * Adding the same receiver twice stores it twice, so it runs twice per notification.
     */
    public void addReceiver(String eventName, EventReceiver receiver) {
        Event event = findEvent(eventName);

        if (event == null) {
            event = new Event(eventName);

            this.events.put(eventName, event);
        }

        event.addReceiver(receiver);
    }

    /**
     * True whenever the name has an entry, even if this receiver was never in it; only its first
     * occurrence is removed.
     */
    public boolean removeReceiver(String eventName, EventReceiver receiver) {
        Event event = findEvent(eventName);
        if (event != null) {
            event.removeReceiver(receiver);

            return true;
        }

        return false;
    }

    /**
     * Always returns false, whether or not any receiver ran.
     */
    public boolean notifyEvent(String eventName, Dictionary<String, Object> data) {
        Event event = findEvent(eventName);

        if (event != null) {
            event.notifyEvent(data);
        }

        return false;
    }

    private Event findEvent(String eventName) {
        return this.events.get(eventName);
    }

    private class Event {
        public String eventName;
        public List<EventReceiver> receivers;

        public Event(String eventName) {
            this.eventName = eventName;
            this.receivers = new ArrayList<EventReceiver>();
        }

        public void addReceiver(EventReceiver receiver) {
            this.receivers.add(receiver);
        }

        public void removeReceiver(EventReceiver receiver) {
            this.receivers.remove(receiver);
        }

        /**
         * Receivers run in the order they were added, on the caller's thread; the loop runs over a
         * copy, so a receiver may add or remove receivers of this event during it.
         */
        public void notifyEvent(Dictionary<String, Object> data) {
            for (EventReceiver receiver : new ArrayList<EventReceiver>(this.receivers)) {
                receiver.onEvent(this.eventName, data);
            }
        }
    }

    public interface EventReceiver {
        void onEvent(String eventName, Dictionary<String, Object> data);
    }
}

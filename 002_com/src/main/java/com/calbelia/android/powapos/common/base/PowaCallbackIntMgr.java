package com.calbelia.android.powapos.common.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback manager to add, find and remove callbacks by their identifier.
 */
public abstract class PowaCallbackIntMgr<T extends PowaCallbackInt> {
    /**
     * List with the callback that are in the manager.
     */
    protected List<T> listeners = null;

    /**
     * Constructor where the list is initialized by calling reset.
     */
    protected PowaCallbackIntMgr() {
        reset();
    }

    /**
     * Resets this manager to the initial state.
     */
    public void reset() {
        listeners = new ArrayList<>();
    }

    /**
     * Adds the specific listener to the manager. If the listener already exists, it will be overwritten
     * by this listener.
     * @param listener
     */
    public void addListener(T listener) {
        // Removing by id first keeps ids unique, so a new listener with an existing id replaces
        // the old one and moves to the end of the list.
        removeListener(listener.getId());
        listeners.add(listener);
    }

    /**
     * Removes the listener with the specific id from the manager. If the listener is not found,
     * nothing will be performed.
     * @param id
     * @return
     */
    public boolean removeListener(String id) {
        // findListener returns -1 when no listener has this id, so an unknown id leaves the list
        // unchanged and returns false.
        int pos = findListener(id);
        if(pos != -1) {
            listeners.remove(pos);
            return true;
        }
        return false;
    }

    /**
     * Removes the specific listener from the manager. If it is not found, nothing will be performed.
     * @param listener
     * @return
     */
    public boolean removeListener(T listener) {
        // This matches by equals, not by id, so a different object with the same id is not
        // removed.
        if(listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Finds the listener with the specific id.
     * @param id
     * @return
     */
    protected int findListener(String id) {
        for(int i = 0; i < listeners.size(); i++) {
            // Each stored listener must return a non-null id, or this comparison throws.
            if(listeners.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}

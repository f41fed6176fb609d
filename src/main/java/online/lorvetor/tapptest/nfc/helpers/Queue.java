/*
 * A first-in, first-out list that tells its QueueEvents listeners each time an item is enqueued.
 * Items leave from the front through deque or all at once through removeAll, and the peek methods
 * return null instead of throwing when too few items are queued.
 */
package online.lorvetor.tapptest.nfc.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import online.lorvetor.tapptest.nfc.model.QueueEvents;

public class Queue<T> {

    private final String TAG = "Queue";

    private final List<QueueEvents> listeners = new ArrayList<>();
    private final ArrayList<T> elements;

    public Queue () {
        elements = new ArrayList<>();
    }

    public void addListener (QueueEvents listener) {
        this.listeners.add(listener);
    }

    public void removeListener (QueueEvents listener) {
        this.listeners.remove(listener);
    }

    /**
     * Listeners are told after the item is stored, so they can already see it through getTail.
     */
    public void enqueue (T element) {
        elements.add(element);
        for (QueueEvents listener : listeners){
            listener.newItemAdded();
        }
    }

    /**
     * Removing index 0 shifts every remaining element; an empty queue returns null, as does a
     * queued null item.
     */
    public T deque() {
        if (elements.size() == 0) return null;
        return elements.remove(0);
    }

    public int count() {
        return elements.size();
    }

    public T getHead() {
        if (elements.isEmpty()) return null;
        return elements.get(0);
    }

    public T getNextCommand() {
        Log.d(TAG, "elements size: " + elements.size());
        // Returns the element behind the head. With only the head queued, or none, the result is
        // null.
        if (elements.size() < 2) return null;
        return elements.get(1);
    }

    public T getTail() {
        if (elements.size() == 0 )  {
            return null;
        }else {
            int tailIndex = elements.size() - 1;
            return elements.get(tailIndex);
        }
    }

    /**
     * Clears without notifying listeners.
     */
    public void removeAll() {
        elements.clear();
    }
}

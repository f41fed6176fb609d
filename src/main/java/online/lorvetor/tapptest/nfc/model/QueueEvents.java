/*
 * A single callback signalling that an item was added to a queue.
 */
package online.lorvetor.tapptest.nfc.model;

public interface QueueEvents {
    void newItemAdded();
}

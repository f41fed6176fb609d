/*
 * Adds delivery of a received NdefMessage to the shared NFC listener callbacks.
 */
package online.lorvetor.tapptest.nfc.model;

import android.nfc.NdefMessage;

public interface NFCResultProtocol extends NFCListenerProtocol {
    void newMessages(NdefMessage message);
}

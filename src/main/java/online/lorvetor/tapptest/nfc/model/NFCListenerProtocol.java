/*
 * Callbacks reporting NFC availability, tag connection changes, read errors, completion, progress
 * counts and status text to a listener.
 */
package online.lorvetor.tapptest.nfc.model;

public interface NFCListenerProtocol {
    void nfcDeviceDoesNotSupportNFC();
    void nfcIsNotEnabled();
    void nfcNotConnectedToTag();
    void nfcErrorReadingTag();
    void nfcAllCommandsDone();
    void nfcTagDidConnected();
    void nfcTagDisconnected();
    void nfcReadingProgress(int progress, int total);
    void nfcStatusMessageChanged(String message);
}

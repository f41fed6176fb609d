/*
 * Drives an NFC tag session for an Android activity. Foreground dispatch delivers NDEF-discovered
 * intents for the sensor MIME types, and onNewIntent records the tag and reports its first
 * message. writeRead and readTag then exchange request and response messages, opening a fresh Ndef
 * connection each time. The state shared between calls is the current Tag, the current Ndef handle
 * and the first tag's UID, and closeConnection clears the first two. Results and errors are not
 * returned but sent to the registered NFCResultProtocol listeners. The host must call onResume and
 * onPause from its own lifecycle, and onNewIntent from its own onNewIntent.
 */
package online.lorvetor.tapptest.nfc.controllers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import online.lorvetor.tapptest.nfc.helpers.Converter;
import online.lorvetor.tapptest.nfc.model.NFCResultProtocol;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel;

public class NFCControllerNDEFv2 {

    private final String TAG = "NFCControllerNDEFv2";

    private final NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;

    /**
     * Set by onNewIntent and required by writeRead and readTag; cleared by closeConnection and by
     * a failed close in onNewIntent.
     */
    private Tag currentTag;
    private Ndef mNdef;
    /**
     * Hex UID of the first tag seen; no method here clears it, so later tags do not replace it.
     */
    public String nfcId;

    /**
     * Milliseconds that writeRead sleeps between closing the write and reading the tag's response.
     */
    int waitTimeBetweenWriteAndRead = 300;

    /**
     * When true, readTag leaves the Ndef connection open after reading.
     */
    public boolean waitingForConfirmation = false;

    private final List<NFCResultProtocol> listeners = new ArrayList<>();

    /**
     * Adds the listener and builds the dispatch pieces only when the device has an NFC adapter;
     * without one, pendingIntent and intentFiltersArray stay null and onResume and onPause do
     * nothing.
     */
    NFCControllerNDEFv2(Context context, NFCResultProtocol listener) {
        this.listeners.add(listener);
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null) {
            // Set up pending intent
            Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The intent targets the context's own class with SINGLE_TOP, so a tag scan reaches
            // the running activity's onNewIntent instead of starting a new instance; FLAG_MUTABLE
            // lets the system add the tag extras.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            // Define intent filter
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            try {
                filter.addDataType(TempSensorNFCDataModel.MimeTypeDataHeaderV0);       // NFC Readers
                filter.addDataType(TempSensorNFCDataModel.MimeTypeVersionInfoDataV0);
                filter.addDataType(TempSensorNFCDataModel.MimeTypeVersionInfoDataV1);
                filter.addDataType(TempSensorNFCDataModel.MimeTypeVersionInfoDataV2);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("Failed to add MIME type", e);
            }

            intentFiltersArray = new IntentFilter[]{filter};
        } else {
            Log.d("NFC", "No NFC adapter found");
        }
    }

    protected void onResume(Activity activity) {
        if (nfcAdapter != null) {
            // Foreground dispatch is only allowed while the activity is resumed, so this call must
            // be paired with onPause.
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, null);
        }
    }

    protected void onPause(Activity activity) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Ignores intents without a tag extra. Otherwise it closes the tag again and then reports:
     * nfcTagDidConnected once the close succeeds, then newMessages if a message was found, or
     * nfcErrorReadingTag if none was found.
     */
    void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag != null) {
            currentTag = tag;

            // Remember the UID of the first tag seen
            if(nfcId == null){
                nfcId = getCurrentTagUID();
            }

            // A null Ndef means the tag has no NDEF support; currentTag is still kept, so
            // writeRead and readTag end up reporting nfcNotConnectedToTag through reconnectToTag.
            mNdef = Ndef.get(tag);

            if (mNdef == null) {
                Log.e("TappNFC", "No NDEF messages");
                return; // Abort if no NDEF message
            }

            // Try obtaining NDEF message
            NdefMessage mNdefMessage = mNdef.getCachedNdefMessage();
            // The cached message is what the tag held when it was scanned; the live read is only
            // tried if a connection is already open, and a failed read leaves the message null.
            if (mNdefMessage == null && mNdef.isConnected()) {
                try {
                    mNdefMessage = mNdef.getNdefMessage();
                } catch (IOException | FormatException e) {
                    Log.e("TappNFC", e.toString());
                }
            }

            try {
                // A failed close counts as a lost tag: the state is cleared and nfcTagDisconnected
                // is sent instead of nfcTagDidConnected.
                mNdef.close();
                // Notify the listeners that the tag has connected
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcTagDidConnected();
                }
            } catch (IOException e) {
                Log.e("TappNFC", e.toString());
                mNdef = null;
                currentTag = null;

                // Notify that tag is inactive
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcTagDisconnected();
                }

                return; // Abort if unable to close connection
            }

            // Create final reference to NDEF message
            final NdefMessage finalMNdefMessage = mNdefMessage;

            // Deliver the message to the listeners on a background thread
            if (finalMNdefMessage != null) {
                // Listeners get the message on a separate thread, not on the thread that called
                // onNewIntent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (NFCResultProtocol listener : listeners) {
                            listener.newMessages(finalMNdefMessage);
                        }
                    }
                }).start();
            } else {
                Log.e("TappNFC", "onTagDiscovered error reading NDEF message");
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcErrorReadingTag();
                }
            }
        }

    }

    /**
     * Returns true with mNdef freshly connected to currentTag. On an IOException it clears mNdef
     * but keeps currentTag, and returns false.
     */
    private boolean reconnectToTag() {
        if (currentTag == null) {
            Log.e("TappNFC", "No tag reference available");
            return false;
        }

        try {
            // Close existing Ndef connection if open
            if (mNdef != null && mNdef.isConnected()) {
                mNdef.close();
            }

            // Get a fresh Ndef instance
            mNdef = Ndef.get(currentTag);
            if (mNdef == null) {
                Log.e("TappNFC", "Tag is not NDEF compatible");
                return false;
            }

            mNdef.connect();
            return true;
        } catch (IOException e) {
            Log.e("TappNFC", "Failed to reconnect: " + e.getLocalizedMessage());
            mNdef = null;
            return false;
        }
    }


    /**
     * Runs on the calling thread and blocks it for the write, the delay and the read. The request
     * is written as a single MIME record of the data header type, and the response arrives through
     * readTag's newMessages.
     */
    public void writeRead(byte[] request) {

        if (currentTag == null) {
            for (NFCResultProtocol listener : listeners) {
                listener.nfcNotConnectedToTag();
            }
        } else {
            NdefRecord record = NdefRecord.createMime(TempSensorNFCDataModel.MimeTypeDataHeaderV0, request);
            NdefMessage messageWrite = new NdefMessage(record);

            try {
                Log.d("TappNFC", "writeRead write: " + Converter.hex(request, ":"));
                if (!reconnectToTag()){
                    for (NFCResultProtocol listener : listeners) {
                        listener.nfcNotConnectedToTag();
                    }
                } else {
                    mNdef.writeNdefMessage(messageWrite);
                    mNdef.close();

                    // delay between Write and Read
                    try {
                        // With the default 300 ms, the tag gets that long between the write being
                        // closed and readTag reconnecting; an interrupted sleep is only logged and
                        // the read still happens.
                        Thread.sleep(waitTimeBetweenWriteAndRead);   //delay of [waitTimeBetweenWriteAndRead] ms
                    } catch (Exception e) {
                        Log.d("TappNFC", e.getLocalizedMessage());
                    }
                    // read Tag
                    readTag();
                }
            } catch (FormatException e) {
                Log.e("TappNFC", e.toString());
                closeConnection();
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcErrorReadingTag();
                }
            }
            catch (TagLostException e) {
                closeConnection();
                Log.e("TappNFC", e.toString());
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcTagDisconnected();
                }
            } catch (IOException e) {
                closeConnection();
                Log.e("TappNFC", e.toString());
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcErrorReadingTag();
                }
            }
        }
    }

    /**
     * Unlike writeRead, this reports a plain IOException as nfcTagDisconnected. Listeners are
     * called on the calling thread.
     */
    public void readTag() {
        if (currentTag == null) {
            for (NFCResultProtocol listener : listeners) {
                listener.nfcNotConnectedToTag();
            }
        } else {
            // Connect to the Tag and read the response
            try {
                if (!reconnectToTag()) {
                    for (NFCResultProtocol listener : listeners) {
                        listener.nfcNotConnectedToTag();
                    }
                } else {
                    // Read the response from Tag
                    NdefMessage message = mNdef.getNdefMessage();

                    Log.d(TAG, "waitingForConfirmation: " + waitingForConfirmation);
                    // With the flag set, the connection stays open after the read, so
                    // isStillConnected can keep returning true until the next reconnect or
                    // closeConnection.
                    if (!waitingForConfirmation) {
                        // Close the connection
                        mNdef.close();
                    }

                    // Notify listeners with the new message
                    for (NFCResultProtocol listener : listeners) {
                        listener.newMessages(message);
                    }
                }

            } catch (FormatException e) {
                Log.e("TappNFC", e.toString());
                closeConnection();
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcErrorReadingTag();
                }
            }
            catch (TagLostException e) {
                closeConnection();
                Log.e("TappNFC", e.toString());
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcTagDisconnected();
                }
            } catch (IOException e) {
                closeConnection();
                Log.e("TappNFC", e.toString());
                for (NFCResultProtocol listener : listeners) {
                    listener.nfcTagDisconnected();
                }
            }
        }
    }

    /**
     * Nulls both mNdef and currentTag even when close throws; if mNdef is already null, nothing
     * changes and currentTag is kept.
     */
    public void closeConnection() {
        if (mNdef != null) {
            try {
                if (mNdef.isConnected()) {
                    mNdef.close();
                }
            } catch (IOException e) {
                Log.e("TappNFC", "Error closing connection: " + e.getLocalizedMessage());
            } finally {
                mNdef = null;
                currentTag = null;
            }
        }
    }

    /**
     * Unlike closeConnection, this always tells the listeners the tag is gone, even if nothing was
     * open.
     */
    public void disconnect() {
        closeConnection();
        for (NFCResultProtocol listener : listeners) {
            listener.nfcTagDisconnected();
        }
    }

    Boolean isStillConnected () {
        if(mNdef == null){
            return false;
        } else {
            return mNdef.isConnected();
        }
    }

    /**
     * Returns null when there is no current tag or no id; the hex is lowercase with no delimiter.
     */
    String getCurrentTagUID () {
        if (currentTag != null) {
            byte[] tagIdBytes = currentTag.getId();
            if (tagIdBytes != null) {
                String tagUid = Converter.hex(tagIdBytes,"");
                Log.d("TappNFC", "Raw tag UID: " + tagUid);

                // Adjust UID based on length
                if (tagIdBytes.length == 7 && tagUid.length() >= 8) {
                    // Replace the fourth byte of a 7-byte UID with "00"
                    String updatedUid = tagUid.substring(0, 8) + "00" + tagUid.substring(8);
                    // Example: UID 01 23 45 67 89 ab cd gives "0123456789abcd"; inserting "00" at
                    // index 8 gives "012345670089abcd", and removing indices 6 to 7 gives
                    // "0123450089abcd".
                    updatedUid = Converter.removeCharacters(updatedUid,6,7);
                    return updatedUid;
                } else if (tagUid.length() > 7) {
                    // Other ids of four or more bytes lose their fourth byte: a1 b2 c3 d4 gives
                    // "a1b2c3". Ids of three bytes or fewer come back unchanged.
                    return Converter.removeCharacters(tagUid, 6, 7);
                } else {
                    return tagUid;
                }
            }
        }
        return null;
    }
}

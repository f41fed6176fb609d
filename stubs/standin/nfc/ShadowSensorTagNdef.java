package standin.nfc;

import android.nfc.NdefMessage;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for Android's NDEF link to a tag (the NFC hardware is not here): reads and writes go to
 * the SensorTag whose UID the Tag carries.
 */
@Implements(Ndef.class)
public class ShadowSensorTagNdef extends ShadowBasicTagTechnology {

    @RealObject
    private Ndef realNdef;

    @Implementation
    protected NdefMessage getNdefMessage() throws TagLostException {
        return tag().read();
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws TagLostException {
        tag().write(message);
    }

    private SensorTag tag() throws TagLostException {
        SensorTag tag = SensorTag.of(realNdef.getTag());
        if (tag == null) {
            throw new TagLostException("No tag in the field");
        }
        return tag;
    }
}

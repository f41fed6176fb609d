/*
 * Keeps one simulated sensor per UID in a static map that tap() fills, so ShadowSensorTagNdef
 * finds the instance through of() and throws TagLostException for any tag that was never tapped.
 * Each write() passes the payload of every data-header MIME record to answer(), and the reply
 * replaces the held message, so a later read() sees only the reply to the last such record.
 * answer() picks the command from the first byte: a two-byte GETVERSION is answered before any CRC
 * check, and every other request gets the command byte, the incoming direction and a result code,
 * with a CRC16 appended. An all-zero SETCONFIG clears the logged words. requestsAnswered counts
 * every request, including rejected ones, while temperatureReadings starts from the logged
 * temperature count and grows with each MEASURETEMPERATURE.
 */
package standin.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import online.lorvetor.tapptest.nfc.helpers.CRC16;
import online.lorvetor.tapptest.nfc.helpers.Converter;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.APP_MSG_EVENT;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.DeviceType;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.Direction;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.GeneralCommandID;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MSG_ERR;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.TempSensorCommandID;

import static online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MAX_TEMPERATURE_VALUES_IN_RESPONSE;
import static online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MimeTypeDataHeaderV0;
import static online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MimeTypeVersionInfoDataV2;

/**
 * Stand-in for a temperature or humidity sensor tag, a device that is not here. It answers the
 * tag protocol from its own state: its type, UID, logged values, current reading and battery
 * charge (given by the run that makes it), the configuration and battery settings written to it.
 * Held to the phone ({@link #tap()}), its NDEF memory holds a URI record with its URL and its
 * version report; after that it holds the reply to the last "n/p" request written to it. With API
 * major version 8 or more every request and reply but the version report carries a CRC16.
 * Android's side of the tag, android.nfc.tech.Ndef, is played by {@link ShadowSensorTagNdef}.
 */
public final class SensorTag {

    private static final Map<String, SensorTag> tags = new ConcurrentHashMap<>();

    static final int SW_MAJOR = 2;
    static final int SW_MINOR = 3;
    static final int API_MAJOR = 8;
    static final int API_MINOR = 1;
    /** Below this charge (percent) the tag raises its brown-out event. */
    static final int LOW_BATTERY = 10;
    private static final long INDEFINITELY = 0xFFFFFFFFL;

    private final DeviceType type;
    private final byte[] uid;
    private final int batteryCharge;
    private final short currentTemperature;
    private final short currentHumidity;

    private short[] words;
    private boolean configured;
    private long configTime;
    private long configuredAt;
    private char interval;
    private long startDelay;
    private long runningTime;
    private short validMinimum;
    private short validMaximum;
    private short validMinimumHumidity;
    private short validMaximumHumidity;

    private long batteryCreationTime;
    private char batteryCapacity;
    private byte currentStandby;
    private byte currentActive;
    private long requestsAnswered;
    private long temperatureReadings;

    private NdefMessage held;

    /**
     * @param humidity a humidity tag, else a temperature tag
     * @param uid its 7-byte NFC UID
     * @param logged its logged values in order; on a humidity tag temperature and humidity by turns
     * @param batteryCharge battery charge in percent
     */
    public SensorTag(boolean humidity, byte[] uid, short[] logged, short currentTemperature, short currentHumidity, int batteryCharge) {
        this.type = humidity ? DeviceType.HumiditySense : DeviceType.TempSense;
        this.uid = uid.clone();
        this.currentTemperature = currentTemperature;
        this.currentHumidity = currentHumidity;
        this.batteryCharge = batteryCharge;
        this.words = new short[logged.length];
        for (int i = 0; i < logged.length; i++) {
            boolean isHumidity = humidity && i % 2 == 1;
            words[i] = isHumidity ? (short) ((logged[i] & 0x3FFF) | 0x4000) : logged[i];
        }
        temperatureReadings = humidity ? (logged.length + 1) / 2 : logged.length;
    }

    static SensorTag of(Tag tag) {
        return tags.get(Converter.hex(tag.getId(), ""));
    }

    /** Holds the tag to the phone: the Tag that Android hands to the app. */
    public synchronized Tag tap() {
        tags.put(Converter.hex(uid, ""), this);
        held = new NdefMessage(
                NdefRecord.createUri("https://app.webview.sensorapp.example/?tag=" + Converter.hex(uid, "")),
                NdefRecord.createMime(MimeTypeVersionInfoDataV2, versionReport()));
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, held);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(uid, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 0L);
    }

    synchronized NdefMessage read() {
        return held;
    }

    synchronized void write(NdefMessage message) {
        for (NdefRecord record : message.getRecords()) {
            if (MimeTypeDataHeaderV0.equals(record.toMimeType())) {
                held = new NdefMessage(NdefRecord.createMime(MimeTypeDataHeaderV0, answer(record.getPayload())));
            }
        }
    }

    /** The reply to one request, as the sensor's firmware gives it. */
    byte[] answer(byte[] request) {
        requestsAnswered++;
        boolean crc = API_MAJOR >= 8;
        byte command = request.length > 0 ? request[0] : 0;
        if (command == GeneralCommandID.GETVERSION.rawValue() && request.length == 2) {
            return versionReport();
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(command);
        reply.write(Direction.Incoming.rawValue());
        if (crc && !CRC16.validate(request)) {
            reply.writeBytes(u32(MSG_ERR.MSG_ERR_INVALID_PARAMETER.rawValue()));
        } else {
            if (crc) {
                request = CRC16.removeCRC(request);
            }
            if (command == GeneralCommandID.GETVERSION.rawValue()) {
                return versionReport();
            } else if (command == GeneralCommandID.GETNFCUID.rawValue()) {
                reply.writeBytes(nfcUid());
            } else if (command == TempSensorCommandID.GETCONFIG.rawValue()) {
                writeConfiguration(reply);
            } else if (command == TempSensorCommandID.SETCONFIG.rawValue()) {
                reply.writeBytes(u32(configure(request).rawValue()));
            } else if (command == TempSensorCommandID.GETMEASUREMENTS.rawValue()) {
                writeMeasurements(reply, Converter.getUInt16At(2, request, true));
            } else if (command == TempSensorCommandID.MEASURETEMPERATURE.rawValue()) {
                temperatureReadings++;
                reply.writeBytes(u32(MSG_ERR.MSG_OK.rawValue()));
                reply.writeBytes(Converter.int16ToByteArray(currentTemperature, true));
                if (type == DeviceType.HumiditySense) {
                    reply.writeBytes(Converter.uInt16ToByteArray((char) currentHumidity, true));
                }
            } else if (command == TempSensorCommandID.BMSCHECKBATTERY.rawValue()) {
                writeBattery(reply);
            } else if (command == TempSensorCommandID.BMSSETINITCONFIG.rawValue()) {
                reply.writeBytes(u32(setBattery(request).rawValue()));
            } else if (command == GeneralCommandID.RESET.rawValue()) {
                reply.writeBytes(u32(MSG_ERR.MSG_OK.rawValue()));
            } else {
                reply.writeBytes(u32(MSG_ERR.MSG_ERR_UNKNOWN_COMMAND.rawValue()));
            }
        }
        byte[] data = reply.toByteArray();
        return crc ? CRC16.append(data) : data;
    }

    /** The GETVERSION reply: type, software and API versions, then the 8-byte NFC UID. */
    private byte[] versionReport() {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(GeneralCommandID.GETVERSION.rawValue());
        report.write(Direction.Incoming.rawValue());
        report.writeBytes(u16(type.rawValue()));
        report.writeBytes(u16(SW_MAJOR));
        report.writeBytes(u16(SW_MINOR));
        report.writeBytes(u16(API_MAJOR));
        report.writeBytes(u16(API_MINOR));
        report.writeBytes(nfcUid());
        return report.toByteArray();
    }

    /** The UID as the tag's memory holds it: the first three bytes, their check byte, the rest. */
    private byte[] nfcUid() {
        byte check = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        return new byte[]{uid[0], uid[1], uid[2], check, uid[3], uid[4], uid[5], uid[6]};
    }

    private void writeConfiguration(ByteArrayOutputStream reply) {
        long now = System.currentTimeMillis() / 1000;
        short[] temperatures = values(false);
        short[] humidities = values(true);
        long status = configured ? APP_MSG_EVENT.APP_MSG_EVENT_CONFIGURED.rawValue() : APP_MSG_EVENT.APP_MSG_EVENT_PRISTINE.rawValue();
        if (configured && type == DeviceType.HumiditySense) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_CONFIGURED.rawValue();
        }
        if (configured && temperatures.length > 0 && max(temperatures) > validMaximum) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_TEMPERATURE_TOO_HIGH.rawValue();
        }
        if (configured && temperatures.length > 0 && min(temperatures) < validMinimum) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_TEMPERATURE_TOO_LOW.rawValue();
        }
        if (configured && humidities.length > 0 && max(humidities) > validMaximumHumidity) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_TOO_HIGH.rawValue();
        }
        if (configured && humidities.length > 0 && min(humidities) < validMinimumHumidity) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_TOO_LOW.rawValue();
        }
        if (batteryCharge < LOW_BATTERY) {
            status |= APP_MSG_EVENT.APP_MSG_EVENT_BOD.rawValue();
        }
        reply.writeBytes(u32(MSG_ERR.MSG_OK.rawValue()));
        reply.writeBytes(u32(configTime));
        reply.writeBytes(u16(interval));
        reply.writeBytes(u32(startDelay));
        reply.writeBytes(u32(runningTime));
        reply.writeBytes(Converter.int16ToByteArray(validMinimum, true));
        reply.writeBytes(Converter.int16ToByteArray(validMaximum, true));
        reply.writeBytes(Converter.int16ToByteArray(min(temperatures), true));
        reply.writeBytes(Converter.int16ToByteArray(max(temperatures), true));
        reply.writeBytes(u16(words.length));
        reply.writeBytes(u32(status));
        reply.writeBytes(u32(configured && startDelay != INDEFINITELY ? configTime + startDelay : 0));
        reply.writeBytes(u32(configured ? configTime + (now - configuredAt) : now));
        if (type == DeviceType.HumiditySense) {
            reply.writeBytes(Converter.int16ToByteArray(validMinimumHumidity, true));
            reply.writeBytes(Converter.int16ToByteArray(validMaximumHumidity, true));
            reply.writeBytes(Converter.int16ToByteArray(min(humidities), true));
            reply.writeBytes(Converter.int16ToByteArray(max(humidities), true));
        }
        reply.write(batteryCharge);
    }

    /** Stores a SETCONFIG; an all-zero configuration wipes the tag back to pristine. */
    private MSG_ERR configure(byte[] request) {
        boolean humidity = type == DeviceType.HumiditySense;
        if (request.length != (humidity ? 24 : 20)) {
            return MSG_ERR.MSG_ERR_INVALID_COMMAND_SIZE;
        }
        interval = Converter.getUInt16At(6, request, true);
        startDelay = Converter.getUInt32At(8, request, true);
        runningTime = Converter.getUInt32At(12, request, true);
        validMinimum = Converter.getInt16At(16, request, true);
        validMaximum = Converter.getInt16At(18, request, true);
        validMinimumHumidity = humidity ? Converter.getInt16At(20, request, true) : 0;
        validMaximumHumidity = humidity ? Converter.getInt16At(22, request, true) : 0;
        configured = interval != 0 || startDelay != 0 || runningTime != 0 || validMinimum != 0 || validMaximum != 0
                || validMinimumHumidity != 0 || validMaximumHumidity != 0;
        configTime = configured ? Converter.getUInt32At(2, request, true) : 0;
        configuredAt = System.currentTimeMillis() / 1000;
        if (!configured) {
            words = new short[0];
        }
        return MSG_ERR.MSG_OK;
    }

    /** Stores a BMSSETINITCONFIG: creation time, capacity and the two currents. */
    private MSG_ERR setBattery(byte[] request) {
        if (request.length != 10) {
            return MSG_ERR.MSG_ERR_INVALID_COMMAND_SIZE;
        }
        batteryCreationTime = Converter.getUInt32At(2, request, true);
        batteryCapacity = Converter.getUInt16At(6, request, true);
        currentStandby = request[8];
        currentActive = request[9];
        return MSG_ERR.MSG_OK;
    }

    private void writeMeasurements(ByteArrayOutputStream reply, int offset) {
        int count = Math.max(0, Math.min(MAX_TEMPERATURE_VALUES_IN_RESPONSE, words.length - offset));
        reply.writeBytes(u32(MSG_ERR.MSG_OK.rawValue()));
        reply.writeBytes(u16(offset));
        reply.write(count);
        reply.write(0);
        reply.write(0);
        reply.write(0);
        for (int i = offset; i < offset + count; i++) {
            reply.writeBytes(Converter.int16ToByteArray(words[i], true));
        }
    }

    private void writeBattery(ByteArrayOutputStream reply) {
        reply.writeBytes(u32(MSG_ERR.MSG_OK.rawValue()));
        reply.writeBytes(u16(batteryCharge));
        reply.writeBytes(u32(batteryCreationTime));
        reply.writeBytes(u16(batteryCapacity));
        reply.write(currentStandby);
        reply.write(currentActive);
        reply.writeBytes(u32(requestsAnswered));
        reply.writeBytes(u32(batteryCreationTime == 0 ? 0 : Math.max(0, System.currentTimeMillis() / 1000 - batteryCreationTime)));
        reply.writeBytes(u32(temperatureReadings));
    }

    /** The logged temperatures, or on a humidity tag its humidities, as their words carry them. */
    private short[] values(boolean humidity) {
        short[] found = new short[words.length];
        int n = 0;
        for (short word : words) {
            boolean isHumidity = type == DeviceType.HumiditySense && (word & 0xC000) == 0x4000;
            if (isHumidity == humidity) {
                found[n++] = isHumidity ? (short) (word & 0x3FFF) : word;
            }
        }
        return Arrays.copyOf(found, n);
    }

    private static short min(short[] values) {
        short result = values.length == 0 ? 0 : Short.MAX_VALUE;
        for (short value : values) {
            result = (short) Math.min(result, value);
        }
        return result;
    }

    private static short max(short[] values) {
        short result = values.length == 0 ? 0 : Short.MIN_VALUE;
        for (short value : values) {
            result = (short) Math.max(result, value);
        }
        return result;
    }

    private static byte[] u16(int value) {
        return Converter.uInt16ToByteArray((char) value, true);
    }

    private static byte[] u32(long value) {
        return Converter.uInt32ToByteArray(value, true);
    }
}

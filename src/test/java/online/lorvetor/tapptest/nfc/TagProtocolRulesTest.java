/*
 * Checks, with hand-built byte replies, how the tag protocol helpers frame and check CRC-16, read
 * error codes, parse GETCONFIG replies of three lengths, turn status bits into tag states and
 * split measurement words by their top two bits. configReply builds the shared body of a config
 * reply and leaves the buffer positioned at its end, so each test can append a device-specific
 * tail. The assertions pin down byte order and offsets, so any parser change that moves a field
 * shows up here.
 */
package online.lorvetor.tapptest.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import online.lorvetor.tapptest.model.TempSensorAppDataModel.TagState;
import online.lorvetor.tapptest.nfc.helpers.CRC16;
import online.lorvetor.tapptest.nfc.model.TempSensorDataModelConverter;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.APP_MSG_EVENT;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.DeviceType;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MSG_ERR;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETCONFIG;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETMEASUREMENTS;

/** The wire rules that the tag jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TagProtocolRulesTest {

    @Test
    public void crc16IsAppendedLowByteFirstAndChecked() {
        // The ASCII string 123456789 is the usual CRC check input, and its expected value pins
        // down which CRC-16 variant calculate computes.
        assertEquals(0xE5CC, CRC16.calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Two payload bytes plus two CRC bytes give a length of four. Byte 2 holding the low byte
        // of the CRC shows the checksum is stored little-endian.
        byte[] framed = CRC16.append(new byte[]{0x48, 0x00});
        assertEquals(4, framed.length);
        assertEquals(CRC16.calculate(new byte[]{0x48, 0x00}) & 0xFF, framed[2] & 0xFF);
        assertTrue(CRC16.validate(framed));
        assertArrayEquals(new byte[]{0x48, 0x00}, CRC16.removeCRC(framed));

        // After one payload byte changes, validation fails and removeCRC hands back the very same
        // array unstripped. Its result alone therefore does not tell whether a CRC was removed.
        framed[1] = 0x01;
        assertFalse(CRC16.validate(framed));
        assertSame(framed, CRC16.removeCRC(framed));
        // A bare payload with nothing appended fails validation rather than throwing.
        assertFalse(CRC16.validate(new byte[]{0x48, 0x00}));
    }

    @Test
    public void errorCodeIsReadFromTheResultField() {
        // Five bytes are too few and give null, while six are enough for a code to be read. The
        // 0x0d and 0x55 replies differ from the MSG_OK one only in bytes two to five.
        assertNull(MSG_ERR.getErrorFrom(new byte[]{0x49, 0x01, 0, 0, 0}));
        assertSame(MSG_ERR.MSG_OK, MSG_ERR.getErrorFrom(new byte[]{0x49, 0x01, 0, 0, 0, 0}));
        assertSame(MSG_ERR.MSG_ERR_INVALID_COMMAND_SIZE, MSG_ERR.getErrorFrom(new byte[]{0x49, 0x01, 0x0d, 0, 0x01, 0}));
        assertSame(MSG_ERR.MSG_ERR_UNKNOWN_COMMAND, MSG_ERR.getErrorFrom(new byte[]{0x49, 0x01, 0x55, 0, 0, 0}));
    }

    /**
     * Writes the 42 little-endian bytes common to every config reply: two single bytes, seven ints
     * and six shorts. The buffer comes back with its position at 42.
     */
    private static ByteBuffer configReply(int length) {
        ByteBuffer reply = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 0x48).put((byte) 1).putInt(0).putInt(1700000000).putShort((short) 60).putInt(3).putInt(0)
                .putShort((short) -50).putShort((short) 250).putShort((short) -12).putShort((short) 230)
                .putShort((short) 4).putInt(0x0A).putInt(1700000003).putInt(1700000100);
        return reply;
    }

    @Test
    public void getConfigLayoutFollowsTheReplyLength() {
        ByteBuffer temperature = configReply(43);
        // A 43-byte reply is read as a temperature tag whose last byte is the charge. The value
        // 200 coming back as 200 rather than -56 shows the byte is read unsigned.
        temperature.put((byte) 200);
        TLOGGER_MSG_RESPONSE_GETCONFIG temperatureConfig = TLOGGER_MSG_RESPONSE_GETCONFIG.fromData(temperature.array());
        assertSame(DeviceType.TempSense, temperatureConfig.deviceType);
        assertEquals(Integer.valueOf(200), temperatureConfig.currentCharge);
        // validMinimumTemp comes from the short at offset 20, count from the short at 28 and
        // currentTime from the int at 38.
        assertEquals(-50, temperatureConfig.validMinimumTemp);
        assertEquals(4, temperatureConfig.count);
        assertEquals(1700000100L, temperatureConfig.currentTime);

        ByteBuffer humidity = configReply(51);
        // Fifty-one bytes switch to the humidity layout: valid minimum and maximum and attained
        // minimum and maximum as shorts at offsets 42 to 49, then the charge at byte 50.
        humidity.putShort((short) 10).putShort((short) 90).putShort((short) 35).putShort((short) 62).put((byte) 77);
        TLOGGER_MSG_RESPONSE_GETCONFIG humidityConfig = TLOGGER_MSG_RESPONSE_GETCONFIG.fromData(humidity.array());
        assertSame(DeviceType.HumiditySense, humidityConfig.deviceType);
        assertEquals(10, humidityConfig.validMinimumHumidity);
        assertEquals(90, humidityConfig.validMaximumHumidity);
        assertEquals(35, humidityConfig.attainedMinimumHumidity);
        assertEquals(62, humidityConfig.attainedMaximumHumidity);
        assertEquals(Integer.valueOf(77), humidityConfig.currentCharge);

        // A 42-byte reply has no room for a charge byte, so currentCharge is null rather than
        // zero.
        assertNull(TLOGGER_MSG_RESPONSE_GETCONFIG.fromData(configReply(42).array()).currentCharge);
    }

    @Test
    public void statusFlagsBecomeEveryTagStateTheyCarry() {
        TLOGGER_MSG_RESPONSE_GETCONFIG config = TLOGGER_MSG_RESPONSE_GETCONFIG.fromData(configReply(43).array());
        assertArrayEquals(new TagState[]{TagState.Configured, TagState.Logging},
                TempSensorDataModelConverter.convertToTemperatureTagConfig(config).tagStatus);

        // status is a writable field. With only these two bits set, the converter yields exactly
        // their two states and drops Configured and Logging.
        config.status = APP_MSG_EVENT.APP_MSG_EVENT_BOD.rawValue() | APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_TOO_LOW.rawValue();
        assertArrayEquals(new TagState[]{TagState.BatteryIsNearlyDepleted, TagState.EventHumidityWasTooLow},
                TempSensorDataModelConverter.convertToTemperatureTagConfig(config).tagStatus);
    }

    @Test
    public void measurementWordsAreSortedByTheirTypeBits() {
        // A twelve-byte header followed by four little-endian 16-bit measurement words, 20 bytes
        // in all.
        ByteBuffer reply = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 0x46).put((byte) 1).putInt(0).putShort((short) 0).put((byte) 4).put(new byte[3])
                .putShort((short) 215).putShort((short) (0x4000 | 40)).putShort((short) -10).putShort((short) 0x8001);

        // For a humidity device the top two bits sort each word. 215 (00) and -10 (0xFFF6, 11)
        // stay temperatures, 0x4000|40 (01) becomes humidity 40 with its marker bits cleared, and
        // 0x8001 (10) lands in neither array.
        TLOGGER_MSG_RESPONSE_GETMEASUREMENTS humidity = TLOGGER_MSG_RESPONSE_GETMEASUREMENTS.fromData(reply.array(), DeviceType.EchoHumidity);
        assertArrayEquals(new short[]{215, -10}, humidity.tempMeasurements);
        assertArrayEquals(new short[]{40}, humidity.humidityMeasurements);

        // For a temperature-only device every word is kept as a raw temperature, marker bits
        // included, and the humidity array is empty rather than null.
        TLOGGER_MSG_RESPONSE_GETMEASUREMENTS temperature = TLOGGER_MSG_RESPONSE_GETMEASUREMENTS.fromData(reply.array(), DeviceType.FreezeSense);
        assertArrayEquals(new short[]{215, 0x4000 | 40, -10, (short) 0x8001}, temperature.tempMeasurements);
        assertEquals(0, temperature.humidityMeasurements.length);

        // Eleven bytes are shorter than the twelve-byte header, so fromData returns null.
        assertNull(TLOGGER_MSG_RESPONSE_GETMEASUREMENTS.fromData(new byte[11], DeviceType.TempSense));
    }
}

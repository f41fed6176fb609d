/*
 * Turns the raw bytes of NFC replies from a temperature or humidity logger into plain field
 * objects, and builds outgoing command bytes, with enums for device types, command codes,
 * directions, event flags and error codes. Each reply goes to a static fromData parser that reads
 * its fields with Converter. The measurement parser also sorts each two-byte word by its top bits
 * through isWhichSensorDataType and getHumidityValueFromData. Outgoing commands begin with a
 * command code and Direction.Outgoing, followed by the object's fields in a fixed order. Parsers
 * build a new object on each call and share no state.
 */
package online.lorvetor.tapptest.nfc.model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import online.lorvetor.tapptest.nfc.helpers.Converter;

/**
 * Wire formats for the sensor's NFC messages. Every multi-byte field is read and written
 * little-endian, and each parser walks the buffer with a running index, so a field's position
 * follows from the sizes of all the fields before it.
 */
public class TempSensorNFCDataModel {

    /**
     * Tag passed to every Log call in this class.
     */
    public static final String LOGNAME = "TappNFC";

    public static long DELAY_START_INDEFINITELY = -1;

    public static final int MAX_TEMPERATURE_VALUES_IN_RESPONSE = 232;
    public static final String MimeTypeVersionInfoDataV0 = "t/demo.nhs.nxp";
    public static final String MimeTypeVersionInfoDataV1 = "t/lorvetor.online";
    public static final String MimeTypeVersionInfoDataV2 = "tapp/report";
    public static final String MimeTypeDataHeaderV0 = "n/p";

    /**
     * Device kinds keyed by the one-byte code a sensor reports; in the measurement parser, the
     * Echo variants and FreezeSense reuse the word layout of the base temperature or humidity
     * type.
     */
    public enum DeviceType {

        Unknown ((byte)0), // No device
        TempSense ((byte)1),
        HumiditySense ((byte)2),
        FreezeSense ((byte)3),
        EchoTemp ((byte)17),
        EchoHumidity ((byte)18);

        private final byte byteCode;

        DeviceType(byte byteCode) {
            this.byteCode = byteCode;
        }
        public byte rawValue() {
            return byteCode;
        }


        /**
         * Scans all constants in turn; a code with no match yields Unknown rather than null, so
         * callers need no null check. For example, 2 gives HumiditySense and 5 gives Unknown, as
         * does 0.
         */
        public static DeviceType fromByte(byte byteCode) {
            for (DeviceType deviceType : DeviceType.values()) {
                if (deviceType.byteCode == byteCode) {
                    return deviceType;
                }
            }
            return Unknown;
        }

    }

    /**
     * Parsed GETMEASUREMENTS reply: a 12-byte header, then two-byte measurement words split into
     * temperature and humidity arrays.
     */
    public static class TLOGGER_MSG_RESPONSE_GETMEASUREMENTS {

        public byte command;
        public byte direction;
        /**
         * Result code from bytes 2–5, held in a long; compare it against MSG_ERR raw values.
         */
        public long result;

        /*
        offset is a two byte integer. so it should be here as char
         */
        public char offset;

        /**
         * Signed byte from offset 8; the parser does not use it to stop, and it consumes every
         * word up to the end of the buffer instead.
         */
        public byte count;

        /**
         * Bytes 9, 10 and 11 are stored as read and never checked.
         */
        public byte zero1;
        public byte zero2;
        public byte zero3;

        public short[] tempMeasurements;
        public short[] humidityMeasurements;

        /**
         * Returns null for fewer than 12 bytes; otherwise both arrays are non-null, though
         * possibly empty. The deviceType argument only chooses how words are split and is not
         * stored.
         */
        public static TLOGGER_MSG_RESPONSE_GETMEASUREMENTS fromData(byte[] data,
                                                                    DeviceType deviceType) {

            DeviceType actualDeviceType = deviceType;

            // For example, EchoTemp and FreezeSense are both parsed as TempSense, and EchoHumidity
            // as HumiditySense; any other type passes through unchanged.
            if (deviceType == DeviceType.EchoTemp || deviceType == DeviceType.FreezeSense){
                actualDeviceType = DeviceType.TempSense;
            }
            if (deviceType == DeviceType.EchoHumidity){
                actualDeviceType = DeviceType.HumiditySense;
            }

            // The header is 1+1+4+2+1+1+1+1 = 12 bytes, so after the header reads the index is
            // exactly 12 whenever this check passes.
            if (data.length < 12) // minimum len is length of header
                return null;

            TLOGGER_MSG_RESPONSE_GETMEASUREMENTS resultObj = new TLOGGER_MSG_RESPONSE_GETMEASUREMENTS();
            int dataBufferCurrentIndex = 0; // starting index

            resultObj.command = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            resultObj.direction = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            resultObj.result = Converter.getUInt32At(dataBufferCurrentIndex, data, true);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 4;

            // Bytes 6–7, read as an unsigned 16-bit value.
            resultObj.offset = Converter.getUInt16At(dataBufferCurrentIndex, data, true);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 2;

            resultObj.count = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            resultObj.zero1 = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            resultObj.zero2 = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            resultObj.zero3 = Converter.getByteAt(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex++;

            // Lists grow one word at a time and are copied into primitive arrays at the end, since
            // the number of words of each kind is only known once the buffer is consumed.
            ArrayList<Short> measurementsToReturn = new ArrayList<>();
            ArrayList<Short> humidityMesaurementsToReturn = new ArrayList<>();

            /*
            dataBufferCurrentIndex : right now it it pointing to the index directly after
            the "header" of this command
             */

            if (data.length > dataBufferCurrentIndex) { //measurements is present

                // Words are taken two bytes at a time. Arrays.copyOfRange pads with zeros past the
                // end, so an odd trailing byte becomes a word whose high byte is 0. For example, a
                // 15-byte response yields the words at 12–13 and then 14 plus a zero byte.
                while (dataBufferCurrentIndex < data.length) {



                    byte[] rawData = Arrays.copyOfRange(data,
                            dataBufferCurrentIndex, dataBufferCurrentIndex + 2);
                    dataBufferCurrentIndex += 2;

                    // On a humidity device every word is sorted on its own. For a type that is
                    // neither HumiditySense nor TempSense after mapping, such as Unknown, the loop
                    // still advances but keeps nothing, leaving two empty arrays.
                    if (actualDeviceType == DeviceType.HumiditySense) {

                        // each value carries its own type in the two top bits
                        DeviceType extractedDataType = isWhichSensorDataType(rawData);

                        // A word whose top bits are 1 then 0 sorts as Unknown and is dropped here.
                        if (extractedDataType == DeviceType.HumiditySense) {
                            humidityMesaurementsToReturn.add(getHumidityValueFromData(rawData));
                        } else if (extractedDataType == DeviceType.TempSense) { //temp
                            boolean littleEndian = true;
                            // A temperature word is read whole, type bits included, as a signed
                            // value; with top bits 00 or 11 this equals the plain int16 reading.
                            // For example, bytes 0xF6,0xFF give -10.
                            measurementsToReturn.add(Converter.getInt16At(0, rawData, littleEndian));
                        }

                    } else if (actualDeviceType == DeviceType.TempSense) {

                        // Temperature-only devices skip sorting, so every word becomes a signed
                        // 16-bit value. For example, bytes 0x2C,0x01 read as 0x012C = 300.
                        boolean littleEndian = true;
                        measurementsToReturn.add(Converter.getInt16At(0,rawData, littleEndian));
                    }

                }

            }

            short[] measurements = new short[measurementsToReturn.size()];
            for (int i = 0 ; i < measurementsToReturn.size(); i++){
                measurements[i] =  measurementsToReturn.get(i);
            }
            resultObj.tempMeasurements = measurements;

            short[] humidityMeasurements = new short[humidityMesaurementsToReturn.size()];
            for (int i = 0; i < humidityMesaurementsToReturn.size(); i++){
                humidityMeasurements[i] = humidityMesaurementsToReturn.get(i);
            }

            resultObj.humidityMeasurements = humidityMeasurements;

            return resultObj;

        }


    }


    /*
    response to GETVERSION
     */
    public static class MSG_RESPONSE_GETVERSION {

        public byte command;
        public byte direction;
        /**
         * Bytes 2–3; despite the name, this is the field the parser tests for a device type code.
         */
        public char reserved;
        public char swMajorVersion;
        public char swMinorVersion;
        public char apiMajorVersion;
        public char apiMinorVersion;
        /**
         * Bytes 12–15; the same bytes also open the deviceUID slice taken below.
         */
        public long deviceId;


        public DeviceType deviceType;

        public String deviceUID;

        /**
         * Reads a 16-byte header of 1+1+2+2+2+2+2+4 bytes, then derives deviceType. deviceUID is
         * set only for buffers of at least 20 bytes and stays null otherwise.
         */
        public static MSG_RESPONSE_GETVERSION fromData(byte[] rawData) {
            MSG_RESPONSE_GETVERSION resultObj = new MSG_RESPONSE_GETVERSION();
            int dataBufferCurrentIndex = 0; // starting index

            resultObj.command = Converter.getByteAt(dataBufferCurrentIndex, rawData);
            dataBufferCurrentIndex++;

            resultObj.direction = Converter.getByteAt(dataBufferCurrentIndex, rawData);
            dataBufferCurrentIndex++;

            boolean littleEndian = true;
            resultObj.reserved = Converter.getUInt16At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.swMajorVersion = Converter.getUInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.swMinorVersion = Converter.getUInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.apiMajorVersion = Converter.getUInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.apiMinorVersion = Converter.getUInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.deviceId = Converter.getUInt32At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.deviceType = DeviceType.Unknown;
            // reserved is a char, so it is never negative. Values 0–126 are cast to a byte and
            // looked up, while larger ones leave the type Unknown and are only logged. For
            // example, reserved 17 gives EchoTemp and reserved 300 gives Unknown.
            if (resultObj.reserved < 127) {
                resultObj.deviceType = DeviceType.fromByte((byte)resultObj.reserved);

                // A code with no DeviceType match still becomes TempSense when all four version
                // fields equal this exact set; any other combination stays Unknown.
                if (resultObj.deviceType == DeviceType.Unknown){
                    //check version
                    if (resultObj.swMajorVersion == 2114
                        && resultObj.swMinorVersion == 18
                        && resultObj.apiMajorVersion == 6
                        && resultObj.apiMinorVersion == 1){
                        resultObj.deviceType = DeviceType.TempSense;
                    }
                }


            } else {
                Log.d(LOGNAME, String.valueOf(resultObj.reserved));
            }

            // Bytes 12 to 19, covering deviceId and the four bytes after it, become a hex string
            // with no separator, which is then passed through Converter.removeCharacters with 6
            // and 7.
            if (rawData.length >= 20) {
                resultObj.deviceUID = Converter.hex(Arrays.copyOfRange(rawData, 12, 20), "");
                resultObj.deviceUID = Converter.removeCharacters(resultObj.deviceUID, 6, 7);
            }
            return resultObj;
        }


    }

    /*
    response to GETCONFIG
     */
    public static class TLOGGER_MSG_RESPONSE_GETCONFIG {

        public byte command;
        public byte direction;
        /**
         * Bytes 2–5; configTime follows at 6–9.
         */
        public long result;
        public long configTime;
        /**
         * Bytes 10–11, unsigned; startDelay and runningTime follow at 12–15 and 16–19.
         */
        public char interval;
        public long startDelay;
        public long runningTime;
        /**
         * Temperature limits and extremes take bytes 20–27, two signed bytes each.
         */
        public short validMinimumTemp;
        public short validMaximumTemp;
        public short attainedMinimumTemp;
        public short attainedMaximumTemp;
        /**
         * Bytes 28–29, unsigned; status, startTime and currentTime follow at 30–33, 34–37 and
         * 38–41.
         */
        public char count;
        public long status;
        public long startTime;

        public long currentTime;

        /**
         * Boxed so it stays null when the reply is too short to carry the battery byte.
         */
        public Integer currentCharge;

        /**
         * Set only for replies of 50 bytes or more; otherwise these four stay 0.
         */
        public short validMinimumHumidity;
        public short validMaximumHumidity;


        public short attainedMinimumHumidity;
        public short attainedMaximumHumidity;

        /**
         * Starts as TempSense and is only ever changed to HumiditySense by the parser, so a parsed
         * object never reports Unknown.
         */
        public DeviceType deviceType = DeviceType.TempSense;

        /**
         * The common fields fill bytes 0–41, so the index is 42 when device detection starts.
         */
        public static TLOGGER_MSG_RESPONSE_GETCONFIG fromData(byte[] rawData) {

            TLOGGER_MSG_RESPONSE_GETCONFIG resultObj = new TLOGGER_MSG_RESPONSE_GETCONFIG();
            int dataBufferCurrentIndex = 0; // starting index

            resultObj.command = Converter.getByteAt(dataBufferCurrentIndex, rawData);
            dataBufferCurrentIndex++;

            resultObj.direction = Converter.getByteAt(dataBufferCurrentIndex, rawData);
            dataBufferCurrentIndex++;

            boolean littleEndian = true;
            resultObj.result = Converter.getUInt32At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.configTime = Converter.getUInt32At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.interval = Converter.getUInt16At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.startDelay = Converter.getUInt32At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.runningTime = Converter.getUInt32At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.validMinimumTemp = Converter.getInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.validMaximumTemp = Converter.getInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.attainedMinimumTemp = Converter.getInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.attainedMaximumTemp = Converter.getInt16At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.count = Converter.getUInt16At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 2;

            resultObj.status = Converter.getUInt32At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 4;

            resultObj.startTime = Converter.getUInt32At(dataBufferCurrentIndex, rawData, littleEndian);
            dataBufferCurrentIndex += 4;

            //now currentTime

            resultObj.currentTime = Converter.getUInt32At(dataBufferCurrentIndex, rawData,
                    littleEndian);
            dataBufferCurrentIndex += 4;

            DeviceType detectedDeviceType = DeviceType.TempSense;

            // Length alone decides the type: under 50 bytes is temperature, 50 or more is
            // humidity. For example, a 43-byte reply is TempSense with its battery byte at 42, and
            // a 51-byte reply is HumiditySense with its battery byte at 50.
            if (rawData.length < 50){
                detectedDeviceType = DeviceType.TempSense;
            } else if (rawData.length >= 50){
                detectedDeviceType = DeviceType.HumiditySense;
            }
            /*
            no more values to capture currently for temp
             */
            if (detectedDeviceType == DeviceType.TempSense) {
                // Byte 42 is read only when the buffer reaches 43 bytes, so a 42-byte reply leaves
                // currentCharge null.
                if (rawData.length >= 43) { //extra byte for battery

                    resultObj.currentCharge = Converter.getUInt8At(dataBufferCurrentIndex, rawData);
                }
            }

            if (detectedDeviceType == DeviceType.HumiditySense){

                resultObj.deviceType = DeviceType.HumiditySense;

                // The humidity limits and extremes take bytes 42–49, all inside the 50 bytes this
                // branch requires.
                resultObj.validMinimumHumidity = Converter.getInt16At(dataBufferCurrentIndex,
                        rawData,
                        littleEndian);
                dataBufferCurrentIndex += 2;

                resultObj.validMaximumHumidity = Converter.getInt16At(dataBufferCurrentIndex,
                        rawData,
                        littleEndian);
                dataBufferCurrentIndex += 2;

                resultObj.attainedMinimumHumidity = Converter.getInt16At(dataBufferCurrentIndex,
                        rawData,
                        littleEndian);
                dataBufferCurrentIndex += 2;

                resultObj.attainedMaximumHumidity = Converter.getInt16At(dataBufferCurrentIndex,
                        rawData,
                        littleEndian);
                dataBufferCurrentIndex += 2;

                // After the four humidity fields the index is 50, so the battery byte needs a
                // 51-byte reply.
                if (rawData.length >= 51) { //extra byte for battery

                    resultObj.currentCharge = Converter.getUInt8At(dataBufferCurrentIndex, rawData);
                }
            }

            return resultObj;
        }
    }

    /**
     * First byte of each message; toCommand methods write these codes, and replies echo one in
     * their command field.
     */
    public enum TempSensorCommandID {

        GETMEASUREMENTS ((byte) 0x46), // 70 F
        GETCONFIG ((byte) 0x48), // 72 H
        SETCONFIG ((byte) 0x49), // 73 I
        MEASURETEMPERATURE ((byte) 0x50), // 80 P
        START ((byte) 0x5A), // 90 Z
        GETEVENTS ((byte) 0x5B), // 91 [
        GETPERIODICDATA ((byte) 0x5E), // 94 ^
        GETHUMIDITYCONFIG ((byte)0x5F), // 95 _
        SETHUMIDITYCONFIG ((byte) 0x60), // 96 `
        /**
         * Same byte as GeneralCommandID.RESET, so 0x03 alone cannot tell the two apart.
         */
        RESET ((byte) 0x03),

        /*
        0x51 : 81
         */
        BMSSETINITCONFIG ((byte)0x51),

        /*
        0x0B : 11
         */
        BMSCHECKBATTERY ((byte) 0x0B);

        private final byte byteCode;

        TempSensorCommandID(byte byteCode) {
            this.byteCode = byteCode;
        }
        public byte rawValue() {
            return byteCode;
        }

        /**
         * True for a byte equal to one of the seven codes compared below; any other byte,
         * including the rest of this enum's codes, gives false.
         */
        public static boolean isTempSensorCommandID(byte code){
            return code == GETMEASUREMENTS.byteCode
                    || code == GETCONFIG.byteCode
                    || code == SETCONFIG.byteCode
                    || code == MEASURETEMPERATURE.byteCode
                    || code == START.byteCode
                    || code == GETEVENTS.byteCode
                    || code == GETPERIODICDATA.byteCode;
        }
    }

    /**
     * SETCONFIG for a temperature device: the command byte, the direction byte, then the fields in
     * declaration order.
     */
    public static class APP_MSG_CMD_SETCONFIG_TEMP {

        public long currentTime;
        /**
         * Unsigned 16-bit interval, written as two bytes.
         */
        public char interval;
        public long startDelay;
        public long runningTime;
        public short validMinimum;
        public short validMaximum;

        /*
        20 bytes
         */
        public byte[] toCommand(){
            // ByteArrayOutputStream.write(int) keeps the low eight bits and declares no exception,
            // so the two header bytes sit outside the try; only the byte-array writes, through
            // OutputStream.write(byte[]), declare IOException.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(TempSensorCommandID.SETCONFIG.rawValue());
            baos.write(Direction.Outgoing.rawValue());

            try {
                baos.write(Converter.uInt32ToByteArray(currentTime, true));
                baos.write(Converter.uInt16ToByteArray(interval, true));
                baos.write(Converter.uInt32ToByteArray(startDelay, true));
                baos.write(Converter.uInt32ToByteArray(runningTime, true));
                baos.write(Converter.int16ToByteArray(validMinimum, true));
                baos.write(Converter.int16ToByteArray(validMaximum, true));
            } catch (IOException e) {
                // An IOException is only logged, and the bytes written so far are still returned.
                Log.e(LOGNAME, e.getLocalizedMessage());
            }
            return baos.toByteArray();
        }
    }

    /**
     * Humidity variant: the whole temperature command, SETCONFIG code included, followed by the
     * two humidity limits, 24 bytes in all.
     */
    public static class APP_MSG_CMD_SETCONFIG_HUMIDITY extends APP_MSG_CMD_SETCONFIG_TEMP {

        public short validMinimumHumidity;
        public short validMaximumHumidity;


        @Override
        public byte[] toCommand() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                // Writing the parent command first places the humidity limits at bytes 20–23,
                // after validMaximum.
                baos.write(super.toCommand());

                baos.write(Converter.int16ToByteArray(validMinimumHumidity, true));
                baos.write(Converter.int16ToByteArray(validMaximumHumidity, true));

            } catch (IOException e) {
                Log.e(LOGNAME, e.getLocalizedMessage());
            }
            return baos.toByteArray();
        }
    }

    /**
     * Event flags, one bit each, so several can be combined into a single value with a bitwise OR.
     */
    public enum APP_MSG_EVENT {

        APP_MSG_EVENT_PRISTINE					(0x000001),
        //
        // Raised when configured
        APP_MSG_EVENT_CONFIGURED				(0x000002),
        //
        // Raised when started
        APP_MSG_EVENT_STARTING					(0x000004),
        //
        // Raised while logging
        APP_MSG_EVENT_LOGGING					(0x000008),
        //
        // Set when the logger has been stopped
        APP_MSG_EVENT_STOPPED					(0x000010),
        //
        // Set when the logged temperature has exceeded the upper limit
        APP_MSG_EVENT_TEMPERATURE_TOO_HIGH		(0x000020),
        //
        // Set when the logged temperature has exceeded the lower limit
        APP_MSG_EVENT_TEMPERATURE_TOO_LOW		(0x000040),
        APP_MSG_EVENT_BOD						(0x000080),
        //
        // Set when no room is available for further data
        APP_MSG_EVENT_FULL 						(0x000100),
        APP_MSG_EVENT_EXPIRED					(0x000200),
        //
        // Set on an I2C bus error
        APP_MSG_EVENT_I2C_ERROR					(0x000400),
        //
        // Set on an SPI bus error
        APP_MSG_EVENT_SPI_ERROR					(0x000800),
        APP_MSG_EVENT_SHOCK 					(0x001000),
        APP_MSG_EVENT_SHAKE						(0x002000),
        APP_MSG_EVENT_VIBRATION					(0x004000),
        APP_MSG_EVENT_TILT						(0x008000),
        //
        // Set when the shock sensor is configured.
        APP_MSG_EVENT_SHOCK_CONFIGURED			(0x010000),
        //
        // Set when the shake sensor is configured.
        APP_MSG_EVENT_SHAKE_CONFIGURED			(0x020000),
        //
        // Set when the vibration sensor is configured.
        APP_MSG_EVENT_VIBRATION_CONFIGURED		(0x040000),
        //
        // Set when the tilt sensor is configured.
        APP_MSG_EVENT_TILT_CONFIGURED			(0x080000),
        //
        // Set when the humidity sensor is configured.
        APP_MSG_EVENT_HUMIDITY_CONFIGURED       (0x100000),
        //
        // Set when the logged humidity has exceeded the upper limit
        APP_MSG_EVENT_HUMIDITY_TOO_HIGH		    (0x200000),
        //
        // Set when the logged humidity has exceeded the lower limit
        APP_MSG_EVENT_HUMIDITY_TOO_LOW		    (0x400000),
        //
        // Set when the logger unexpectedly stopped
        APP_MSG_EVENT_UNEXPECTED_STOP			(0x800000);

        private final long eventCode;

        APP_MSG_EVENT(long eventCode) {
            this.eventCode = eventCode;
        }
        public long rawValue() {
            return eventCode;
        }

        /**
         * Masks the value with the flag; every code is positive and below 2^24, so the result is
         * above zero exactly when that bit is set. For example, 0x28 contains LOGGING (0x08) and
         * TEMPERATURE_TOO_HIGH (0x20) but not STOPPED (0x10).
         */
        public static boolean doesEventValueContaint(long eventValue, APP_MSG_EVENT checkFor){
            return (eventValue & checkFor.rawValue()) > 0;
        }

    }

    /**
     * Codes rise by one per bit of resolution, so code = bits − 5: 7 bits maps to 0x02 and 12 bits
     * to 0x07.
     */
    public enum APP_MSG_TSEN_RESOLUTION {

        APP_MSG_TSEN_RESOLUTION_7BITS((byte) 0x02),
        APP_MSG_TSEN_RESOLUTION_8BITS((byte)0x03),
        APP_MSG_TSEN_RESOLUTION_9BITS((byte)0x04),
        APP_MSG_TSEN_RESOLUTION_10BITS((byte)0x05),
        APP_MSG_TSEN_RESOLUTION_11BITS((byte)0x06),
        APP_MSG_TSEN_RESOLUTION_12BITS((byte)0x07);

        private final byte tempCode;

        APP_MSG_TSEN_RESOLUTION(byte tempCode) {
            this.tempCode = tempCode;
        }
        public byte rawValue() {
            return tempCode;
        }

    }

    public enum GeneralCommandID {

        GETRESPONSE ((byte) 0x01),
        GETVERSION ((byte) 0x02),
        RESET ((byte) 0x03),
        READREGISTER ((byte) 0x04),
        WRITEREGISTER ((byte) 0x05),
        READMEMORY ((byte) 0x06),
        WRITEMEMORY ((byte) 0x07),
        PREPAREDEBUG ((byte) 0x08),
        GETUID ((byte) 0x09),
        GETNFCUID ((byte) 0x0A),
        GETDIAGDATA ((byte) 0x3E);

        private final byte byteCode;

        GeneralCommandID(byte byteCode) {
            this.byteCode = byteCode;
        }
        public byte rawValue() {
            return byteCode;
        }

        public static boolean isGeneralCommandID(byte code){
            return code == GETRESPONSE.byteCode
                    || code == GETVERSION.byteCode
                    || code == RESET.byteCode
                    || code == READREGISTER.byteCode
                    || code == WRITEREGISTER.byteCode
                    || code == READMEMORY.byteCode
                    || code == WRITEMEMORY.byteCode
                    || code == PREPAREDEBUG.byteCode
                    || code == GETUID.byteCode
                    || code == GETDIAGDATA.byteCode;
        }
    }

    /**
     * Second byte of every message; toCommand methods always write Outgoing, and replies keep
     * theirs in the parsed direction field.
     */
    public enum Direction {
        Outgoing ((byte) 0x00),
        Incoming ((byte) 0x01);

        private final byte byteCode;

        Direction(byte byteCode) {
            this.byteCode = byteCode;
        }

        public byte rawValue() {
            return byteCode;
        }

    }

    /**
     * Error codes as they appear in the 32-bit result field at bytes 2–5 of a reply.
     */
    public enum MSG_ERR {

        MSG_OK (0),
        MSG_ERR_UNKNOWN_COMMAND (0x10007),
        MSG_ERR_NO_RESPONSE (0x1000b),
        MSG_ERR_INVALID_COMMAND_SIZE (0x1000d),
        MSG_ERR_INVALID_PARAMETER (0x1000e),
        MSG_ERR_INVALID_PRECONDITION (0x1000f),
        MSG_ERR_INVALID_NYI (0x10010);

        private final long errorCode;

        MSG_ERR(long errorCode) {
            this.errorCode = errorCode;
        }

        public long rawValue() {
            return errorCode;
        }

        /**
         * Returns null only for buffers shorter than 6 bytes, which is where the result field
         * ends. Any code not listed here maps to MSG_ERR_UNKNOWN_COMMAND, so an unlisted code and
         * a real unknown-command reply look the same to the caller.
         */
        public static MSG_ERR getErrorFrom(byte[] dataToCheck){
            if (dataToCheck.length < 6)
                return null;

            boolean littleEndian = true;
            long errorCode = Converter.getUInt32At(2,dataToCheck,littleEndian);
            if (errorCode == MSG_OK.rawValue()){
                return MSG_OK;
            } else if (errorCode == MSG_ERR_UNKNOWN_COMMAND.rawValue()){
                return MSG_ERR_UNKNOWN_COMMAND;
            } else if (errorCode == MSG_ERR_NO_RESPONSE.rawValue()){
                return MSG_ERR_NO_RESPONSE;
            } else if (errorCode == MSG_ERR_INVALID_COMMAND_SIZE.rawValue()){
                return MSG_ERR_INVALID_COMMAND_SIZE;
            } else if (errorCode == MSG_ERR_INVALID_PARAMETER.rawValue()){
                return MSG_ERR_INVALID_PARAMETER;
            } else if (errorCode == MSG_ERR_INVALID_PRECONDITION.rawValue()){
                return MSG_ERR_INVALID_PRECONDITION;
            } else if (errorCode == MSG_ERR_INVALID_NYI.rawValue()){
                return MSG_ERR_INVALID_NYI;
            }
            return MSG_ERR_UNKNOWN_COMMAND; //do not return null
        }

    }

    public static class MSG_RESPONSE_WRITEBATTERY {

        /**
         * True only when bytes 2–5 hold MSG_OK's code of 0; the rest of the reply is ignored.
         */
        public static boolean isWriteSuccessfull(byte[] rawData){

            boolean littleEndian = true;
            return Converter.getUInt32At(2, rawData, littleEndian) == MSG_ERR.MSG_OK.rawValue();

        }

    }

    public static class MSG_RESPONSE_CHECKBATTERY {

        public long result;
        public char batteryCap;
        public long batteryCreationTime;
        public char batteryCapacity_uAh;
        public byte currentStandby_uA;
        public byte currentActive_uA;
        public long tickerActive;
        public long tickerStandby;
        public long tickerTemp;

        /**
         * Returns null unless the result at bytes 2–5 is MSG_OK, so a non-null object always has
         * result 0. After the result come batteryCap at 6–7, creation time at 8–11, capacity at
         * 12–13 and the two current bytes at 14 and 15.
         */
        public static MSG_RESPONSE_CHECKBATTERY fromData(byte[] data){

            MSG_RESPONSE_CHECKBATTERY resultObj = new MSG_RESPONSE_CHECKBATTERY();
            int dataBufferCurrentIndex = 0; // starting index

            // skip command and direction
            dataBufferCurrentIndex = dataBufferCurrentIndex + 2;

            boolean littleEndian = true;
            if (Converter.getUInt32At(dataBufferCurrentIndex, data, littleEndian) != MSG_ERR.MSG_OK.rawValue()){ //check errror
                return null;
            }

            resultObj.result = Converter.getUInt32At(dataBufferCurrentIndex, data, littleEndian);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 4;

            resultObj.batteryCap = Converter.getUInt16At(dataBufferCurrentIndex, data, littleEndian);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 2;

            resultObj.batteryCreationTime = Converter.getUInt32At(dataBufferCurrentIndex, data, littleEndian);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 4;

            resultObj.batteryCapacity_uAh = Converter.getUInt16At(dataBufferCurrentIndex, data, littleEndian);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 2;

            // The value from getUInt8At is cast back to byte, so readings above 127 are stored as
            // negative numbers.
            resultObj.currentStandby_uA = (byte) Converter.getUInt8At(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 1;

            resultObj.currentActive_uA = (byte) Converter.getUInt8At(dataBufferCurrentIndex, data);
            dataBufferCurrentIndex = dataBufferCurrentIndex + 1;

            // For replies of at least 27 bytes, the tickers are read from 16–19, 20–23 and 24–25;
            // shorter replies leave all three at 0.
            if (data.length >= 27) {

                resultObj.tickerActive = Converter.getUInt32At(dataBufferCurrentIndex, data, littleEndian);
                dataBufferCurrentIndex = dataBufferCurrentIndex + 4;

                resultObj.tickerStandby = Converter.getUInt32At(dataBufferCurrentIndex, data, littleEndian);
                dataBufferCurrentIndex = dataBufferCurrentIndex + 4;

                resultObj.tickerTemp = Converter.getUInt16At(dataBufferCurrentIndex, data, littleEndian);
                dataBufferCurrentIndex = dataBufferCurrentIndex + 2;
            }
            return resultObj;
        }

        /**
         * Builds a 10-byte BMSSETINITCONFIG command: the code, Outgoing, creation time (4 bytes),
         * capacity (2) and the standby and active currents (1 each). result, batteryCap and the
         * tickers are not sent.
         */
        public byte[] toCommand(){

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(TempSensorCommandID.BMSSETINITCONFIG.rawValue());
            baos.write(Direction.Outgoing.rawValue());

            try {

                /*
                serialization
                 */
                baos.write(Converter.uInt32ToByteArray(batteryCreationTime, true));
                baos.write(Converter.uInt16ToByteArray(batteryCapacity_uAh, true));

                // write(int) keeps the low eight bits, so a negative byte field goes out as its
                // unsigned bit pattern.
                baos.write(currentStandby_uA);
                baos.write(currentActive_uA);

            } catch (IOException e) {
                Log.e(LOGNAME, e.getLocalizedMessage());
            }
            return baos.toByteArray();
        }
    }

    /*
    humidity value of a measurement word
     */
    public static short getHumidityValueFromData(byte[] rawData){

        short result = 0;

        // Only exact two-byte input is decoded; any other length returns 0. For example, bytes
        // 0x34,0x52 read as 0x5234, and clearing bits 15 and 14 leaves 0x1234 = 4660, so results
        // fall in 0 to 16383.
        if (rawData.length == 2){

            boolean littleEndian = true;
            result = (short) Converter.getUInt16At(0, rawData, littleEndian);
            result = (short) (result & ~( 1 << 15) & ~( 1 << 14 )); // clear the two type bits
        }

        return result;
    }

    /**
     * Sorts a measurement word by its top two bits: 00 and 11 mean temperature, 01 means humidity,
     * and 10 gives Unknown, as does input shorter than two bytes.
     */
    public static DeviceType isWhichSensorDataType(byte[] rawData){

        DeviceType result = DeviceType.Unknown;

        if (rawData.length >= 2){

            // Only the first two bytes count; reversing them puts the little-endian word's high
            // byte first, which the code relies on when it reads binary[0] as bit 15 and binary[1]
            // as bit 14.
            byte[] rawDataToUse = Arrays.copyOfRange(rawData, 0, 2);
            Converter.reverse(rawDataToUse);

            int[] binary = Converter.binaryRepresentation(rawDataToUse);

            int bit15 = binary[0];
            int bit14 = binary[1];
            // A small temperature in two's complement has matching top bits, 00 when positive and
            // 11 when negative, so both map to TempSense. For example, -10 is 0xFFF6, whose top
            // bits are 11.
            if (bit15 == 0 && bit14 == 0){
                result = DeviceType.TempSense;
            } else if (bit15 == 1 && bit14 == 1){
                result = DeviceType.TempSense;
            } else if (bit15 == 0 && bit14 == 1){
                result = DeviceType.HumiditySense;
            }
        }
        return result;
    }
}

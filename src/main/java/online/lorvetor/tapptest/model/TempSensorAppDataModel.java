package online.lorvetor.tapptest.model;

import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel;

/**
 * App representation of all the Data required to communicate with the Tapp inlay
 */
public class TempSensorAppDataModel {
    /**
     * Version info response from the tap
     */
    public static class VersionInfo {
        /**
         * Software major and minor version
         */
        public int swMajorVersion;
        public int swMinorVersion;

        /**
         * API major and minor version
         */
        public int apiMajorVersion;
        public int apiMinorVersion;

        /**
         * All four numbers start at 0. TempSensorDataConverter.convertToVersionInfo relies on this
         * and then overwrites each field.
         */
        public VersionInfo() {
            this.swMajorVersion = 0;
            this.swMinorVersion = 0;
            this.apiMajorVersion = 0;
            this.apiMinorVersion = 0;
        }

        public VersionInfo(int swMajorVersion, int swMinorVersion, int apiMajorVersion, int apiMinorVersion) {
            this.swMajorVersion = swMajorVersion;
            this.swMinorVersion = swMinorVersion;
            this.apiMajorVersion = apiMajorVersion;
            this.apiMinorVersion = apiMinorVersion;
        }

        @Override
        public String toString() {
            // Example output: VersionInfo{swMajorVersion=2, swMinorVersion=1, apiMajorVersion=1,
            // apiMinorVersion=8}.
            return String.format("VersionInfo{swMajorVersion=%d, swMinorVersion=%d, apiMajorVersion=%d, apiMinorVersion=%d}",
                    swMajorVersion, swMinorVersion, apiMajorVersion, apiMinorVersion);
        }
    }

    /**
     * Config of the tapp inlay. Config end to end to send required info
     */
    public static class SensorTagConfig {
        public long status;
        /**
         * Array fields start as null, so readers must handle a config whose tagStatus was never
         * set.
         */
        public TagState [] tagStatus;
        public int validMinimum;
        public int validMaximum;
        public int validMinimumHumidity;
        public int validMaximumHumidity;
        public int interval;
        public long startDelay;
        public long startTime;
        public long configTime;
        public String nfcID;
        public long currentTime;
        public int attainedMinimumTemp;
        public int attainedMaximumTemp;
        public int attainedMinimumHumidity;
        public int attainedMaximumHumidity;
        public DeviceType deviceType;
        public long runningTime;
        public int numberOfDatapointsAvailable;
        /**
         * Unlike the primitive fields, which default to 0, batteryStatus and tappURL start as null
         * and need a null check before use.
         */
        public Integer batteryStatus = null;
        public String tappURL = null;


        /**
         * Calculates the elapsed time since the operation started.
         * @return The elapsed time, or 0 if startTime is not positive.
         */
        public long calculateElapsedTime() {
            // The result is in the same unit as the two time fields and is never negative. For
            // example, startTime 1000 and currentTime 1600 give 600, while currentTime 900 gives
            // 0.
            if (startTime > 0 && currentTime > startTime) {
                return currentTime - startTime;
            } else {
                return 0; // Return 0 if startTime is not positive or if currentTime is not greater than startTime
            }
        }
    }

    /**
     * Current state of the tapp inlay
     */
    public enum TagState{
        Blank("PRISTINE"),                                                                                  // Blank state PRISTINE
        Configured("CONFIGURED"),                                                                           // Configured and ready to start PRISTINE -> CONFIGURED
        Starting("STARTING"),                                                                               // Configured and ready to start but currently is waiting till the start time to kick off stating CONFIGURED -> STARTING
        Logging("LOGGING"),                                                                                 // Currently in a logging state STARTING -> LOGGING
        StoppedLogging("STOPPED"),                                                                          // The user stopped logging manually LOGGING -> STOPPED
        BatteryIsNearlyDepleted("BOD"),                                                                     // if the battery is nearly depleted, the tag switches to this state LOGGING -> BOD
        NoFreeSpaceAvailable("FULL"),                                                                       // Case of buffer full, no free space available LOGGING -> FULL
        StoppedLoggingAfterRunningCompleted("EXPIRED"),                                                     // After the full running time has elapsed the tag stops with this state LOGGING -> EXPIRED
        I2C_Error("I2C_ERROR"),                                                                             // if something is wrong on the I2C
        SPI_Error("SPI_ERROR"),                                                                             // if something is wrong on the SPI
        EventShock("SHOCK"),                                                                                // if a shock event occurred
        EventShake("SHAKE"),                                                                                // if a shake event occurred
        EventVibrate("VIBRATION"),                                                                          // if a vibrate event occurred
        EventTilt("TILT"),                                                                                  // if a tilt event occurred
        EventHumidityWasTooHigh("HUMIDITY_TOO_HIGH"),                                                       // Case of disruption in the logging chain, humidity was to high
        EventHumidityWasTooLow("HUMIDITY_TOO_LOW"),                                                         // Case of disruption in the logging chain, humidity was to low
        EventTemperatureWasTooHigh("TEMPERATURE_TOO_HIGH"),                                                 // Case of disruption in the logging chain, Temperature was to high
        EventTemperatureWasTooLow("TEMPERATURE_TOO_LOW"),                                                   // Case of disruption in the logging chain, Temperature was to low
        ShockConfigured("SHOCK_CONFIGURED"),                                                                // Shock is configured and ready to start working PRISTINE -> SHOCK_CONFIGURED
        ShakeConfigured("SHAKE_CONFIGURED"),                                                                // Shake is configured and ready to start working PRISTINE -> SHAKE_CONFIGURED
        VibrationConfigured("VIBRATION_CONFIGURED"),                                                        // Vibration is configured and ready to start working PRISTINE -> VIBRATION_CONFIGURED
        TiltConfigured("TILT_CONFIGURED"),                                                                  // Tilt is configured and ready to start working PRISTINE -> TILT_CONFIGURED
        HumidityConfigured("HUMIDITY_CONFIGURED"),                                                          // Humidity is configured and ready to start working PRISTINE -> HUMIDITY_CONFIGURED
        UnexpectedStopped("UNEXPECTED_STOP");                                                               // if the tag was in a logging state but then stopped without warning LOGGING -> UNEXPECTED_STOP


        /**
         * toString returns this string, not the constant name. Blank.name() is "Blank" but
         * Blank.toString() is "PRISTINE". Any comparison with tag data must use toString.
         */
        private final String stringValue;

        TagState(String value) {
            this.stringValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Device type enum
     */
    public enum DeviceType {
        /**
         * The stored strings are camelCase. fromStringValue ignores case, so "TEMPSENSE" and
         * "tempsense" both give TempSense.
         */
        HumiditySense("humiditySense"),
        TempSense("tempSense"),
        FreezeSense("freezeSense"),
        EchoTemp("echoTemp"),
        EchoHumidity("echoHumidity"),
        Unknown("unknown");

        private final String value;

        DeviceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Get the enum matching string value
         * @param value the string value
         * @return the enum matching the value if none found then unknown
         */
        public static DeviceType fromStringValue(String value) {
            // A null input or any unmatched string yields Unknown, so this method never returns
            // null. "unknown" matches Unknown itself in the loop.
            if (value == null) {
                return Unknown;
            }
            for (DeviceType v : values()) {
                if (v.getValue().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            return Unknown;
        }

        /**
         * Creates an app layer DeviceType from an NFC layer device type
         * @param type NFC layer device type
         * @return app layer device type
         */
        public static DeviceType fromDeviceType(TempSensorNFCDataModel.DeviceType type) {
            DeviceType result = Unknown;
            // Here an NFC Unknown becomes TempSense, whereas
            // TempSensorDataConverter.nfcDeviceTypeToAppDeviceType keeps it Unknown. A null type
            // matches no branch and yields Unknown.
            if (type == TempSensorNFCDataModel.DeviceType.Unknown || type == TempSensorNFCDataModel.DeviceType.TempSense) {
                result = TempSense;
            } else if (type == TempSensorNFCDataModel.DeviceType.HumiditySense) {
                result = HumiditySense;
            } else if (type == TempSensorNFCDataModel.DeviceType.FreezeSense) {
                result = FreezeSense;
            } else if (type == TempSensorNFCDataModel.DeviceType.EchoTemp) {
                result = EchoTemp;
            } else if (type == TempSensorNFCDataModel.DeviceType.EchoHumidity) {
                result = EchoHumidity;
            }
            return result;
        }
    }

    /**
     * Data from the MSG_RESPONSE_CHECKBATTERY NFC response
     */
    public static class BatteryInfo {
        public long result;
        public int batteryCap;
        public int batteryCapacity_uAh;
        public long batteryCreationTime;
        public int currentActive_uA;
        public int currentStandby_uA;
        public long tickerActive;
        public long tickerStandby;
        public long tickerTemp;

        /**
         * Create the app layer version from the NFC object
         * @param batteryInfo NFC data model object
         * @return the populated BatteryInfo instance if input is not null, or null if input is null
         */
        public static BatteryInfo fromBMSType(TempSensorNFCDataModel.MSG_RESPONSE_CHECKBATTERY batteryInfo){
            // Callers must check the result, because a missing response gives null rather than an
            // empty BatteryInfo.
            if (batteryInfo == null) {
                return null;
            }
            BatteryInfo info = new BatteryInfo();
            info.result = batteryInfo.result;
            info.batteryCap = batteryInfo.batteryCap;
            info.batteryCapacity_uAh = batteryInfo.batteryCapacity_uAh;
            info.batteryCreationTime = batteryInfo.batteryCreationTime;
            info.currentActive_uA = batteryInfo.currentActive_uA;
            info.currentStandby_uA = batteryInfo.currentStandby_uA;
            info.tickerActive = batteryInfo.tickerActive;
            info.tickerStandby = batteryInfo.tickerStandby;
            info.tickerTemp = batteryInfo.tickerTemp;

            return info;
        }
    }

    /**
     * App layer error messages
     */
    public enum ConfigWriteError {
        /**
         * getValue exposes these numbers, so changing one changes what callers receive. None is
         * the only zero value.
         */
        None(0),                                         //<- No Error
        InvalidSensorType(406),                         //<- Config Writing failed because the sensor type didn't match the tag type
        ThereIsAlreadyAConfigConfigured(409),           //<- Config Writing failed because there is already a config configured (needs to be reset first)
        ErrorWritingToTag(500);                         //<- Config Writing failed, error writing to NFC

        private final int value;

        ConfigWriteError(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UICommand {
        Cancel("cancelNFCOperations"),
        Reload("loadSite");
        private final String stringValue;

        UICommand(final String newStringValue) {
            stringValue = newStringValue;
        }

        /**
         * Matching is exact and case-sensitive against toString. Unknown strings and null both
         * return null.
         */
        public static UICommand from(String newValue) {
            for (UICommand item : UICommand.values()) {
                if (item.toString().equals(newValue)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * from() matches against this string, so renaming a value here changes which inputs from()
         * accepts.
         */
        @Override
        public String toString() { return stringValue; }
    }
}

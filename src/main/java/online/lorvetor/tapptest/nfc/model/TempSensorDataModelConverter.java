/*
 * Converts a temperature tag's NFC-side configuration response into the app-side SensorTagConfig.
 * The single static method copies the readings and limits field by field and maps the device type
 * through DeviceType.fromDeviceType. When the status value is positive, it tests that value
 * against a fixed sequence of event constants to build the list of tag states. It keeps no state
 * and builds a fresh object on every non-null call.
 */
package online.lorvetor.tapptest.nfc.model;

import java.util.ArrayList;
import java.util.Arrays;

import online.lorvetor.tapptest.model.TempSensorAppDataModel;

/**
 * Stateless holder for the static conversion; nothing here needs an instance.
 */
public class TempSensorDataModelConverter {

    /**
     * Returns a new SensorTagConfig holding the response's values, or null when the response
     * itself is null, so callers must handle a null result.
     */
    public static TempSensorAppDataModel.SensorTagConfig convertToTemperatureTagConfig(TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETCONFIG config) {
        if (config == null) {
            return null;
        }

        TempSensorAppDataModel.SensorTagConfig ret = new TempSensorAppDataModel.SensorTagConfig();

        // The raw device type is not copied as is but looked up through DeviceType.fromDeviceType,
        // so unknown values get whatever that lookup returns.
        ret.deviceType = TempSensorAppDataModel.DeviceType.fromDeviceType(config.deviceType);
        ret.attainedMaximumTemp = config.attainedMaximumTemp;
        ret.attainedMinimumTemp = config.attainedMinimumTemp;
        // Time fields, interval, start delay and running time are copied unchanged, with no unit
        // conversion.
        ret.configTime = config.configTime;
        ret.currentTime = config.currentTime;
        ret.startTime = config.startTime;
        ret.interval = config.interval;
        // Several fields are renamed on the way: count becomes numberOfDatapointsAvailable, the
        // temperature limits drop their Temp suffix, and currentCharge becomes batteryStatus
        // below.
        ret.numberOfDatapointsAvailable = config.count;
        ret.runningTime = config.runningTime;
        ret.startDelay = config.startDelay;
        ret.validMaximum = config.validMaximumTemp;
        ret.validMinimum = config.validMinimumTemp;
        ret.validMaximumHumidity = config.validMaximumHumidity;
        ret.validMinimumHumidity = config.validMinimumHumidity;
        ret.attainedMaximumHumidity = config.attainedMaximumHumidity;
        ret.attainedMinimumHumidity = config.attainedMinimumHumidity;
        ret.batteryStatus = config.currentCharge;

        // A status of zero or below skips the whole block, leaving tagStatus unassigned by this
        // method rather than set to an empty array.
        if (config.status > 0) {
            // The zero-length array serves twice: as the seed for an empty, growable list and as
            // the type argument for toArray at the end.
            TempSensorAppDataModel.TagState[] ts = new TempSensorAppDataModel.TagState[0];
            // Wrapping in ArrayList is needed because Arrays.asList alone returns a fixed-size
            // list, and add would throw UnsupportedOperationException.
            ArrayList<TempSensorAppDataModel.TagState> tagStates = new ArrayList<>(Arrays.asList(ts));
            // we support multiple events coming in the same time
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_PRISTINE)) {
                // Every test here is independent and none returns early, so one status can yield
                // several states; a status matching both CONFIGURED and LOGGING gives the list
                // [Configured, Logging], in the order of these checks.
                tagStates.add(TempSensorAppDataModel.TagState.Blank);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.Configured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_STARTING)) {
                tagStates.add(TempSensorAppDataModel.TagState.Starting);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_LOGGING)) {
                tagStates.add(TempSensorAppDataModel.TagState.Logging);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_STOPPED)) {
                tagStates.add(TempSensorAppDataModel.TagState.StoppedLogging);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_TEMPERATURE_TOO_HIGH)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventTemperatureWasTooHigh);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_TEMPERATURE_TOO_LOW)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventTemperatureWasTooLow);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_BOD)) {
                // The app enum names differ from the event names here: BOD maps to
                // BatteryIsNearlyDepleted, FULL to NoFreeSpaceAvailable, and EXPIRED to
                // StoppedLoggingAfterRunningCompleted.
                tagStates.add(TempSensorAppDataModel.TagState.BatteryIsNearlyDepleted);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_FULL)) {
                tagStates.add(TempSensorAppDataModel.TagState.NoFreeSpaceAvailable);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_EXPIRED)) {
                tagStates.add(TempSensorAppDataModel.TagState.StoppedLoggingAfterRunningCompleted);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_I2C_ERROR)) {
                tagStates.add(TempSensorAppDataModel.TagState.I2C_Error);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_SPI_ERROR)) {
                tagStates.add(TempSensorAppDataModel.TagState.SPI_Error);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_SHOCK)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventShock);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_SHAKE)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventShake);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_VIBRATION)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventVibrate);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_TILT)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventTilt);
            }
            // Configuration events land in the same list as alarm and lifecycle events, so
            // consumers must tell them apart by enum value.
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_SHAKE_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.ShakeConfigured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_VIBRATION_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.VibrationConfigured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_TILT_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.TiltConfigured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.HumidityConfigured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_TOO_HIGH)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventHumidityWasTooHigh);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_HUMIDITY_TOO_LOW)) {
                tagStates.add(TempSensorAppDataModel.TagState.EventHumidityWasTooLow);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_SHOCK_CONFIGURED)) {
                tagStates.add(TempSensorAppDataModel.TagState.ShockConfigured);
            }
            if (TempSensorNFCDataModel.APP_MSG_EVENT.doesEventValueContaint(config.status, TempSensorNFCDataModel.APP_MSG_EVENT.APP_MSG_EVENT_UNEXPECTED_STOP)) {
                tagStates.add(TempSensorAppDataModel.TagState.UnexpectedStopped);
            }
            // Because ts has length zero, toArray(ts) allocates a right-sized TagState array; if
            // no check matched, the list is empty and ts itself, an empty array, is stored.
            ret.tagStatus = tagStates.toArray(ts);
        }
        // The returned object is always new; the input response is only read, never modified.
        return ret;
    }

}

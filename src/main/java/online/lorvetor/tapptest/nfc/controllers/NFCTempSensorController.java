/*
 * Drives an NFC temperature or humidity sensor tag through a queue of TempControllerCommand steps,
 * with one request and one reply in flight at a time. Callers fill commandQueue, may store values
 * to write, and call startTempSensorCommunication. commandCompleted then reads the tag UID if it
 * is unknown, removes the finished head, and sends the request for the new head through
 * NFCControllerNDEFv2.writeRead. Replies arrive in newMessages, are checked in parseNXPNdefMessage
 * and are routed by their command byte to a process method, which updates shared state, notifies
 * the listeners and calls commandCompleted again. ReadVersion must be answered before steps that
 * read deviceInfo, and its reply decides whether later frames carry a CRC16.
 */
package online.lorvetor.tapptest.nfc.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import online.lorvetor.tapptest.model.TempSensorAppDataModel;
import online.lorvetor.tapptest.model.TempSensorDataConverter;
import online.lorvetor.tapptest.model.WebCommandNFCCommand;
import online.lorvetor.tapptest.nfc.helpers.CRC16;
import online.lorvetor.tapptest.nfc.helpers.Converter;
import online.lorvetor.tapptest.nfc.helpers.Queue;
import online.lorvetor.tapptest.nfc.model.NFCListenerProtocol;
import online.lorvetor.tapptest.nfc.model.NFCResultProtocol;
import online.lorvetor.tapptest.nfc.model.QueueEvents;
import online.lorvetor.tapptest.nfc.model.TempSensorControllerProtocol;
import online.lorvetor.tapptest.nfc.model.TempSensorDataModelConverter;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel;

/**
 * Serves as the result sink of NFCControllerNDEFv2 and as a listener of its own commandQueue; each
 * transport status callback it receives is passed on unchanged to the registered listeners.
 */
public class NFCTempSensorController implements NFCResultProtocol, QueueEvents {

    private  final String TAG = "NFCTempSensorController";
    /**
     * Receivers of every callback. The constructor adds the only entry, and the loops also iterate
     * these entries as NFCListenerProtocol, so every TempSensorControllerProtocol is one.
     */
    private final List<TempSensorControllerProtocol> listeners = new ArrayList<>();
    /**
     * Public so callers can enqueue the steps of a run before starting it. The head is the command
     * in progress and stays queued until its reply is processed and commandCompleted removes it.
     */
    public Queue<TempControllerCommand> commandQueue = new Queue<>();

    /**
     * Left empty, so queuing a command sends nothing by itself. Sending starts from
     * startTempSensorCommunication, from continueAfterConfirmation, or from a processed reply.
     */
    @Override
    public void newItemAdded() {
    }

    /**
     * Left empty; the end of a run is reported to the listeners from the final branch of
     * commandCompleted instead.
     */
    @Override
    public void nfcAllCommandsDone() {
    }

    /**
     * Steps a run can contain. commandCompleted has a dispatch branch for 13 of the 15 values;
     * None and CloseConnection have none.
     */
    public enum TempControllerCommand{
        ReadBMS,
        ReadConfig,
        Reset,
        Reboot,
        ReadMeasurements,
        ReadUID,
        ReadVersion,
        ReadTemperature,
        WriteConfig,
        /**
         * Waits 500 ms on a background scheduler before moving on, with no tag traffic.
         */
        Delay,
        WriteBMS,
        /**
         * Pauses the run after notifying listeners with nfcWaiting; the run resumes through
         * continueAfterConfirmation.
         */
        WaitForConfirmation,
        ConfirmAndContinue,
        /**
         * Has no dispatch branch, so reaching it at the head ends the run through the
         * unexpected-command path.
         */
        CloseConnection,
        /**
         * Passed to commandCompleted to mean that no step has finished and the current head should
         * only be dispatched. It removes nothing unless None itself was queued.
         */
        None,
    }

    /**
     * Transport that sends frames (writeRead), re-reads the tag (readTag) and reports connection
     * state. Its nfcId and waitingForConfirmation fields are set directly from this class.
     */
    private final NFCControllerNDEFv2 nfc;
    private Activity currentActivity;
    /**
     * Millisecond timestamps bracketing the measurement download; only logMeasurements reads them.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Counts consecutive replies rejected by parseNXPNdefMessage. It goes back to 0 on any
     * accepted reply and after the tenth rejection in a row.
     */
    private int currentNumberOffRetries = 0;
    /**
     * Sample count that the tag reports in its configuration. It stays 0 until a GETCONFIG reply
     * arrives, and readMeasurements treats 0 as nothing to fetch.
     */
    private int totalNumberOfSamples = 0;
    /**
     * Offset of the next measurement page, kept equal to the number of temperature plus humidity
     * samples already stored.
     */
    private int currentOffset = 0;
    /**
     * Decides whether outgoing frames get a CRC16 appended and whether replies are checked and
     * stripped. processGetVersion sets it from the API major version, and resetValues does not
     * clear it.
     */
    private boolean useCRC = false;
    /**
     * Complete SETCONFIG frame without a CRC, built by setUserConfigurationTemp or
     * setUserConfigurationHumidity; writeConfig appends the CRC when it sends the frame.
     */
    private byte[] configToWrite;
    /**
     * Sensor type the pending frame was built for. When the tag's configuration has been read and
     * the write is not forced, writeConfig refuses to write to a tag of another type.
     */
    private TempSensorNFCDataModel.DeviceType configToWriteType = TempSensorNFCDataModel.DeviceType.Unknown;

    /**
     * Tag UID taken from the sensor's GETNFCUID reply. While it is null, commandCompleted requests
     * the UID instead of dispatching anything else.
     */
    private String nfcID = null;
    /**
     * Hex string of reply bytes 2 to 9, as Converter.hex returns it, before any characters are
     * removed.
     */
    private String nfcIDRaw = null;
    /**
     * Last GETVERSION reply. Its deviceType selects frame layouts in resetTag, processCurrentTemp,
     * processMeasurements and writeConfig, and processConfiguration reads it too, so ReadVersion
     * has to be answered before those steps run.
     */
    private TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION deviceInfo = null;
    /**
     * Last GETCONFIG reply. When it is non-null, writeConfig can check whether the tag already
     * holds thresholds.
     */
    TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETCONFIG config = null;
    /**
     * BMS values stored by setBMSConfigurationTemp for a later WriteBMS step.
     */
    private TempSensorNFCDataModel.MSG_RESPONSE_CHECKBATTERY bmsConfig = null;
    /**
     * URL taken from an RTD_URI record of any incoming message and copied into the configurations
     * handed to callers.
     */
    private String tappURL = null;
    /**
     * Accumulated samples in arrival order, grown by concatenating each page; resetValues starts
     * them empty again.
     */
    private short[] tempMeasurementsReceived = new short[]{};
    private short[] humidityMeasurementsReceived = new short[]{};
    /**
     * Set by stopTempSensorCommunication. It makes newMessages ignore replies and makes the next
     * commandCompleted call clear the queue; only resetValues clears it.
     */
    private boolean userCanceled  = false;
    /**
     * True from the moment resetTag runs until a GETCONFIG reply completes the Reset step in
     * processConfiguration.
     */
    private boolean isInResetLoop = false;
    /**
     * When true, writeConfig skips its type and existing-threshold checks.
     */
    private boolean forceUpdateWhenSensorContainsConfiguration = false;

    /**
     * Subscribes to the queue before creating the transport and passes itself as the transport's
     * result sink, so every reply lands in newMessages.
     */
    public NFCTempSensorController(Context context, TempSensorControllerProtocol listener) {
        listeners.add(listener);
        this.commandQueue.addListener(this);
        this.nfc = new NFCControllerNDEFv2(context,this);
    }

    /**
     * Builds the app-side configuration from the last GETCONFIG reply. When the converter returns
     * a value, this also fills tappURL and the device type, which needs deviceInfo from an earlier
     * ReadVersion.
     */
    public TempSensorAppDataModel.SensorTagConfig getConfig() {
        TempSensorAppDataModel.SensorTagConfig result = TempSensorDataModelConverter.convertToTemperatureTagConfig(this.config);
        if(result != null) {
            result.tappURL = tappURL;
            result.deviceType = TempSensorDataConverter.nfcDeviceTypeToAppDeviceType(deviceInfo.deviceType);
        }
        return result;
    }

    public String getNfcID() {
        return nfcID;
    }

    /**
     * With shouldReset false, the UID, configuration, received samples and currentOffset from an
     * earlier run are kept, so the next dispatch works from them.
     */
    public void startTempSensorCommunication(boolean shouldReset) {
        Log.d("NfcTempSensorController","Should reset: " + shouldReset);
        if(shouldReset)
            resetValues();

        // Without a connected tag nothing is sent now; the state reset above still takes effect.
        if(nfc.isStillConnected() == false)
        {
            // Let the user scan the NFC tag
            return;
        }

        // None finishes no step: commandCompleted reads the UID if needed and then dispatches the
        // current head.
        commandCompleted(TempControllerCommand.None);
    }
    public short[] getTempMeasurementsReceived() {
        return tempMeasurementsReceived;
    }

    public short[] getHumidityMeasurementsReceived() {
        return humidityMeasurementsReceived;
    }

    /**
     * Only sets the flag. newMessages then drops later replies, and the next commandCompleted call
     * reports "Canceled" and empties the queue; that call can come from start, from
     * continueAfterConfirmation or from a pending Delay.
     */
    public void stopTempSensorCommunication() {
        userCanceled = true;
    }


    /**
     * Resumes after a pause by dispatching whatever heads the queue. Because None is passed, a
     * WaitForConfirmation still at the head is not removed here.
     */
    public void continueAfterConfirmation() {
        if(nfc.isStillConnected() == false)
        {
            // Let the user scan the NFC tag
            return;
        }

        commandCompleted(TempControllerCommand.None);

    }
    /**
     * Clears per-run state, including nfc.nfcId, so the next tag is not checked against the
     * previous one. useCRC, configToWrite, bmsConfig and the retry counter are kept.
     */
    private void resetValues() {
        totalNumberOfSamples = 0;
        currentOffset = 0;
        tempMeasurementsReceived = new short[]{};
        humidityMeasurementsReceived = new short[]{};
        config = null;
        userCanceled = false;
        isInResetLoop = false;
        nfcID = null;
        deviceInfo = null;
        tappURL = null;
        nfc.nfcId = null;
    }

    /**
     * Forwards tag-discovery intents and lifecycle events to the transport; the activity is also
     * stored in currentActivity.
     */
    public void onNewIntent(Intent intent) {
        nfc.onNewIntent(intent);
    }
    public void onResume(Activity activity) {
        currentActivity = activity;
        nfc.onResume(activity);
    }
    public void onPause(Activity activity)  {
        currentActivity = activity;
        nfc.onPause(activity);
    }


    /**
     * Passes status text to every listener's sheet, with null as the first argument.
     */
    private void setNFCStatus(String message) {
        for (TempSensorControllerProtocol listener : listeners) {
            listener.nfcSheetSetText(null, message);
        }
    }

    /**
     * Central step of a run. It is called with the command whose reply was just handled, or with
     * None to only dispatch. It removes that command if it is still the head and then sends the
     * request for the new head. Every process method that finishes a step ends here, so each
     * handled reply leads to the next request.
     */
    private void commandCompleted(TempControllerCommand command)  {
        // Cancellation is checked first, so no further frame is sent once the user has stopped the
        // run.
        if(this.userCanceled) {
            setNFCStatus("Canceled");
            commandQueue.removeAll();
            return;
        }
        TempControllerCommand next = commandQueue.getNextCommand();
        Log.d(TAG,"secondCommand: " + next);
        // The flag is set before the UID check so that a readNFCUID sent from there already knows
        // whether a confirmation pause follows.
        if(next != null && next == TempControllerCommand.WaitForConfirmation) {
            this.nfc.waitingForConfirmation = true;
        } else {
            this.nfc.waitingForConfirmation = false;
        }


        // The UID gates every other step. readNFCUID clears nfcID, and processGetNFCUID calls back
        // here with ReadUID or None once the UID is known, so the queued head is dispatched only
        // after that.
        if(nfcID == null) {
            readNFCUID();
            return;
        }

        if(this.nfc.nfcId == null) {
            // Set nfc id for tag validation
            this.nfc.nfcId = this.nfc.getCurrentTagUID();
        }

        // A finished measurement page either triggers the next page request and stops here, or,
        // once all samples are in, reports the outcome to listeners and falls through so
        // ReadMeasurements is removed.
        if(command == TempControllerCommand.ReadMeasurements) {
            Boolean willContinue = willContinueReadingMeasurements();
            if(willContinue)
                return;
            // Valid when either array holds at least one sample; for example, 0 temperature and 40
            // humidity samples still count as valid.
            boolean validData = true;
            if(tempMeasurementsReceived != null && tempMeasurementsReceived.length > 0)
                validData = true;
            else if(humidityMeasurementsReceived != null && humidityMeasurementsReceived.length > 0)
                validData = true;
            else
                validData = false;

            if(tempMeasurementsReceived == null && humidityMeasurementsReceived == null)
                validData = false;

            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcMeasurementsReceived(validData);
            }
        }

        // Only a matching head is removed. Passing None therefore re-dispatches the current head,
        // and None, ReadConfig and ReadUID are exempt from the mismatch log.
        if(command == commandQueue.getHead()) {
            commandQueue.deque();
        } else if(command != TempControllerCommand.ReadConfig &&
                command != TempControllerCommand.None &&
                command != TempControllerCommand.ReadUID) {
            Log.e("TappNFC", String.format("Unexpected command received %s", command));
        }

        command = this.commandQueue.getHead();
        // Set again for the command dispatched now, so that its read keeps the tag connected when
        // WaitForConfirmation follows it.
        this.nfc.waitingForConfirmation = commandQueue.getNextCommand() == TempControllerCommand.WaitForConfirmation;

        // Each branch sends one frame and returns; the reply, not this method, advances the queue.
        // WaitForConfirmation sends nothing and waits for continueAfterConfirmation.
        if(command == TempControllerCommand.ReadConfig) {
            setNFCStatus("Read configuration");
            readConfiguration();
        } else if(command == TempControllerCommand.ReadVersion){
            setNFCStatus("Read version");
            readVersion();
        } else if  (command == TempControllerCommand.ReadMeasurements){
            setNFCStatus("Read measurements");
            readMeasurements();
        } else if  (command == TempControllerCommand.ReadUID){
            setNFCStatus("Read UID");
            readNFCUID();
        } else if  (command == TempControllerCommand.ReadTemperature){
            setNFCStatus("Read temperature");
            readCurrentTemp();
        } else if  (command == TempControllerCommand.Reset){
            setNFCStatus("Reset label");
            resetTag();
        } else if  (command == TempControllerCommand.Reboot){
            setNFCStatus("Reboot label");
            rebootTag();
        } else if  (command == TempControllerCommand.WriteConfig){
            setNFCStatus("Write configuration");
            writeConfig();
        } else if  (command == TempControllerCommand.ReadBMS){
            setNFCStatus("Read BMS");
            readBMS();
        } else if  (command == TempControllerCommand.WriteBMS){
            setNFCStatus("Write BMS");
            writeBMS();
        } else if  (command == TempControllerCommand.WaitForConfirmation){
            waitToContinue();
        } else if  (command == TempControllerCommand.ConfirmAndContinue){
            confirmAndContinue();
        } else if  (command == TempControllerCommand.Delay){
            // A new single-thread scheduler is created for each delay. Calling shutdown right
            // after schedule still lets the pending task run, because delayed tasks survive
            // shutdown by default. commandCompleted then runs on the scheduler thread, not on the
            // caller's thread.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.d("TappNFC", "Delay completed");
                    commandCompleted(TempControllerCommand.Delay);
                }
            }, 500, TimeUnit.MILLISECONDS);

            scheduler.shutdown();
        } else {
            // Reached when the queue is empty, where the head is null, or when the head has no
            // branch, such as None or CloseConnection. It ends the run and clears nfc.nfcId, so
            // the next tag passes validateTagUID.
            if(command != null)
                Log.e("TappNFC", String.format("Unexpected command received %s", command));
            Log.d("TappNFC", "Done");
            for (NFCListenerProtocol listener : listeners) {
                listener.nfcAllCommandsDone();
            }
            this.nfc.nfcId = null;
        }
    }
    /**
     * Checks one sensor reply and routes it by its first byte. The payload holds the command ID in
     * byte 0, the direction in byte 1, then command-specific data, plus a trailing CRC16 when
     * useCRC is on. The checks run in this order: tag identity, CRC, then direction and command
     * ID.
     */
    private void parseNXPNdefMessage(NdefRecord ndefRecord) {
        // A reply from a different tag is dropped without advancing the queue.
        if (!validateTagUID()) {
            setNFCStatus("Tag changed during operation");
            return;
        }
        byte[] data = ndefRecord.getPayload();
        // Assumes the payload has at least two bytes.
        byte command = data[0];
        byte direction = data[1];

        Log.d(TAG,"command: " + command);
        boolean crcValid = true;
        // useCRC becomes true only after a version reply, so the UID and version replies that open
        // a fresh run are not CRC-checked unless the setting is carried over from an earlier run.
        if (this.useCRC) {
             crcValid = CRC16.validate(data);
            if(!crcValid) {
                if(TempSensorNFCDataModel.GeneralCommandID.GETVERSION.rawValue() == command) {
                    // this commands does not send a CRC
                    crcValid = true;
                } else {
                    Log.e("TappNFC", "CRC16 is not valid:" + Converter.hex(data, ":"));
                }
            }
        }

        // When CRC is on but the check failed, the data keeps its trailing bytes; the reply is
        // then rejected below anyway, because crcValid is false.
        if(this.useCRC == true && crcValid)
            data = CRC16.removeCRC(data);

        Log.d("TappNFC", "parseNXPNdefMessage read: " + Converter.hex(data, ":"));
        // Validate if an protocol reply is received
        if((TempSensorNFCDataModel.TempSensorCommandID.isTempSensorCommandID(command) && TempSensorNFCDataModel.GeneralCommandID.isGeneralCommandID(command)) ||
            direction != TempSensorNFCDataModel.Direction.Incoming.rawValue() || !crcValid) {
            // A reply is rejected when its command byte counts as both a temperature-sensor ID and
            // a general ID, when its direction byte isn't Incoming, or when the CRC check failed.
            // The tag is read again up to 9 times in a row; the tenth rejection only logs and
            // resets the counter, and no further request is sent.
            Log.d("TappNFC", "Received invalid data, skip this data: " + Converter.hex(data, ":"));
            this.currentNumberOffRetries += 1;
            if(this.currentNumberOffRetries < 10) {
                this.nfc.readTag();
            } else {
                Log.e("TappNFC", "Received too many unknown sensor answers");
                this.currentNumberOffRetries = 0;
            }
            return;
        }
        // Any accepted reply restarts the retry budget.
        this.currentNumberOffRetries = 0;

        Log.d(TAG,
                "GETCONFIG: " +  TempSensorNFCDataModel.TempSensorCommandID.GETCONFIG.rawValue()
                        + " == " + command);

        // Routing uses the command byte only, whatever heads the queue; each process method
        // decides from the head whether the reply completes the current step.
        if(TempSensorNFCDataModel.TempSensorCommandID.GETCONFIG.rawValue() == command) {
            processConfiguration(data);
        }  else

        {
            Log.d(TAG,
                    "GETNFCUID: " +  TempSensorNFCDataModel.GeneralCommandID.GETNFCUID.rawValue()
                            + " == " + command);

            if(TempSensorNFCDataModel.GeneralCommandID.GETNFCUID.rawValue() == command) {
                processGetNFCUID(data);
            }  else {
                Log.d(TAG,
                        "GETVERSION: " +  TempSensorNFCDataModel.GeneralCommandID.GETVERSION.rawValue()
                                + " == " + command);

                if(TempSensorNFCDataModel.GeneralCommandID.GETVERSION.rawValue() == command) {
                    processGetVersion(data);
                } else {
                    Log.d(TAG,
                            "GETMEASUREMENTS: " +  TempSensorNFCDataModel.TempSensorCommandID.GETMEASUREMENTS.rawValue()
                                    + " == " + command);
                    if(TempSensorNFCDataModel.TempSensorCommandID.GETMEASUREMENTS.rawValue() == command) {
                        processMeasurements(data);
                    } else {
                        Log.d(TAG,
                                "MEASURETEMPERATURE: " +  TempSensorNFCDataModel.TempSensorCommandID.MEASURETEMPERATURE.rawValue()
                                        + " == " + command);
                        if(TempSensorNFCDataModel.TempSensorCommandID.MEASURETEMPERATURE.rawValue() == command) {
                            processCurrentTemp(data);
                        } else {
                            Log.d(TAG,
                                    "SETCONFIG: " +  TempSensorNFCDataModel.TempSensorCommandID.SETCONFIG.rawValue()
                                            + " == " + command);
                            if(TempSensorNFCDataModel.TempSensorCommandID.SETCONFIG.rawValue() == command) {
                                processWriteConfig(data);
                            } else {
                                Log.d(TAG,
                                        "BMSCHECKBATTERY: " +  TempSensorNFCDataModel.TempSensorCommandID.BMSCHECKBATTERY.rawValue()
                                                + " == " + command);
                                if(TempSensorNFCDataModel.TempSensorCommandID.BMSCHECKBATTERY.rawValue() == command) {
                                    processReadBMS(data);
                                } else {
                                    Log.d(TAG,
                                            "BMSSETINITCONFIG: " +  TempSensorNFCDataModel.TempSensorCommandID.BMSSETINITCONFIG.rawValue()
                                                    + " == " + command);
                                    if(TempSensorNFCDataModel.TempSensorCommandID.BMSSETINITCONFIG.rawValue() == command) {
                                        processWriteBMS(data);
                                    } else {
                                        Log.d(TAG,
                                                "RESET: " +  TempSensorNFCDataModel.TempSensorCommandID.RESET.rawValue()
                                                        + " == " + command);
                                        // Replies carrying TempSensorCommandID.RESET are handled
                                        // as the answer to the Reboot step.
                                        if(TempSensorNFCDataModel.TempSensorCommandID.RESET.rawValue() == command) {
                                            processRebootTag(data);
                                        } else
                                            Log.e("TappNFC", "Received unknown command: " + Converter.hex(data, ":"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs. A 6-byte reply holds a four-byte error code starting at byte 2, which is compared
     * with MSG_ERR_INVALID_COMMAND_SIZE; any other code or length is logged as unexpected. No
     * listener is called and the queue does not advance.
     */
    private void processErrorMessage(byte[] data) {
        if(data.length == 6) {
            long errorCode = Converter.getUInt32At(2, data, true);
            if(errorCode == TempSensorNFCDataModel.MSG_ERR.MSG_ERR_INVALID_COMMAND_SIZE.rawValue()) {
                Log.e("TappNFC", String.format("Invalid command size for command: %s", Converter.hex(data, ":")));
            } else
                Log.e("TappNFC", String.format("ERROR NOT EXPECTED RESPONSE: %s", Converter.hex(data, ":")));
        } else {
            Log.e("TappNFC", String.format("ERROR NOT EXPECTED RESPONSE: %s", Converter.hex(data, ":")));
        }
    }
    /**
     * Every request frame is built the same way: the command ID, then the Outgoing direction, then
     * any arguments, with a CRC16 appended when useCRC is set. writeRead sends it, and the reply
     * arrives later in newMessages.
     */
    private void readBMS() {
        // Send Command to get battery info.
        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.TempSensorCommandID.BMSCHECKBATTERY.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        byte[] command = s.toByteArray();
        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;
        this.nfc.writeRead(data);

        Log.d("TappNFC","readBMS sent");

    }
    /**
     * The reply sets totalNumberOfSamples, which readMeasurements depends on, so ReadConfig has to
     * precede ReadMeasurements.
     */
    private void readConfiguration() {
        // Send Command to get config information
        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.TempSensorCommandID.GETCONFIG.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());

        byte[] command = s.toByteArray();
        byte[] data = command;

        if(this.useCRC)
            data =  CRC16.append(command);

        this.nfc.writeRead(data);

        Log.d("TappNFC","readConfiguration sent");
    }
    /**
     * Stores the GETCONFIG reply and completes either ReadConfig or the GETCONFIG stage of a
     * reset. For any other head it passes None, which re-dispatches the head without removing it.
     */
    private void processConfiguration(byte[] data) {
        if (!validateTagUID()) {
            setNFCStatus("Tag changed during configuration reading");
            return;
        }
        Log.d("TappNFC","processConfiguration");
        if(commandQueue.getHead() == TempControllerCommand.ReadConfig) {
            setNFCStatus("Reading configuration");
        } else if(commandQueue.getHead() == TempControllerCommand.Reset && this.isInResetLoop) {
            setNFCStatus("Resetting label");
        }
        Log.d("TappNFC","Configuration received!");
        this.config = TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETCONFIG.fromData(data);
        // configTime is in seconds, and Date takes milliseconds, hence the factor of 1000.
        Log.i("TappNFC", String.format("Config date: %s",  new Date(this.config.configTime * 1000)));
        totalNumberOfSamples = this.config.count;
        Log.i("TappNFC","Total number of temp samples: " + this.totalNumberOfSamples);

        TempSensorAppDataModel.SensorTagConfig res = TempSensorDataModelConverter.convertToTemperatureTagConfig(this.config);

        // Needs deviceInfo from a ReadVersion reply earlier in the run.
        res.deviceType = TempSensorDataConverter.nfcDeviceTypeToAppDeviceType(deviceInfo.deviceType);
        // The converted configuration may carry its own UID; the one read through GETNFCUID is
        // used only when it doesn't.
        if(res.nfcID == null && nfcID != null)
            res.nfcID = nfcID;

        res.tappURL = tappURL;
        TempControllerCommand currentCommand = this.commandQueue.getHead();

        // ReadConfig is completed only once a tag UID is known. Listeners are notified before the
        // queue is advanced, so that they can drop the queued commands (the low-battery stop)
        // before the next request is sent.
        if(currentCommand == TempControllerCommand.ReadConfig && res.nfcID != null) {
            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcConfigurationReceived(res, TempSensorDataConverter.convertToVersionInfo(deviceInfo));
            }

            commandCompleted(TempControllerCommand.ReadConfig);
        } else if(currentCommand == TempControllerCommand.Reset && this.isInResetLoop) {
            // On this path the queue advances before listeners hear nfcTagReset, so the next
            // command's request has already been sent when they are told.
            commandCompleted(TempControllerCommand.Reset);
            isInResetLoop = false;

            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcTagReset(true);
            }
        } else {
            // For example, a reply under a ReadConfig head with no UID known passes None.
            // commandCompleted then sends readNFCUID, and processGetNFCUID passes None again,
            // which re-dispatches ReadConfig.
            commandCompleted(TempControllerCommand.None);
        }
    }

    /**
     * Only stores values for a later WriteBMS step; nothing is sent from here.
     */
    public void setBMSConfigurationTemp(
            long batteryCreationTime, char batteryCapacity_uAh, byte currentStandby_uA,
            byte currentActive_uA) {
        this.bmsConfig = new TempSensorNFCDataModel.MSG_RESPONSE_CHECKBATTERY();
        this.bmsConfig.batteryCreationTime = batteryCreationTime;
        this.bmsConfig.batteryCapacity_uAh = batteryCapacity_uAh;
        this.bmsConfig.currentStandby_uA = currentStandby_uA;
        this.bmsConfig.currentActive_uA = currentActive_uA;
    }
    /**
     * Encodes a temperature configuration for a later WriteConfig step. A null startDelay means
     * DELAY_START_INDEFINITELY. A positive duration becomes an absolute end time, so currentTime
     * 1000 and duration 3600 give runningTime 4600, while a duration of 0 or less gives
     * runningTime 0.
     */
    public void setUserConfigurationTemp(long currentTime, char interval, Long startDelay, long duration, short minTemp, short maxTemp, boolean forceUpdateWhenSensorContainsConfiguration, TempSensorAppDataModel.DeviceType type) {

        long startDelayValue = TempSensorNFCDataModel.DELAY_START_INDEFINITELY;
        if(startDelay != null) {
            startDelayValue = startDelay;
        }

        // This local endTime shadows the download-timing field of the same name, which stays
        // untouched.
        long endTime = 0;
        if(duration > 0) {
            endTime = currentTime + duration;
        }
        TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_TEMP config = new TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_TEMP();
        config.currentTime = currentTime;
        config.interval = interval;
        config.startDelay = startDelayValue;
        config.runningTime = endTime;

        config.validMinimum = minTemp;
        config.validMaximum = maxTemp;

        this.configToWrite = config.toCommand();
        Log.i("TappNFC", "NFCTempSensorController setUserConfigurationEpoch: " + Converter.hex(configToWrite, ":"));
        this.forceUpdateWhenSensorContainsConfiguration = forceUpdateWhenSensorContainsConfiguration;
        this.configToWriteType = WebCommandNFCCommand.appDeviceTypeToNfcDeviceType(type);
    }

    /**
     * Derives startDelay and runningTime the same way as setUserConfigurationTemp and adds the
     * humidity thresholds. Whichever of the two methods ran last decides what writeConfig sends.
     */
    public void setUserConfigurationHumidity(long currentTime,
                                             char interval,
                                             Long startDelay,
                                             long duration,

                                             short minTemp,
                                             short maxTemp,

                                             short minHumidity,
                                             short maxHumidity,

                                             boolean forceUpdateWhenSensorContainsConfiguration,
                                             TempSensorAppDataModel.DeviceType type) {

        long startDelayValue = TempSensorNFCDataModel.DELAY_START_INDEFINITELY;
        if(startDelay != null) {
            startDelayValue = startDelay;
        }

        long endTime = 0;
        if(duration > 0) {
            endTime = currentTime + duration;
        }

        TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_HUMIDITY config = new TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_HUMIDITY();
        config.currentTime = currentTime;
        config.interval = interval;
        config.startDelay = startDelayValue;
        config.runningTime = endTime;
        config.validMinimum = minTemp;
        config.validMaximum = maxTemp;
        config.validMinimumHumidity = minHumidity;
        config.validMaximumHumidity = maxHumidity;



        this.configToWrite = config.toCommand();
        Log.i("TappNFC", "NFCTempSensorController setUserConfigurationHumidity: " + Converter.hex(configToWrite, ":"));

        this.forceUpdateWhenSensorContainsConfiguration = forceUpdateWhenSensorContainsConfiguration;
        this.configToWriteType = WebCommandNFCCommand.appDeviceTypeToNfcDeviceType(type);

    }

    /**
     * Without stored BMS values nothing is sent, so no reply comes back to reach commandCompleted.
     */
    private void writeBMS() {
        if(this.bmsConfig == null)
            return;
        byte[] command = this.bmsConfig.toCommand();

        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);

    }
    /**
     * Sends the stored frame unless a configuration read earlier in the run shows a mismatch or
     * existing thresholds. A refusal notifies listeners through nfcConfigurationWritten and does
     * not call commandCompleted.
     */
    private void writeConfig() {
        if(this.configToWrite == null) {
            return;
        }
        // Thresholds that are all zero count as unconfigured, which matches what resetTag writes.
        // With no configuration read yet, or with the force flag set, no check is made.
        if(this.config != null && !forceUpdateWhenSensorContainsConfiguration) {
            if(deviceInfo.deviceType != this.configToWriteType) {
                for (TempSensorControllerProtocol listener : listeners) {
                    listener.nfcConfigurationWritten(false, TempSensorAppDataModel.ConfigWriteError.InvalidSensorType);
                }
                return;
            }
            // Humidity types check all four thresholds and temperature types only the two
            // temperature thresholds; any other type passes without a threshold check.
            if(deviceInfo.deviceType != TempSensorNFCDataModel.DeviceType.TempSense && deviceInfo.deviceType != TempSensorNFCDataModel.DeviceType.FreezeSense && deviceInfo.deviceType != TempSensorNFCDataModel.DeviceType.EchoTemp) {
                if(deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.HumiditySense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.EchoHumidity) {
                    if(config.validMinimumTemp != 0 || config.validMaximumTemp != 0 || config.validMinimumHumidity != 0 || config.validMaximumHumidity != 0) {
                        for (TempSensorControllerProtocol listener : listeners) {
                            listener.nfcConfigurationWritten(false, TempSensorAppDataModel.ConfigWriteError.ThereIsAlreadyAConfigConfigured);
                        }
                        return;
                    }
                }
            } else {
                if(config.validMinimumTemp != 0 || config.validMaximumTemp != 0) {
                    for (TempSensorControllerProtocol listener : listeners) {
                        listener.nfcConfigurationWritten(false, TempSensorAppDataModel.ConfigWriteError.ThereIsAlreadyAConfigConfigured);
                    }
                    return;
                }
            }
        }
        byte[] command = this.configToWrite;

        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;

        this.nfc.writeRead(data);
    }
    /**
     * Also receives the reply to the SETCONFIG frame that resetTag sends, so the head tells which
     * step the reply answers. The write counts as successful only when MSG_ERR decodes to MSG_OK;
     * a null or any other code reports ErrorWritingToTag.
     */
    private void processWriteConfig(byte[] data) {
        Log.d("TappNFC","processWriteConfig: " + Converter.hex(data, ":"));
        TempSensorNFCDataModel.MSG_ERR respData = TempSensorNFCDataModel.MSG_ERR.getErrorFrom(data);

        boolean isReset = commandQueue.getHead() == TempControllerCommand.Reset;
        TempSensorAppDataModel.ConfigWriteError code = TempSensorAppDataModel.ConfigWriteError.None;

        boolean successfull = true;
        if (respData != null && respData == TempSensorNFCDataModel.MSG_ERR.MSG_OK) {
            successfull = true;
        } else {
            successfull = false;
            code = TempSensorAppDataModel.ConfigWriteError.ErrorWritingToTag;
        }

        // Unlike the GETCONFIG path of a reset, here listeners hear nfcTagReset before the queue
        // advances.
        if(isReset) {
            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcTagReset(successfull);
            }
            commandCompleted(TempControllerCommand.Reset);
        } else {
            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcConfigurationWritten(successfull, code);
            }
            commandCompleted(TempControllerCommand.WriteConfig);
        }
    }
    private void readVersion() {
        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.GeneralCommandID.GETVERSION.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        byte[] command = s.toByteArray();
        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);
    }
    /**
     * Needs at least 16 bytes. It stores deviceInfo and chooses CRC use: an API major version of 8
     * or higher turns CRC on for later frames, while 7 turns it off. The step is completed only
     * when ReadVersion heads the queue; otherwise the reply is stored and nothing further is sent.
     */
    public void processGetVersion(byte[] data) {
        if(data.length < 16) {
            Log.e("TappNFC", String.format("processGetVersion unknown answer length (should be at least 16 bytes) %s", data.length));
            return;
        }

        Log.d("TappNFC", Converter.hex(data, ":"));

        TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION resp = TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION.fromData(data);
        deviceInfo = resp;
        if(resp.apiMajorVersion >= 8) {
            useCRC = true;
        } else {
            useCRC = false;
        }

        if(commandQueue.getHead() == TempControllerCommand.ReadVersion) {
            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcVersionInfo(resp);
            }
            commandCompleted(TempControllerCommand.ReadVersion);
        }
    }
    /**
     * Clears nfcID first, so commandCompleted keeps requesting the UID until processGetNFCUID
     * stores a new one.
     */
    private void readNFCUID() {
        Log.d("TappNFC","readNFCUID sent");

        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.GeneralCommandID.GETNFCUID.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        byte[] command = s.toByteArray();
        Log.d("TappNFC","readNFCUID cmd:" + Converter.hex(command, ":"));

        this.nfcID = null;

        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);
    }
    /**
     * Takes the 8 bytes at positions 2 to 9 as hex, keeps that string in nfcIDRaw, and stores the
     * result of Converter.removeCharacters with 6 and 7 as nfcID.
     */
    private void processGetNFCUID(byte[] data) {
        if(data.length < 10) {
            Log.e("TappNFC", "Expected 10 bytes for GetNFCUID but received:" + Converter.hex(data, ":"));
            return;
        }

        String tmpNFCID = Converter.hex(Arrays.copyOfRange(data, 2, 10),"");
        this.nfcIDRaw = tmpNFCID;
        tmpNFCID = Converter.removeCharacters(tmpNFCID,6, 7);

        Log.d("TappNFC", "Tag id=" + tmpNFCID);
        this.nfcID = tmpNFCID;

        // When ReadUID is queued it completes normally. Otherwise commandCompleted inserted this
        // UID read ahead of the head, and None resumes the queued head.
        TempControllerCommand currentCommand = commandQueue.getHead();
        if(TempControllerCommand.ReadUID == currentCommand) {

            for (TempSensorControllerProtocol listener : listeners) {
                listener.nfcUIDReceived(this.nfcID);
            }
            commandCompleted(TempControllerCommand.ReadUID);

        } else {
            commandCompleted(TempControllerCommand.None);
        }

    }
    /**
     * Sends GeneralCommandID.RESET; the reply is handled by processRebootTag.
     */
    private void rebootTag() {
        Log.d(TAG, "rebootTag: " + TempSensorNFCDataModel.GeneralCommandID.RESET.rawValue());
        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.GeneralCommandID.RESET.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        byte[] command = s.toByteArray();
        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);
    }

    /**
     * Sends nothing and does not call commandCompleted, so the run stops here until
     * continueAfterConfirmation is called.
     */
    private void waitToContinue() {
        for (TempSensorControllerProtocol listener : listeners) {
            listener.nfcWaiting();
        }
    }

    /**
     * Sends nothing to the tag. It notifies listeners, drops the keep-connected flag and completes
     * at once, moving straight to the next command.
     */
    private void confirmAndContinue() {
        for (TempSensorControllerProtocol listener : listeners) {
            listener.confirmAndContinue();
        }
        this.nfc.waitingForConfirmation = false;
        commandCompleted(TempControllerCommand.ConfirmAndContinue);
    }

    /**
     * The reboot counts as successful only when the reply decodes to MSG_OK. The step is completed
     * either way.
     */
    private void processRebootTag(byte[] data) {
        Log.d(TAG, "processRebootTag");
        Log.d("TappNFC", Converter.hex(data, ":"));
        TempSensorNFCDataModel.MSG_ERR respData = TempSensorNFCDataModel.MSG_ERR.getErrorFrom(data);

        boolean successfull = false;
        if (respData != null && respData == TempSensorNFCDataModel.MSG_ERR.MSG_OK) {
            successfull = true;
        }

        for (TempSensorControllerProtocol listener : listeners) {
            listener.nfcTagReboot(successfull);
        }

        Log.d(TAG, "reboot completed");
        commandCompleted(TempControllerCommand.Reboot);
    }


    /**
     * Resets the tag by writing a SETCONFIG with zero interval, delay, running time and
     * thresholds, stamped with the current Unix time in seconds. The reply goes to
     * processWriteConfig with Reset at the head, and the device type picks the temperature or
     * humidity layout.
     */
    private void resetTag() {
        this.isInResetLoop = true;
        byte[] command = new byte[]{};
        if(deviceInfo == null || deviceInfo.deviceType == null) {
            Log.e("TappNFC", "resetTag failed, deviceInfo is null");
            return;
        }
        if(deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.TempSense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.FreezeSense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.EchoTemp) {
            TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_TEMP resetConfig = new TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_TEMP();
            resetConfig.currentTime = System.currentTimeMillis() / 1000;
            resetConfig.interval = 0;
            resetConfig.startDelay = 0;
            resetConfig.runningTime = 0;

            resetConfig.validMinimum = 0;
            resetConfig.validMaximum = 0;
            command = resetConfig.toCommand();
        } else if(deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.HumiditySense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.EchoHumidity) {
            TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_HUMIDITY resetConfig = new TempSensorNFCDataModel.APP_MSG_CMD_SETCONFIG_HUMIDITY();
            resetConfig.currentTime = System.currentTimeMillis() / 1000;
            resetConfig.interval = 0;
            resetConfig.startDelay = 0;
            resetConfig.runningTime = 0;

            resetConfig.validMinimum = 0;
            resetConfig.validMaximum = 0;

            resetConfig.validMinimumHumidity = 0;
            resetConfig.validMaximumHumidity = 0;
            command = resetConfig.toCommand();
        } else {
            Log.e("TappNFC", "Unkown type of sensor config to reset");

        }


        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);

        Log.d("TappNFC","resetTag sent");
    }

    /**
     * The third byte requests 8-bit resolution. The first reply may be a bare 6-byte OK, which
     * processCurrentTemp answers with GETRESPONSE.
     */
    private void readCurrentTemp() {
        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.TempSensorCommandID.MEASURETEMPERATURE.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        s.write(TempSensorNFCDataModel.APP_MSG_TSEN_RESOLUTION.APP_MSG_TSEN_RESOLUTION_8BITS.rawValue());
        byte[] command = s.toByteArray();
        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;


        this.nfc.writeRead(data);

        Log.d("TappNFC","readCurrentTemp sent");

    }

    private void processReadBMS(byte[] data) {
        if(data.length < 6) {
            Log.e("TappNFC", "Expected 6 bytes or more for BMS readout but received:" + Converter.hex(data, ":"));
            return;
        }

        TempSensorNFCDataModel.MSG_RESPONSE_CHECKBATTERY info = TempSensorNFCDataModel.MSG_RESPONSE_CHECKBATTERY.fromData(data);
        TempSensorAppDataModel.BatteryInfo batteryInfo = TempSensorAppDataModel.BatteryInfo.fromBMSType(info);

        for (TempSensorControllerProtocol listener : listeners) {
            listener.nfcBMSInfoReceived(batteryInfo);
        }

        commandCompleted(TempControllerCommand.ReadBMS);

    }
    private void processWriteBMS(byte[] data) {
        if(data.length < 6) {
            Log.e("TappNFC", "Expected 6 bytes or more for BMS readout but received:" + Converter.hex(data, ":"));
            return;
        }

        boolean info = TempSensorNFCDataModel.MSG_RESPONSE_WRITEBATTERY.isWriteSuccessfull(data);
        for (TempSensorControllerProtocol listener : listeners) {
            listener.nfcBMSInfoWritten(info);
        }

        commandCompleted(TempControllerCommand.WriteBMS);

    }

    /**
     * A 6-byte reply with MSG_OK means the reading is not ready yet: GETRESPONSE is sent and the
     * step stays open. A full reply holds a signed 16-bit temperature at byte 6 and, for humidity
     * types, an unsigned 16-bit humidity at byte 8. Temperature types therefore expect 8 bytes and
     * humidity types 10. Other lengths notify no one but still complete the step.
     */
    private int processCurrentTemp(byte[] data) {
        // Shorter replies are dropped without completing the step.
        if(data.length < 6) {
            Log.e("TappNFC", "Expected 6 bytes or more for current temp measurement but received:" + Converter.hex(data, ":"));
            return 0;
        }

        if(data.length == 6) {
            long errorCode = Converter.getUInt32At(2, data, true);
            if(errorCode == TempSensorNFCDataModel.MSG_ERR.MSG_OK.rawValue()) {
                // send a getResponse command to retry to retrieve the temperature
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                s.write(TempSensorNFCDataModel.GeneralCommandID.GETRESPONSE.rawValue());
                s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
                byte[] command = s.toByteArray();
                byte[] command_data;
                if(this.useCRC)
                    command_data = CRC16.append(command);
                else
                    command_data = command;

                this.nfc.writeRead(command_data);
                return 0;
            }
        }

       int temperature = 0;
        if(deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.TempSense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.FreezeSense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.EchoTemp) {
            if(data.length == 8) {
                temperature = Converter.getInt16At(6, data, true);

                for (TempSensorControllerProtocol listener : listeners) {
                    listener.nfcCurrentTemperatureReceived(temperature, null);
                }
            }
        } else if (deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.HumiditySense || deviceInfo.deviceType == TempSensorNFCDataModel.DeviceType.EchoHumidity) {
            if(data.length == 10) {
                temperature = Converter.getInt16At(6, data, true);
                int humidity = Converter.getUInt16At(8, data, true);

                for (TempSensorControllerProtocol listener : listeners) {
                    listener.nfcCurrentTemperatureReceived(temperature, humidity);
                }
            }
        } else {
            Log.e("TappNFC", "Unknown device type: " + deviceInfo.deviceType);
        }
        commandCompleted(TempControllerCommand.ReadTemperature);
        return temperature;
    }

    /**
     * Sends the request for the page at currentOffset. The char cast sends the offset as a 16-bit
     * value, so offsets up to 65535 go through unchanged.
     */
    private void readMeasurements() {
        if(totalNumberOfSamples == 0) {
            Log.e("TappNFC", "No samples available, read config first?");
            commandCompleted(TempControllerCommand.ReadMeasurements);
            return;
        }

        // The download is done when the offset or the temperature count reaches the total.
        // Completing then goes through willContinueReadingMeasurements, which finds nothing left
        // and reports the result.
        if (currentOffset >= totalNumberOfSamples || tempMeasurementsReceived.length >= totalNumberOfSamples) {
            Log.i("TappNFC",String.format("Already read %s of samples", totalNumberOfSamples));
            commandCompleted(TempControllerCommand.ReadMeasurements);
            return;
        }

        startTime = System.currentTimeMillis();
        endTime = 0;
        Log.d("TappNFC",String.format("Start reading sample %s/%s", this.currentOffset, this.totalNumberOfSamples));
        byte[] offsetBytes = Converter.uInt16ToByteArray((char)(this.currentOffset),true);

        ByteArrayOutputStream s = new ByteArrayOutputStream( );
        s.write(TempSensorNFCDataModel.TempSensorCommandID.GETMEASUREMENTS.rawValue());
        s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
        s.write(offsetBytes[0]);
        s.write(offsetBytes[1]);

        byte[] command = s.toByteArray();
        byte[] data;
        if(this.useCRC)
            data = CRC16.append(command);
        else
            data = command;

        this.nfc.writeRead(data);
    }

    /**
     * Gives the duration in whole seconds by integer division, so 12900 ms gives 12. It needs at
     * least one temperature sample, because it reads the first and last entries.
     */
    public void logMeasurements() {
        Log.i("TappNFC", String.format("Download duration = %s seconds", (endTime - startTime) / 1000));

        Log.d("", String.format("%s items received",this.tempMeasurementsReceived.length));
        Log.d("", String.format("Oldest value = %s newest = %s", (int) this.tempMeasurementsReceived[0], (int) this.tempMeasurementsReceived[this.tempMeasurementsReceived.length - 1]));
    }
    /**
     * Called from commandCompleted after each page. The new offset is the number of temperature
     * plus humidity samples stored: with 500 samples on the tag and 120 stored, it requests offset
     * 120 and returns true; at 500, it records endTime and returns false.
     */
    private Boolean willContinueReadingMeasurements() {
        int newOffSet = tempMeasurementsReceived.length + humidityMeasurementsReceived.length;
        if(currentOffset > newOffSet) {
            Log.i("", "willContinueReadingMeasurements: ");
        }
        this.currentOffset = newOffSet;

        if (currentOffset < totalNumberOfSamples) {
            byte[] offsetBytes = Converter.uInt16ToByteArray((char)(this.currentOffset),true);

            ByteArrayOutputStream s = new ByteArrayOutputStream( );
            s.write(TempSensorNFCDataModel.TempSensorCommandID.GETMEASUREMENTS.rawValue());
            s.write(TempSensorNFCDataModel.Direction.Outgoing.rawValue());
            s.write(offsetBytes[0]);
            s.write(offsetBytes[1]);
            byte[] command = s.toByteArray();
            byte[] data;
            if(this.useCRC)
                data = CRC16.append(command);
            else
                data = command;

            this.nfc.writeRead(data);
            return true;
        }

        endTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Compares the UID of the tag now in the field with nfc.nfcId. commandCompleted sets that
     * value after the UID step and clears it when the run ends; until it is set, any tag passes. A
     * current UID that cannot be read counts as a change of tag.
     */
    private boolean validateTagUID() {
        if (this.nfc.nfcId == null) {
            return true; // No expected ID set, skipping validation
        }

        String currentTagID = this.nfc.getCurrentTagUID();
        if (currentTagID == null) {
            Log.e("TappNFC", "Could not read current tag UID for validation");
            return false;
        }

        if (!this.nfc.nfcId.equals(currentTagID)) {
            Log.e("TappNFC", "Tag changed during operation. Expected: " + this.nfc.nfcId + ", Current: " + currentTagID);
            return false;
        }

        return true;
    }

    /**
     * The reply length selects the case. A 6-byte reply is an error and is only logged, with no
     * next request. A 4- or 12-byte reply is taken as not being a page, so the same offset is
     * requested again. Any other length is parsed as a page for the device type.
     */
    private void processMeasurements(byte[] data) {
        if (!validateTagUID()) {
            setNFCStatus("Tag changed during measurement reading");
            return;
        }

        if(data.length == 6) {
            Log.d("TappNFC", "processMeasurements received:" + Converter.hex(data, ":"));
            processErrorMessage(data);
        } else if(data.length == 4 || data.length == 12) {
            Log.i("TappNFC", "Expected measurement, received: " + Converter.hex(data, ":"));
            // Retry to read the measurements
            Log.d("TappNFC","Retry reading measurement");
            // Re-enters willContinueReadingMeasurements, which resends the request at the
            // unchanged offset.
            commandCompleted(TempControllerCommand.ReadMeasurements);
                    return;

        } else {
            TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETMEASUREMENTS result = TempSensorNFCDataModel.TLOGGER_MSG_RESPONSE_GETMEASUREMENTS.fromData(data, deviceInfo.deviceType);
            if(result == null) {
                Log.e("TappNFC","Could not parse measurement data: "+ Converter.hex(data, ":"));
                return;
            }
            int counter = result.tempMeasurements.length + result.humidityMeasurements.length;
            // An empty page is requested again only while the tag is still connected; otherwise
            // the step stays open.
            if(counter == 0) {
                Log.d("",String.format("Missing expected measurements, count=%s for offset=%s", counter, result.offset));

                if(this.nfc.isStillConnected()) {

                    Log.d("TappNFC","processMeasurements Read again");
                    commandCompleted(TempControllerCommand.ReadMeasurements);
                }
                return;
            }

            // Appending keeps arrival order. The next offset is derived from these lengths, so
            // each page has to be appended exactly once.
            tempMeasurementsReceived = Converter.concat(tempMeasurementsReceived, result.tempMeasurements);
            humidityMeasurementsReceived = Converter.concat(humidityMeasurementsReceived, result.humidityMeasurements);
            Log.d("TappNFC",String.format("Received %s samples, total received = %s / %s",result.tempMeasurements.length + result.humidityMeasurements.length,tempMeasurementsReceived.length + humidityMeasurementsReceived.length,this.config.count));
            for (NFCListenerProtocol listener : listeners) {
                // Progress is measured against config.count, which is also the source of
                // totalNumberOfSamples.
                listener.nfcReadingProgress(tempMeasurementsReceived.length + humidityMeasurementsReceived.length, this.config.count);
            }


            commandCompleted(TempControllerCommand.ReadMeasurements);
            return;
        }
    }


    /**
     * Entry point for messages the transport reads. Each record is handled on its own, in order,
     * so a URI record and a sensor reply in the same message both take effect.
     */
    @Override
    public void newMessages(NdefMessage message) {
        // After cancellation, replies are ignored, so no process method runs and tag data no
        // longer advances the queue.
        if(userCanceled || message == null)
            return;
        try {
            NdefRecord[] records = message.getRecords();

            if(records != null) {
                for (NdefRecord ndefRecord : records) {
                    String mimeType = ndefRecord.toMimeType();
                    if (mimeType == null) {
                        // RTD_URI (0x55, 'U') is the NFC Forum well-known URI record type. Such a
                        // record carries the tag's URL, which getConfig and processConfiguration
                        // report as tappURL.
                        if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
                            tappURL = ndefRecord.toUri().toString();
                        }
                    } else {
                        Log.d("TappNFC", mimeType);
                        // Sensor replies and version-info records go through the same parser,
                        // which dispatches by command byte, not by MIME type.
                        if (mimeType.equals(TempSensorNFCDataModel.MimeTypeDataHeaderV0)) {
                            if (!userCanceled)
                                parseNXPNdefMessage(ndefRecord);
                        } else if (mimeType.equals(TempSensorNFCDataModel.MimeTypeVersionInfoDataV0)
                                || mimeType.equals(TempSensorNFCDataModel.MimeTypeVersionInfoDataV1)
                                || mimeType.equals(TempSensorNFCDataModel.MimeTypeVersionInfoDataV2)
                                ) {

                            parseNXPNdefMessage(ndefRecord);
                        }
                    }
                }
            } else {
                // A message without records counts as a read error.
                for (NFCListenerProtocol listener : listeners) {
                    listener.nfcErrorReadingTag();
                }
            }
        } catch (Exception ex){
            // Any exception during parsing, including one thrown by a process method, is reported
            // to listeners as a disconnect.
            Log.e("TappNFC","newMessage Exception " + ex.getLocalizedMessage());
            for (NFCListenerProtocol listener : listeners) {
                listener.nfcTagDisconnected();
            }
        }
    }

    /**
     * Transport status callbacks from here on are relayed unchanged to each listener and do not
     * touch the queue.
     */
    @Override
    public void nfcDeviceDoesNotSupportNFC() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcDeviceDoesNotSupportNFC();
        }
    }

    @Override
    public void nfcIsNotEnabled() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcIsNotEnabled();
        }
    }

    @Override
    public void nfcNotConnectedToTag() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcNotConnectedToTag();
        }
    }

    @Override
    public void nfcTagDidConnected() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcTagDidConnected();
        }
    }

    @Override
    public void nfcTagDisconnected() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcTagDisconnected();
        }
    }

    @Override
    public void nfcErrorReadingTag() {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcErrorReadingTag();
        }
    }

    /**
     * Progress reported by the transport reaches listeners the same way as the progress computed
     * in processMeasurements.
     */
    @Override
    public void nfcReadingProgress(int currentSample, int total) {
        for (NFCListenerProtocol listener : listeners) {
            listener.nfcReadingProgress(currentSample, total);
        }
    }

    /**
     * Status text from the transport reaches the listeners' sheet through setNFCStatus.
     */
    @Override
    public void nfcStatusMessageChanged(String message) {
        setNFCStatus(message);
    }

}

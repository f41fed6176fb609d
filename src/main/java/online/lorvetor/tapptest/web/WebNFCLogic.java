/*
 * Connects a web app running in a WebView to an NFC temperature-sensor controller, in both
 * directions. A batch of web commands arrives with a request ID and is kept as the current batch.
 * It is turned into a queue of controller commands, and then tag communication starts. The
 * controller reports back through the callback methods, which tag each reply with the stored
 * request ID. checkIfLastCommand closes the scan sheet and vibrates once the queue is empty. The
 * state that links the two sides is currentPromiseCommands, configWrittenCheck and
 * currentOpenCodeScannerCommand, so most callbacks do nothing until a batch has been received.
 */
package online.lorvetor.tapptest.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import online.lorvetor.tapptest.interfaces.WebNFCListener;
import online.lorvetor.tapptest.logic.Vibrate;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.BatteryInfo;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.ConfigWriteError;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.DeviceType;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.SensorTagConfig;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.TagState;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.UICommand;
import online.lorvetor.tapptest.model.TempSensorAppDataModel.VersionInfo;
import online.lorvetor.tapptest.model.WebCommandNFCCommand;
import online.lorvetor.tapptest.nfc.controllers.NFCTempSensorController;
import online.lorvetor.tapptest.nfc.model.TempSensorControllerProtocol;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the callback target to both controllers, so web requests and NFC results meet
 * in this one object and share its fields.
 */
public class WebNFCLogic implements TempSensorControllerProtocol, WebAppProtocol {

    /**
     * Pairs a request ID with the raw JSON command array. Callbacks use the ID to address their
     * reply and scan the array to see which commands the web actually asked for. Each new batch
     * replaces the whole object.
     */
    private class PromiseCommands {
        public PromiseCommands(long requestID, JSONArray commands) {
            this.requestID = requestID;
            this.commands = commands;
        }
        long requestID;
        JSONArray commands;
    }

    public static final String TAG  = "TappLogic";

    /**
     * Null until the first web batch arrives; callbacks guard against that before replying.
     */
    private PromiseCommands currentPromiseCommands;
    private NFCTempSensorController nfcController;
    private WebAppController webController;

    //for callback purpose
    private WebNFCListener listener;

    private Context mContext;
    /**
     * Holds the exact command name the web used to open the camera, so the barcode reply echoes
     * the same name. It is only ever assigned, never cleared, so it carries over into later
     * batches.
     */
    private String currentOpenCodeScannerCommand;
    //for sending back WRITECONFIG error to web
    private Boolean configWrittenCheck = false;

    /**
     * Both controllers receive this instance while it is being constructed. The listener is set
     * separately and is used when a camera command arrives, so set it before any batch can contain
     * one.
     */
    public WebNFCLogic(Context context, WebView web, String deepLink) {
        this.mContext = context;
        webController = new WebAppController(mContext, this, web, deepLink);
        nfcController = new NFCTempSensorController(context, this);
    }

    /** Setter for listener */
    public void setWebNFCListener (WebNFCListener listener) {
        this.listener = listener;
    }

    public void handleDeepLinkInfo(String url) {
        // A null link is ignored rather than passed on to the web controller.
        if (url == null) {
            return;
        }
        webController.handleDeepLinkInfo(url);
    }

    /**
     * Forwards tag intents to the NFC controller; the hosting Activity must call this from its own
     * onNewIntent.
     */
    public void onNewIntent(Intent intent) {
        nfcController.onNewIntent(intent);
    }

    /**
     * Lets the NFC controller begin listening while the Activity is in the foreground; call it
     * from the Activity's onResume.
     */
    public void onResume(Activity activity) {
        nfcController.onResume(activity);
    }

    /**
     * Pairs with onResume; call it from the Activity's onPause.
     */
    public void onPause(Activity activity) {
        nfcController.onPause(activity);
    }

    @Override
    public void webAppCommandsReceived(long requestID, JSONArray commands) {
        // Replaces the current batch first, so every later callback replies under the new request
        // ID.
        currentPromiseCommands = new PromiseCommands(requestID, commands);
        // Clears the queue so commands left over from a previous batch cannot run against the new
        // request.
        nfcController.commandQueue.removeAll();
        // Communication waits for confirmation unless the first queued command is
        // CONFIRMANDCONTINUE. For example, [CONFIRMANDCONTINUE, READCONFIG] starts without
        // waiting, while [READCONFIG, CONFIRMANDCONTINUE] waits. If index 0 is a camera command,
        // the check is skipped and the default stays true.
        boolean waitForConfirmation = true;
        boolean showCamera = false;

        try {
            for (int i = 0; i < commands.length(); i++) {
                JSONObject commandObject = commands.getJSONObject(i);
                String commandName = commandObject.getString("name");
                //check if command is for camera
                if (commandName.equals(WebNFCCommand.OPENCAMERA.toString()) || commandName.equals(WebNFCCommand.OPENCODESCANNER.toString())) {
                    currentOpenCodeScannerCommand = commandName;
                    listener.onOpenCamera();
                    showCamera = true;
                } else {
                    // get throws when "params" is missing. That aborts the whole loop before the
                    // sheet is shown or NFC starts, while commands enqueued earlier stay in the
                    // queue.
                    Object params = commandObject.get("params");

                    Log.d(TAG, "index: " + i + "commandName: " + commandName);

                    if (i == 0) {
                        waitForConfirmation = (commandName.equals(WebNFCCommand.CONFIRMANDCONTINUE.toString()) == false);
                    }

                    // A non-object params value becomes an empty object. Commands without
                    // parameters still enqueue; WRITEBMS and WRITECONFIG then fail their required
                    // lookups and are only logged.
                    JSONObject paramsObject = new JSONObject();
                    if (params instanceof JSONObject) {
                        paramsObject = commandObject.getJSONObject("params");
                    } else {
                        Log.i(TAG, "webAppCommandsReceived: invalid params type");
                    }

                    enqueueWebCommand(commandName, paramsObject);

                }

            }
        } catch (JSONException error) {
            Log.e(TAG, "webAppCommandsReceived: " + error.getLocalizedMessage());
            return;
        }
        // The sheet is shown and communication started only for batches without a camera command;
        // the barcode path replies through sendBarcodeValue instead.
        if (!showCamera) {
            webController.sendModalSheetPresenting(requestID, true);
            webController.updatePanelText("Ready to Scan", "");
            nfcController.startTempSensorCommunication(waitForConfirmation);
        }

    }

    @Override
    public void webUICommandsReceived(JSONArray commands) {
        // Each UI command is parsed on its own: a malformed entry is logged and the loop
        // continues, unlike the batch path above.
        for (int i = 0; i < commands.length(); i++) {
            try {
                JSONObject commandObject = commands.getJSONObject(i);
                String commandName = commandObject.getString("name");

                executeWebUICommand(commandName);
            } catch (JSONException error) {
                Log.e(TAG, "webUICommandsReceived: " + error.getLocalizedMessage());
            }
        }
    }

    private void enqueueWebCommand(String commandNameOriginal, JSONObject paramsObject) {
        // Matching ignores case by lowercasing both sides, so "readConfig" and "READCONFIG" map to
        // the same controller command.
        String commandName = commandNameOriginal.toLowerCase();

        if (commandName.equals(WebNFCCommand.GETVERSION.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadVersion);
            return;
        } else if (commandName.equals(WebNFCCommand.READCONFIG.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadConfig);
            return;
        } else if (commandName.equals(WebNFCCommand.RESET.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.Reset);
            return;
        } else if (commandName.equals(WebNFCCommand.REBOOTLABEL.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.Reboot);
            return;
        } else if (commandName.equals(WebNFCCommand.READMEASURMENTS.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadMeasurements);
            return;
        } else if (commandName.equals(WebNFCCommand.READUID.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadUID);
            return;
        } else if (commandName.equals(WebNFCCommand.READTEMPERATURE.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadTemperature);
        } else if (commandName.equals(WebNFCCommand.READBMS.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadBMS);
            return;
        } else if (commandName.equals(WebNFCCommand.WAITFORCONFIRMATION.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.WaitForConfirmation);
            return;
        } else if (commandName.equals(WebNFCCommand.CONFIRMANDCONTINUE.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ConfirmAndContinue);
            return;
        } else if (commandName.equals(WebNFCCommand.CANCELNFCOPERATIONS.toString().toLowerCase())) {
            // Cancel acts right away while the batch is being enqueued, rather than being placed
            // in the queue.
            nfcController.stopTempSensorCommunication();
            return;
        } else if (commandName.equals(WebNFCCommand.WRITEBMS.toString().toLowerCase())) {
            try {
                long batteryCreationTime = paramsObject.getLong("batteryCreationTime");
                // These narrowing casts keep only the low bits. char is unsigned 16-bit, so 70000
                // becomes 4464. byte is signed 8-bit, so 200 becomes -56.
                char batteryCapacity_uAh = (char)paramsObject.getInt("batteryCapacity_uAh");
                byte currentStandby_uA = (byte)paramsObject.getInt("currentStandby_uA");
                byte currentActive_uA = (byte)paramsObject.getInt("currentActive_uA");

                // The values are staged on the controller first; the queued WriteBMS command then
                // writes them.
                nfcController.setBMSConfigurationTemp(batteryCreationTime, batteryCapacity_uAh, currentStandby_uA, currentActive_uA);

                nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.WriteBMS);
                return;
            } catch (JSONException error){
                Log.e(TAG, "enqueueWebCommand:" + error.getLocalizedMessage());
                return;
            }
        } else if (commandName.equals(WebNFCCommand.WRITECONFIG.toString().toLowerCase())) {
            try {
                long configTime = paramsObject.getLong("configTime");
                char logInterval_s = (char)paramsObject.getInt("interval");
                long startDelay_s = paramsObject.getLong("startDelay");
                // The start delay is clamped to at least 3 seconds: 0 becomes 3, while 10 stays
                // 10.
                if (startDelay_s < 3) {
                    startDelay_s = 3;
                }
                // runningTime is optional; when it is absent, the stop delay is 0.
                long stopDelay_s = 0;
                if (paramsObject.has("runningTime")) {
                    stopDelay_s = paramsObject.getLong("runningTime");
                }

                boolean forceUpdate = false;
                // forceUpdate is optional and defaults to false.
                if (paramsObject.has("forceUpdate")) {
                    forceUpdate = paramsObject.getBoolean("forceUpdate");
                }

                // The temperature bounds are required and cast to short, so values outside
                // -32768..32767 wrap.
                short lowerAlarmTempThreshold_C = (short)paramsObject.getInt("minTemperature");
                short upperAlarmTempThreshold_C = (short)paramsObject.getInt("maxTemperature");
                short lowerAlarmHumidityThreshold_P = 0;
                short upperAlarmHumidityThreshold_P = 0;


                // Without "type", the device stays Unknown and falls to the final else, so nothing
                // is queued. With series "echo", HumiditySense becomes EchoHumidity and every
                // other parsed type becomes EchoTemp. The series check only runs when "type" is
                // present.
                DeviceType deviceType = DeviceType.Unknown;

                if (paramsObject.has("type")) {
                    deviceType = DeviceType.fromStringValue(paramsObject.getString("type"));
                    if (paramsObject.has("series")) {
                        String series = paramsObject.getString("series");
                        if (series.equals("echo")) {
                            if (deviceType == DeviceType.HumiditySense) {
                                deviceType = DeviceType.EchoHumidity;
                            } else {
                                deviceType = DeviceType.EchoTemp;
                            }
                        }
                    }

                }


                // HUMIDITY
                if ((deviceType == DeviceType.HumiditySense) || (deviceType == DeviceType.EchoHumidity)) {

                    // Both humidity bounds are required. If either is missing, the whole
                    // WRITECONFIG is dropped: nothing is queued and configWrittenCheck is left
                    // unchanged.
                    if ((paramsObject.has("minHumidity")) && (paramsObject.has("maxHumidity"))) {
                        lowerAlarmHumidityThreshold_P = (short)paramsObject.getInt("minHumidity");
                        upperAlarmHumidityThreshold_P = (short)paramsObject.getInt("maxHumidity");
                    } else {
                        Log.e(TAG, "Missing humidity value settings");
                        return;
                    }

                    nfcController.setUserConfigurationHumidity(configTime,
                            logInterval_s,
                            startDelay_s,
                            stopDelay_s,
                            lowerAlarmTempThreshold_C,
                            upperAlarmTempThreshold_C,
                            lowerAlarmHumidityThreshold_P,
                            upperAlarmHumidityThreshold_P,
                            forceUpdate, deviceType);

                // TEMPERATURE
                } else if ((deviceType == DeviceType.TempSense) || (deviceType == DeviceType.FreezeSense) || (deviceType == DeviceType.EchoTemp)) {

                    nfcController.setUserConfigurationTemp(configTime,
                            logInterval_s,
                            startDelay_s,
                            stopDelay_s,
                            lowerAlarmTempThreshold_C,
                            upperAlarmTempThreshold_C,
                            forceUpdate, deviceType);

                // UNKNOWN DEVICETYPE
                } else {
                    Log.e(TAG, "Unknown config received from server");
                    return;
                }

                // The flag is set while enqueueing, so the next config reading goes to the
                // low-battery check in nfcConfigurationReceived. ReadConfig is queued ahead of
                // WriteConfig so that this check can empty the queue before the write runs.
                configWrittenCheck = true;
                nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.ReadConfig);
                nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.WriteConfig);
                nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.Delay);
                return;
            } catch (JSONException error) {
                Log.e(TAG, "enqueueWebCommand:" + error.getLocalizedMessage());
                return;
            }
        } else if (commandName.equals(WebNFCCommand.NONE.toString().toLowerCase())) {
            nfcController.commandQueue.enqueue(NFCTempSensorController.TempControllerCommand.None);
            return;
        } else {
            Log.e(TAG, "enqueueWebCommand: Unknown command: " + commandName);
            return;
        }
    }

    private void executeWebUICommand(String commandName) {
        // An unknown name is only logged. A null command matches neither branch below, so nothing
        // else happens.
        UICommand uiCommand = UICommand.from(commandName);
        if (uiCommand == null) {
            Log.e(TAG, "executeWebUICommand: Unknown command: " + commandName);
        }

        if (uiCommand == UICommand.Cancel) {

            // The head of the queue is taken as the command in progress. It is mapped back to its
            // web name so the cancel error settles the promise the web is waiting on.
            NFCTempSensorController.TempControllerCommand currentNFCCommand = nfcController.commandQueue.getHead();

            if (currentNFCCommand != null) {
                WebNFCCommand webNFCCommand = WebCommandNFCCommand.nfcCommandToWebCommand(currentNFCCommand.toString());
                if (webNFCCommand != null) {
                    //NFCUserCanceled error for failure when user try cancel on NFC
                    if (configWrittenCheck) {
                        // While a config write is pending, the head may be its ReadConfig or Delay
                        // step, so the error is reported under WRITECONFIG instead.
                        webController.sendErrorMessage(currentPromiseCommands.requestID, WebNFCCommand.WRITECONFIG.toString(), "NFCUserCanceled", 403);
                    } else {
                        webController.sendErrorMessage(currentPromiseCommands.requestID, webNFCCommand.toString(), "NFCUserCanceled", 403);
                    }
                } else {
                    Log.e(TAG, "executeWebUICommand: Unknown webNFC command: " + currentNFCCommand.toString());
                }
            }
            // Communication stops whether or not a head command existed or could be mapped.
            nfcController.stopTempSensorCommunication();
        } else if (uiCommand == UICommand.Reload) {
            // The reload is posted to the main looper because WebView calls must run on the UI
            // thread, whatever thread delivered the command.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webController.reloadPage(null);
                }
            });
        }
    }

    /** Checks if current PromiseCommands contains current command */
    boolean doesCurrentPromiseCommandsContains(String command) {
        // Callers check currentPromiseCommands for null before calling. An empty batch gives
        // false. Names compare case-insensitively. A malformed entry returns false even if a later
        // entry would have matched.
        if ((command == null) || (currentPromiseCommands.commands.length() == 0)) {
            return false;
        }

        try {
            for (int i = 0; i < currentPromiseCommands.commands.length(); i++) {
                JSONObject commandObject = currentPromiseCommands.commands.getJSONObject(i);
                String commandName = commandObject.getString("name");
                if (commandName.toLowerCase().equals(command.toLowerCase())) {
                    return true;
                }
            }
        } catch (JSONException error) {
            Log.e(TAG, "doesCurrentPromiseCommandsContains: " + error.getLocalizedMessage());
            return false;
        }

        return false;

    }

    @Override
    public void nfcAllCommandsDone() {
        // Checks the queue before logging, so the sheet closes when the controller reports it has
        // finished.
        checkIfLastCommand();

        Log.i(TAG, "nfcAllCommandsDone");

    }

    @Override
    public void nfcDeviceDoesNotSupportNFC() {
        Log.i(TAG, "nfcDeviceDoesNotSupportNFC");
    }

    @Override
    public void nfcIsNotEnabled() {
        Log.i(TAG, "nfcIsNotEnabled");
    }

    @Override
    public void nfcNotConnectedToTag() {
        Log.i(TAG, "nfcNotConnectedToTag");
    }

    @Override
    public void nfcTagDidConnected() {
        Log.i(TAG, "nfcTagDidConnected");
    }

    @Override
    public void nfcTagDisconnected() {
        Log.i(TAG, "nfcTagDisconnected");
    }

    @Override
    public void nfcErrorReadingTag() {
        Log.i(TAG, "nfcErrorReadingTag");
    }

    @Override
    public void nfcReadingProgress(int readCount, int totalToRead) {
        // The progress counts go straight into the sheet text, e.g. "Reading sample 3 / 40".
        webController.updatePanelText("Reading sample " + readCount + " / " + totalToRead);
    }

    @Override
    public void nfcTagReset(Boolean success) {
        // A reset result is only reported when the batch asked for RESET.
        if ((currentPromiseCommands == null) || (doesCurrentPromiseCommandsContains(WebNFCCommand.RESET.toString()) == false)) {
            return;
        }

        webController.sendTagReset(currentPromiseCommands.requestID, success);

        checkIfLastCommand();
    }


    @Override
    public void nfcTagReboot(Boolean success) {
        // The reboot result is reported without checking whether the batch contained a reboot
        // command.
        if (currentPromiseCommands == null) {
            return;
        }

        webController.sendTagReboot(currentPromiseCommands.requestID, success);

        checkIfLastCommand();

    }

    @Override
    public void nfcStatusMessageChanged(String statusMessage) {
        webController.changeStatus(statusMessage);
    }

    @Override
    public void nfcBMSInfoReceived(BatteryInfo bmsInfo) {
        if (currentPromiseCommands == null) {
            return;
        }

        // BMS replies do not call checkIfLastCommand, so the sheet stays open after them.
        webController.sendBMSInformation(currentPromiseCommands.requestID, bmsInfo);
    }

    @Override
    public void nfcBMSInfoWritten(boolean success) {
        if (currentPromiseCommands == null) {
            return;
        }

        webController.sendBMSWriten(currentPromiseCommands.requestID, success);
    }

    @Override
    public void nfcConfigurationReceived(SensorTagConfig config, VersionInfo versionInfo) {
        if (currentPromiseCommands == null) {
            return;
        }

        // A config without an NFC ID counts as a failed read and is reported under WRITECONFIG,
        // whichever command triggered the read.
        if ((config == null) || (config.nfcID == null)) {
            webController.sendErrorMessage(currentPromiseCommands.requestID, WebNFCCommand.WRITECONFIG.toString(), "Error reading label");
            return;
        }

        // Config results are forwarded only when the batch asked for READCONFIG. The read that a
        // WRITECONFIG queues ahead of its write is checked for a low battery either way.
        if (doesCurrentPromiseCommandsContains(WebNFCCommand.READCONFIG.toString()) || configWrittenCheck) {

            //check if CONFIG was just written and if there are "low-battery" error.
            if (configWrittenCheck) {
                // Any BatteryIsNearlyDepleted status empties the queue, so the WriteConfig that
                // follows this read never runs. The sheet is then closed and the web receives the
                // low-battery error.
                for (TagState tagState: config.tagStatus) {
                    if (tagState == TagState.BatteryIsNearlyDepleted) {

                        // Stop all further comms to tag:
                        nfcController.commandQueue.removeAll();
                        webController.sendModalSheetPresenting(currentPromiseCommands.requestID, false);
                        webController.sendErrorMessage(currentPromiseCommands.requestID, WebNFCCommand.WRITECONFIG.toString(), "APP_MSG_EVENT_BOD");
                        break;
                    }
                }
                // Whether or not the battery is low, this reading is consumed here. It is never
                // sent through sendConfigRead and never runs the last-command check. Whichever
                // config reading arrives first after the flag is set takes this branch.
                configWrittenCheck = false;
                return;
            }

            webController.sendConfigRead(currentPromiseCommands.requestID, config, versionInfo, null);

            checkIfLastCommand();
        }
    }

    /**
     * Callers run this after sending their own reply, so the sheet closes only after the final
     * result is out. It dereferences currentPromiseCommands, so a batch must already exist.
     */
    private void checkIfLastCommand() {
        if (nfcController.commandQueue.count() == 0) {
            webController.sendModalSheetPresenting(currentPromiseCommands.requestID, false);
            Vibrate.vibrate(mContext);
        }
    }

    @Override
    public void nfcMeasurementsReceived(boolean success) {
        Log.i(TAG, "nfcMeasurementsReceived: ");

        if ((currentPromiseCommands == null) || (doesCurrentPromiseCommandsContains(WebNFCCommand.READMEASURMENTS.toString()) == false)) {
            return;
        }

        if (success) {
            // Measurements are described with the config the controller read earlier; without that
            // config, the reply is an error.
            SensorTagConfig description = nfcController.getConfig();

            if (description == null) {
                webController.sendErrorMessage(currentPromiseCommands.requestID, WebNFCCommand.READMEASURMENTS.toString(), "Error reading measurements");
                return;
            }


            String nfcID = nfcController.getNfcID();

            // A config read without an NFC ID borrows the controller's ID, so the web can still
            // tell which tag the measurements came from.
            if (description.nfcID == null) {
                description.nfcID = nfcID;
            }


            short[] measurementValues = nfcController.getTempMeasurementsReceived();
            // Both arrays go to the web together; the web controller decides how to package the
            // humidity values.
            short[] humidityMeasurements = nfcController.getHumidityMeasurementsReceived();

            webController.sendTempMeasurements(currentPromiseCommands.requestID, description, measurementValues, humidityMeasurements);
        } else {
            webController.sendErrorMessage(currentPromiseCommands.requestID, WebNFCCommand.READMEASURMENTS.toString(), "Error reading measurements");
        }

        checkIfLastCommand();
    }

    @Override
    public void nfcCurrentTemperatureReceived(Integer temperature, Integer humidity) {
        if (currentPromiseCommands == null) {
            return;
        }

        SensorTagConfig description = nfcController.getConfig();

        // Falls back to the controller's NFC ID when no config was read or it carries none.
        String nfcID = (description != null && description.nfcID != null) ? description.nfcID : nfcController.getNfcID();

        // The reading is forwarded, and the last-command check runs, only when the batch asked for
        // READTEMPERATURE.
        if (doesCurrentPromiseCommandsContains(WebNFCCommand.READTEMPERATURE.toString())) {
            Log.i(TAG, "nfcCurrentTemperatureReceived: ");
            webController.sendTemperature(currentPromiseCommands.requestID, nfcID, temperature, humidity);

            checkIfLastCommand();
        }

    }

    @Override
    public void nfcUIDReceived(String uid) {
        Log.d(TAG, "nfcUIDReceived: " + uid);

        // The UID is only sent when the batch asked for READUID, but the last-command check still
        // runs either way. Only a missing batch returns early.
        if (currentPromiseCommands != null) {
            if (doesCurrentPromiseCommandsContains(WebNFCCommand.READUID.toString())) {
                webController.sendNFCUID(currentPromiseCommands.requestID, uid);
            } else {
                Log.d(TAG, "WebNFCLogic nfcUIDReceived: no getNFCUID in currentPromiseCommands");
            }
        } else {
            Log.d(TAG, "nfcUIDReceived: no current currentPromiseCommands");
            return;
        }
        checkIfLastCommand();
    }

    @Override
    public void nfcConfigurationWritten(boolean success, ConfigWriteError error) {
        Log.i(TAG, "nfcConfigurationWritten: " + success);

        // The write result is reported whether or not the batch named WRITECONFIG. Unlike the
        // other callbacks, this one does not check for a missing batch.
        webController.sendConfigWritten(currentPromiseCommands.requestID, success, error);

        checkIfLastCommand();
    }

    @Override
    public void nfcVersionInfo(MSG_RESPONSE_GETVERSION versionInfo) {
        // Version responses are only logged. The web gets version data through the versionInfo
        // passed with sendConfigRead.
        Log.i(TAG, "nfcVersionInfo: ");
    }

    @Override
    public void nfcSheetSetText(String title, String description) {
        // A null title selects the single-argument panel update, which changes only the
        // description.
        if (title == null) {
            webController.updatePanelText(description);
        } else {
            webController.updatePanelText(title, description);
        }
    }

    @Override
    public void nfcWaiting() {
        // Tells the web, under the current request ID, that the controller is waiting for a tag.
        if (currentPromiseCommands != null) {
            webController.sendNFCWaiting(currentPromiseCommands.requestID);
        } else {
            Log.d(TAG, "nfcUIDReceived: no current currentPromiseCommands");
        }
    }

    @Override
    public void confirmAndContinue() {
        // Forwards the confirmation step under the current request ID, so the web can match it to
        // its pending batch.
        if (currentPromiseCommands != null) {
            webController.sendConfirmAndContinue(currentPromiseCommands.requestID);
        } else {
            Log.d(TAG, "nfcUIDReceived: no current currentPromiseCommands");
        }
    }

    @Override
    public void sendBarcodeValue(String barcodeValue) {
        if (currentPromiseCommands != null) {
            String commandName;
            // Without a recorded camera command, the reply uses the OPENCODESCANNER name.
            if (currentOpenCodeScannerCommand == null) {
                commandName = WebNFCCommand.OPENCODESCANNER.toString();
            } else {
                commandName = currentOpenCodeScannerCommand;
            }

            webController.sendBarcodeValue(currentPromiseCommands.requestID, commandName,barcodeValue);
        } else {
            Log.d(TAG, "sendBarcodeValue: no current currentPromiseCommands");
        }
    }
}

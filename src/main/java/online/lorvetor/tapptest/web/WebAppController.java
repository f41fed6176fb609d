package online.lorvetor.tapptest.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import online.lorvetor.tapptest.logic.Version;
import online.lorvetor.tapptest.model.TempSensorAppDataModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppController {
    public static final String TAG = "TappWeb";
    private Context mContext;
    private WebView webView;
    private WebAppProtocol delegate;
    private String lastTitle = "";

    /**
     * Sets up the WebView and loads the web app.
     * @param context Context to start Android Intents with
     * @param delegate Provides with feedback from the webApp and gateway to Android Sensor Interface
     * @param webView    WebView to use.
     * @param deepLink  Query string appended to the web app URL, or null
     */
    public WebAppController(Context context, WebAppProtocol delegate, WebView webView, String deepLink) {
        this.mContext = context;
        this.webView = webView;
        this.delegate = delegate;
        setupWebView(deepLink);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {

            });
        } else {
            Log.e(TAG,"This should not happen, no Activity");
        }
    }

    private void setupWebView(String deepLink) {
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // add the interface used in JavaScript to talk with the app
        webView.addJavascriptInterface(this, "TappNative");

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // allow cookies so user state can be tracked
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // The webView loaded a webPage, open in specific way depending on domain
                // Returns true when loading is overridden, so that we will open in external browser.
                Uri requestUri = webResourceRequest.getUrl();
                if (requestUri == null) return false;
                String host = requestUri.getHost();
                String scheme = requestUri.getScheme();

                if (host == null) return false;

                // Web app hosts stay inside the WebView
                if (host.endsWith("webview.sensorapp.example") || host.equals("www.partnerstore.example")
                        || host.equals("experimental-webview.hostingpreview.example")){
                    return false;
                }

                // Known external hosts and market links open outside the app
                if (host.equals("www.sensorapp.example") || host.endsWith("shortlinks.example") || host.endsWith("google.com") || "market".equals(scheme)) {
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, requestUri);
                    browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(browseIntent);
                    return true;
                }
                // Other subdomains also stay inside the WebView
                if (("." + host).endsWith(".sensorapp.example")){
                    return false;
                }

                Log.w(TAG,"Unknown host in shouldOverrideUrlLoading: " + host);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Tries to load error page on no Internet error.
                if (request.isForMainFrame() && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                    view.loadUrl("file:///android_asset/WebpageOffline.html");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    Log.w(TAG,"HTTP error: " + errorResponse.getStatusCode());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        reloadPage(deepLink);
    }

    /**
     * Reloads the web page, so it will reconnect with Android Sensor Interface.
     */
    public void reloadPage(String deepLink) {
        String appBuildVersion = "&appVersion=" + Version.getBuildVersionName() + "&appBuild=" + Version.getBuildNumber() ;
        String url = "https://app.webview.sensorapp.example/?os=android" + appBuildVersion + "&apiVersion=" + Version.getAPIVersion();
        if (deepLink != null){
            url += "&" + deepLink;
        }

        Log.d(TAG,"url: " + url);
        webView.loadUrl(url);
    }

    /**
     * Reloads the web app with the query of a link that arrived while the app runs.
     * @param deepLinkInfo the link's URL
     */
    public void handleDeepLinkInfo(String deepLinkInfo){
        reloadPage(Uri.parse(deepLinkInfo).getEncodedQuery());
    }

    /**
     * Tells the webApp that the overlay is presenting / dismissing
     * @param visible Overlay is presenting
     */
    public void sendModalSheetPresenting(long requestId, Boolean visible){
        try {
            JSONObject responseToWebApp = new JSONObject();
            responseToWebApp.put("requestId", requestId);

            JSONObject components = new JSONObject();
            components.put("NFCOverlayVisible", visible);
            responseToWebApp.put("components", components);

            sendUIUpdateToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Tells the webApp about the status of the overlay
     * @param webEvent Overlay status
     */
    public void changeStatus(String webEvent){
        try {
            JSONObject responseToWebApp = new JSONObject();
            JSONObject components = new JSONObject();
            components.put("NFCOverlayStatus", webEvent);
            responseToWebApp.put("components", components);

            sendUIUpdateToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Tells the interfaces that it should update the Text
     * @param instruction Instruction or null to leave instruction the same as last
     * @param szDescription Description for the overlay, sample, Hold the NFC top of name-tag
     */
    public void updatePanelText(String instruction, String szDescription){
        if (instruction != null) {
            lastTitle = instruction;
        } else {
            instruction = lastTitle;
        }
        try {
            JSONObject interfaceObject = new JSONObject();
            // Update the textLabel
            JSONObject components = new JSONObject();
            JSONObject panel = new JSONObject();
            panel.put("primary", instruction);
            panel.put("secondary", szDescription);
            components.put("NFCOverlayContent", panel);
            interfaceObject.put("components", components);

            sendUIUpdateToWeb(interfaceObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Tells the interfaces that it should update the Text
     * @param szDescription Description for the overlay, sample, Hold the NFC top of name-tag
     */
    public void updatePanelText(String szDescription){
        updatePanelText(null,szDescription);
    }

    /**
     * Call javascript handler to send UID back to webApp
     * @param requestId which request this is a response for
     * @param uid Tag UID
     */
    public void sendNFCUID(long requestId, String uid){
        try {
            JSONObject responseToWebApp = new JSONObject();
            responseToWebApp.put("requestId", requestId);
            responseToWebApp.put("command",WebNFCCommand.READUID.toString());

            JSONObject result = new JSONObject();
            result.put("uid", uid);
            responseToWebApp.put("response", result);

            sendCommandToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Call javascript handler send waiting  back to webApp
     * @param requestId which request this is a response for
     */
    public void sendNFCWaiting(long requestId){
        try {
            JSONObject responseToWebApp = new JSONObject();
            responseToWebApp.put("requestId", requestId);
            responseToWebApp.put("command",WebNFCCommand.WAITFORCONFIRMATION.toString());

            JSONObject result = new JSONObject();
            result.put("status", "OK");
            responseToWebApp.put("response", result);

            sendCommandToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Tells the webApp that CONFIRMANDCONTINUE was accepted
     * @param requestId which request this is a response for
     */
    public void sendConfirmAndContinue(long requestId){
        try {
            JSONObject responseToWebApp = new JSONObject();
            responseToWebApp.put("requestId", requestId);
            responseToWebApp.put("command",WebNFCCommand.CONFIRMANDCONTINUE.toString());

            JSONObject result = new JSONObject();
            result.put("status", "OK");
            responseToWebApp.put("response", result);

            sendCommandToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Call javascript handler to send camera or barcode scanning result back to webApp
     * @param requestId which request this is a response for
     * @param cmd Command
     * @param result result value
     */
    public void sendBarcodeValue(long requestId, String cmd, String result){
        try {
            JSONObject responseToWebApp = new JSONObject();

            responseToWebApp.put("requestId", requestId);
            responseToWebApp.put("command",cmd);

            JSONObject response = new JSONObject();
            response.put("value", result);
            responseToWebApp.put("response", response);

            sendCommandToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private JSONObject createBasicJSonResponse(long requestId, JSONObject response){
        try {
            JSONObject responseObject = new JSONObject();
            responseObject.put("requestId", String.valueOf(requestId));
            responseObject.put("response", response);

            return responseObject;
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Posts an interface change to the webApp on the main thread.
     * @param interfaceDataInJSONString JSONString containing dataObject
     */
    void sendUIUpdateToWeb(final String interfaceDataInJSONString) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript: postInterfaceChange(" + interfaceDataInJSONString + ")", null);
            }
        };
        mainHandler.post(myRunnable);
        Log.i(TAG, "postInterfaceChange: " + interfaceDataInJSONString);
    }

    /**
     * Posts a command response to the webApp on the main thread.
     * @param dataObjectInJSONString JSONString containing dataObject
     */
    public void sendCommandToWeb(final String dataObjectInJSONString){
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript: postResponse(" + dataObjectInJSONString + ")", null);
            }
        };
        mainHandler.post(myRunnable);
        Log.i(TAG,"sendCommandToWeb: " + dataObjectInJSONString);
    }

    /**
     * This is where the WebApp will send data to the NativeApp. always a JSON string
     * @param jsonData JSON data as string
     */
    @JavascriptInterface
    public void postMessage(String jsonData){
        Log.i(TAG,"postMessage: " + jsonData);

        if (jsonData == null){
            Log.e(TAG,"postMessage received empty JSON");
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            if (!jsonObj.has("commands")){
                Log.e(TAG,"postMessage: Invalid json command: " + jsonData);
                return;
            }

            JSONArray commandArray = jsonObj.getJSONArray("commands");
            if (jsonObj.has("requestId")) {
                long requestId = jsonObj.getLong("requestId");
                if (delegate != null) {
                    delegate.webAppCommandsReceived(requestId, commandArray);
                }
            } else {
                if (delegate != null) {
                    delegate.webUICommandsReceived(commandArray);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Launches a shareSheet
     * @param fileName Suggested filename to be used
     * @param mimeType MimeType of data, for plain text send "text/plain"
     * @param urlOrData Url to csv or other resource that needs to be downloaded or raw data
     */
    @JavascriptInterface
    public void shareSheet(String fileName, String mimeType, String urlOrData){
        if (mimeType.equals("text/plain")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, urlOrData);
            sendIntent.setType(mimeType);

            // Try to invoke the intent.
            if (mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(() -> {
                    Intent shareIntent = Intent.createChooser(sendIntent, fileName);
                    mContext.startActivity(shareIntent);
                });
            }
        } else {
            //  Download it and share as attachment
            new Thread(() -> {
                try {
                    File baseDir = mContext.getExternalFilesDir(null);
                    File file = new File(baseDir, fileName);
                    if (!isInsideDirectory(baseDir, file)) {
                        Log.e(TAG, "shareSheet: invalid file name: " + fileName);
                        return;
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlOrData).openConnection();
                    connection.connect();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                         InputStream inputStream = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        while ((bufferLength = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bufferLength);
                        }
                    }
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(mimeType);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Try to invoke the intent.
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            mContext.startActivity(Intent.createChooser(shareIntent, fileName));
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Sends Error message, reason or UIText if reason is Battery...
     * @param requestId RequestId from request.
     * @param command Command
     * @param reasonOrUIText ReasonOrUIText key or battery key
     */
    public void sendErrorMessage(long requestId, String command, String reasonOrUIText){
        if (TempSensorAppDataModel.TagState.BatteryIsNearlyDepleted.toString().equals(reasonOrUIText)) {
            sendErrorMessage(requestId,command, "BatteryBrownOutDetected", "BatteryBrownOutDetected", 408);
        } else {
            sendErrorMessage(requestId, command, reasonOrUIText, 500);
        }
    }

    /**
     * Sends Error message
     * @param requestId RequestId from request.
     * @param command Command
     * @param reason Reason of error, for example BatteryBrownOut.
     */
    public void sendErrorMessage(long requestId, String command, String reason, int statusCode){
        String uiText = "Internal error";

        sendErrorMessage(requestId, command, uiText, reason, statusCode);
    }

    /**
     * Sends Error message
     * @param requestId RequestId from request.
     * @param command Command
     * @param uiText UIText, not included in the message
     * @param reason Reason of error, for example Internal error or Detailed info
     */
    public void sendErrorMessage(long requestId, String command, String uiText, String reason, int statusCode){
        try {
            JSONObject returnMessage = new JSONObject();
            returnMessage.put("requestId", requestId);
            returnMessage.put("command", command);

            JSONObject errorJson = new JSONObject();
            errorJson.put("reason", reason);
            errorJson.put("status", statusCode);
            returnMessage.put("error", errorJson);

            sendCommandToWeb(returnMessage.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        sendModalSheetPresenting(requestId,false);
    }

    /**
     * Sends back BatteryOnly from tag
     * @param requestId which request this is a response for
     * @param batteryInfo Parsed BatteryInfo
     */
    public void sendBMSInformation(long requestId, TempSensorAppDataModel.BatteryInfo batteryInfo){
        if (batteryInfo == null){
            sendErrorMessage(requestId, WebNFCCommand.READBMS.toString(), "Internal Error", "Could not read BMS Information", 500);
            return;
        }

        try {
            JSONObject returnMessage = new JSONObject();
            returnMessage.put("requestId", requestId);
            returnMessage.put("command",WebNFCCommand.READBMS.toString());

            JSONObject response = new JSONObject();
            response.put("result", batteryInfo.result);
            response.put("BatteryCap", batteryInfo.batteryCap);
            response.put("batteryCreationTime", batteryInfo.batteryCreationTime);
            response.put("batteryCapacity_uAh", batteryInfo.batteryCapacity_uAh);
            response.put("currentStandby_uA", batteryInfo.currentStandby_uA);
            response.put("currentActive_uA", batteryInfo.currentActive_uA);
            response.put("tickerActive", batteryInfo.tickerActive);
            response.put("tickerStandby", batteryInfo.tickerStandby);
            response.put("tickerTemp", batteryInfo.tickerTemp);
            returnMessage.put("response", response);

            sendCommandToWeb(returnMessage.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * BMS data written successfully
     * @param requestId which request this is a response for
     * @param success true if write was successful
     */
    public void sendBMSWriten(long requestId, Boolean success){
        if (success) {
            try {
                JSONObject returnMessage = new JSONObject();
                returnMessage.put("requestId", requestId);
                returnMessage.put("command",WebNFCCommand.WRITEBMS.toString());

                JSONObject response = new JSONObject();
                response.put("status", "OK");
                returnMessage.put("response", response);

                sendCommandToWeb(returnMessage.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            sendErrorMessage(requestId, WebNFCCommand.WRITEBMS.toString(), "Internal error", "NFCWriteError", 500);
        }
    }

    /**
     * Config written successfully
     * @param requestId which request this is a response for
     * @param success true if write was successful
     */
    public void sendConfigWritten(long requestId, Boolean success,TempSensorAppDataModel.ConfigWriteError configWriteError){
        if (success) {
            try {
                JSONObject returnMessage = new JSONObject();
                returnMessage.put("requestId", requestId);
                returnMessage.put("command",WebNFCCommand.WRITECONFIG.toString());

                JSONObject response = new JSONObject();
                response.put("status", "OK");
                returnMessage.put("response", response);

                sendCommandToWeb(returnMessage.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            String uiText = "Internal error";
            String configError = "NFCWriteError";

            if (configWriteError == TempSensorAppDataModel.ConfigWriteError.InvalidSensorType) {
                configError = "NFCInvalidSensorConfigType";
                uiText = configError;
            } else if (configWriteError == TempSensorAppDataModel.ConfigWriteError.ThereIsAlreadyAConfigConfigured){
                configError = "ConfigurationConflict";
                uiText = configError;
            } else if (configWriteError == TempSensorAppDataModel.ConfigWriteError.ErrorWritingToTag){
                uiText = configError;
            }

            sendErrorMessage(requestId, WebNFCCommand.WRITECONFIG.toString(), uiText, configError, configWriteError.getValue());
        }
    }

    /**
     * Returns data to WebApp
     * @param requestId which request this is a response for
     * @param sensorTagConfig Parsed Tag config
     * @param tagInfo Info
     * @param errorCode ErrorCode or null if no error
     */
    public void sendConfigRead(long requestId, TempSensorAppDataModel.SensorTagConfig sensorTagConfig, TempSensorAppDataModel.VersionInfo tagInfo, String errorCode){
        try {
            JSONObject responseToWebApp = new JSONObject();
            responseToWebApp.put("requestId", requestId);

            if ( errorCode != null || sensorTagConfig == null) {
                // Send error
                JSONObject error = new JSONObject();
                error.put("name", "Internal error");
                error.put("reason", errorCode);
                error.put("status", 500);

                responseToWebApp.put("error", error);
            } else {
                // Send Config Read Data
                responseToWebApp.put("command", WebNFCCommand.READCONFIG.toString());

                JSONObject response = new JSONObject();
                response.put("uid", sensorTagConfig.nfcID);
                if (sensorTagConfig.tappURL != null) {
                    response.put("nfcUrl", sensorTagConfig.tappURL);
                }
                String typeString = sensorTagConfig.deviceType.getValue();
                if (sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoTemp) {
                   typeString = TempSensorAppDataModel.DeviceType.TempSense.getValue();
                }
                if (sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoHumidity) {
                    typeString = TempSensorAppDataModel.DeviceType.HumiditySense.getValue();
                }
                response.put("type",typeString);
                response.put("configTime", sensorTagConfig.configTime);
                response.put("startTime", sensorTagConfig.startTime);
                response.put("currentTime", sensorTagConfig.currentTime);
                response.put("interval", sensorTagConfig.interval);
                response.put("startDelay", sensorTagConfig.startDelay);
                response.put("runningTime", sensorTagConfig.runningTime);
                response.put("elapsedTime", sensorTagConfig.calculateElapsedTime());
                if (sensorTagConfig.tagStatus.length > 0) {
                    JSONArray statuses = new JSONArray();
                    for (TempSensorAppDataModel.TagState tagState : sensorTagConfig.tagStatus) {
                        statuses.put(tagState.toString());
                    }
                    response.put("statuses", statuses);
                }
                response.put("numberOfDatapointsAvailable",sensorTagConfig.numberOfDatapointsAvailable);

                JSONObject limits = new JSONObject();
                limits.put("minTemperature",sensorTagConfig.validMinimum);
                limits.put("maxTemperature",sensorTagConfig.validMaximum);
                if (sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.HumiditySense || sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoHumidity) {
                    limits.put("minHumidity", sensorTagConfig.validMinimumHumidity);
                    limits.put("maxHumidity", sensorTagConfig.validMaximumHumidity);
                }
                response.put("limits",limits);

                JSONObject attainedValues = new JSONObject();
                attainedValues.put("minTemperature",sensorTagConfig.attainedMinimumTemp);
                attainedValues.put("maxTemperature",sensorTagConfig.attainedMaximumTemp);
                if (sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.HumiditySense || sensorTagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoHumidity) {
                    attainedValues.put("minHumidity",sensorTagConfig.attainedMinimumHumidity);
                    attainedValues.put("maxHumidity",sensorTagConfig.attainedMaximumHumidity);
                }
                response.put("attainedValues",attainedValues);

                if (tagInfo != null) {
                    JSONObject versionInfoObject = new JSONObject();
                    versionInfoObject.put("appVersion", Version.getBuildVersionName() + " b" + Version.getBuildNumber());
                    versionInfoObject.put("apiVersion", Version.getAPIVersion());
                    versionInfoObject.put("firmwareVersion", tagInfo.swMajorVersion + "." + tagInfo.swMinorVersion);
                    versionInfoObject.put("firmwareApiVersion", tagInfo.apiMajorVersion + "." + tagInfo.apiMinorVersion);
                    response.put("versionInfo", versionInfoObject);
                }
                if (sensorTagConfig.batteryStatus != null) {
                    response.put("batteryStatus", sensorTagConfig.batteryStatus);
                }
                responseToWebApp.put("response", response);
            }

            sendCommandToWeb(responseToWebApp.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Tag reset done.
     * @param requestId which request this is a response for
     * @param success true if write was successful
     */
    public void sendTagReset(long requestId, Boolean success){
        if (success) {
            try {
                JSONObject responseToWebApp = new JSONObject();
                responseToWebApp.put("requestId", requestId);
                responseToWebApp.put("command",WebNFCCommand.RESET.toString());

                JSONObject response = new JSONObject();
                response.put("status", "OK");
                responseToWebApp.put("response", response);

                sendCommandToWeb(responseToWebApp.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            sendErrorMessage(requestId, WebNFCCommand.RESET.toString(), "Internal error");
        }
    }

    /**
     * Tag reboot done.
     * @param requestId which request this is a response for
     * @param success true if write was successful
     */
    public void sendTagReboot(long requestId, Boolean success){
        if (success) {
            try {
                JSONObject responseToWebApp = new JSONObject();
                responseToWebApp.put("requestId", requestId);
                responseToWebApp.put("command",WebNFCCommand.REBOOTLABEL.toString());

                JSONObject response = new JSONObject();
                response.put("status", "OK");
                responseToWebApp.put("response", response);

                sendCommandToWeb(responseToWebApp.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            sendErrorMessage(requestId, WebNFCCommand.REBOOTLABEL.toString(), "Internal error");
        }
    }

    /**
     * Returns current temperature data back to WebApp
     * @param requestId which request this is a response for
     * @param uid UID
     * @param temperatureInCelsius Temperature
     * @param humidityInPercentage Humidity
     */
    public void sendTemperature(long requestId, String uid, Integer temperatureInCelsius, Integer humidityInPercentage){
        if (temperatureInCelsius != null) {
            try {
                JSONObject responseToWebApp = new JSONObject();
                responseToWebApp.put("requestId", requestId);
                responseToWebApp.put("command",WebNFCCommand.READTEMPERATURE.toString());

                JSONObject response = new JSONObject();
                response.put("uid",uid);
                if (humidityInPercentage != null) {
                    response.put("humidity", humidityInPercentage);
                }
                response.put("temperature", temperatureInCelsius);
                responseToWebApp.put("response", response);

                sendCommandToWeb(responseToWebApp.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            sendErrorMessage(requestId, WebNFCCommand.READTEMPERATURE.toString(), "Internal error");
        }
    }

    /**
     * Returns the measured datapoints back to WebApp
     *
     * @param requestId which request this is a response for
     * @param tagConfig TagConfig information
     * @param temperatureValues Array of Temperature DataPoints
     * @param humidityValues Array of Humidity DataPoints
     */
    public void sendTempMeasurements(long requestId, TempSensorAppDataModel.SensorTagConfig tagConfig, short[] temperatureValues, short[] humidityValues){
        if (temperatureValues != null) {
            try {
                JSONObject responseToWebApp = new JSONObject();
                responseToWebApp.put("requestId", requestId);
                responseToWebApp.put("command", WebNFCCommand.READMEASURMENTS.toString());

                JSONObject response = new JSONObject();
                response.put("uid", tagConfig.nfcID);

                JSONObject datapoints = new JSONObject();
                JSONArray temperatureArray = new JSONArray();
                for (int i=0; i<temperatureValues.length; i++) {
                    temperatureArray.put(temperatureValues[i]);
                }
                datapoints.put("temperature", temperatureArray);

                if (tagConfig.deviceType == TempSensorAppDataModel.DeviceType.HumiditySense || tagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoHumidity) {
                    JSONArray humidityArray = new JSONArray();
                    for (int i = 0; i < humidityValues.length; i++) {
                        humidityArray.put(humidityValues[i]);
                    }
                    datapoints.put("humidity", humidityArray);
                }
                response.put("datapoints", datapoints);

                response.put("numberOfDatapointsAvailable", tagConfig.numberOfDatapointsAvailable);
                int numberRead = temperatureValues.length;
                if (tagConfig.deviceType == TempSensorAppDataModel.DeviceType.HumiditySense || tagConfig.deviceType == TempSensorAppDataModel.DeviceType.EchoHumidity) {
                    numberRead += humidityValues.length;
                }
                response.put("numberOfDatapointsRead",numberRead);

                responseToWebApp.put("response", response);

                sendCommandToWeb(responseToWebApp.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            sendErrorMessage(requestId, WebNFCCommand.READMEASURMENTS.toString(), "Internal error");
        }
    }
}

package online.lorvetor.tapptest.web;

import org.json.JSONArray;

/**
 * Callbacks from the web app to the native side.
 */
public interface WebAppProtocol {
    /**
     * Callbacks from the static UI. Notifications only.
     * An array of commands.
     * @param commandList JSONArray of Commands and Command property
     */
    void webUICommandsReceived(JSONArray commandList);

    /**
     * Callbacks from the webApp, this time using requestId also.
     * @param commandList List of commands
     * @param requestId RequestId to use in responses.
     */
    void webAppCommandsReceived(long requestId, JSONArray commandList);
}

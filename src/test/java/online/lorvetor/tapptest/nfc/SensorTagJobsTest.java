/*
 * Each test posts a batch, taps a SensorTag built with a fixed UID, and reads the page's replies
 * out of the scripts RecordingWebView recorded. The helper run posts and settles before tapping,
 * so the batch is already waiting when the tag arrives, and run with a null tag goes on with a
 * session whose tag is still held. run refills the shared events list, so the overlay and
 * vibration checks apply to the latest run only. Each test gets a fresh activity from the @Before
 * method, with old recordings and vibration cleared.
 */
package online.lorvetor.tapptest.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

import online.lorvetor.tapptest.MainActivity;
import online.lorvetor.tapptest.host.AppHost;
import online.lorvetor.tapptest.host.RecordingWebView;
import standin.nfc.SensorTag;

/** The tag jobs, each a batch from the page and a tap of the stand-in tag, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SensorTagJobsTest {

    /**
     * UID is UID_BYTES written as lowercase hex, the form the replies echo.
     */
    private static final String UID = "04a1b2c3d4e5f6";
    private static final byte[] UID_BYTES = {0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6};

    private ActivityController<MainActivity> controller;
    /**
     * Every script recorded during the most recent run, replies and interface changes alike, in
     * order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        // Taking the recordings drops the start-up load so the first run sees only its own
        // scripts.
        controller = AppHost.start(null);
        RecordingWebView.take();
        // Clears vibration left over, so isVibrating reflects this test's taps only.
        ShadowVibrator.reset();
    }

    private SensorTag humidityTag(short... logged) {
        // Current reading 215 temperature and 40 humidity, battery 80; the logged words alternate
        // temperature and humidity.
        return new SensorTag(true, UID_BYTES, logged, (short) 215, (short) 40, 80);
    }

    private SensorTag temperatureTag(int battery, short... logged) {
        // Current temperature -35 with the second reading 0; the battery is a parameter so tests
        // can run the tag low.
        return new SensorTag(false, UID_BYTES, logged, (short) -35, (short) 0, battery);
    }

    /** Sends the batch, taps the tag when given one, and returns the page's replies. */
    private List<JSONObject> run(SensorTag tag, String batch) throws Exception {
        // Settling after the post lets the batch reach the bridge and wait before the tag is
        // tapped.
        AppHost.postMessage(controller.get(), batch);
        AppHost.settle();
        // A null tag sends the batch alone, as for commands that go on with a tag still held or
        // that only cancel.
        if (tag != null) {
            AppHost.tap(controller, tag);
            AppHost.settle();
        }
        events.clear();
        events.addAll(RecordingWebView.take());
        List<JSONObject> replies = new ArrayList<>();
        for (String event : events) {
            // Only postResponse calls are replies; postInterfaceChange scripts stay in events
            // alone.
            if (event.startsWith("js javascript: postResponse(")) {
                // The prefix is 28 characters, so substring(28, length - 1) strips it and the
                // closing parenthesis, leaving the JSON object passed to postResponse.
                replies.add(new JSONObject(event.substring(28, event.length() - 1)));
            }
        }
        return replies;
    }

    private static JSONObject reply(List<JSONObject> replies, String command) throws Exception {
        for (JSONObject reply : replies) {
            if (reply.getString("command").equals(command)) {
                return reply;
            }
        }
        // Failing here shows the replies that did arrive, and so which commands answered.
        throw new AssertionError("no reply for " + command + " in " + replies);
    }

    /**
     * Each command is a name, optionally followed by a colon and its raw params JSON; for example
     * "getNFCUID" becomes {"name": "getNFCUID", "params": {}}.
     */
    private static String batch(int requestId, String... commands) {
        StringBuilder json = new StringBuilder("{\"requestId\": " + requestId + ", \"commands\": [");
        for (int i = 0; i < commands.length; i++) {
            String command = commands[i];
            String params = "{}";
            // indexOf finds the colon right after the name, so colons inside the params JSON stay
            // in it; a colon at index 0 is not split.
            int colon = command.indexOf(':');
            if (colon > 0) {
                params = command.substring(colon + 1);
                command = command.substring(0, colon);
            }
            // The comma goes before every command but the first, giving a valid JSON array.
            json.append(i > 0 ? ", " : "").append("{\"name\": \"").append(command).append("\", \"params\": ").append(params).append("}");
        }
        return json.append("]}").toString();
    }

    private void assertOverlayShownThenClosedWithVibration(int requestId) {
        // The first recorded script must show the NFC overlay and the last must hide it, both
        // carrying the batch's requestId.
        assertEquals("js javascript: postInterfaceChange({\"requestId\":" + requestId + ",\"components\":{\"NFCOverlayVisible\":true}})", events.get(0));
        assertEquals("js javascript: postInterfaceChange({\"requestId\":" + requestId + ",\"components\":{\"NFCOverlayVisible\":false}})", events.get(events.size() - 1));
        // The vibration comes from this test's tap, since @Before reset it.
        assertTrue(shadowOf(controller.get().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void getNFCUIDAnswersTheTagsUid() throws Exception {
        // getVersion sends no reply of its own here: the single reply is for getNFCUID.
        List<JSONObject> replies = run(humidityTag(), batch(7, "getVersion", "getNFCUID"));

        assertEquals(1, replies.size());
        assertEquals(7, replies.get(0).getInt("requestId"));
        assertEquals("getNFCUID", replies.get(0).getString("command"));
        assertEquals(UID, replies.get(0).getJSONObject("response").getString("uid"));
        assertOverlayShownThenClosedWithVibration(7);
    }

    @Test
    public void getParametersReportsTheHumidityTagsState() throws Exception {
        // Logged words pair as (215, 40) and (-20, 55), giving temperatures -20 to 215 and
        // humidities 40 to 55 as the attained values.
        List<JSONObject> replies = run(humidityTag((short) 215, (short) 40, (short) -20, (short) 55), batch(8, "getVersion", "getParameters"));

        JSONObject response = replies.get(0).getJSONObject("response");
        assertEquals("getParameters", replies.get(0).getString("command"));
        assertEquals(UID, response.getString("uid"));
        assertEquals("https://app.webview.sensorapp.example/?tag=" + UID, response.getString("nfcUrl"));
        assertEquals("humiditySense", response.getString("type"));
        assertEquals("[\"PRISTINE\"]", response.getJSONArray("statuses").toString());
        // Counts each logged word, so two temperature-humidity pairs report 4.
        assertEquals(4, response.getInt("numberOfDatapointsAvailable"));
        assertEquals("{\"minTemperature\":-20,\"maxTemperature\":215,\"minHumidity\":40,\"maxHumidity\":55}", response.getJSONObject("attainedValues").toString());
        assertEquals("8.1", response.getJSONObject("versionInfo").getString("firmwareApiVersion"));
        assertEquals(80, response.getInt("batteryStatus"));
        assertOverlayShownThenClosedWithVibration(8);
    }

    @Test
    public void getCurrentMeasurementAnswersTheReadingOfEachKindOfTag() throws Exception {
        // The humidity tag reports its current pair 215 and 40, not a logged value; its logged
        // list here is empty.
        JSONObject humidity = reply(run(humidityTag(), batch(9, "getVersion", "getParameters", "getCurrentMeasurement")), "getCurrentMeasurement");
        assertEquals("{\"uid\":\"" + UID + "\",\"humidity\":40,\"temperature\":215}", humidity.getJSONObject("response").toString());

        JSONObject temperature = reply(run(temperatureTag(80), batch(10, "getVersion", "getParameters", "getCurrentMeasurement")), "getCurrentMeasurement");
        // A temperature tag's reply has no humidity field.
        assertEquals("{\"uid\":\"" + UID + "\",\"temperature\":-35}", temperature.getJSONObject("response").toString());

        // Without getParameters first, getCurrentMeasurement still answers.
        List<JSONObject> alone = run(temperatureTag(80), batch(17, "getVersion", "getCurrentMeasurement"));
        assertEquals("{\"uid\":\"" + UID + "\",\"temperature\":-35}", reply(alone, "getCurrentMeasurement").getJSONObject("response").toString());
        assertOverlayShownThenClosedWithVibration(17);
    }

    @Test
    public void getMeasurementsDownloadsEveryChunk() throws Exception {
        // Values -100 to 199 in order, so the first and last entries pin both ends and the order
        // of the download.
        short[] logged = new short[300];
        for (int i = 0; i < logged.length; i++) {
            logged[i] = (short) (i - 100);
        }
        List<JSONObject> replies = run(temperatureTag(80, logged), batch(11, "getVersion", "getParameters", "getMeasurements"));

        // The overlay reports progress partway through the download; the slash appears as \/
        // because JSON output escapes it.
        assertTrue(events.contains("js javascript: postInterfaceChange({\"components\":{\"NFCOverlayContent\":{\"primary\":\"Ready to Scan\",\"secondary\":\"Reading sample 232 \\/ 300\"}}})"));
        JSONObject response = reply(replies, "getMeasurements").getJSONObject("response");
        JSONArray temperatures = response.getJSONObject("datapoints").getJSONArray("temperature");
        assertEquals(300, temperatures.length());
        assertEquals(-100, temperatures.getInt(0));
        assertEquals(199, temperatures.getInt(299));
        assertEquals(300, response.getInt("numberOfDatapointsRead"));

        // A tag with nothing logged makes getMeasurements answer with a 500 error instead of an
        // empty list.
        List<JSONObject> none = run(temperatureTag(80), batch(32, "getVersion", "getParameters", "getMeasurements"));
        assertEquals("{\"reason\":\"Error reading measurements\",\"status\":500}", reply(none, "getMeasurements").getJSONObject("error").toString());
    }

    @Test
    public void getMeasurementsSplitsAHumidityTagsWords() throws Exception {
        // The words split by turns: 215 and -3 are temperatures, 40 and 41 humidities.
        JSONObject response = reply(run(humidityTag((short) 215, (short) 40, (short) -3, (short) 41), batch(12, "getVersion", "getParameters", "getMeasurements")), "getMeasurements").getJSONObject("response");

        assertEquals("{\"temperature\":[215,-3],\"humidity\":[40,41]}", response.getJSONObject("datapoints").toString());
    }

    @Test
    public void setParametersWritesOnceThenReportsEachRefusal() throws Exception {
        SensorTag tag = temperatureTag(80);
        String temperatureConfig = "setParameters:{\"configTime\": 1700000000, \"interval\": 60, \"startDelay\": 0, \"minTemperature\": -50, \"maxTemperature\": 250, \"type\": \"tempSense\"}";
        // %s is filled by String.format with either nothing or a forceUpdate field.
        String humidityConfig = "setParameters:{\"configTime\": 1700000000, \"interval\": 60, \"startDelay\": 0, \"minTemperature\": -50, \"maxTemperature\": 250, \"minHumidity\": 1, \"maxHumidity\": 90, \"type\": \"humiditySense\"%s}";

        List<JSONObject> written = run(tag, batch(13, "getVersion", "getParameters", temperatureConfig));
        // Reply 0 is getParameters before the write, with unset limits 0 and 0; reply 1 is the
        // setParameters result.
        assertEquals("{\"minTemperature\":0,\"maxTemperature\":0}", written.get(0).getJSONObject("response").getJSONObject("limits").toString());
        assertEquals("{\"status\":\"OK\"}", written.get(1).getJSONObject("response").toString());
        assertOverlayShownThenClosedWithVibration(13);

        // The same tag object again: it now reports the written limits, interval and CONFIGURED,
        // and a second write is refused with 409.
        List<JSONObject> conflict = run(tag, batch(14, "getVersion", "getParameters", temperatureConfig));
        JSONObject configured = conflict.get(0).getJSONObject("response");
        assertEquals("{\"minTemperature\":-50,\"maxTemperature\":250}", configured.getJSONObject("limits").toString());
        assertEquals(60, configured.getInt("interval"));
        assertEquals("[\"CONFIGURED\"]", configured.getJSONArray("statuses").toString());
        assertEquals("{\"reason\":\"ConfigurationConflict\",\"status\":409}", conflict.get(1).getJSONObject("error").toString());

        // A humidity configuration on this temperature tag is refused with 406, and with
        // forceUpdate it fails as a write error.
        assertEquals("{\"reason\":\"NFCInvalidSensorConfigType\",\"status\":406}", run(tag, batch(15, "getVersion", "getParameters", String.format(humidityConfig, ""))).get(1).getJSONObject("error").toString());
        assertEquals("{\"reason\":\"NFCWriteError\",\"status\":500}", run(tag, batch(16, "getVersion", "getParameters", String.format(humidityConfig, ", \"forceUpdate\": true"))).get(1).getJSONObject("error").toString());
    }

    @Test
    public void setParametersStopsOnALowBattery() throws Exception {
        String config = "setParameters:{\"configTime\": 1700000000, \"interval\": 60, \"startDelay\": 0, \"minTemperature\": -50, \"maxTemperature\": 250, \"type\": \"tempSense\"}";
        List<JSONObject> replies = run(temperatureTag(5), batch(18, "getVersion", "getParameters", config));

        // The batch yields a single reply, the setParameters error; getParameters sends none.
        assertEquals(1, replies.size());
        assertEquals("setParameters", replies.get(0).getString("command"));
        assertEquals("{\"reason\":\"APP_MSG_EVENT_BOD\",\"status\":500}", replies.get(0).getJSONObject("error").toString());
        assertOverlayShownThenClosedWithVibration(18);
        // A new tag at 5% battery still reads through getParameters, reporting unset limits.
        String afterwards = run(temperatureTag(5), batch(19, "getVersion", "getParameters")).get(0).getJSONObject("response").getJSONObject("limits").toString();
        assertEquals("{\"minTemperature\":0,\"maxTemperature\":0}", afterwards);

        // Without getParameters in the batch the same error is the entire reply list.
        List<JSONObject> withoutGetParameters = run(temperatureTag(5), batch(33, "getVersion", config));
        assertEquals("[{\"requestId\":33,\"command\":\"setParameters\",\"error\":{\"reason\":\"APP_MSG_EVENT_BOD\",\"status\":500}}]", withoutGetParameters.toString());
        assertOverlayShownThenClosedWithVibration(33);
    }

    @Test
    public void resetParametersWipesTheTag() throws Exception {
        SensorTag tag = humidityTag((short) 215, (short) 40);
        String config = "setParameters:{\"configTime\": 1700000000, \"interval\": 60, \"startDelay\": 0, \"minTemperature\": -50, \"maxTemperature\": 250, \"minHumidity\": 1, \"maxHumidity\": 90, \"type\": \"humiditySense\"}";
        // Writes a configuration first so the reset has state to wipe.
        run(tag, batch(20, "getVersion", "getParameters", config));

        List<JSONObject> replies = run(tag, batch(21, "getVersion", "resetParameters"));
        assertEquals("resetParameters", replies.get(0).getString("command"));
        assertEquals("{\"status\":\"OK\"}", replies.get(0).getJSONObject("response").toString());
        assertOverlayShownThenClosedWithVibration(21);
        // After the reset the tag reads as pristine with no datapoints, though it was built with
        // one logged pair.
        JSONObject response = run(tag, batch(22, "getVersion", "getParameters")).get(0).getJSONObject("response");
        assertEquals("[\"PRISTINE\"]", response.getJSONArray("statuses").toString());
        assertEquals(0, response.getInt("numberOfDatapointsAvailable"));
    }

    @Test
    public void rebootLabelIsAnswered() throws Exception {
        List<JSONObject> replies = run(humidityTag(), batch(23, "getVersion", "rebootLabel"));

        assertEquals("rebootLabel", replies.get(0).getString("command"));
        assertEquals("{\"status\":\"OK\"}", replies.get(0).getJSONObject("response").toString());
        assertOverlayShownThenClosedWithVibration(23);
    }

    @Test
    public void setBMSParametersIsReadBackByGetBMSParameters() throws Exception {
        String settings = "setBMSParameters:{\"batteryCreationTime\": 1690000000, \"batteryCapacity_uAh\": 1000, \"currentStandby_uA\": 2, \"currentActive_uA\": 90}";
        // The write and the read back share one batch and one tap; BatteryCap echoes the tag's
        // battery of 64.
        List<JSONObject> replies = run(temperatureTag(64), batch(24, "getVersion", settings, "getBMSParameters"));

        assertEquals("setBMSParameters", replies.get(0).getString("command"));
        assertEquals("{\"status\":\"OK\"}", replies.get(0).getJSONObject("response").toString());
        JSONObject battery = replies.get(1).getJSONObject("response");
        assertEquals("getBMSParameters", replies.get(1).getString("command"));
        assertEquals(64, battery.getInt("BatteryCap"));
        assertEquals(1690000000L, battery.getLong("batteryCreationTime"));
        assertEquals(1000, battery.getInt("batteryCapacity_uAh"));
        assertEquals(2, battery.getInt("currentStandby_uA"));
        assertEquals(90, battery.getInt("currentActive_uA"));
        assertOverlayShownThenClosedWithVibration(24);
    }

    @Test
    public void aFailedBMSWriteIsReportedUnderSetBMSParameters() throws Exception {
        // Called directly on the bridge object with no batch or tap, the failure is reported under
        // setBMSParameters with the given requestId 31.
        AppHost.tappNative(controller.get()).sendBMSWriten(31, false);
        AppHost.settle();

        assertEquals("js javascript: postResponse({\"requestId\":31,\"command\":\"setBMSParameters\",\"error\":{\"reason\":\"NFCWriteError\",\"status\":500}})", RecordingWebView.take().get(0));
    }

    @Test
    public void confirmAndContinueGoesOnWithTheTagStillHeld() throws Exception {
        SensorTag tag = humidityTag((short) 215, (short) 40);
        // waitForConfirmation leaves the session open with the tag held, for the next batch to go
        // on.
        reply(run(tag, batch(25, "getVersion", "getParameters", "waitForConfirmation")), "waitForConfirmation");

        // No tap: confirmAndContinue lets getMeasurements read the held tag's one logged pair.
        List<JSONObject> replies = run(null, batch(26, "confirmAndContinue", "getMeasurements"));
        assertEquals("confirmAndContinue", replies.get(0).getString("command"));
        assertEquals("{\"temperature\":[215],\"humidity\":[40]}", replies.get(1).getJSONObject("response").getJSONObject("datapoints").toString());
        assertOverlayShownThenClosedWithVibration(26);
    }

    @Test
    public void cancelInsideAConfirmAndContinueBatchStopsTheSession() throws Exception {
        run(humidityTag((short) 215, (short) 40), batch(27, "getVersion", "getParameters", "waitForConfirmation"));

        // cancelNFCOperations between the two stops the session: no replies, and the last script
        // sets the overlay text to Canceled.
        List<JSONObject> replies = run(null, batch(28, "confirmAndContinue", "cancelNFCOperations", "getMeasurements"));
        assertEquals(0, replies.size());
        assertTrue(events.get(events.size() - 1).contains("\"secondary\":\"Canceled\""));
    }

    @Test
    public void cancelNFCOperationsReportsTheRunningCommandAndDropsTheTap() throws Exception {
        // With no tap the batch stays waiting on getVersion, its first command.
        run(null, batch(29, "getVersion", "getParameters"));

        // The cancel carries no requestId; the error goes to the waiting batch 29 and names
        // getVersion, the command it was on.
        List<JSONObject> replies = run(null, "{\"commands\": [{\"name\": \"cancelNFCOperations\"}]}");
        assertEquals("{\"requestId\":29,\"command\":\"getVersion\",\"error\":{\"reason\":\"NFCUserCanceled\",\"status\":403}}", replies.get(0).toString());

        // A tap after the cancel records nothing and does not vibrate.
        AppHost.tap(controller, humidityTag());
        AppHost.settle();
        assertEquals(new ArrayList<String>(), RecordingWebView.take());
        assertFalse(shadowOf(controller.get().getSystemService(Vibrator.class)).isVibrating());
    }
}

/*
 * Extends the generic NFC listener callbacks with temperature-sensor results: tag UID,
 * configuration and version info, write outcomes, battery info, current temperature and humidity,
 * reboot and reset results, and measurements. It also carries UI prompts and barcode forwarding.
 * Most results arrive as app-side model types, but nfcVersionInfo passes the raw NFC version
 * response.
 */
package online.lorvetor.tapptest.nfc.model;

import online.lorvetor.tapptest.model.TempSensorAppDataModel;

public interface TempSensorControllerProtocol extends NFCListenerProtocol {

    void nfcUIDReceived(String uid);
    void nfcConfigurationReceived(TempSensorAppDataModel.SensorTagConfig config, TempSensorAppDataModel.VersionInfo versionInfo);
    void nfcConfigurationWritten(boolean success, TempSensorAppDataModel.ConfigWriteError writeError);
    void nfcBMSInfoReceived(TempSensorAppDataModel.BatteryInfo batteryInfo);
    void nfcBMSInfoWritten(boolean success);
    void nfcVersionInfo(TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION versionResponse);
    void nfcCurrentTemperatureReceived(Integer temperature, Integer humidity);
    void nfcTagReboot(Boolean success);
    void nfcTagReset(Boolean success);
    void confirmAndContinue();
    void nfcSheetSetText(String title, String description);
    void nfcMeasurementsReceived(boolean success);
    void nfcWaiting();
    void sendBarcodeValue(String barcode);
}

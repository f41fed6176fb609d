package online.lorvetor.tapptest.model;

import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel;

/**
 * Converts between NFC layer and app layer data representations
 */
public class TempSensorDataConverter {

    /**
     * Converts NFC MSG_RESPONSE_GETVERSION to a VersionInfo instance
     * @param getversion NFC version response
     * @return a VersionInfo instance or null if input is null
     */
    public static TempSensorAppDataModel.VersionInfo convertToVersionInfo(TempSensorNFCDataModel.MSG_RESPONSE_GETVERSION getversion) {
        // A missing response gives null rather than a zeroed VersionInfo.
        if (getversion == null) {
            return null;
        }

        // The default constructor zeroes every field, and all four are then overwritten from the
        // response.
        TempSensorAppDataModel.VersionInfo info = new TempSensorAppDataModel.VersionInfo();
        info.apiMajorVersion = getversion.apiMajorVersion;
        info.apiMinorVersion = getversion.apiMinorVersion;
        info.swMajorVersion = getversion.swMajorVersion;
        info.swMinorVersion = getversion.swMinorVersion;

        return info;
    }


    /**
     * Converts the NFC model device type to the app model device type
     * @param type Device type
     * @return converted device type
     */
    public static TempSensorAppDataModel.DeviceType nfcDeviceTypeToAppDeviceType(TempSensorNFCDataModel.DeviceType type) {
        // NFC Unknown and null both stay Unknown here. DeviceType.fromDeviceType instead turns NFC
        // Unknown into TempSense.
        TempSensorAppDataModel.DeviceType result = TempSensorAppDataModel.DeviceType.Unknown;

        if (type == TempSensorNFCDataModel.DeviceType.TempSense) {
            result = TempSensorAppDataModel.DeviceType.TempSense;
        } else if (type == TempSensorNFCDataModel.DeviceType.HumiditySense) {
            result = TempSensorAppDataModel.DeviceType.HumiditySense;
        } else if (type == TempSensorNFCDataModel.DeviceType.FreezeSense) {
            result = TempSensorAppDataModel.DeviceType.FreezeSense;
        } else if (type == TempSensorNFCDataModel.DeviceType.EchoTemp) {
            result = TempSensorAppDataModel.DeviceType.EchoTemp;
        } else if (type == TempSensorNFCDataModel.DeviceType.EchoHumidity) {
            result = TempSensorAppDataModel.DeviceType.EchoHumidity;
        }
        return result;
    }

    /**
     * Converts the app model device type to the NFC model device type
     * @param type Device type
     * @return converted device type
     */
    public static TempSensorNFCDataModel.DeviceType appDeviceTypeToNfcDeviceType(TempSensorAppDataModel.DeviceType type) {
        // App Unknown and null both give NFC Unknown. Together with the method above, the five
        // named types keep their value when converted back and forth.
        TempSensorNFCDataModel.DeviceType result = TempSensorNFCDataModel.DeviceType.Unknown;

        if (type == TempSensorAppDataModel.DeviceType.TempSense) {
            result = TempSensorNFCDataModel.DeviceType.TempSense;
        } else if (type == TempSensorAppDataModel.DeviceType.HumiditySense) {
            result = TempSensorNFCDataModel.DeviceType.HumiditySense;
        } else if (type == TempSensorAppDataModel.DeviceType.FreezeSense) {
            result = TempSensorNFCDataModel.DeviceType.FreezeSense;
        } else if (type == TempSensorAppDataModel.DeviceType.EchoTemp) {
            result = TempSensorNFCDataModel.DeviceType.EchoTemp;
        } else if (type == TempSensorAppDataModel.DeviceType.EchoHumidity) {
            result = TempSensorNFCDataModel.DeviceType.EchoHumidity;
        }
        return result;
    }
}

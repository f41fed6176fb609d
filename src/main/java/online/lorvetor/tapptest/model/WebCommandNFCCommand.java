package online.lorvetor.tapptest.model;

import online.lorvetor.tapptest.nfc.controllers.NFCTempSensorController;
import online.lorvetor.tapptest.nfc.model.TempSensorNFCDataModel;
import online.lorvetor.tapptest.web.WebNFCCommand;

/**
 * Converts web layer data representations to NFC layer data respresentations
 */
public class WebCommandNFCCommand {
    /**
     * Converts the web command to the appropriate NFC command
     * @param webCommand Web command to check
     * @return NFC command
     */
    public static NFCTempSensorController.TempControllerCommand webCommandToNFCCommand(String webCommand) {
        if (webCommand.equals(WebNFCCommand.GETVERSION.toString())) return NFCTempSensorController.TempControllerCommand.ReadVersion;                                       // Reads the version of the Firmware
        if (webCommand.equals(WebNFCCommand.READCONFIG.toString())) return NFCTempSensorController.TempControllerCommand.ReadConfig;                                        // Read the config and all the event log
        if (webCommand.equals(WebNFCCommand.RESET.toString())) return NFCTempSensorController.TempControllerCommand.Reset;                                                  // Resets the data to pristine get's you a wiped tag
        if (webCommand.equals(WebNFCCommand.REBOOTLABEL.toString())) return NFCTempSensorController.TempControllerCommand.Reboot;
        if (webCommand.equals(WebNFCCommand.READMEASURMENTS.toString())) return NFCTempSensorController.TempControllerCommand.ReadMeasurements;
        if (webCommand.equals(WebNFCCommand.READUID.toString())) return NFCTempSensorController.TempControllerCommand.ReadUID;
        if (webCommand.equals(WebNFCCommand.READTEMPERATURE.toString())) return NFCTempSensorController.TempControllerCommand.ReadTemperature;
        if (webCommand.equals(WebNFCCommand.WRITECONFIG.toString())) return NFCTempSensorController.TempControllerCommand.WriteConfig;
        if (webCommand.equals(WebNFCCommand.WAITFORCONFIRMATION.toString())) return NFCTempSensorController.TempControllerCommand.WaitForConfirmation;
        if (webCommand.equals(WebNFCCommand.CONFIRMANDCONTINUE.toString())) return NFCTempSensorController.TempControllerCommand.ConfirmAndContinue;
        // The web cancel command maps to CloseConnection, which has no cancel-named counterpart.
        // The reverse method maps it back at the matching line.
        if (webCommand.equals(WebNFCCommand.CANCELNFCOPERATIONS.toString())) return NFCTempSensorController.TempControllerCommand.CloseConnection;
        // NONE is mapped explicitly, so it yields the None command rather than the null returned
        // for unmatched strings.
        if (webCommand.equals(WebNFCCommand.NONE.toString())) return NFCTempSensorController.TempControllerCommand.None;

        // This line is reached for any string that matches no command, so callers must handle
        // null. A null webCommand never gets this far, because the first equals call throws
        // NullPointerException. Matching is exact and case-sensitive against each WebNFCCommand's
        // toString.
        return null;
    }

    /**
     * Converts the nfc model command to the web command type
     * @param nfcCommand nfc command
     * @return Web layer command
     */
    public static WebNFCCommand nfcCommandToWebCommand(String nfcCommand) {
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ReadVersion.toString())) return WebNFCCommand.GETVERSION;                                       // Reads the version of the Firmware
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ReadConfig.toString())) return WebNFCCommand.READCONFIG;                                        // Read the config and all the event log
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.Reset.toString())) return WebNFCCommand.RESET;                                                  // Resets the data to pristine get's you a wiped tag
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.Reboot.toString())) return WebNFCCommand.REBOOTLABEL;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ReadMeasurements.toString())) return WebNFCCommand.READMEASURMENTS;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ReadUID.toString())) return WebNFCCommand.READUID;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ReadTemperature.toString())) return WebNFCCommand.READTEMPERATURE;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.WriteConfig.toString())) return WebNFCCommand.WRITECONFIG;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.WaitForConfirmation.toString())) return WebNFCCommand.WAITFORCONFIRMATION;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.ConfirmAndContinue.toString())) return WebNFCCommand.CONFIRMANDCONTINUE;
        // This is the inverse of the CANCELNFCOPERATIONS line above, so CloseConnection maps back
        // to the web cancel command.
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.CloseConnection.toString())) return WebNFCCommand.CANCELNFCOPERATIONS;
        if (nfcCommand.equals(NFCTempSensorController.TempControllerCommand.None.toString())) return WebNFCCommand.NONE;

        // Unmatched strings give null, and a null nfcCommand throws NullPointerException at the
        // first equals. Input is compared with TempControllerCommand.toString(). This method and
        // webCommandToNFCCommand must list the same twelve pairs, so a new command needs a line in
        // both.
        return null;
    }

    /**
     * Converts the app layer device type to the NFC layer device type
     * @param type Device type
     * @return converted device type
     */
    public static TempSensorNFCDataModel.DeviceType appDeviceTypeToNfcDeviceType(TempSensorAppDataModel.DeviceType type) {
        // Map the app layer enum value to the NFC layer enum
        TempSensorNFCDataModel.DeviceType result = TempSensorNFCDataModel.DeviceType.Unknown;

        // This applies the same mapping as TempSensorDataConverter.appDeviceTypeToNfcDeviceType.
        // Unknown and null both give NFC Unknown.
        if (type == TempSensorAppDataModel.DeviceType.TempSense) result = TempSensorNFCDataModel.DeviceType.TempSense;
        else if (type == TempSensorAppDataModel.DeviceType.HumiditySense) result = TempSensorNFCDataModel.DeviceType.HumiditySense;
        else if (type == TempSensorAppDataModel.DeviceType.FreezeSense) result = TempSensorNFCDataModel.DeviceType.FreezeSense;
        else if (type == TempSensorAppDataModel.DeviceType.EchoTemp) result = TempSensorNFCDataModel.DeviceType.EchoTemp;
        else if (type == TempSensorAppDataModel.DeviceType.EchoHumidity) result = TempSensorNFCDataModel.DeviceType.EchoHumidity;

        return result;
    }
}

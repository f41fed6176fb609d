/*
 * Names each command exchanged with the web app and ties it to the string the web app uses, which
 * toString returns in place of the constant name.
 */
package online.lorvetor.tapptest.web;

    public enum WebNFCCommand {
        GETVERSION("getVersion"),
        READBMS("getBMSParameters"),
        WRITEBMS("setBMSParameters"),
        READCONFIG("getParameters"),
        RESET("resetParameters"),
        REBOOTLABEL("rebootLabel"),
        READMEASURMENTS("getMeasurements"),
        READUID("getNFCUID"),
        READTEMPERATURE("getCurrentMeasurement"),
        WRITECONFIG("setParameters"),
        WAITFORCONFIRMATION("waitForConfirmation"),
        CONFIRMANDCONTINUE("confirmAndContinue"),
        CANCELNFCOPERATIONS("cancelNFCOperations"),
        OPENCAMERA("openCamera"),
        OPENCODESCANNER("openCodeScanner"),
        NONE("none");
        private final String stringValue;

        WebNFCCommand(final String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * JSON built with toString carries the wire string, so READMEASURMENTS.toString() yields
         * "getMeasurements"; valueOf still expects the constant name.
         */
        @Override
        public String toString() {
            return stringValue;
        }
    }

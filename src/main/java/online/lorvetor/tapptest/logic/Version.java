package online.lorvetor.tapptest.logic;

public class Version {
    /**
     * Returns: the version name as a String
     */
    public static String getBuildVersionName() {
        return "2.96";
    }

    /**
     * Returns: the build number as a Int
     */
    public static Integer getBuildNumber() {
        String versionNumberStr = "96";
        int versionNumberInt;
        try {
            // The string is a constant, so the fallback to 0 only applies if it is edited to a
            // non-numeric value.
            versionNumberInt = Integer.parseInt(versionNumberStr);
        } catch (NumberFormatException e) {
            versionNumberInt = 0;  // Fallback in case of a format error
        }
        return versionNumberInt;
    }

    /**
     * Returns:
     *      true: if the build Version Number is EVEN
     *      false: if the build version number is ODD
     */
    public static boolean isBuildVersionNumberIsEven(){
        boolean result = false;
        int buildNumber = getBuildNumber();
        // With build number 96, 96 % 2 == 0, so this returns true. The fallback value 0 also
        // counts as even.
        if(buildNumber % 2 == 0){
            result = true;
        }
        return result;
    }

    /**
     * The API version number
     */
    public static String getAPIVersion(){
        return "1.8";
    }
}

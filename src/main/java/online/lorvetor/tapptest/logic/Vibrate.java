package online.lorvetor.tapptest.logic;

import android.content.Context;
import android.os.Vibrator;

public class Vibrate {
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // On devices without vibration hardware this method does nothing, so callers need no check
        // of their own.
        if (vibrator.hasVibrator()) {
            // Start an equivalent vibration pattern
            // 0ms wait, 300ms vibrate
            vibrator.vibrate(new long[]{0, 300}, -1); // -1 means do not repeat
        }
    }
}

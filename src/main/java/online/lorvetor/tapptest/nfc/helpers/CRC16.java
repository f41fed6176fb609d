/*
 * Computes, appends, checks and strips a 16-bit CRC over byte commands, using the 0x1021
 * polynomial with a 0x1D0F preset and feeding each byte's bits most significant first. The CRC
 * travels as the last two bytes, low byte first, and both append and validate use that order.
 */
package online.lorvetor.tapptest.nfc.helpers;

import android.util.Log;

import java.util.Arrays;

public class CRC16 {

    /**
     * A command of n bytes comes back as n + 2 bytes, with the CRC's low byte at index n.
     */
    public static byte[] append(byte[] command) {
        int crc = calculate(command);
        byte[] crcBytes = Converter.uInt16ToByteArray((char)crc, true);
        byte[] result = new byte[command.length + crcBytes.length];
        System.arraycopy(command, 0, result, 0, command.length);
        System.arraycopy(crcBytes, 0, result, command.length, crcBytes.length);
        return result;
    }

    public static int calculate(byte[] c) {
        int preset = 0x1D0F; // initial CRC value
        int current;
        int highBit;

        for (byte value : c) {
            for (int i = 0; i < 8; i++) {

                current = ((value >> (7 - i) & 1) == 1) ? 1 : 0;

                highBit = ((preset >> 15 & 1)) == 1 ? 1 : 0;

                // preset is not masked inside the loop, so it can grow past 16 bits; only bit 15
                // is read at each step, and the final mask drops the rest.
                preset = preset << 1;
                if ((current ^ highBit) != 0)
                    preset = preset ^ 0x1021;
            }
        }
        return preset & 0xFFFF; // convert to unsigned 16-bit integer
    }

    /**
     * When the check fails, the same array is returned unshortened, so the length alone does not
     * show whether a CRC was removed.
     */
    public static byte[] removeCRC(byte[] initialData) {

        if (validate(initialData)) {
            // remove crc (last 2 values) of the incoming byte array
            return Arrays.copyOfRange(initialData, 0, initialData.length-2);
        } else {
            return initialData;
        }
    }

    public static boolean validate(byte[] command) {

        // Check if the command is valid
        if (command.length <= 2) {
            // Two bytes or fewer leave no data to check, so they count as invalid.
            Log.e("TappNFC", "Invalid command: " + Converter.hex(command, ":"));
            return false;
        } else {
            // Read the CRC from the end of the command
            char receivedCRC = Converter.getUInt16At(0, new byte[]{command[command.length - 2], command[command.length - 1]}, true);
            byte[] commandSliced = Arrays.copyOfRange(command, 0, command.length - 2);
            int calculatedCRC = calculate(commandSliced);
            return (receivedCRC == calculatedCRC);
        }
    }
}

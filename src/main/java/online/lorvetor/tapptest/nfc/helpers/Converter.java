/*
 * Static helpers for converting between byte arrays and numbers, hex and bit lists, and epoch
 * seconds and Dates, plus array and string splicing. Multi-byte values default to big-endian;
 * revertOrder true means the bytes are little-endian, lowest byte first. The At readers return 0
 * or -1 instead of throwing when the span runs past the end.
 */
package online.lorvetor.tapptest.nfc.helpers;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class Converter {

    /**
     * Builds a new array holding a then b, typed by whichever component type accepts the other;
     * String[] with Object[] gives Object[], while int[] with long[] throws
     * IllegalArgumentException.
     */
    public static <T> T concat (T a, T b) {
        if (!a.getClass().isArray() || !b.getClass().isArray()) {
            throw new IllegalArgumentException();
        }

        Class<?> resCompType;
        Class<?> aCompType = a.getClass().getComponentType();
        Class<?> bCompType = b.getClass().getComponentType();

        if (aCompType.isAssignableFrom(bCompType)) {
            resCompType = aCompType;
        } else if (bCompType.isAssignableFrom(aCompType)) {
            resCompType = bCompType;
        } else {
            throw new IllegalArgumentException();
        }

        int aLen = Array.getLength(a);
        int bLen = Array.getLength(b);

        @SuppressWarnings("unchecked")
        T result = (T) Array.newInstance(resCompType, aLen + bLen);
        System.arraycopy(a, 0, result, 0, aLen);
        System.arraycopy(b, 0, result, aLen, bLen);

        return result;
    }

    /**
     * The delimiter follows every byte, including the last: {0x0a, 0xff} with ":" gives "0a:ff:",
     * and an empty array gives "".
     */
    public static String hex(byte[] input, String delimiter) {
        StringBuilder arrayResult = new StringBuilder();
        for (byte arrayElement : input) {
            arrayResult.append(String.format("%02x", arrayElement)).append(delimiter);
        }
        return arrayResult.toString();
    }

    public static byte intToUnsignedByte(int input) {
        return  (byte)input;
    }

    public static byte toByte (int input) {
        return  (byte)input;
    }

    public static int unsignedByteToInt (byte b) {
        return b & 0xFF;
    }

    /**
     * revertOrder true takes bytes[1] as the high byte, so {0x34, 0x12} gives 0x1234; with
     * revertOrder false, more than two bytes overflow the two-byte buffer.
     */
    public static short toInt16 (byte[] bytes, Boolean revertOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        if (revertOrder) {
            buffer.put(bytes[1]);
            buffer.put(bytes[0]);
        } else {
            buffer.put(bytes);
        }
        buffer.position(0);
        return buffer.getShort();
    }

        /**
         * Same as toInt16 but read as a char, so ff ff gives 65535 rather than -1.
         */
        public static char toUInt16 (byte[] bytes, Boolean revertOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        if (revertOrder) {
            buffer.put(bytes[1]);
            buffer.put(bytes[0]);
        } else {
            buffer.put(bytes);
        }
        buffer.position(0);
        return buffer.getChar();
    }

    /**
     * The buffer is sized by bytes.length, but revertOrder reads indices 0 to 3, so four bytes are
     * expected.
     */
    public static int toInt32 (byte[] bytes, Boolean revertOrder) {

        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        if (revertOrder) {
            buffer.put(bytes[3]);
            buffer.put(bytes[2]);
            buffer.put(bytes[1]);
            buffer.put(bytes[0]);
        } else {
            buffer.put(bytes);
        }
        buffer.position(0);
        return buffer.getInt();
    }

    public static long toUInt32 (byte[] bytes, Boolean revertOrder) {

        ByteBuffer buffer = ByteBuffer.allocate(8);
        if (revertOrder) {
            // The four zero bytes fill the high half of the long, so the result stays unsigned: ff
            // ff ff ff gives 4294967295.
            buffer.put(new byte[]{0,0,0,0});
            buffer.put(bytes[3]);
            buffer.put(bytes[2]);
            buffer.put(bytes[1]);
            buffer.put(bytes[0]);
        } else {
            buffer.put(new byte[]{0,0,0,0}).put(bytes);
        }
        buffer.position(0);
        return buffer.getLong();
    }

    public static byte[] int16ToByteArray(short input, Boolean revertOrder) {
        byte[] bytes = new byte[2];
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(input);
        byte[] arr = buffer.array();
        byte a1 = arr[0];
        byte a2 = arr[1];
        if (revertOrder) {
            bytes[0] = a2;
            bytes[1] = a1;
        } else {
            bytes[0] = a1;
            bytes[1] = a2;
        }
        return bytes;
    }

    public static byte[] uInt16ToByteArray(char input, Boolean revertOrder) {
        byte[] bytes = new byte[2];

        byte a1 = (byte)((input >> 8) & 0xFF);
        byte a2 = (byte)(input & 0xFF);

        if (revertOrder) {
            bytes[0] = a2;
            bytes[1] = a1;
        } else {
            bytes[0] = a1;
            bytes[1] = a2;
        }

        return bytes;
    }

    public static byte[] int32ToByteArray (int input, Boolean revertOrder) {
        // putLong sign-extends the int, and the last four bytes are its big-endian form; -2 gives
        // ff ff ff fe.
        byte[] data = ByteBuffer.allocate(8).putLong(input).array();
        byte[] bytes = Arrays.copyOfRange(data, 4, 8);

        if (revertOrder) {
            reverse(bytes);
        }

        return bytes;
    }

    public static byte[] uInt32ToByteArray (long input, Boolean revertOrder) {
        byte[] buffer = new byte[8];
        ByteBuffer.wrap(buffer).putLong(input);
        // Only the low 32 bits survive, so 0x100000001 becomes 00 00 00 01.
        byte[] bytes = Arrays.copyOfRange(buffer, 4, 8);

        if (revertOrder) {
            reverse(bytes);
        }

        return bytes;
    }

    public static byte getByteAt(int offset, byte[] data) {
        if (offset >= data.length) return 0;
        return (data[offset]);
    }

    public static int getUInt8At(int offset, byte[] data) {
        if (offset >= data.length) return 0;
        return unsignedByteToInt(data[offset]);
    }

    public static short getInt16At(int offset, byte[] data, Boolean revertOrder) {
        // -1 is also what data ff ff reads as, so an out-of-range offset cannot be told apart from
        // it; negative offsets are not checked here and throw.
        if ((offset+1) >= data.length) return -1;
        return toInt16(new byte[] {data[offset], data[offset+1]}, revertOrder);
    }

    public static char getUInt16At(int offset, byte[] data, Boolean revertOrder) {
        // 0 is both the out-of-range result and a possible reading.
        if ((offset+1) >= data.length) return 0;
        return toUInt16(new byte[] {data[offset], data[offset+1]}, revertOrder);
    }

    public static int getInt32At (int offset, byte[] data, Boolean revertOrder) {
        if ((offset+3) >= data.length) return -1;
        return toInt32(new byte[] {data[offset], data[offset+1], data[offset+2], data[offset+3]}, revertOrder);
    }

    public static long getUInt32At (int offset, byte[] data, Boolean revertOrder) {
        // -1 cannot come from four real bytes, since toUInt32 only yields 0 to 4294967295.
        if ((offset+3) >= data.length) return -1;
        return toUInt32(new byte[] {data[offset], data[offset+1], data[offset+2], data[offset+3]}, revertOrder);
    }

    /**
     * Swaps from both ends toward the middle, in place; null, empty and one-element arrays stay as
     * they are.
     */
    public static void reverse(byte[] array) {
        if(array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;

        while(j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Eight ints per byte, most significant bit first: 0x05 gives 0,0,0,0,0,1,0,1.
     */
    public static int[] binaryRepresentation(byte[] data) {
        int[] bits = new int[data.length * 8];
        int idx = 0;

        for (byte b : data) {
            String binaryString = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            for (int i = 0; i < 8; i++) {
                bits[idx++] = Character.getNumericValue(binaryString.charAt(i));
            }
        }
        return bits;
    }

    public static long epochDateToLong(Date date) {
        // Integer division drops the milliseconds, so converting back rounds down to the whole
        // second.
        return date.getTime() / 1000;
    }

    public static Date epochLongToDate(long date) {
        return new Date(date*1000);
    }

    public static Date epochLongToNullableDate(long date) {
        // An epoch value of 0 means no date and maps to null.
        return (date) == 0 ? null : new Date(date*1000);
    }

    /**
     * Both indices are inclusive: "a1b2c3d4" with 6 and 7 gives "a1b2c3".
     */
    public static String removeCharacters(String data, int startIndex, int endIndex) {
        if (startIndex < 0 || endIndex < 0 || startIndex >= data.length() || endIndex >= data.length() || startIndex > endIndex) {
            throw new IllegalArgumentException("Invalid start or end index.");
        }

        String firstPart = data.substring(0, startIndex);
        String secondPart = data.substring(endIndex + 1);
        return firstPart + secondPart;
    }

}

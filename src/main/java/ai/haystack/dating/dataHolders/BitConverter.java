/*
 * Converts shorts, ints and longs to little-endian byte arrays and back. reverseBytes switches an
 * array between little-endian and big-endian order. All three readers share one loop that builds
 * the value from the highest index down.
 */
package ai.haystack.dating.dataHolders;

/**
 * Converts numbers to and from little-endian byte arrays, the byte order HaystackPacket reverses
 * into network order for its values.
 */
public class BitConverter
{
    public static byte[] getBytes(short value)
    {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] getBytes(int value)
    {
        // Lowest byte first, so 0x01020304 becomes {04, 03, 02, 01}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] getBytes(long value)
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    public static byte[] reverseBytes(byte[] bytes)
    {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    public static short ToInt16(byte[] bytes, int index)
    {
        // The cast keeps the low 16 bits, so {0xFF, 0xFF} reads as -1.
        return (short) ToInt64(bytes, index, 2);
    }

    public static int ToInt32(byte[] bytes, int index)
    {
        return (int) ToInt64(bytes, index, 4);
    }

    public static long ToInt64(byte[] bytes, int index)
    {
        return ToInt64(bytes, index, 8);
    }

    private static long ToInt64(byte[] bytes, int index, int size)
    {
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (bytes[index + i] & 0xFF);
        return value;
    }
}

/*
 * Builds a byte array in memory through a DataOutputStream, with shorts and ints written
 * big-endian for BinaryReader to read back in the same order. Bytes accumulate until toByteArray
 * copies out everything written so far.
 */
package ai.haystack.dating.dataHolders;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the packet wire format into memory, numbers in network (big-endian) order.
 */
public class BinaryWriter
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeShort(short value) throws IOException
    {
        out.writeShort(value);
    }

    public void writeInt(int value) throws IOException
    {
        out.writeInt(value);
    }

    /**
     * Only the low eight bits are written, so 300 goes out as 44.
     */
    public void writeByte(int value) throws IOException
    {
        out.writeByte(value);
    }

    public void write(byte[] data) throws IOException
    {
        out.write(data);
    }

    public int size()
    {
        return out.size();
    }

    public byte[] toByteArray()
    {
        return bytes.toByteArray();
    }

    public void close() throws IOException
    {
        out.close();
    }
}

/*
 * Reads big-endian numbers and raw bytes from an in-memory array through a DataInputStream,
 * following BinaryWriter's layout. All reads move one shared position forward, so values must be
 * read in the order they were written.
 */
package ai.haystack.dating.dataHolders;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what BinaryWriter writes; reading past the end throws an EOFException.
 */
public class BinaryReader
{
    private final DataInputStream in;

    public BinaryReader(byte[] data)
    {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public short ReadInt16() throws IOException
    {
        return in.readShort();
    }

    public int ReadInt32() throws IOException
    {
        return in.readInt();
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public void read(byte[] buffer, int offset, int length) throws IOException
    {
        // readFully copies exactly length bytes or throws EOFException when fewer remain.
        in.readFully(buffer, offset, length);
    }

    public int available() throws IOException
    {
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}

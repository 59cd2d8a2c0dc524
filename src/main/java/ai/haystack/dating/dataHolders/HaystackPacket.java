/*
 * Builds and parses a keyed binary message: a command number plus a map from string keys to
 * elements, each either a raw byte value or an array of nested elements. The typed Add overloads
 * turn ints, longs, shorts, bytes, strings and string lists into byte values, and the typed
 * getters turn them back. A nested packet is stored as an array item that holds that packet's own
 * serialized bytes. Serialize puts a header of CRC-32 and body length in front of the body, and
 * Deserialize checks both before rebuilding the map, throwing on bad lengths, element types or
 * nesting. The add, containsKey, getHaystackElement and Serialize methods all take the syncRoot
 * lock.
 */
package ai.haystack.dating.dataHolders;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

public class HaystackPacket
{
    /**
     * Type tag for an element that holds bytes in Value. Its value 1 also serves in Deserialize as
     * the count that makes getElementsFromStream read exactly one element.
     */
    private static final byte VALUE = 1;
    /**
     * Type tag for an element whose children are in Arrays; writeElementToStream writes any tag
     * other than VALUE as this one.
     */
    private static final byte ARRAY = 2;
    /**
     * One checksum object shared by every packet; the CRC32 method below resets it on each use.
     */
    private static CRC32 crc32 = new CRC32();
    /**
     * Serialize writes only the low 16 bits, so a command set through setCommand(int) above 32767
     * does not survive a round trip unchanged.
     */
    private int _command = 0;
    private Hashtable<String, HaystackElement> _hash = new Hashtable<String, HaystackElement>();
    /**
     * Lock for the key map; it belongs to this packet only, so separate packets do not block each
     * other.
     */
    private final Object syncRoot = new Object();

    public HaystackPacket()
    {
    }

    public HaystackPacket(int command)
    {
        // Keeps only the low 16 bits, sign-extended: 70000 becomes 4464 and 40000 becomes -25536.
        _command = (short) command;
    }

    public HaystackPacket(short command)
    {
        _command = command;
    }

    public void setCommand(int command)
    {
        _command = command;
    }

    // Returns the command
    public int getCommand()
    {
        return _command;
    }

    public String toString()
    {
        return "command=" + _command + " " + (_hash != null ? _hash : "null");
    }

    public boolean containsKey(String key)
    {
        synchronized (syncRoot)
        {
            return _hash.containsKey(key);
        }
    }

    public int getHashSize()
    {
        return _hash.size();
    }

    /**
     * Wraps each string as a UTF-8 VALUE element inside one ARRAY element;
     * getStringArrayFromElement undoes this, and an empty input gives an ARRAY with zero children.
     */
    public static HaystackElement createArray(String[] strings) throws UnsupportedEncodingException
    {
        Vector<HaystackElement> stringHolder = new Vector<HaystackElement>();
        int i;
        for (i = 0; i < strings.length; i++)
        {
            HaystackElement item = new HaystackElement();
            item.type = VALUE;
            item.Value = strings[i].getBytes("UTF-8");
            stringHolder.addElement(item);
        }

        HaystackElement element = new HaystackElement();
        element.type = ARRAY;
        HaystackElement[] elementHolder = new HaystackElement[stringHolder.size()];
        for (i = 0; i < elementHolder.length; i++)
            elementHolder[i] = stringHolder.elementAt(i);
        element.Arrays = elementHolder;

        return element;
    }

    /**
     * Expects an ARRAY element whose children are all VALUE elements, and decodes each child's
     * bytes as UTF-8 in order.
     */
    public static String[] getStringArrayFromElement(HaystackElement element) throws UnsupportedEncodingException
    {
        String[] stringHolder = new String[element.Arrays.length];
        for (int i = 0; i < element.Arrays.length; i++)
            stringHolder[i] = new String(element.Arrays[i].Value, "UTF-8");

        return stringHolder;
    }

    public void Add(String key, byte[] value)
    {
        HaystackElement element = new HaystackElement();
        element.Value = value;
        element.type = VALUE;

        add(key, element);
    }

    public void Add(String key, String value)
    {
        try
        {
            Add(key, value.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            System.out.print(e);
        }
    }

    /**
     * BitConverter output is reversed before storing, and getInt reverses the stored bytes again
     * before decoding, so the int and long and short pairs stay matched as long as both sides use
     * these methods.
     */
    public void Add(String key, int value)
    {
        Add(key, BitConverter.reverseBytes(BitConverter.getBytes(value)));
    }

    public void Add(String key, long value)
    {
        Add(key, BitConverter.reverseBytes(BitConverter.getBytes(value)));
    }

    public void add(String key, short value)
    {
        Add(key, BitConverter.reverseBytes(BitConverter.getBytes(value)));
    }

    public void add(String key, byte value)
    {
        Add(key, new byte[]{value});
    }

    /**
     * All other add overloads end here; an existing key is replaced, so the last value written for
     * a key wins.
     */
    public void add(String key, HaystackElement value)
    {
        synchronized (syncRoot)
        {
            _hash.put(key, value);
        }
    }

    public void Add(String key, HaystackPacket[] packets)
    {
        addPacketArray(key, packets);
    }

    /**
     * Builds the same ARRAY-of-VALUE shape as createArray, so getStringArray can read it back.
     */
    public void Add(String key, Vector<String> value)
    {
        Vector<HaystackElement> items = new Vector<HaystackElement>();
        for (int i = 0; i < value.size(); i++)
        {
            HaystackElement item = new HaystackElement();
            item.type = VALUE;
            try
            {
                item.Value = value.elementAt(i).getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.writeLog("Haystack Packet - Unsupported Encoding " + e.toString());
            }
            items.addElement(item);
        }

        HaystackElement holder = new HaystackElement();
        holder.type = ARRAY;
        HaystackElement[] array = new HaystackElement[items.size()];
        items.copyInto(array);
        holder.Arrays = array;

        add(key, holder);
    }

    public void Add(String key, ArrayList<String> value)
    {
        ArrayList<HaystackElement> items = new ArrayList<HaystackElement>();
        for (int i = 0; i < value.size(); i++)
        {
            HaystackElement item = new HaystackElement();
            item.type = VALUE;
            try
            {
                item.Value = value.get(i).getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.writeLog("Haystack Packet - Unsupported Encoding " + e.toString());
            }
            items.add(item);
        }

        HaystackElement holder = new HaystackElement();
        holder.type = ARRAY;
        HaystackElement[] array = new HaystackElement[items.size()];
        items.toArray(array);
        holder.Arrays = array;

        add(key, holder);
    }

    public int getInt(String key) throws Exception
    {
        HaystackElement value = getHaystackElement(key);
        return BitConverter.ToInt32(BitConverter.reverseBytes(value.Value), 0);
    }

    public long getLong(String key) throws Exception
    {
        HaystackElement value = getHaystackElement(key);
        return BitConverter.ToInt64(BitConverter.reverseBytes(value.Value), 0);
    }

    public short getShort(String key) throws Exception
    {
        HaystackElement value = getHaystackElement(key);
        return BitConverter.ToInt16(BitConverter.reverseBytes(value.Value), 0);
    }

    /**
     * Returns only the first byte, so it pairs with add(key, byte); wasSuccessful relies on it for
     * the result flag.
     */
    public byte getByte(String key)
    {
        HaystackElement value = getHaystackElement(key);
        return value.Value[0];
    }

    public String getString(String key)
    {
        HaystackElement value = getHaystackElement(key);
        String string = null;
        try
        {
            string = new String(value.Value, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return string;
    }

    public String[] getStringArray(String key) throws Exception
    {
        HaystackElement element = getHaystackElement(key);
        return getStringArrayFromElement(element);
    }

    public byte[] getByteArray(String key)
    {
        HaystackElement value = getHaystackElement(key);
        return value.Value;
    }

    /**
     * Returns null when the key is absent; the packet list getters check for that and return an
     * empty list.
     */
    public HaystackElement getHaystackElement(String key)
    {
        synchronized (syncRoot)
        {
            return _hash.get(key);
        }
    }

    /**
     * Each array item must hold a packet's serialized bytes, as addPacketArray writes them; an
     * item that fails Deserialize is skipped after printing its stack trace, so the result can be
     * shorter than the array.
     */
    public Vector<HaystackPacket> getPacketListVector(String key)
    {
        HaystackElement element = getHaystackElement(key);
        Vector<HaystackPacket> holder = new Vector<HaystackPacket>();
        if (element != null && element.Arrays != null)
            for (int x = 0; x < element.Arrays.length; x++)
                try
                {
                    holder.addElement(Deserialize(element.Arrays[x].Value));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

        return holder;
    }

    public ArrayList<HaystackPacket> getPacketArrayList(String key)
    {
        HaystackElement element = getHaystackElement(key);
        ArrayList<HaystackPacket> holder = new ArrayList<>();
        if (element != null && element.Arrays != null)
            for (int x = 0; x < element.Arrays.length; x++)
                try
                {
                    holder.add(Deserialize(element.Arrays[x].Value));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

        return holder;
    }

    /**
     * Serializes every child packet at once, so later changes to those packets do not reach this
     * one. A child that throws IOException leaves an element with no Value in its slot.
     */
    private void addPacketArray(String key, HaystackPacket[] packets)
    {
        HaystackElement element = new HaystackElement();
        HaystackElement[] elements = new HaystackElement[packets.length];
        for (int x = 0; x < packets.length; x++)
            try
            {
                elements[x] = new HaystackElement();
                elements[x].Value = packets[x].Serialize();
                elements[x].type = VALUE;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        element.Arrays = elements;
        element.type = ARRAY;
        _hash.put(key, element);
    }

    /**
     * Wire layout: int CRC of the body, int body length, then the body itself. The body is short
     * command, short key count, and for each key a short byte length, the UTF-8 key bytes and the
     * element.
     */
    public byte[] Serialize() throws IOException
    {
        BinaryWriter packet = new BinaryWriter();
        BinaryWriter data = new BinaryWriter();
        synchronized (syncRoot)
        {
            // Map order comes from Hashtable enumeration and is not fixed, so byte output can vary
            // for equal packets; Deserialize does not depend on key order.
            data.writeShort((short) _command);
            data.writeShort((short) _hash.size());

            Enumeration<String> keys = _hash.keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                byte[] keyData = key.getBytes("UTF-8");
                data.writeShort((short) keyData.length);
                data.write(keyData);
                writeElementToStream(_hash.get(key), data);
            }

            // The checksum and length cover only the body, which lets Deserialize check the length
            // before reading it and the CRC before parsing it.
            int crc = CRC32(data.toByteArray());
            packet.writeInt(crc);
            packet.writeInt(data.size());
            packet.write(data.toByteArray());
        }

        byte[] toReturn = packet.toByteArray();
        try
        {
            packet.close();
        }
        catch (Exception e)
        {
        }

        return toReturn;
    }

    /**
     * Writes a one-byte type tag. A VALUE then gets an int length and its bytes, and an ARRAY gets
     * a short child count and each child in turn, written recursively.
     */
    private void writeElementToStream(HaystackElement element, BinaryWriter data) throws IOException
    {
        data.writeByte((element.type == VALUE ? VALUE : ARRAY));

        if (element.type == VALUE)
        {
            data.writeInt(element.Value.length);
            data.write(element.Value);
        }
        else
        {
            data.writeShort((short) element.Arrays.length);
            for (int i = 0; i < element.Arrays.length; i++)
                writeElementToStream(element.Arrays[i], data);
        }
    }

    /**
     * Reverses Serialize. Any check that fails throws an Exception whose message says which part
     * was bad.
     */
    public static HaystackPacket Deserialize(byte[] data) throws Exception
    {
        int totalLength;
        int crcHash;

        BinaryReader br = new BinaryReader(data);
        HaystackPacket packet = new HaystackPacket();

        crcHash = br.ReadInt32();
        totalLength = br.ReadInt32();

        // The 8 accounts for the two int header fields: a 20-byte input must declare a body length
        // of 12.
        if ((totalLength + 8) != data.length)
        {
            try
            {
                br.close();
            }
            catch (Exception e)
            {
            }
            throw new Exception("Bad Packet Length");
        }

        byte[] fullPacket = new byte[totalLength];
        br.read(fullPacket, 0, fullPacket.length);

        try
        {
            br.close();
        }
        catch (Exception e)
        {
        }

        BinaryReader br1 = new BinaryReader(fullPacket);
        // The checksum is compared with the int stored in the header, as the CRC32 method returns
        // a signed value.
        if (CRC32(fullPacket) != crcHash)
        {
            try
            {
                br1.close();
            }
            catch (Exception e)
            {
            }
            throw new Exception("Bad Packet CRC Hash");
        }

        short command = br1.ReadInt16();
        packet.setCommand(command);

        int lenKey;
        short elements;
        elements = br1.ReadInt16();
        for (int i = 0; i < elements; i++)
        {
            lenKey = br1.ReadInt16();
            // A key length cannot be negative or longer than the bytes still unread in the body.
            if (lenKey < 0 || lenKey > br1.available())
            {
                try
                {
                    br1.close();
                }
                catch (Exception e)
                {
                }
                throw new Exception("Bad Packet Key Length");
            }
            byte[] keyBytes = new byte[lenKey];
            br1.read(keyBytes, 0, keyBytes.length);
            String key = new String(keyBytes, "UTF-8");
            HaystackElement keyElement;
            try
            {
                // Passing VALUE makes the helper read exactly one element of either type and
                // return it without wrapping. Deep nesting is caught below as a StackOverflowError
                // and reported as bad nesting.
                keyElement = getElementsFromStream(br1, VALUE);
            }
            catch (StackOverflowError soe)
            {
                try
                {
                    br1.close();
                }
                catch (Exception e)
                {
                }
                throw new Exception("Bad Packet Nesting");
            }
            packet.add(key, keyElement);
        }
        try
        {
            br1.close();
        }
        catch (Exception e)
        {
        }

        return packet;

    }

    /**
     * A count of -1 means an ARRAY is being read: the count comes from the stream and the children
     * are wrapped in a new ARRAY element. Any other count reads that many elements and returns the
     * first, which Deserialize uses with a count of 1.
     */
    private static HaystackElement getElementsFromStream(BinaryReader br, short targetElementCount) throws IOException
    {
        short elementCount;
        if (targetElementCount == -1)
            elementCount = br.ReadInt16();
        else
            elementCount = targetElementCount;

        Vector<HaystackElement> elementHolder = new Vector<HaystackElement>();
        for (int i = 0; i < elementCount; i++)
        {
            byte type = (byte) br.read();

            if (type != VALUE && type != ARRAY)
                throw new IOException("Bad Packet Element Type");

            if (type == VALUE)
            {
                int lenValue = br.ReadInt32();
                // Guards the allocation below, so a declared length larger than the remaining
                // bytes fails before any array is made.
                if (lenValue < 0 || lenValue > br.available())
                    throw new IOException("Bad Packet Value Length");
                byte[] valueData = new byte[lenValue];
                br.read(valueData, 0, valueData.length);
                HaystackElement element = new HaystackElement();
                element.type = VALUE;
                element.Value = valueData;
                elementHolder.addElement(element);
            }
            else
                elementHolder.addElement(getElementsFromStream(br, (short) -1));
        }

        HaystackElement e;

        if (targetElementCount == -1)
        {
            e = new HaystackElement();
            e.type = ARRAY;
            HaystackElement[] elementsArray = new HaystackElement[elementHolder.size()];
            for (int i = 0; i < elementsArray.length; i++)
                elementsArray[i] = elementHolder.elementAt(i);
            e.Arrays = elementsArray;
        }
        else
            e = elementHolder.elementAt(0);

        return e;
    }

    /**
     * Returns the low 32 bits as a signed int to match the int read from the header; a checksum of
     * 0xFFFFFFFF becomes -1. The shared instance is reset first so earlier data does not carry
     * over. Synchronized, as threads serializing at once share it.
     */
    protected static synchronized int CRC32(byte[] data)
    {
        crc32.reset();
        crc32.update(data);
        return (int) (crc32.getValue() & 0x00000000FFFFFFFFL);
    }

    /**
     * Success means the RESULT key holds the single byte 1.
     */
    public static boolean wasSuccessful(HaystackPacket packet)
    {
        return packet.getByte(HaystackPacketKeys.RESULT) == 1;
    }

    /**
     * A VALUE element uses Value and an ARRAY element uses Arrays; the other field is left null by
     * every builder in this class.
     */
    public static class HaystackElement
    {
        public byte type;
        public byte[] Value;
        public HaystackElement[] Arrays;

        /**
         * Text for logging only: one-byte values print as numbers, values over 400 bytes print as
         * "data", and other values are decoded as UTF-8.
         */
        public String toString()
        {
            String s;
            if (type == HaystackPacket.ARRAY)
                s = "ARRAY";
            else if (Value == null)
                s = "NULL";
            else if (Value.length == 0 && Arrays != null && Arrays.length != 0)
                s = Arrays.toString();
            else if (Value.length == 0)
                s = "EMPTY_VAL";
            else if (Value.length == 1)
                s = "" + Value[0];
            else if (Value.length > 400)
                s = "data";
            else
            {
                s = "not string";
                try
                {
                    s = new String(Value, "UTF-8");
                }
                catch (Exception e)
                {
                }
            }
            return s;

        }
    };

}

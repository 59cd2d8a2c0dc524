/*
 * Checks HaystackPacket's serialization in three ways. Every supported element kind survives a
 * Serialize/Deserialize round trip. Packets damaged in length, checksum, key length, element type
 * or value length are refused, each with its own message. Packets serialized on several threads at
 * once still read back. The damaged bodies are built by hand through framed, which puts a CRC-32
 * and a byte length in front of them.
 */
package ai.haystack.dating

import ai.haystack.dating.dataHolders.HaystackPacket
import java.nio.ByteBuffer
import java.util.Vector
import java.util.concurrent.Executors
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class HaystackPacketTest {

    @Test
    fun everyElementKindReadsBack() {
        val inner = HaystackPacket(7)
        inner.Add("name", "Anna")
        val packet = HaystackPacket(70000)
        packet.Add("text", "héllo")
        packet.Add("int", -5)
        packet.Add("long", 1L shl 40)
        packet.add("short", 300.toShort())
        packet.add("byte", 7.toByte())
        packet.Add("bytes", byteArrayOf(1, 2, 3))
        packet.Add("vector", Vector(listOf("a", "b")))
        packet.Add("list", arrayListOf("c"))
        packet.add("array", HaystackPacket.createArray(arrayOf("d", "e")))
        packet.Add("packets", arrayOf(inner, HaystackPacket()))

        val read = HaystackPacket.Deserialize(packet.Serialize())

        // The packet was built with command 70000, which does not fit in 16 bits: 70000 - 65536 =
        // 4464.
        assertEquals(4464, read.command)
        // Ten elements were added, one per key.
        assertEquals(10, read.hashSize)
        assertEquals("héllo", read.getString("text"))
        assertEquals(-5, read.getInt("int"))
        assertEquals(1L shl 40, read.getLong("long"))
        assertEquals(300.toShort(), read.getShort("short"))
        assertEquals(7.toByte(), read.getByte("byte"))
        assertArrayEquals(byteArrayOf(1, 2, 3), read.getByteArray("bytes"))
        // A Vector, an ArrayList and an array from createArray all read back through
        // getStringArray.
        assertArrayEquals(arrayOf("a", "b"), read.getStringArray("vector"))
        assertArrayEquals(arrayOf("c"), read.getStringArray("list"))
        assertArrayEquals(arrayOf("d", "e"), read.getStringArray("array"))
        val packets = read.getPacketArrayList("packets")
        assertEquals(7, packets[0].command)
        assertEquals("Anna", packets[0].getString("name"))
        // The empty HaystackPacket() has no elements, so it reads back with hashSize 0.
        assertEquals(0, packets[1].hashSize)
        // The same packet array also reads back as a Vector holding both entries.
        assertEquals(2, read.getPacketListVector("packets").size)
    }

    @Test
    fun aDamagedPacketIsRefused() {
        val packet = HaystackPacket(1)
        packet.Add("key", "value")
        val bytes = packet.Serialize()
        // One byte more than the header's length field declares.
        assertRefused("Bad Packet Length", bytes + 0.toByte())
        // Incrementing the last byte keeps the length but changes the body, so the checksum no
        // longer matches.
        assertRefused("Bad Packet CRC Hash", bytes.copyOf().also { it[it.size - 1]++ })
        // A key of 100 bytes in a body that holds 1, then an element of type 9.
        assertRefused("Bad Packet Key Length", framed(ByteBuffer.allocate(7).putShort(1).putShort(1).putShort(100).put(1)))
        // Here the one-byte key fits, and the refusal comes from the type byte 9 after it.
        assertRefused("Bad Packet Element Type", framed(ByteBuffer.allocate(8).putShort(1).putShort(1).putShort(1).put(0x6b).put(9)))
        // Type 1 passes, but the four-byte value length of 50 after it runs past the end of a
        // 12-byte body.
        assertRefused("Bad Packet Value Length", framed(ByteBuffer.allocate(12).putShort(1).putShort(1).putShort(1).put(0x6b).put(1).putInt(50)))
    }

    @Test
    fun packetsSerializedOnSeveralThreadsAtOnceReadBack() {
        val pool = Executors.newFixedThreadPool(4)
        val runs = (1..4).map { thread ->
            pool.submit {
                // Four threads each round-trip 2000 packets with long strings, so any state the
                // threads share while serializing shows up as a mismatch or an exception.
                repeat(2000) {
                    val packet = HaystackPacket(1)
                    packet.Add("text", "thread $thread, packet $it ".repeat(20))
                    assertEquals(packet.getString("text"), HaystackPacket.Deserialize(packet.Serialize()).getString("text"))
                }
            }
        }
        // get() rethrows any assertion failure from a worker, which the pool would otherwise hold
        // in its Future.
        runs.forEach { it.get() }
        pool.shutdown()
    }

    private fun framed(body: ByteBuffer): ByteArray {
        // CRC-32 of the body alone, kept as its low 32 bits.
        val crc = CRC32().apply { update(body.array()) }.value.toInt()
        // An 8-byte header of checksum, then body length, both big-endian as ByteBuffer writes by
        // default, followed by the body.
        return ByteBuffer.allocate(8 + body.capacity()).putInt(crc).putInt(body.capacity()).put(body.array()).array()
    }

    private fun assertRefused(message: String, bytes: ByteArray) {
        try {
            HaystackPacket.Deserialize(bytes)
            fail("accepted: $message")
        } catch (e: Exception) {
            assertEquals(message, e.message)
        }
    }
}

/*
 * Tests MqttRemainingLengthCodec at each value where the variable byte integer gains a byte. For
 * each value it compares the encoded bytes, the decoded value and the reported size, and it also
 * checks that a five-byte integer is refused.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.WireSize
import com.elbevel.mqtt5.controlpacket.bufferOf
import com.elbevel.mqtt5.controlpacket.drain
import com.elbevel.mqtt5.controlpacket.hex
import com.elbevel.mqtt5.controlpacket.toHex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MqttRemainingLengthCodecTest {
    @Test
    fun `variable byte integer widths change at 128, 16384 and 2097152 and stop at four bytes`() {
        // Each new width is paired with the last value of the width below. For example, 127 fits
        // one byte, while 128 becomes 80 01: the low seven bits are 0 with the continuation bit
        // set, and the next byte carries 1.
        val cases = listOf(
            0u to "00", 127u to "7F", 128u to "80 01", 16_383u to "FF 7F", 16_384u to "80 80 01",
            2_097_151u to "FF FF 7F", 2_097_152u to "80 80 80 01", 268_435_455u to "FF FF FF 7F",
        )
        for ((value, hexBytes) in cases) {
            val buffer = BufferFactory.Default.allocate(4)
            MqttRemainingLengthCodec.encode(buffer, value, EncodeContext())
            // The limit and rewind make drain return exactly the bytes written out of the four
            // allocated.
            buffer.setLimit(buffer.position())
            buffer.position(0)
            assertEquals(hexBytes, buffer.drain().toHex())
            assertEquals(value, MqttRemainingLengthCodec.decode(bufferOf(hex(hexBytes)), DecodeContext.empty))
            assertEquals(WireSize.Exact(hex(hexBytes).size), MqttRemainingLengthCodec.wireSize(value, EncodeContext()))
        }
        // Four bytes that all carry a continuation bit would need a fifth, which MQTT does not allow.
        assertFailsWith<DecodeException> { MqttRemainingLengthCodec.decode(bufferOf(hex("80 80 80 80 01")), DecodeContext.empty) }
    }
}

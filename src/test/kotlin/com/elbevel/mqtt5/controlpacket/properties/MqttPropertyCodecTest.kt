/*
 * Round-trips every MQTT 5 property through MqttPropertyCodec against hand-written bytes, then
 * checks input it must refuse. One table drives encode, decode, wireSize and both peek outcomes,
 * so a new property needs only a new row. The size check accepts BackPatch, because string and
 * binary properties patch their prefix after writing instead of reporting an exact size first.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.mqtt5.controlpacket.bufferOf
import com.elbevel.mqtt5.controlpacket.drain
import com.elbevel.mqtt5.controlpacket.hex
import com.elbevel.mqtt5.controlpacket.streamOf
import com.elbevel.mqtt5.controlpacket.toHex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Each property's bytes are its MQTT 5 identifier, then its value in the layout the specification gives it. */
class MqttPropertyCodecTest {
    /**
     * The SubscriptionIdentifier row uses 200 so that its variable byte integer needs two bytes,
     * C8 01.
     */
    private val wire = listOf(
        PayloadFormatIndicator(true) to "01 01",
        MessageExpiryInterval(60u) to "02 00 00 00 3C",
        ContentType(value = "t") to "03 00 01 74",
        // 300 bytes: a prefix of 01 2C.
        ResponseTopic(value = "r".repeat(300)) to "08 01 2C" + " 72".repeat(300),
        CorrelationData(value = OwnedBytesHandle(byteArrayOf(1, 2))) to "09 00 02 01 02",
        SubscriptionIdentifier(value = 200u) to "0B C8 01",
        SessionExpiryInterval(120u) to "11 00 00 00 78",
        AssignedClientIdentifier(value = "id") to "12 00 02 69 64",
        ServerKeepAlive(30u) to "13 00 1E",
        AuthenticationMethod(value = "m") to "15 00 01 6D",
        AuthenticationData(value = OwnedBytesHandle(byteArrayOf(1))) to "16 00 01 01",
        RequestProblemInformation(false) to "17 00",
        WillDelayInterval(5u) to "18 00 00 00 05",
        RequestResponseInformation(true) to "19 01",
        ResponseInformation(value = "ri") to "1A 00 02 72 69",
        ServerReference("s") to "1C 00 01 73",
        ReasonString("x") to "1F 00 01 78",
        ReceiveMaximum(20u) to "21 00 14",
        TopicAliasMaximum(max = 10u) to "22 00 0A",
        TopicAlias(alias = 3u) to "23 00 03",
        MaximumQos(qos1Allowed = true) to "24 01",
        RetainAvailable(supported = false) to "25 00",
        UserProperty("k", "v") to "26 00 01 6B 00 01 76",
        MaximumPacketSize(max = 1024u) to "27 00 00 04 00",
        WildcardSubscriptionAvailable(true) to "28 01",
        SubscriptionIdentifierAvailable(supported = true) to "29 01",
        SharedSubscriptionAvailable(false) to "2A 00",
    )

    @Test
    fun `each property encodes, decodes, sizes and peeks with its MQTT 5 id and layout`() {
        // The first two characters of each row are its id, so 27 distinct values means no row
        // repeats an id.
        assertEquals(27, wire.map { it.second.take(2) }.toSet().size)
        for ((property, hexBytes) in wire) {
            val bytes = hex(hexBytes)
            // The buffer holds exactly the expected size; the limit and rewind then let drain
            // return only the encoded bytes.
            val buffer = BufferFactory.Default.allocate(bytes.size)
            MqttPropertyCodec.encode(buffer, property, EncodeContext())
            buffer.setLimit(buffer.position())
            buffer.position(0)
            assertEquals(hexBytes, buffer.drain().toHex(), "$property")
            assertEquals(property, MqttPropertyCodec.decode(bufferOf(bytes), DecodeContext.empty))
            val size = MqttPropertyCodec.wireSize(property, EncodeContext())
            // Fixed-layout properties must report exactly the row's length.
            assertTrue(size == WireSize.BackPatch || size == WireSize.Exact(bytes.size), "$property: $size")
            assertEquals(PeekResult.Complete(bytes.size), MqttPropertyCodec.peekFrameSize(streamOf(bytes), 0), "$property")
            // Dropping the last byte must leave every property incomplete, including those whose
            // length prefix is still whole.
            assertEquals(PeekResult.NeedsMoreData, MqttPropertyCodec.peekFrameSize(streamOf(bytes.copyOf(bytes.size - 1)), 0), "$property")
        }
    }

    @Test
    fun `unknown ids and over-long strings are refused`() {
        // Id 0x05 belongs to no property in the table, so both decode and peek refuse it rather
        // than pick a layout.
        assertFailsWith<DecodeException> { MqttPropertyCodec.decode(bufferOf(hex("05 00")), DecodeContext.empty) }
        assertFailsWith<DecodeException> { MqttPropertyCodec.peekFrameSize(streamOf(hex("05 00")), 0) }
        // 65536 UTF-8 bytes: 32768 two-byte characters.
        assertFailsWith<EncodeException> {
            MqttPropertyCodec.encode(BufferFactory.Default.allocate(16), ResponseTopic(value = "é".repeat(32768)), EncodeContext())
        }
    }
}

/*
 * Tests ControlPacketV5Codec against exact byte strings for every MQTT 5 packet type, with
 * payloads carried as OpaquePublishPayload. Most cases go through assertWire, which requires that
 * encoding produce the bytes and that decoding them give back an equal packet, so one string
 * checks both directions. Later tests cover finding frames on a stream, the decodeAggregating path
 * for PUBLISH payloads, and input refused in either direction.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec
import com.elbevel.mqtt5.controlpacket.properties.AssignedClientIdentifier
import com.elbevel.mqtt5.controlpacket.properties.AuthenticationData
import com.elbevel.mqtt5.controlpacket.properties.AuthenticationMethod
import com.elbevel.mqtt5.controlpacket.properties.PayloadFormatIndicator
import com.elbevel.mqtt5.controlpacket.properties.ReasonString
import com.elbevel.mqtt5.controlpacket.properties.ReceiveMaximum
import com.elbevel.mqtt5.controlpacket.properties.SessionExpiryInterval
import com.elbevel.mqtt5.controlpacket.properties.SubscriptionIdentifier
import com.elbevel.mqtt5.controlpacket.properties.TopicAliasMaximum
import com.elbevel.mqtt5.controlpacket.properties.WillDelayInterval
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Expected bytes are worked out from the MQTT 5 specification, field by field. */
class ControlPacketV5CodecTest {
    private val codec = ControlPacketV5Codec(OpaquePublishPayloadCodec)

    private fun encode(packet: ControlPacketV5<OpaquePublishPayload>) =
        codec.encode(packet, EncodeContext(), BufferFactory.Default).drain()

    private fun decode(wire: String) = codec.decode(bufferOf(hex(wire)), DecodeContext.empty)

    private fun assertWire(packet: ControlPacketV5<OpaquePublishPayload>, wire: String) {
        assertEquals(wire, encode(packet).toHex())
        // Equality after decoding catches any field the encoder drops or the decoder fills with a
        // default.
        assertEquals(packet, decode(wire))
    }

    /**
     * Builds the first header byte, with the packet type in the high four bits and the flags in
     * the low four; for example, 0x62 is PUBREL with its fixed flags 0010.
     */
    private fun header(raw: Int) = MqttFixedHeader(raw.toUByte())

    /**
     * The remaining length 0x29 = 41 adds up as follows: 10 bytes for name, level, flags and keep
     * alive; 6 for properties; 4 for client id; 6 for Will properties; 3 for Will topic; 5 for
     * Will payload; 3 for username; 4 for password.
     */
    private val connectWithEverything = ControlPacketV5.Connect(
        header = header(0x10),
        protocolName = "MQTT",
        protocolLevel = 5u,
        // username, password, Will, clean start
        connectFlags = ConnectFlagsV5(0xC6u),
        keepAlive = 60u,
        properties = listOf(SessionExpiryInterval(120u)),
        clientId = "c1",
        willProperties = listOf(WillDelayInterval(5u)),
        willTopicString = "w",
        willPayloadValue = OpaquePublishPayload("bye".toByteArray()),
        username = "u",
        passwordValue = OwnedBytesHandle(byteArrayOf(1, 2)),
    )

    private val publishQos0 = ControlPacketV5.Publish(
        header(0x30), "a/b", null, listOf(PayloadFormatIndicator(true)), OpaquePublishPayload("hi".toByteArray()),
    )

    @Test
    fun `CONNECT carries Will, username and password only with their flags`() {
        assertWire(
            connectWithEverything,
            "10 29 00 04 4D 51 54 54 05 C6 00 3C 05 11 00 00 00 78 00 02 63 31 " +
                "05 18 00 00 00 05 00 01 77 00 03 62 79 65 00 01 75 00 02 01 02",
        )
        // Flags 0x02 keep only clean start, so the length is 15: the 10 fixed bytes, a 00 property
        // length and the 4-byte client id.
        val bare = connectWithEverything.copy(
            connectFlags = ConnectFlagsV5(0x02u), properties = emptyList(), willProperties = null,
            willTopicString = null, willPayloadValue = null, username = null, passwordValue = null,
        )
        assertWire(bare, "10 0F 00 04 4D 51 54 54 05 02 00 3C 00 00 02 63 31")
        // Flags 0x82 add the username flag, so 00 01 75 follows the client id and the length
        // becomes 0x12 = 18.
        assertWire(bare.copy(connectFlags = ConnectFlagsV5(0x82u), username = "u"), "10 12 00 04 4D 51 54 54 05 82 00 3C 00 00 02 63 31 00 01 75")
    }

    @Test
    fun `CONNACK with acknowledge flags, reason code and properties`() {
        // Flags 01 mean session present. Property length 0x0B = 11 is 3 bytes for each 16-bit
        // property plus 5 for the string.
        assertWire(
            ControlPacketV5.ConnAck(
                header(0x20), 1u, 0u,
                listOf(TopicAliasMaximum(max = 10u), ReceiveMaximum(20u), AssignedClientIdentifier(value = "id")),
            ),
            "20 0E 01 00 0B 22 00 0A 21 00 14 12 00 02 69 64",
        )
    }

    @Test
    fun `PUBLISH at QoS 0 has no packet id and at QoS 1 and 2 has one`() {
        // The 10 body bytes are 5 for the topic, a property length of 02, 01 01 for payload format
        // true, and the 2-byte payload.
        assertWire(publishQos0, "30 0A 00 03 61 2F 62 02 01 01 68 69")
        // 0x34 sets QoS 2, so packet id 00 07 follows the topic, and the empty property list still
        // takes a 00 length byte.
        assertWire(publishQos0.copy(header = header(0x34), packetId = 7u, properties = emptyList()), "34 0A 00 03 61 2F 62 00 07 00 68 69")
        // 208 body bytes take a two-byte remaining length: D0 01.
        val payload = ByteArray(200) { it.toByte() }
        // 0x32 is QoS 1, and the body is 5 + 2 + 1 + 200 = 208 bytes. Since 208 = 0x50 + 128, the
        // length is written as D0 01.
        assertWire(
            ControlPacketV5.Publish(header(0x32), "a/b", 7u, emptyList(), OpaquePublishPayload(payload)),
            "32 D0 01 00 03 61 2F 62 00 07 00 " + payload.toHex(),
        )
    }

    @Test
    fun `PUBACK, PUBREC, PUBREL and PUBCOMP with and without reason code and properties`() {
        // Reason code and properties can be dropped from the end, and an empty list still costs a
        // 00 byte, giving lengths 2, 3, 8 and 4.
        val variants = listOf<(Int) -> Pair<ControlPacketV5<OpaquePublishPayload>, String>>(
            { h -> ack(h, null, null) to "%02X 02 00 07".format(h) },
            { h -> ack(h, 0x10u, null) to "%02X 03 00 07 10".format(h) },
            { h -> ack(h, 0x10u, listOf(ReasonString("x"))) to "%02X 08 00 07 10 04 1F 00 01 78".format(h) },
            { h -> ack(h, 0x10u, emptyList()) to "%02X 04 00 07 10 00".format(h) },
        )
        // PUBREL uses 0x62 rather than 0x60 because of its fixed 0010 flags.
        for (h in listOf(0x40, 0x50, 0x62, 0x70)) {
            for (variant in variants) variant(h).let { (packet, wire) -> assertWire(packet, wire) }
        }
    }

    /**
     * Any header not matched, including 0x70, builds PUBCOMP.
     */
    private fun ack(h: Int, reasonCode: UByte?, properties: List<ReasonString>?) = when (h) {
        0x40 -> ControlPacketV5.PubAck(header(h), 7u, reasonCode, properties)
        0x50 -> ControlPacketV5.PubRec(header(h), 7u, reasonCode, properties)
        0x62 -> ControlPacketV5.PubRel(header(h), 7u, reasonCode, properties)
        else -> ControlPacketV5.PubComp(header(h), 7u, reasonCode, properties)
    }

    @Test
    fun `SUBSCRIBE with several topic filters and SUBACK with several reason codes`() {
        // Property length 02 holds subscription identifier 5 (0B 05), and each filter is a
        // prefixed string followed by its options byte, for 15 bytes in all.
        assertWire(
            ControlPacketV5.Subscribe(
                header(0x82), 1u, listOf(SubscriptionIdentifier(value = 5u)),
                listOf(SubscriptionV5Entry("a", 1u), SubscriptionV5Entry("b/#", 2u)),
            ),
            "82 0F 00 01 02 0B 05 00 01 61 01 00 03 62 2F 23 02",
        )
        // After the packet id and an empty property length, one reason code per filter follows
        // with no count.
        assertWire(
            ControlPacketV5.SubAck(header(0x90), 1u, emptyList(), listOf<UByte>(1u, 2u, 0x80u).map(::SubAckReasonCodeV5)),
            "90 06 00 01 00 01 02 80",
        )
    }

    @Test
    fun `UNSUBSCRIBE with several topic filters and UNSUBACK with several reason codes`() {
        // Unlike SUBSCRIBE, the filters have no options byte, so the length is 2 + 1 + 3 + 5 = 11.
        assertWire(
            ControlPacketV5.Unsubscribe(header(0xA2), 2u, emptyList(), listOf(TopicFilterV5Entry("a"), TopicFilterV5Entry("b/#"))),
            "A2 0B 00 02 00 00 01 61 00 03 62 2F 23",
        )
        assertWire(
            ControlPacketV5.UnsubAck(header(0xB0), 2u, emptyList(), listOf<UByte>(0u, 0x11u).map(::UnsubAckReasonCodeV5)),
            "B0 05 00 02 00 00 11",
        )
    }

    @Test
    fun `PINGREQ and PINGRESP are a header and a zero length`() {
        assertWire(ControlPacketV5.PingReq(header(0xC0)), "C0 00")
        assertWire(ControlPacketV5.PingResp(header(0xD0)), "D0 00")
        // A PINGREQ declaring one body byte is refused even though that byte is present.
        assertFailsWith<DecodeException> { decode("C0 01 00") }
    }

    @Test
    fun `DISCONNECT and AUTH empty, with a reason code, and with properties`() {
        assertWire(ControlPacketV5.Disconnect(header(0xE0), null, null), "E0 00")
        assertWire(ControlPacketV5.Disconnect(header(0xE0), 4u, null), "E0 01 04")
        // Reason 04 is followed by property length 05 and then session expiry 0 (11 00 00 00 00).
        assertWire(ControlPacketV5.Disconnect(header(0xE0), 4u, listOf(SessionExpiryInterval(0u))), "E0 07 04 05 11 00 00 00 00")
        assertWire(ControlPacketV5.Auth(header(0xF0), null, null), "F0 00")
        assertWire(ControlPacketV5.Auth(header(0xF0), 0x18u, null), "F0 01 18")
        // Property length 8 holds method "m" (15 00 01 6D) and data 01 (16 00 01 01).
        assertWire(
            ControlPacketV5.Auth(
                header(0xF0), 0x18u,
                listOf(AuthenticationMethod(value = "m"), AuthenticationData(value = OwnedBytesHandle(byteArrayOf(1)))),
            ),
            "F0 0A 18 08 15 00 01 6D 16 00 01 01",
        )
    }

    @Test
    fun `peekFrameSize finds each frame on a stream without consuming it`() {
        // Each packet is paired with its own type's peek so that the dispatching codec and the
        // specific codec see the same bytes.
        val packets = listOf(
            connectWithEverything to ControlPacketV5ConnectCodec::peekFrameSize,
            ControlPacketV5.ConnAck(header(0x20), 0u, 0u, emptyList()) to ControlPacketV5ConnAckCodec::peekFrameSize,
            publishQos0 to ControlPacketV5PublishCodec(OpaquePublishPayloadCodec)::peekFrameSize,
            ack(0x40, 0u, null) to ControlPacketV5PubAckCodec::peekFrameSize,
            ack(0x50, 0u, null) to ControlPacketV5PubRecCodec::peekFrameSize,
            ack(0x62, 0u, null) to ControlPacketV5PubRelCodec::peekFrameSize,
            ack(0x70, 0u, null) to ControlPacketV5PubCompCodec::peekFrameSize,
            ControlPacketV5.Subscribe(header(0x82), 1u, emptyList(), listOf(SubscriptionV5Entry("a", 0u))) to
                ControlPacketV5SubscribeCodec::peekFrameSize,
            ControlPacketV5.SubAck(header(0x90), 1u, emptyList(), emptyList()) to ControlPacketV5SubAckCodec::peekFrameSize,
            ControlPacketV5.Unsubscribe(header(0xA2), 1u, emptyList(), emptyList()) to ControlPacketV5UnsubscribeCodec::peekFrameSize,
            ControlPacketV5.UnsubAck(header(0xB0), 1u, emptyList(), emptyList()) to ControlPacketV5UnsubAckCodec::peekFrameSize,
            ControlPacketV5.PingReq(header(0xC0)) to ControlPacketV5PingReqCodec::peekFrameSize,
            ControlPacketV5.PingResp(header(0xD0)) to ControlPacketV5PingRespCodec::peekFrameSize,
            ControlPacketV5.Disconnect(header(0xE0), null, null) to ControlPacketV5DisconnectCodec::peekFrameSize,
            ControlPacketV5.Auth(header(0xF0), null, null) to ControlPacketV5AuthCodec::peekFrameSize,
        )
        val frames = packets.map { (packet, _) -> encode(packet) }
        // All frames sit back to back in one stream, so each peek must stop exactly where the next
        // frame begins.
        val all = frames.reduce(ByteArray::plus)
        val stream = streamOf(all)
        var offset = 0
        for ((index, frame) in frames.withIndex()) {
            val expected = PeekResult.Complete(frame.size)
            assertEquals(expected, codec.peekFrameSize(stream, offset))
            assertEquals(expected, packets[index].second(stream, offset))
            // Decoding the peeked span checks that the size found covers exactly one whole packet.
            assertEquals(packets[index].first, codec.decode(stream.peekBuffer(offset, frame.size)!!, DecodeContext.empty))
            // The same frame one byte short is not whole yet.
            assertEquals(PeekResult.NeedsMoreData, packets[index].second(streamOf(all.copyOf(offset + frame.size - 1)), offset))
            offset += frame.size
        }
        // The stream still holds every byte, so neither peeking nor the peeked decodes consumed
        // anything.
        assertEquals(all.size, stream.available())
        assertEquals(PeekResult.NeedsMoreData, codec.peekFrameSize(stream, offset))
        // A remaining length whose continuation byte has not arrived yet.
        assertEquals(PeekResult.NeedsMoreData, codec.peekFrameSize(streamOf(hex("32 D0")), 0))
        assertEquals(PeekResult.NeedsMoreData, codec.peekFrameSize(StreamProcessor(), 0))
    }

    @Test
    fun `decodeAggregating defers the PUBLISH payload to the caller's handler`() {
        val wire = encode(publishQos0)
        // The handler receives the PUBLISH with its topic already decoded and chooses the payload
        // codec that completes it.
        val decoded = ControlPacketV5Codec.decodeAggregating<OpaquePublishPayload>(bufferOf(wire), DecodeContext.empty) { partial ->
            assertEquals("a/b", partial.topicName)
            partial.complete(OpaquePublishPayloadCodec)
        }
        assertEquals(publishQos0, decoded)
        // Without a handler the PUBLISH payload cannot be completed, so decoding fails.
        assertFailsWith<DecodeException> {
            ControlPacketV5Codec.decodeAggregating<OpaquePublishPayload>(bufferOf(wire), DecodeContext.empty)
        }
        assertEquals(ControlPacketV5.PingReq(header(0xC0)), ControlPacketV5Codec.decodeAggregating<OpaquePublishPayload>(bufferOf(hex("C0 00")), DecodeContext.empty))
    }

    @Test
    fun `malformed input is refused`() {
        // Packet type 0 is reserved.
        assertFailsWith<DecodeException> { decode("00 00") }
        // Property id 5 is not an MQTT 5 property.
        assertFailsWith<DecodeException> { decode("20 05 00 00 02 05 00") }
        // A remaining length of 3 with two body bytes buffered.
        assertFailsWith<DecodeException> { decode("40 03 00 07") }
        // A byte after the CONNACK properties that no field reads.
        assertFailsWith<DecodeException> { decode("20 04 00 00 00 FF") }
        // A remaining length with a fifth byte.
        assertFailsWith<DecodeException> { decode("30 FF FF FF FF 01") }
        assertFailsWith<EncodeException> { encode(publishQos0.copy(topicName = "a".repeat(65536))) }
        // Flags 0xC6 still claim a Will, so a missing Will topic is refused at encode time.
        assertFailsWith<EncodeException> { encode(connectWithEverything.copy(willTopicString = null)) }
        assertFailsWith<EncodeException> { encode(connectWithEverything.copy(passwordValue = null)) }
    }
}

package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.LengthPrefixedListEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt5.controlpacket.properties.MqttProperty
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

/**
 * Codec for the MQTT 5.0 [ControlPacketV5.UnsubAck] control packet.
 *
 * The packet body is framed by an MQTT variable-byte-integer remaining length
 * ([MqttRemainingLengthCodec]): `decode` reads the prefix itself, requires the full body buffered,
 * caps the buffer to the body, decodes fields in order, and resets the limit. It also enforces
 * that exactly the framed number of body bytes is consumed.
 *
 * Fields:
 *  - `packetId` — 2-byte unsigned short.
 *  - `properties` — a VBI byte count followed by the properties run.
 *  - `reasonCodeEntries` — [UnsubAckReasonCodeV5] list consuming the remaining body bytes.
 *
 * `encode` hands the framed-buffer assembly to [FramedEncoder.encode]; the body writer emits the
 * three fields in order.
 */
public object ControlPacketV5UnsubAckCodec {
    public fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.UnsubAck {
        val header = MqttFixedHeader(buffer.readUByte())
        // Saved before the prefix is read and restored in the outer finally, so the caller's limit
        // comes back even when decoding throws.
        val originalLimit = buffer.limit()
        val bodyLength = MqttRemainingLengthCodec.decode(buffer, context)
        // Checked before applyBound so a short buffer fails here. For example, a prefix of 10 with
        // 6 bytes left throws instead of capping the buffer past its data.
        if (bodyLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                fieldPath = "UnsubAck.@FramedBy",
                byteOffset = buffer.position(),
                expected = "a fully-buffered $bodyLength-byte framed body",
                actual = "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, bodyLength)
        val bodyStart = buffer.position()
        val bodyBound = bodyStart + bodyLength.toInt()
        try {
            val packetId = buffer.readUShort()
            var propertiesList: List<MqttProperty>
            // This is the body cap. It is restored after the properties so the reason-code loop
            // runs to the end of the body, not to the end of the properties.
            val propertiesOuterLimit = buffer.limit()
            val nestedPropertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
            MqttRemainingLengthCodec.applyBound(buffer, nestedPropertiesLength)
            try {
                val properties = mutableListOf<MqttProperty>()
                // A zero properties length makes the limit equal the position, so the list stays
                // empty.
                while (buffer.position() < buffer.limit()) {
                    properties += MqttPropertyCodec.decode(buffer, context)
                }
                propertiesList = properties
            } finally {
                buffer.setLimit(propertiesOuterLimit)
            }
            val reasonCodeEntriesList = mutableListOf<UnsubAckReasonCodeV5>()
            // Reason codes carry no count of their own. They fill whatever body bytes remain after
            // the properties, and none remaining yields an empty list.
            while (buffer.position() < buffer.limit()) {
                reasonCodeEntriesList += UnsubAckReasonCodeV5Codec.decode(buffer, context)
            }
            // The loops only stop at the current limit. This confirms that limit was the framed
            // end and that header-relative consumption is exact.
            if (buffer.position() != bodyBound) {
                throw DecodeException(
                    fieldPath = "UnsubAck.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "body to consume $bodyLength bytes",
                    actual = "${buffer.position() - bodyStart} bytes",
                )
            }
            return ControlPacketV5.UnsubAck(
                header = header,
                packetId = packetId,
                properties = propertiesList,
                reasonCodeEntries = reasonCodeEntriesList,
            )
        } finally {
            buffer.setLimit(originalLimit)
        }
    }

    public fun encode(
        value: ControlPacketV5.UnsubAck,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { buf -> buf.writeUByte(value.header.raw) },
            writeBody = { buf ->
                buf.writeUShort(value.packetId)
                LengthPrefixedListEncoder.encode(
                    buffer = buf,
                    factory = BufferFactory.Default,
                    lengthCodec = MqttRemainingLengthCodec,
                    items = value.properties,
                    itemCodec = MqttPropertyCodec,
                    context = context,
                )
                for (item in value.reasonCodeEntries) {
                    // No count or length is written, because the decoder derives the entries from
                    // the remaining length.
                    UnsubAckReasonCodeV5Codec.encode(buf, item, context)
                }
            },
        )

    /**
     * Peeks the remaining-length prefix after the header byte and reports the total frame size
     * once the whole packet starting at [baseOffset] is available in [stream].
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the header byte and one prefix byte must be present before the prefix can be
        // peeked.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
                } catch (e: Throwable) {
                    // A truncated prefix means more data is needed.
                    when (e::class.simpleName) {
                        "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                        "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    }
                    throw e
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // Worked example: a 1-byte prefix holding 4 gives 1 + 1 + 4 = 6 bytes for the whole
            // frame.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            // Bytes before baseOffset are excluded, so the frame must fit in what follows it.
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

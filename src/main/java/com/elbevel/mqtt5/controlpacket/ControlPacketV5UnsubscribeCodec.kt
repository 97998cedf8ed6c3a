/*
 * Reads, writes and sizes MQTT 5 UNSUBSCRIBE frames. A stream reader can call peekFrameSize to
 * learn when a whole frame is buffered. decode then reads the header byte, the remaining-length
 * prefix, the packet id, a length-prefixed property run and topic filter entries up to the end of
 * the body. Limits it narrows are restored in finally blocks, even when decoding throws. encode
 * writes the same fields in the same order inside a frame built by FramedEncoder, and the object
 * keeps no state between calls.
 */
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
 * Codec for the MQTT 5.0 [ControlPacketV5.Unsubscribe] control packet.
 *
 * The body is MQTT remaining-length framed: `decode` reads the prefix itself, requires the full
 * body buffered, caps the buffer to the body, decodes fields in order, and resets the limit. It
 * also enforces that exactly the framed number of body bytes is consumed. `encode` hands the
 * framed-buffer assembly to [FramedEncoder.encode].
 *
 * Fields:
 *  - `packetId` — 2-byte unsigned short.
 *  - `properties` — a VBI byte count followed by the properties run.
 *  - `topicEntries` — [TopicFilterV5Entry] list consuming the remaining body bytes via a
 *    limit-bounded loop.
 */
public object ControlPacketV5UnsubscribeCodec {
    /**
     * Expects the buffer positioned at the fixed header byte; on success the position ends just
     * past the body.
     */
    public fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.Unsubscribe {
        val header = MqttFixedHeader(buffer.readUByte())
        // Saved before any narrowing so the outer finally can hand the caller back its full
        // buffer.
        val originalLimit = buffer.limit()
        val bodyLength = MqttRemainingLengthCodec.decode(buffer, context)
        // Rejects a partly buffered body up front: a 20-byte length with 12 bytes left throws
        // here, before any field is read.
        if (bodyLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                fieldPath = "Unsubscribe.@FramedBy",
                byteOffset = buffer.position(),
                expected = "a fully-buffered $bodyLength-byte framed body",
                actual = "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, bodyLength)
        val bodyStart = buffer.position()
        // Absolute end of the body, used at the end to check that the field decoders consumed
        // exactly bodyLength bytes.
        val bodyBound = bodyStart + bodyLength.toInt()
        try {
            val packetId = buffer.readUShort()
            var propertiesList: List<MqttProperty>
            // This is the body limit; the properties run narrows it further, so it must be put
            // back before the topic entries are read.
            val propertiesOuterLimit = buffer.limit()
            val nestedPropertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
            // From here the property loop stops at the end of the declared property bytes, and a
            // zero length yields an empty list.
            MqttRemainingLengthCodec.applyBound(buffer, nestedPropertiesLength)
            try {
                val properties = mutableListOf<MqttProperty>()
                while (buffer.position() < buffer.limit()) {
                    properties += MqttPropertyCodec.decode(buffer, context)
                }
                propertiesList = properties
            } finally {
                // Restoring in finally keeps a failed property decode from leaving the buffer
                // capped at the property run.
                buffer.setLimit(propertiesOuterLimit)
            }
            val topicEntriesList = mutableListOf<TopicFilterV5Entry>()
            // Topic entries carry no count of their own; they fill whatever body bytes follow the
            // properties.
            while (buffer.position() < buffer.limit()) {
                topicEntriesList += TopicFilterV5EntryCodec.decode(buffer, context)
            }
            // Catches a body whose decoders stopped short of, or ran past, the declared remaining
            // length.
            if (buffer.position() != bodyBound) {
                throw DecodeException(
                    fieldPath = "Unsubscribe.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "body to consume $bodyLength bytes",
                    actual = "${buffer.position() - bodyStart} bytes",
                )
            }
            return ControlPacketV5.Unsubscribe(
                header = header,
                packetId = packetId,
                properties = propertiesList,
                topicEntries = topicEntriesList,
            )
        } finally {
            buffer.setLimit(originalLimit)
        }
    }

    /**
     * The header byte is copied unchanged from value.header, and the remaining length is computed
     * by FramedEncoder.
     */
    public fun encode(
        value: ControlPacketV5.Unsubscribe,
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
                for (item in value.topicEntries) {
                    TopicFilterV5EntryCodec.encode(buf, item, context)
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
        // Fewer than two bytes cannot hold the header plus even a one-byte length prefix.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    // Decoding runs on a peeked copy, so the stream itself is not consumed.
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
                } catch (e: Throwable) {
                    // A truncated prefix means more data is needed.
                    when (e::class.simpleName) {
                        "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                        "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    }
                    // Exceptions other than the listed out-of-bounds types are treated as
                    // malformed input and passed on.
                    throw e
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // Worked example: a header byte, a one-byte prefix of 5 and a 5-byte body give 1 + 1 +
            // 5 = 7, so Complete(7) needs 7 bytes available past baseOffset.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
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

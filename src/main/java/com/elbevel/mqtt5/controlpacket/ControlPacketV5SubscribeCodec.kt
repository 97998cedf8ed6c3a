/*
 * Decodes and encodes an MQTT 5 SUBSCRIBE packet. The packet is one fixed-header byte, then a
 * remaining-length prefix, then a body of packet id, length-prefixed properties and subscription
 * entries. decode narrows the buffer limit to the framed body and again to the properties, and
 * restores each limit in a finally block. encode uses FramedEncoder to write the same layout with
 * the length prefix computed for it. peekFrameSize reports the packet's total size from a stream
 * without consuming bytes, or NeedsMoreData until the whole packet is there.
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
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

/**
 * Codec for [ControlPacketV5.Subscribe]: fixed header byte, then a body framed
 * by the remaining length holding the packet id, the length-prefixed
 * properties and the subscription entries.
 */
public object ControlPacketV5SubscribeCodec {
    public fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.Subscribe =
        run {
            val header = MqttFixedHeader(buffer.readUByte())
            // The caller's limit, put back once decoding finishes or fails.
            val framingOuterLimit = buffer.limit()
            val framingLength: Int = MqttRemainingLengthCodec.decode(buffer, context).toInt()
            run {
                // Fails early with the expected and available byte counts when the body is not
                // fully in the buffer.
                if (framingLength > buffer.remaining()) throw DecodeException(
                    fieldPath = "Subscribe.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "a fully-buffered ${framingLength.toUInt()}-byte framed body",
                    actual = "${buffer.remaining()} bytes available",
                )
                // Limits reading to the framed body, because the entry loop below runs until
                // buffer.limit().
                MqttRemainingLengthCodec.applyBound(buffer, framingLength.toUInt())
            }
            val framingStart = buffer.position()
            // The end position that decoding must reach exactly, checked after the entries are
            // read.
            val framingBound = framingStart + framingLength
            try {
                val packetId = buffer.readUShort()
                // The body's bound, which is put back once the properties are read.
                val propertiesOuterLimit = buffer.limit()
                val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
                run {
                    MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
                }
                val properties =
                    try {
                        buildList {
                            // Stops at the bound set for the properties. A properties length of
                            // zero yields an empty list.
                            while (buffer.position() < buffer.limit()) {
                                add(MqttPropertyCodec.decode(buffer, context))
                            }
                        }
                    } finally {
                        // Puts the body bound back even if a property fails, so the entries are
                        // decoded against the body's end.
                        buffer.setLimit(propertiesOuterLimit)
                    }
                val subscriptionEntries =
                    buildList {
                        while (buffer.position() < buffer.limit()) {
                            // Entries carry no count. Decoding continues while any body bytes
                            // remain after the properties.
                            add(SubscriptionV5EntryCodec.decode(buffer, context))
                        }
                    }
                // Decoding must end exactly at the body's end. For example, a framingLength of 12
                // starting at position 2 must finish at position 14.
                if (buffer.position() != framingBound) {
                    throw DecodeException(
                        fieldPath = "Subscribe.@FramedBy",
                        byteOffset = buffer.position(),
                        expected = "body to consume ${framingLength.toUInt()} bytes",
                        actual = "${buffer.position() - framingStart} bytes",
                    )
                }
                ControlPacketV5.Subscribe(
                    header,
                    packetId,
                    properties,
                    subscriptionEntries,
                )
            } finally {
                // Restores the caller's limit on both success and failure.
                buffer.setLimit(framingOuterLimit)
            }
        }

    /**
     * The body is written in the order decode reads it. FramedEncoder adds the header byte and the
     * remaining-length prefix around it.
     */
    public fun encode(
        value: ControlPacketV5.Subscribe,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { buffer -> buffer.writeUByte(value.header.raw) },
            writeBody = { buffer ->
                buffer.writeUShort(value.packetId)
                LengthPrefixedListEncoder.encode(
                    buffer,
                    BufferFactory.Default,
                    MqttRemainingLengthCodec,
                    value.properties,
                    MqttPropertyCodec,
                    context,
                )
                for (element in value.subscriptionEntries) {
                    // Entries are written back to back with no count. decode finds them by reading
                    // to the end of the body.
                    SubscriptionV5EntryCodec.encode(buffer, element, context)
                }
            },
        )

    /**
     * Peek the total packet size without consuming bytes.
     *
     * Reads the remaining length that follows the fixed-header byte via
     * [StreamProcessor.peekBuffer]. Returns [PeekResult.NeedsMoreData]
     * while the whole packet is not yet available.
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // Bytes available from baseOffset onward.
        val available = stream.available() - baseOffset
        // Needs at least the fixed-header byte and one length byte.
        if (available < 2) return PeekResult.NeedsMoreData
        // A window of up to 5 bytes right after the header byte. A null result means not enough
        // bytes are buffered yet.
        val peek =
            stream.peekBuffer(baseOffset + 1, 5)
                ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = peek.position()
            val framingLength: Int =
                try {
                    MqttRemainingLengthCodec.decode(peek, DecodeContext.empty).toInt()
                } catch (t: Throwable) {
                    // An underflow or index error here means the length prefix is cut off, so
                    // NeedsMoreData is returned. Any other error propagates.
                    when (t::class.simpleName) {
                        "BufferUnderflowException",
                        "ArrayIndexOutOfBoundsException",
                        "IndexOutOfBoundsException",
                            ->
                            return PeekResult.NeedsMoreData
                        else -> throw t
                    }
                }
            // The width of the prefix comes from how far the peek position moved.
            val framingPrefixWidth = peek.position() - framingPeekStart
            // For example, a remaining length of 100 fits a 1-byte prefix, so total is 1 + 1 + 100
            // = 102.
            val total = 1 + framingPrefixWidth + framingLength
            return if (available >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            // Frees the peek buffer on every exit path.
            if (peek is PlatformBuffer) peek.freeNativeMemory()
        }
    }
}

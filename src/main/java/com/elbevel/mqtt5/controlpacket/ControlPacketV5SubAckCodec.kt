/*
 * Decodes and encodes an MQTT 5 SUBACK packet. The packet is one fixed-header byte, then a
 * remaining-length prefix, then a body of packet id, length-prefixed properties and reason codes.
 * Decoding narrows the buffer limit to the framed body, and narrows it again for the properties.
 * Each limit is restored in a finally block, so the caller's buffer ends with its original limit
 * whether decoding succeeds or throws. peekFrameSize works out the packet's full size from a
 * stream without consuming it, so a reader can wait until decode has the whole packet to work
 * with.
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
 * Codec for [ControlPacketV5.SubAck]: fixed header byte, then a body framed
 * by the remaining length holding the packet id, the length-prefixed
 * properties and the reason codes.
 */
public object ControlPacketV5SubAckCodec {
    public fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.SubAck =
        run {
            val header = MqttFixedHeader(buffer.readUByte())
            // Saved before any narrowing so the finally block at the end can hand the caller back
            // its original limit.
            val framingOuterLimit = buffer.limit()
            val framingLength: Int = MqttRemainingLengthCodec.decode(buffer, context).toInt()
            run {
                // Checked before the bound is applied, so a body of 10 bytes with only 8 buffered
                // fails here with a DecodeException instead of partway through the body.
                if (framingLength > buffer.remaining()) throw DecodeException(
                    fieldPath = "SubAck.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "a fully-buffered ${framingLength.toUInt()}-byte framed body",
                    actual = "${buffer.remaining()} bytes available",
                )
                // The loops below stop at buffer.limit(), so this bound is what keeps them inside
                // the body.
                MqttRemainingLengthCodec.applyBound(buffer, framingLength.toUInt())
            }
            val framingStart = buffer.position()
            // The position at which body decoding must end, used by the consumed-length check
            // below.
            val framingBound = framingStart + framingLength
            try {
                val packetId = buffer.readUShort()
                // This is the body's bound. Restoring it after the properties lets the reason-code
                // loop run on to the end of the body.
                val propertiesOuterLimit = buffer.limit()
                val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
                run {
                    MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
                }
                val properties =
                    try {
                        buildList {
                            // A properties length of zero gives an empty list without calling the
                            // property codec.
                            while (buffer.position() < buffer.limit()) {
                                add(MqttPropertyCodec.decode(buffer, context))
                            }
                        }
                    } finally {
                        // Runs even when a property fails to decode, so the body bound is back in
                        // place before the exception leaves.
                        buffer.setLimit(propertiesOuterLimit)
                    }
                val reasonCodeEntries =
                    buildList {
                        // Reason codes have no count of their own. Every byte between the
                        // properties and the body's end is read as reason codes, and none are read
                        // if nothing is left.
                        while (buffer.position() < buffer.limit()) {
                            add(SubAckReasonCodeV5Codec.decode(buffer, context))
                        }
                    }
                // Decoding must end exactly at framingStart + framingLength. For example, a body
                // of 7 bytes starting at position 3 must leave the position at 10.
                if (buffer.position() != framingBound) {
                    throw DecodeException(
                        fieldPath = "SubAck.@FramedBy",
                        byteOffset = buffer.position(),
                        expected = "body to consume ${framingLength.toUInt()} bytes",
                        actual = "${buffer.position() - framingStart} bytes",
                    )
                }
                ControlPacketV5.SubAck(
                    header,
                    packetId,
                    properties,
                    reasonCodeEntries,
                )
            } finally {
                // Lets the caller go on reading whatever follows this packet in the same buffer.
                buffer.setLimit(framingOuterLimit)
            }
        }

    /**
     * FramedEncoder writes the one header byte, the remaining-length prefix and the body from
     * writeBody. The body is written in the same order decode reads it.
     */
    public fun encode(
        value: ControlPacketV5.SubAck,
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
                for (element in value.reasonCodeEntries) {
                    // Written back to back with no count, which matches decode reading reason
                    // codes up to the body's end.
                    SubAckReasonCodeV5Codec.encode(buffer, element, context)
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
        // Counted from baseOffset, so packets earlier in the stream are not included.
        val available = stream.available() - baseOffset
        // At least the header byte and one length byte must be present before anything can be
        // peeked.
        if (available < 2) return PeekResult.NeedsMoreData
        // Looks at a window of up to 5 bytes starting just after the fixed-header byte. A null
        // result means those bytes are not available yet.
        val peek =
            stream.peekBuffer(baseOffset + 1, 5)
                ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = peek.position()
            val framingLength: Int =
                try {
                    MqttRemainingLengthCodec.decode(peek, DecodeContext.empty).toInt()
                } catch (t: Throwable) {
                    // A length prefix that is cut off raises an underflow or index error. That is
                    // reported as NeedsMoreData, and any other error is rethrown. Matching by
                    // simple name catches these types from whichever package throws them.
                    when (t::class.simpleName) {
                        "BufferUnderflowException",
                        "ArrayIndexOutOfBoundsException",
                        "IndexOutOfBoundsException",
                            ->
                            return PeekResult.NeedsMoreData
                        else -> throw t
                    }
                }
            // The width of the length prefix is how far decoding moved the peek position.
            val framingPrefixWidth = peek.position() - framingPeekStart
            // For example, a remaining length of 200 takes a 2-byte prefix, so total is 1 + 2 +
            // 200 = 203.
            val total = 1 + framingPrefixWidth + framingLength
            return if (available >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            // Releases the peek buffer on every path, including the early returns and rethrows
            // above.
            if (peek is PlatformBuffer) peek.freeNativeMemory()
        }
    }
}

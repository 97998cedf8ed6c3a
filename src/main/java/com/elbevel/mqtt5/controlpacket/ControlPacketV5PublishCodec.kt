/*
 * Encodes and decodes MQTT 5 PUBLISH frames. Each frame is a one-byte fixed header, a
 * variable-length remaining-length prefix, a two-byte length-prefixed UTF-8 topic, an optional
 * packet identifier, a length-prefixed property list, and a payload handled by the caller-supplied
 * codec. decode narrows the buffer's limit to the frame body and restores the caller's limit in a
 * finally block. partial decodes everything but the payload and leaves the limit narrowed. The
 * returned Partial holds that state until complete decodes the payload and restores the limit.
 * peekFrameSize reports how many stream bytes a whole frame occupies without consuming them.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.Decoder
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.LengthPrefixedListEncoder
import com.elbevel.buffer.codec.Payload
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt5.controlpacket.properties.MqttProperty
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

/**
 * Codec for [ControlPacketV5.Publish].
 */
class ControlPacketV5PublishCodec<P : Payload>(
    private val payloadCodec: Codec<P>,
) {
    /**
     * The raw fixed-header byte is written through writeHeader with headerSize 1. The body lambda
     * writes the variable header and payload, and FramedEncoder frames them using
     * MqttRemainingLengthCodec for the length.
     */
    fun encode(
        value: ControlPacketV5.Publish<P>,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, headerSize = 1, writeHeader = { buf ->
            buf.writeUByte(value.header.raw)
        }) { buf ->
            // Reserve two bytes for the topic length prefix, write the UTF-8 body, then backfill the prefix.
            val topicNameSizePosition = buf.position()
            buf.position(topicNameSizePosition + 2)
            val topicNameBodyStart = buf.position()
            buf.writeString(value.topicName, Charset.UTF8)
            val topicNameEndPosition = buf.position()
            // This counts encoded UTF-8 bytes, not characters: the topic "é/a" gives 4 bytes,
            // because "é" takes two.
            val topicNameByteCount = topicNameEndPosition - topicNameBodyStart
            if (topicNameByteCount > 65535) {
                throw EncodeException(
                    "Publish.topicName",
                    "UTF-8 byte length $topicNameByteCount exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                )
            }
            // Jump back to the two reserved bytes now that the real byte count is known.
            buf.position(topicNameSizePosition)
            val topicNamePrefix = topicNameByteCount.toUInt()
            // The prefix is big-endian: a 300-byte topic (0x12C) writes 0x01 then 0x2C.
            buf.writeUByte(((topicNamePrefix shr 8) and 0xffu).toUByte())
            buf.writeUByte((topicNamePrefix and 0xffu).toUByte())
            // Return to the end of the topic so the following fields are appended after it rather
            // than over it.
            buf.position(topicNameEndPosition)
            // The header flag alone decides whether a packet id is written. A packetId supplied
            // while the flag is clear is not written, and a null one while it is set fails.
            if (value.header.publishHasPacketIdentifier) {
                val packetIdValue =
                    value.packetId ?: throw EncodeException(
                        "Publish.packetId",
                        "@When(\"header.publishHasPacketIdentifier\") predicate is true but field is null",
                    )
                buf.writeUShort(packetIdValue)
            }
            // v5 properties list.
            LengthPrefixedListEncoder.encode(
                buf,
                BufferFactory.Default,
                MqttRemainingLengthCodec,
                value.properties,
                MqttPropertyCodec,
                context,
            )
            // The payload carries no prefix of its own; on decode its end is the frame bound.
            payloadCodec.encode(buf, value.payload, context)
        }

    /**
     * Reads one frame from the current position. The whole body must already be in the buffer, and
     * on success the position ends exactly at the frame's end.
     */
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.Publish<P> {
        val header = MqttFixedHeader(buffer.readUByte())
        // Saved so the caller's limit can be put back after the body has been bounded.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // A failed check throws the DecodeException built in the lambda, not require's own
        // IllegalArgumentException.
        require(framingLength.toInt() <= buffer.remaining()) {
            throw DecodeException(
                fieldPath = "Publish.@FramedBy",
                byteOffset = buffer.position(),
                expected = "a fully-buffered $framingLength-byte framed body",
                actual = "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // The absolute position where the body must end: a body starting at 3 with length 20 must
        // end at 23.
        val framingBound = framingStart + framingLength.toInt()
        try {
        val topicNameLength =
            run {
                // The topic length is big-endian: bytes 0x00 0x05 mean 5.
                val b0 = buffer.readUByte().toInt()
                val b1 = buffer.readUByte().toInt()
                (b0 shl 8) or b1
            }
        require(topicNameLength.toUInt() <= Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                fieldPath = "Publish.topicName",
                byteOffset = -1,
                expected = "length prefix <= \${Int.MAX_VALUE}",
                actual = topicNameLength.toUInt().toString(),
            )
        }
        val topicName =
            buffer.readString(
                topicNameLength,
                Charset.UTF8,
            )
        // Mirrors encode: the packet id is present only when the header flag says so.
        val packetId = if (header.publishHasPacketIdentifier) buffer.readUShort() else null
        // v5 properties list (vbi totalBytes + entries).
        val properties = run {
            // This limit is the frame bound, so restoring it afterwards reopens the rest of the
            // frame for the payload.
            val outerLimit = buffer.limit()
            val listLength = MqttRemainingLengthCodec.decode(buffer, context)
            MqttRemainingLengthCodec.applyBound(buffer, listLength)
            try {
                val ps = ArrayList<MqttProperty>()
                // Properties are decoded until the list's own bound is reached; a list length of
                // zero gives an empty list.
                while (buffer.position() < buffer.limit()) {
                    ps.add(MqttPropertyCodec.decode(buffer, context))
                }
                ps
            } finally {
                buffer.setLimit(outerLimit)
            }
        }
        val payload = payloadCodec.decode(buffer, context)
        // The payload must end exactly at the frame bound. For a 20-byte body where parsing stops
        // 18 bytes in, the error reports 18 bytes.
        require(buffer.position() == framingBound) {
            throw DecodeException(
                fieldPath = "Publish.@FramedBy",
                byteOffset = buffer.position(),
                expected = "body to consume $framingLength bytes",
                actual = "${buffer.position() - framingStart} bytes",
            )
        }
        return ControlPacketV5.Publish<P>(header, topicName, packetId, properties, payload)
        } finally {
            // Runs on success and on every failure, so the caller never keeps the narrowed limit.
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * View of an MQTT 5 PUBLISH frame: headers + property list
     * are decoded eagerly, payload is deferred. Call
     * [complete] to decode the payload from the original ReadBuffer.
     */
    class Partial<P : Payload>(
        val header: MqttFixedHeader,
        val topicName: String,
        val packetId: UShort?,
        val properties: List<MqttProperty>,
        private val outerLimit: Int,
        private val buffer: ReadBuffer,
        private val context: DecodeContext,
    ) {
        /**
         * Decode the payload from the source buffer. After
         * this returns, the source buffer's `limit` has been restored
         * to its outer value.
         */
        fun complete(payloadCodec: Decoder<P>): ControlPacketV5.Publish<P> {
            try {
                // Decoding starts at the buffer's current position, so any read from the buffer
                // between partial and complete shifts where the payload is taken from.
                val payload = payloadCodec.decode(buffer, context)
                return ControlPacketV5.Publish<P>(header, topicName, packetId, properties, payload)
            } finally {
                buffer.setLimit(outerLimit)
            }
        }
    }

    /**
     * Peeks the size of the PUBLISH frame starting at [baseOffset].
     *
     * Returns [PeekResult.NeedsMoreData] if [stream] doesn't yet hold enough bytes to know
     * the frame boundary or the whole frame; otherwise [PeekResult.Complete] with the total frame size.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the header byte and one length byte must be available before the length can be
        // examined.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        // Peeks the bytes after the header byte without consuming the stream; a null peek means
        // too few are available.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
                } catch (e: Throwable) {
                    // A truncated length prefix means more bytes are needed.
                    when (e::class.simpleName) {
                        "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                        "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        else -> throw e
                    }
                }
            // The prefix width is how far decoding advanced in the peek buffer.
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // A remaining length of 200 uses a 2-byte prefix, so the total is 1 + 2 + 200 = 203.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            // The frame counts as complete only when every one of its bytes is already in the
            // stream past baseOffset.
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }

    companion object {
        /**
         * Decode the fixed header + topic prefix + packet id + property
         * list, returning a [Partial] view of the frame without invoking
         * the payload codec.
         */
        fun <P : Payload> partial(
            buffer: ReadBuffer,
            context: DecodeContext,
        ): Partial<P> {
            val header = MqttFixedHeader(buffer.readUByte())
            // Handed to the Partial, which restores it when complete finishes.
            val framingOuterLimit = buffer.limit()
            val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
            require(framingLength.toInt() <= buffer.remaining()) {
                throw DecodeException(
                    fieldPath = "Publish.@FramedBy",
                    byteOffset = buffer.position(),
                    expected = "a fully-buffered $framingLength-byte framed body",
                    actual = "${buffer.remaining()} bytes available",
                )
            }
            // From here the limit is the frame bound, and it stays so after a successful return.
            MqttRemainingLengthCodec.applyBound(buffer, framingLength)
            // A failure before the Partial is returned restores the caller's limit at once.
            try {
            val topicNameLength =
                run {
                    val b0 = buffer.readUByte().toInt()
                    val b1 = buffer.readUByte().toInt()
                    (b0 shl 8) or b1
                }
            require(topicNameLength.toUInt() <= Int.MAX_VALUE.toUInt()) {
                throw DecodeException(
                    fieldPath = "Publish.topicName",
                    byteOffset = -1,
                    expected = "length prefix <= \${Int.MAX_VALUE}",
                    actual = topicNameLength.toUInt().toString(),
                )
            }
            val topicName =
                buffer.readString(
                    topicNameLength,
                    Charset.UTF8,
                )
            // As in decode, the packet id is read only when the header flag is set.
            val packetId = if (header.publishHasPacketIdentifier) buffer.readUShort() else null
            val properties = run {
                // Restoring this limit after the list leaves the buffer bounded to the frame for
                // the later payload decode.
                val outerLimit = buffer.limit()
                val listLength = MqttRemainingLengthCodec.decode(buffer, context)
                MqttRemainingLengthCodec.applyBound(buffer, listLength)
                try {
                    val ps = ArrayList<MqttProperty>()
                    while (buffer.position() < buffer.limit()) {
                        ps.add(MqttPropertyCodec.decode(buffer, context))
                    }
                    ps
                } finally {
                    buffer.setLimit(outerLimit)
                }
            }
            // The limit is left at the frame bound and restored only by Partial.complete. A caller
            // that drops the Partial without completing it keeps the narrowed limit.
            return Partial(header, topicName, packetId, properties, framingOuterLimit, buffer, context)
            } catch (e: Throwable) {
                // A catch is used rather than finally because a successful return must keep the
                // limit narrowed.
                buffer.setLimit(framingOuterLimit)
                throw e
            }
        }
    }
}

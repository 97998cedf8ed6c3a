/*
 * Decodes, encodes and sizes MQTT 5 PUBREL packets held in byte buffers. Decoding reads the
 * one-byte fixed header and a remaining-length prefix. It then narrows the buffer's limit to that
 * body, so the packet id, the optional reason code and the optional property list cannot read past
 * it, and finally blocks restore each saved limit. Encoding hands the header and body writers to
 * FramedEncoder, which supplies the length prefix. peekFrameSize lets a stream reader learn a
 * frame's full byte count before it calls decode.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.LengthPrefixedListEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt5.controlpacket.properties.MqttProperty
import com.elbevel.mqtt5.controlpacket.properties.MqttPropertyCodec

public object ControlPacketV5PubRelCodec {
    public fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.PubRel {
        val header = MqttFixedHeader(buffer.readUByte())
        // Saved so that the caller's limit comes back after applyBound narrows the buffer to this
        // packet's body.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context).toInt()
        // The whole declared body must already be buffered; a length of 4 with only 3 bytes
        // remaining throws here.
        if (framingLength > buffer.remaining()) {
            throw DecodeException(
                "PubRel.@FramedBy",
                buffer.position(),
                "a fully-buffered ${framingLength.toUInt()}-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength.toUInt())
        val framingStart = buffer.position()
        try {
            val packetId = buffer.readUShort()
        // The reason code and properties are present only if bytes remain inside the bounded body.
        // A 2-byte body gives null for both, and a 3-byte body gives a reason code with null
        // properties.
        val reasonCode = if (buffer.remaining() >= 1) {
            buffer.readUByte()
        } else {
            null
        }
        val properties = if (buffer.remaining() >= 1) {
            // ControlPacketV5.PubRel.properties
            val propertiesOuterLimit = buffer.limit()
            // The property section carries its own remaining-length prefix, which becomes a
            // second, inner limit nested inside the body bound.
            val propertiesLength = MqttRemainingLengthCodec.decode(buffer, context)
            MqttRemainingLengthCodec.applyBound(buffer, propertiesLength)
            try {
                buildList<MqttProperty> {
                    // Reads properties until the inner limit is reached, so a property length of
                    // zero yields an empty list rather than null.
                    while (buffer.position() < buffer.limit()) {
                        add(MqttPropertyCodec.decode(buffer, context))
                    }
                }
            } finally {
                // Puts the body limit back, so the consumed check below measures against the whole
                // frame again.
                buffer.setLimit(propertiesOuterLimit)
            }
        } else {
            null
        }
            val consumed = buffer.position() - framingStart
            // The fields must fill the declared length exactly; any trailing bytes left unread
            // inside the body are rejected.
            if (consumed != framingLength) {
                throw DecodeException(
                    "PubRel.@FramedBy",
                    buffer.position(),
                    "body to consume ${framingLength.toUInt()} bytes",
                    "$consumed bytes",
                )
            }
            // The outer finally still restores the caller's limit after this return.
            return ControlPacketV5.PubRel(header, packetId, reasonCode, properties)
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }

    public fun encode(
        value: ControlPacketV5.PubRel,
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
            if (value.reasonCode != null) {
                // The reason code is written only when present, which mirrors the decoder's
                // remaining-bytes test.
                buf.writeUByte(value.reasonCode)
            }
            if (value.properties != null) {
                val propertiesValue =
                    value.properties
                        ?: throw EncodeException(
                            "PubRel.properties",
                            "@When(\"remaining >= 1\") predicate is true but field is null",
                        )
                // Writes a remaining-length prefix followed by each property through
                // MqttPropertyCodec, matching the inner bound that decode reads.
                LengthPrefixedListEncoder.encode(
                    factory = BufferFactory.Default,
                    buffer = buf,
                    lengthCodec = MqttRemainingLengthCodec,
                    items = propertiesValue,
                    itemCodec = MqttPropertyCodec,
                    context = context,
                )
            }
            },
        )

    /**
     * Frame-length peek for a stream of [ControlPacketV5.PubRel] frames.
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the fixed-header byte and one length byte must be available past baseOffset
        // before the peek is attempted.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength: Int =
                try {
                    // The length prefix is read from the byte that follows the fixed header.
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty).toInt()
                } catch (e: Throwable) {
                    // A truncated length prefix surfaces as one of these index or underflow
                    // exceptions, matched by class name, and is treated as a need for more data;
                    // any other error propagates.
                    if (e::class.simpleName in
                        listOf(
                            "ArrayIndexOutOfBoundsException",
                            "IndexOutOfBoundsException",
                            "BufferUnderflowException",
                        )
                    ) {
                        return PeekResult.NeedsMoreData
                    }
                    throw e
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For example, a body length of 2 that is encoded in one prefix byte gives a total of
            // 1 + 1 + 2 = 4 bytes.
            val total = 1 + framingPrefixWidth + framingLength
            return if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}

/*
 * Decodes, encodes and measures MQTT 5 DISCONNECT frames, whose body may hold an optional reason
 * code followed by an optional length-prefixed property list. decode decides whether each optional
 * part is present from how many body bytes remain after the remaining-length prefix. It bounds its
 * reads with nested buffer limits, and finally blocks restore those limits on every exit. encode
 * writes only the parts that are non-null. peekFrameSize reports whether a whole frame is buffered
 * without consuming the stream.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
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

object ControlPacketV5DisconnectCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.Disconnect {
        // framingPrior saves the caller's limit before the body bound narrows it.
        val header = MqttFixedHeader(buffer.readUByte())
        val framingPrior = buffer.limit()
        val framingLength =
            MqttRemainingLengthCodec.decode(
                buffer,
                context,
            )
        // A declared body longer than the buffered bytes is rejected up front, before the limit is
        // narrowed.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "Disconnect.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        val framingBound = framingStart + framingLength.toInt()
        try {
            // Reason code and properties are both optional and present only while bytes remain
            val reasonCode = if (buffer.remaining() >= 1) buffer.readUByte() else null
            val properties =
                if (buffer.remaining() >= 1) {
                    val propertiesPrior = buffer.limit()
                    val propertiesByteLength =
                        MqttRemainingLengthCodec.decode(
                            buffer,
                            context,
                        )
                    MqttRemainingLengthCodec.applyBound(buffer, propertiesByteLength)
                    val propertiesValue = mutableListOf<MqttProperty>()
                    try {
                        // Each property is decoded until the property bound is reached, so a zero
                        // property length yields an empty, non-null list.
                        while (buffer.position() < buffer.limit()) {
                            propertiesValue.add(
                                MqttPropertyCodec.decode(
                                    buffer,
                                    context,
                                ),
                            )
                        }
                    } finally {
                        // Returns the limit to the body bound even when a property fails to
                        // decode, so the position check below runs against the body.
                        buffer.setLimit(propertiesPrior)
                    }
                    propertiesValue
                } else {
                    null
                }
            // The reason code and the property block together must fill the body exactly; leftover
            // or missing bytes raise a DecodeException.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "Disconnect.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            return ControlPacketV5.Disconnect(
                header = header,
                reasonCode = reasonCode,
                properties = properties,
            )
        } finally {
            // Puts back the caller's limit whether decoding succeeds or throws.
            buffer.setLimit(framingPrior)
        }
    }

    /**
     * The header lambda writes the fixed-header byte and the body lambda writes the optional
     * parts, each only when it is non-null.
     */
    fun encode(
        value: ControlPacketV5.Disconnect,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory,
            MqttRemainingLengthCodec,
            context,
            1,
            { buffer: PlatformBuffer ->
                buffer.writeUByte(value.header.raw)
            },
        ) { buffer: WriteBuffer ->
            if (value.reasonCode != null) {
                buffer.writeUByte(value.reasonCode)
            }
            if (value.properties != null) {
                val propertiesValue =
                    value.properties
                        ?: throw EncodeException(
                            "Disconnect.properties",
                            "@When(\"remaining >= 1\") predicate is true but field is null",
                        )
                // Writes the properties with their own remaining-length prefix, which decode reads
                // back under a nested bound.
                LengthPrefixedListEncoder.encode(
                    buffer,
                    BufferFactory.Default,
                    MqttRemainingLengthCodec,
                    propertiesValue,
                    MqttPropertyCodec,
                    context,
                )
            }
        }

    /**
     * Measures the full frame length, header byte included, from the remaining-length prefix that
     * follows the header byte, without consuming the stream.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // Two bytes are the minimum: the header byte and at least one length byte.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        val framingPeek =
            stream.peekBuffer(
                baseOffset + 1,
                5,
            ) ?: return PeekResult.NeedsMoreData
        // The try/finally frees the peek buffer's native memory whether the method returns or
        // throws.
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
                } catch (e: Throwable) {
                    // A prefix truncated at the end of the peeked bytes throws one of these
                    // exceptions and is treated as incomplete input; other exceptions are
                    // rethrown.
                    when (e::class.simpleName) {
                        "BufferUnderflowException",
                        "ArrayIndexOutOfBoundsException",
                        "IndexOutOfBoundsException",
                        -> return PeekResult.NeedsMoreData
                        else -> throw e
                    }
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For a one-byte prefix that encodes 0, an empty DISCONNECT, total is 1 + 1 + 0 = 2.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)
                ?.freeNativeMemory()
        }
    }
}

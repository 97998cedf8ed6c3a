/*
 * Decodes, encodes and measures MQTT 5 CONNACK frames: a fixed-header byte, a remaining-length
 * prefix, then a body holding the acknowledge flags, the connect reason code and a length-prefixed
 * property list. decode narrows the read buffer's limit first to the framed body and then to the
 * property block, and restores each limit in a finally block so the caller's limit survives
 * errors. encode builds the same layout through FramedEncoder. peekFrameSize checks whether a
 * whole frame is buffered in a stream without consuming it.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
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

object ControlPacketV5ConnAckCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV5.ConnAck {
        // The header byte is read before the length prefix, and framingPrior keeps the caller's
        // limit so the outer finally can put it back.
        val header = MqttFixedHeader(buffer.readUByte())
        val framingPrior = buffer.limit()
        val framingLength =
            MqttRemainingLengthCodec.decode(
                buffer,
                context,
            )
        // The declared body length is checked against the buffered bytes before any bound is
        // applied, so a partial frame fails with a DecodeException that reports both sizes instead
        // of reading past the data.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "ConnAck.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // Absolute position where the body must end; the trailing check below compares against it.
        val framingBound = framingStart + framingLength.toInt()
        try {
            // Both one-byte fields are read together as a short in the buffer's byte order
            val flagsAndReasonCode = buffer.readShort().toInt() and 0xFFFF
            val acknowledgeFlags: UByte
            val connectReasonCode: UByte
            // Either branch takes the first byte on the wire as the flags: for wire bytes 01 86,
            // big-endian reads 0x0186 and takes the high byte 0x01, while little-endian reads
            // 0x8601 and takes the low byte 0x01.
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                acknowledgeFlags = ((flagsAndReasonCode ushr 8) and 0xFF).toUByte()
                connectReasonCode = (flagsAndReasonCode and 0xFF).toUByte()
            } else {
                acknowledgeFlags = (flagsAndReasonCode and 0xFF).toUByte()
                connectReasonCode = ((flagsAndReasonCode ushr 8) and 0xFF).toUByte()
            }
            val propertiesPrior = buffer.limit()
            val propertiesByteLength =
                MqttRemainingLengthCodec.decode(
                    buffer,
                    context,
                )
            MqttRemainingLengthCodec.applyBound(buffer, propertiesByteLength)
            val propertiesValue = mutableListOf<MqttProperty>()
            try {
                // Properties are decoded until the property bound is reached, so a property length
                // of zero gives an empty list.
                while (buffer.position() < buffer.limit()) {
                    propertiesValue.add(
                        MqttPropertyCodec.decode(
                            buffer,
                            context,
                        ),
                    )
                }
            } finally {
                // Restoring the outer limit here lets the trailing check and any later reads see
                // the body bound again, even if a property fails to decode.
                buffer.setLimit(propertiesPrior)
            }
            // Any bytes left in the body after the property block, or any shortfall against it,
            // make the frame invalid.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "ConnAck.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            return ControlPacketV5.ConnAck(
                header = header,
                acknowledgeFlags = acknowledgeFlags,
                connectReasonCode = connectReasonCode,
                properties = propertiesValue,
            )
        } finally {
            // Restores the caller's original limit on success and on every thrown DecodeException.
            buffer.setLimit(framingPrior)
        }
    }

    /**
     * The first lambda writes the single fixed-header byte and the trailing lambda writes the
     * body, with MqttRemainingLengthCodec as the framing codec, which matches the prefix that
     * decode reads after the header byte.
     */
    fun encode(
        value: ControlPacketV5.ConnAck,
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
            // Both one-byte fields are written together as a short in the buffer's byte order
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                buffer.writeShort(
                    (
                        ((value.acknowledgeFlags.toInt() and 0xFF) shl 8) or
                            (value.connectReasonCode.toInt() and 0xFF)
                    ).toShort(),
                )
            } else {
                buffer.writeShort(
                    (
                        (value.acknowledgeFlags.toInt() and 0xFF) or
                            ((value.connectReasonCode.toInt() and 0xFF) shl 8)
                    ).toShort(),
                )
            }
            // The property list follows the two one-byte fields with its own remaining-length
            // prefix, which mirrors the nested bound in decode.
            LengthPrefixedListEncoder.encode(
                buffer,
                BufferFactory.Default,
                MqttRemainingLengthCodec,
                value.properties,
                MqttPropertyCodec,
                context,
            )
        }

    /**
     * Returns Complete with the whole frame size, header byte included, once that many bytes are
     * available past baseOffset; otherwise it returns NeedsMoreData. The stream is only peeked,
     * never consumed.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the header byte and one length byte are needed before the prefix can be
        // decoded.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        val framingPeek =
            stream.peekBuffer(
                baseOffset + 1,
                5,
            ) ?: return PeekResult.NeedsMoreData
        // The try/finally frees the peek buffer's native memory on every exit, including the early
        // returns and the rethrow inside.
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.empty)
                } catch (e: Throwable) {
                    // A prefix cut off by the end of the peeked bytes surfaces as one of these
                    // index or underflow exceptions and means more data is needed; any other
                    // failure propagates.
                    when (e::class.simpleName) {
                        "BufferUnderflowException",
                        "ArrayIndexOutOfBoundsException",
                        "IndexOutOfBoundsException",
                        -> return PeekResult.NeedsMoreData
                        else -> throw e
                    }
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For a prefix two bytes wide that encodes 130, total is 1 + 2 + 130 = 133.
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

package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.WireSize

/**
 * The MQTT variable byte integer: 7 bits a byte, least significant group first, the high bit set
 * on every byte but the last, in 1 to 4 bytes.
 */
object MqttRemainingLengthCodec : Codec<UInt> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): UInt {
        val start = buffer.position()
        var value = 0u
        for (index in 0 until 4) {
            val byte = buffer.readUByte().toUInt()
            value = value or ((byte and 0x7Fu) shl (7 * index))
            if (byte and 0x80u == 0u) return value
        }
        // A fourth byte that still has its continuation bit set would need a fifth.
        throw DecodeException("MqttRemainingLength", start, "at most 4 bytes", "a continuation bit on byte 4")
    }

    override fun encode(buffer: WriteBuffer, value: UInt, context: EncodeContext) {
        var rest = value
        do {
            val byte = rest and 0x7Fu
            rest = rest shr 7
            buffer.writeUByte((if (rest > 0u) byte or 0x80u else byte).toUByte())
        } while (rest > 0u)
    }

    override fun wireSize(value: UInt, context: EncodeContext): WireSize.Exact =
        WireSize.Exact(
            when {
                value < 128u -> 1
                value < 16_384u -> 2
                value < 2_097_152u -> 3
                else -> 4
            },
        )

    /** Bounds [buffer] to the next [length] bytes. */
    fun applyBound(buffer: ReadBuffer, length: UInt) {
        buffer.setLimit(buffer.position() + length.toInt())
    }
}

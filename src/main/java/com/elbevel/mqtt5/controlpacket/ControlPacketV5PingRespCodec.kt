package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

/** Codec for [ControlPacketV5.PingResp]: the fixed header byte and a zero remaining length. */
object ControlPacketV5PingRespCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): ControlPacketV5.PingResp {
        val header = MqttFixedHeader(buffer.readUByte())
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // The packet has no body, so any other remaining length is malformed.
        if (framingLength != 0u) {
            throw DecodeException("PingResp.@FramedBy", buffer.position(), "body to consume 0 bytes", "$framingLength bytes")
        }
        return ControlPacketV5.PingResp(header)
    }

    fun encode(value: ControlPacketV5.PingResp, context: EncodeContext, factory: BufferFactory): ReadBuffer =
        FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1, { it.writeUByte(value.header.raw) }) {}

    /** The frame has PINGREQ's layout: the header byte and a zero remaining length. */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult =
        ControlPacketV5PingReqCodec.peekFrameSize(stream, baseOffset)
}

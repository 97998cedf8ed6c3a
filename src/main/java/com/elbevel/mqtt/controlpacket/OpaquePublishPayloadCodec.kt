package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.WireSize

/** Takes every byte up to the buffer's limit, which the caller sets at the payload's end. */
object OpaquePublishPayloadCodec : Codec<OpaquePublishPayload> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext) =
        OpaquePublishPayload(ByteArray(buffer.remaining()) { buffer.readByte() })

    override fun encode(buffer: WriteBuffer, value: OpaquePublishPayload, context: EncodeContext) =
        value.bytes.forEach(buffer::writeByte)

    override fun wireSize(value: OpaquePublishPayload, context: EncodeContext) = WireSize.Exact(value.bytes.size)
}

/*
 * Reads and writes an UNSUBACK reason code as one raw byte.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext

object UnsubAckReasonCodeV5Codec {
    /**
     * Any byte value is accepted unchanged.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext) = UnsubAckReasonCodeV5(buffer.readUByte())

    fun encode(buffer: WriteBuffer, value: UnsubAckReasonCodeV5, context: EncodeContext) = buffer.writeUByte(value.raw)
}

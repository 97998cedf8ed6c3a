/*
 * Reads and writes a SUBACK reason code as one raw byte.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext

object SubAckReasonCodeV5Codec {
    /**
     * Any byte value is accepted unchanged.
     */
    fun decode(buffer: ReadBuffer, context: DecodeContext) = SubAckReasonCodeV5(buffer.readUByte())

    fun encode(buffer: WriteBuffer, value: SubAckReasonCodeV5, context: EncodeContext) = buffer.writeUByte(value.raw)
}

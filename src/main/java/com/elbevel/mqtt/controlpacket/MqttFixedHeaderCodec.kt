/*
 * Reads one byte as the fixed header and leaves the remaining length for the caller.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext

object MqttFixedHeaderCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): MqttFixedHeader = MqttFixedHeader(buffer.readUByte())
}

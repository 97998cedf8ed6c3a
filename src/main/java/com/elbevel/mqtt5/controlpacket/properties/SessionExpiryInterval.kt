/*
 * Holds an identifier, defaulting to 17 like @PacketType, and an unsigned 32-bit seconds value,
 * with a constructor that takes only seconds.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(17)
data class SessionExpiryInterval(
    val id: PropertyId = PropertyId(17u),
    val seconds: UInt,
) : MqttProperty {
    constructor(seconds: UInt) : this(PropertyId(17u), seconds)
}

/*
 * Carries a property identifier, defaulting to 19 like @PacketType, and an unsigned 16-bit seconds
 * value; the one-argument constructor fills in the default.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(19)
data class ServerKeepAlive(
    val id: PropertyId = PropertyId(19u),
    val seconds: UShort,
) : MqttProperty {
    constructor(seconds: UShort) : this(PropertyId(19u), seconds)
}

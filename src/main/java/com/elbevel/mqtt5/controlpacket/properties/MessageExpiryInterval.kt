/*
 * Holds a count of seconds tagged with a property id that defaults to 0x02. The secondary
 * constructor fills in that same id.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(0x02)
data class MessageExpiryInterval(
    val id: PropertyId = PropertyId(0x02u),
    val seconds: UInt,
) : MqttProperty {
    constructor(seconds: UInt) : this(PropertyId(0x02u), seconds)
}

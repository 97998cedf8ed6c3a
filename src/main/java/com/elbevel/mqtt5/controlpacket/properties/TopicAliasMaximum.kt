package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Topic Alias Maximum: the highest Topic Alias the sender accepts. */
@PacketType(34)
@ProtocolMessage
data class TopicAliasMaximum(
    val id: PropertyId = PropertyId(34u),
    val max: UShort,
) : MqttProperty

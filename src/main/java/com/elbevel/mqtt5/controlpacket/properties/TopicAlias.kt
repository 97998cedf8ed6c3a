package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Topic Alias: a number standing for the topic name. */
@PacketType(35)
@ProtocolMessage
data class TopicAlias(
    val id: PropertyId = PropertyId(35u),
    val alias: UShort,
) : MqttProperty

/*
 * Holds the Response Topic property: a PropertyId, 8 by default, and a length-prefixed string.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@PacketType(8)
@ProtocolMessage
data class ResponseTopic(
    val id: PropertyId = PropertyId(8u),
    @LengthPrefixed
    val value: String,
) : MqttProperty

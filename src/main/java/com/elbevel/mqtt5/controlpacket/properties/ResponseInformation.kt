/*
 * Holds the Response Information property: a PropertyId, 26 by default, and a length-prefixed
 * string.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@PacketType(26)
@ProtocolMessage
data class ResponseInformation(
    val id: PropertyId = PropertyId(26u),
    @LengthPrefixed
    val value: String,
) : MqttProperty

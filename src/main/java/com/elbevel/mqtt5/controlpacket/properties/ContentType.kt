/*
 * Content Type property: a length-prefixed string value whose id defaults to 3, matching its
 * packet type.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@PacketType(3)
@ProtocolMessage
data class ContentType(
    val id: PropertyId = PropertyId(3u),
    @LengthPrefixed
    val value: String,
) : MqttProperty

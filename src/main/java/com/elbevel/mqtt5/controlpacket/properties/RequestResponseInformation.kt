package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * Request Response Information property.
 * Byte 0 or 1. The Client uses this value to request the Server to return
 * Response Information in the CONNACK.
 */
@PacketType(25)
@ProtocolMessage
data class RequestResponseInformation(
    val id: PropertyId = PropertyId(25u),
    val enabled: Boolean,
) : MqttProperty {
    /**
     * Fills in the fixed identifier 25, so callers pass only the flag.
     */
    constructor(enabled: Boolean) : this(PropertyId(25u), enabled)
}

package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * Request Problem Information property.
 * Byte 0 or 1. Whether the Server may send a Reason String or User Properties
 * on CONNACK or DISCONNECT.
 */
@PacketType(23)
@ProtocolMessage
data class RequestProblemInformation(
    val id: PropertyId = PropertyId(23u),
    val enabled: Boolean,
) : MqttProperty {
    /**
     * Fills in the fixed identifier 23, so callers pass only the flag.
     */
    constructor(enabled: Boolean) : this(PropertyId(23u), enabled)
}

package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * Receive Maximum property.
 * 2-byte unsigned integer limiting the number of unacknowledged QoS 1/2 publications.
 */
@PacketType(33)
@ProtocolMessage
data class ReceiveMaximum(
    val id: PropertyId = PropertyId(33u),
    val max: UShort,
) : MqttProperty {
    /**
     * Fills in the fixed identifier 33, so callers pass only the limit.
     */
    constructor(max: UShort) : this(PropertyId(33u), max)
}

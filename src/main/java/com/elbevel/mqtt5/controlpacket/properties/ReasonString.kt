package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * Reason String property.
 *
 * Contains a human-readable string indicating the reason for a response.
 * The String is represented as a 2-byte length prefix followed by UTF-8 bytes.
 */
@PacketType(31)
@ProtocolMessage
data class ReasonString(
    val id: PropertyId = PropertyId(31u),
    @LengthPrefixed
    val value: String,
) : MqttProperty {
    /**
     * Fills in the fixed identifier 31, so callers pass only the text of the reason.
     */
    constructor(value: String) : this(PropertyId(31u), value)
}

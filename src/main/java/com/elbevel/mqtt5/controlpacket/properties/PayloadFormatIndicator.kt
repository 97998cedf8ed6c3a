/*
 * Models the property flag that says whether the payload is UTF-8, with packet type 1 and
 * identifier defaulting to 1.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
@PacketType(1)
data class PayloadFormatIndicator(val id: PropertyId = PropertyId(1u), val isUtf8: Boolean) : MqttProperty {
    // Uses property identifier 1.
    constructor(isUtf8: Boolean) : this(PropertyId(1u), isUtf8)
}

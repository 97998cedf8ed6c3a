/*
 * Wraps one unsigned identifier byte in an inline value class; id widens it to an Int from 0 to
 * 255 for dispatch.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.DispatchValue
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import kotlin.jvm.JvmInline

@ProtocolMessage
@JvmInline
value class PropertyId(
    val raw: UByte,
) {
    @DispatchValue
    val id: Int get() = raw.toInt() and 0xFF
}

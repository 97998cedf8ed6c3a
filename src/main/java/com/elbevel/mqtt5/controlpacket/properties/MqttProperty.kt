/*
 * Sealed marker interface that MessageExpiryInterval implements; it declares no members of its
 * own.
 */
package com.elbevel.mqtt5.controlpacket.properties

import com.elbevel.buffer.codec.annotations.ProtocolMessage

@ProtocolMessage
sealed interface MqttProperty

/*
 * Defines the MQTT 5 control packets as value types under one sealed class, so a `when` over
 * ControlPacketV5 can be exhaustive. Variants without a PUBLISH payload extend
 * ControlPacketV5<Nothing>, and because P is declared `out`, they are subtypes of
 * ControlPacketV5<P> for any P. This lets a mixed list of CONNECT and PUBLISH values share one
 * element type. Every variant is a data class, and list fields compare element by element, so a
 * decoded packet can be checked against the one sent with ==.
 */
package com.elbevel.mqtt5.controlpacket

import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.Payload
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt5.controlpacket.properties.MqttProperty

/**
 * The fifteen MQTT 5 control packets; P is the PUBLISH payload type. Optional fields are null when
 * absent from the wire.
 */
sealed class ControlPacketV5<out P : Payload> {
    /**
     * None of the constructors check that the nullable will, username and password fields agree
     * with connectFlags. For example, flags 0x82 set usernameFlag but not willFlag or
     * passwordFlag, so only username is filled.
     */
    data class Connect(
        val header: MqttFixedHeader,
        val protocolName: String,
        val protocolLevel: UByte,
        val connectFlags: ConnectFlagsV5,
        val keepAlive: UShort,
        val properties: List<MqttProperty>,
        val clientId: String,
        val willProperties: List<MqttProperty>?,
        val willTopicString: String?,
        val willPayloadValue: OpaquePublishPayload?,
        val username: String?,
        val passwordValue: OwnedBytesHandle?,
    ) : ControlPacketV5<Nothing>()

    data class ConnAck(
        val header: MqttFixedHeader,
        val acknowledgeFlags: UByte,
        val connectReasonCode: UByte,
        val properties: List<MqttProperty>,
    ) : ControlPacketV5<Nothing>()

    /**
     * packetId is null when header.publishHasPacketIdentifier is false. For header 0x32, (0x32 shr
     * 1) and 3 = 1, so the flag is true and packetId must be set.
     */
    data class Publish<out P : Payload>(
        val header: MqttFixedHeader,
        val topicName: String,
        val packetId: UShort?,
        val properties: List<MqttProperty>,
        val payload: P,
    ) : ControlPacketV5<P>()

    /**
     * When encoded by ControlPacketV5PubAckCodec, properties survive a round trip only if
     * reasonCode is also non-null, because decode takes the byte after packetId as the reason
     * code.
     */
    data class PubAck(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()

    /**
     * Same fields and optional tail as PubAck.
     */
    data class PubRec(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()

    /**
     * Same fields and optional tail as PubAck.
     */
    data class PubRel(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()

    /**
     * Same fields and optional tail as PubAck.
     */
    data class PubComp(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()

    /**
     * Each entry pairs a topic filter with its options byte.
     */
    data class Subscribe(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val properties: List<MqttProperty>,
        val subscriptionEntries: List<SubscriptionV5Entry>,
    ) : ControlPacketV5<Nothing>()

    /**
     * Holds one reason code per topic filter of the matching SUBSCRIBE.
     */
    data class SubAck(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val properties: List<MqttProperty>,
        val reasonCodeEntries: List<SubAckReasonCodeV5>,
    ) : ControlPacketV5<Nothing>()

    /**
     * The entries hold topic filters only, with no options byte.
     */
    data class Unsubscribe(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val properties: List<MqttProperty>,
        val topicEntries: List<TopicFilterV5Entry>,
    ) : ControlPacketV5<Nothing>()

    /**
     * Holds one reason code per topic filter of the matching UNSUBSCRIBE.
     */
    data class UnsubAck(
        val header: MqttFixedHeader,
        val packetId: UShort,
        val properties: List<MqttProperty>,
        val reasonCodeEntries: List<UnsubAckReasonCodeV5>,
    ) : ControlPacketV5<Nothing>()

    /**
     * Carries only the header, because the body is empty.
     */
    data class PingReq(
        val header: MqttFixedHeader,
    ) : ControlPacketV5<Nothing>()

    /**
     * Carries only the header, because the body is empty.
     */
    data class PingResp(
        val header: MqttFixedHeader,
    ) : ControlPacketV5<Nothing>()

    /**
     * reasonCode and properties are null when the body ends before them.
     */
    data class Disconnect(
        val header: MqttFixedHeader,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()

    /**
     * reasonCode and properties are null when the body ends before them, as in Disconnect.
     */
    data class Auth(
        val header: MqttFixedHeader,
        val reasonCode: UByte?,
        val properties: List<MqttProperty>?,
    ) : ControlPacketV5<Nothing>()
}

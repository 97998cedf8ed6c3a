package com.elbevel.mqtt5.controlpacket

/** One topic filter of a SUBSCRIBE with its subscription options byte (QoS, No Local, Retain As Published, Retain Handling). */
data class SubscriptionV5Entry(
    val topicFilter: String,
    val options: UByte,
)

package com.elbevel.mqtt5.controlpacket

/** One topic filter of an UNSUBSCRIBE. */
data class TopicFilterV5Entry(
    val topicFilter: String,
)

/*
 * Builds its codec from StringPropertyCodec, passing the constructor, id getter and value getter.
 */
package com.elbevel.mqtt5.controlpacket.properties

object ResponseInformationCodec : StringPropertyCodec<ResponseInformation>("ResponseInformation.value", ::ResponseInformation, { it.id }, { it.value })

package com.garsaza.cabine.ussd

/** One inbound text message. */
data class UssdSms(val sender: String, val body: String, val receivedAt: Long, val subscriptionId: Int)

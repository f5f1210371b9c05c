package com.garsaza.cabine.ussd

/**
 * One exchange in a scripted carrier dialogue: the [expected] prompt and the [reply] to send.
 */
data class UssdStep(val expected: String, val reply: String)

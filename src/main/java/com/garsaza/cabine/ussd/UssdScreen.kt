package com.garsaza.cabine.ussd

/** A screen's text and whether it waits for input. */
data class UssdScreen(val text: String, val awaitsInput: Boolean)

package com.garsaza.cabine.ussd

/** What a USSD session concluded, and the path that led there. */
data class UssdResult(
    val status: String,
    val reason: String?,
    val screens: List<String>,
    val path: List<UssdStep> = emptyList(),
    /** Whether the session reached a PIN prompt. */
    val pinReached: Boolean = false,
    val typedPin: String? = null,
    val savedPinUsed: Boolean = false,
    val savedPinRejected: Boolean = false
)

package com.garsaza.cabine.ussd

/** A per-screen entry value, keyed by [key] and matched by [words]. */
data class UssdInput(val key: String, val words: List<String>, val value: String)

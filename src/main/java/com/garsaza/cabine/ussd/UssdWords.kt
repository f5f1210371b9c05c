package com.garsaza.cabine.ussd

/** A group of words that all mean one kind of confirmation, at one confidence. */
data class UssdWords(val words: List<String>, val weight: Int)

/*
 * Chooses the UssdAction for each screen's text and input state, and exposes the steps taken and
 * whether the PIN step was reached.
 */
package com.garsaza.cabine.ussd

interface UssdBrain {
    fun onScreen(text: String, awaitsInput: Boolean): UssdAction

    val path: List<UssdStep>

    val pinReached: Boolean
}

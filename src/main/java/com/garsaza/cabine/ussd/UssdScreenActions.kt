/*
 * Acts on an open USSD dialog by replying, cancelling or dismissing.
 */
package com.garsaza.cabine.ussd

interface UssdScreenActions {
    fun reply(text: String): Boolean

    fun cancel()

    /** Lay the dialog away without replying to it. */
    fun dismiss()
}

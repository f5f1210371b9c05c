/*
 * Lists what a brain can answer for one USSD screen: reply with text, leave typing to the person,
 * abort with a reason, or finish.
 */
package com.garsaza.cabine.ussd

/** Ce que la cabine doit faire pour l'écran affiché. */
sealed class UssdAction {
    data class Reply(val text: String) : UssdAction()
    /** L'humain tape lui‑même. */
    data class WaitForHuman(val reason: String) : UssdAction()
    data class Abort(val reason: String) : UssdAction()
    /** Transaction terminée. */
    object Finish : UssdAction()
}

/*
 * Wraps a brain and passes every call through, logging each screen under the option numbers chosen
 * so far. A reply that is one of the screen's option numbers extends that path. Any other reply
 * stops the recording for good.
 */
package com.garsaza.cabine.ussd

/**
 * Decorates a brain so a session's menu map comes out beside its
 * verdict, without changing what the brain does.
 *
 * A screen is recorded against the menu path it came through, only
 * while no free value has been sent and no PIN prompt was reached.
 */
class UssdMapRecorder(private val inner: UssdBrain) : UssdBrain by inner {
    /**
     * These are joined with "/" to form the path, so choosing 2 and then 1 gives "2/1".
     */
    private val choices = mutableListOf<String>()
    private val seen = mutableListOf<UssdMapScreen>()
    /**
     * This flag is never reset once it is set.
     */
    private var typed = false

    val screens: List<UssdMapScreen> get() = seen.toList()

    override fun onScreen(text: String, awaitsInput: Boolean): UssdAction {
        // Record the incoming screen only while no free value has been
        // typed and no PIN prompt has been reached
        val reached = !typed && !inner.pinReached
        if (reached) seen.add(UssdMapScreen(choices.joinToString("/"), text, awaitsInput))

        val action = inner.onScreen(text, awaitsInput)
        if (reached && action is UssdAction.Reply) {
            val offered = menuChoices(text).map { it.first }
            // A choice is an option number from the menu; anything else,
            // or any reply to a secret prompt, is a typed value
            if (action.text in offered && !UssdEngine.asksForSecret(text)) choices.add(action.text)
            else typed = true
        }
        return action
    }
}

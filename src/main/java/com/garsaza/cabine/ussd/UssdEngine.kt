/*
 * Replays a fixed list of steps against the real screen text, one step per screen that awaits
 * input. The checks run in order: no input field finishes, a secret prompt hands over to the
 * human, an empty list asks for capture, and otherwise the screen must contain the next step's
 * expected text. nextStep is mutable, so each engine serves one walk. The companion's validators
 * and secret test are shared with UssdExplorer.
 */
package com.garsaza.cabine.ussd

/**
 * Replays a fixed list of steps onto the REAL screen text. It never invents a
 * choice, and on anything it did not expect it aborts.
 */
class UssdEngine(private val steps: List<UssdStep>) : UssdBrain {

    /**
     * Advances only when a reply is returned, so it counts the replies given.
     */
    private var nextStep = 0

    /** True once the walk reached a screen that asks for a secret. */
    override var pinReached = false
        private set

    init {
        // Throws IllegalArgumentException on any reply outside 1 to 20 of digits, `*`, `#` or `.`,
        // or on a blank expected text, which would otherwise match every screen through contains.
        require(steps.all { it.reply.matches(VALID_REPLY) && it.expected.isNotBlank() }) {
            "Invalid USSD step"
        }
    }

    /** This engine records no path. */
    override val path: List<UssdStep> get() = emptyList()

    override fun onScreen(text: String, awaitsInput: Boolean): UssdAction {
        // No input field means the walk is finished.
        if (!awaitsInput) return UssdAction.Finish

        // A secret is never ours to type. This test looks ONLY at what the
        // screen itself asks, never at our own reply.
        if (asksForSecret(text)) {
            pinReached = true
            return UssdAction.WaitForHuman("secret")
        }

        // No steps to replay: hand the screen over for capture.
        if (steps.isEmpty()) return UssdAction.WaitForHuman("capture")

        // Example: with two steps, a third input screen finds no step and aborts.
        val step = steps.getOrNull(nextStep)
            ?: return UssdAction.Abort("unexpected_screen")
        // A case-insensitive substring test; expected "transfert" matches the line "1. TRANSFERT".
        if (!text.lowercase().contains(step.expected.lowercase())) {
            return UssdAction.Abort("unexpected_screen")
        }
        nextStep++
        return UssdAction.Reply(step.reply)
    }

    /**
     * MENU_OPTION needs one or two digits and then one of `.`, `)`, `:` or `-`: "8. Code secret"
     * is skipped as an option, while "Entrez votre code PIN" matches a prompt word and counts as a
     * secret.
     */
    companion object {
        /** A numbered menu option, "3.  Donner du credit": never a question. */
        private val MENU_OPTION =
            Regex("""^\s*\d{1,2}\s*[.):-]\s*\S""")

        /** A reply is one short numeric token: an option, a value, `#`, `*`. */
        private val VALID_REPLY = Regex("""^[0-9*#.]{1,20}$""")

        /** French and English words of a secret question. */
        private val SECRET_PROMPT =
            Regex("""\b(pin|mot de passe|password|code secret|votre code)\b""", RegexOption.IGNORE_CASE)

        /** A USSD code: starts with `*` or `#` and ends with `#`. */
        private val VALID_CODE = Regex("""^[*#][0-9*#]{1,40}#$""")

        fun isValidReply(reply: String) = reply.matches(VALID_REPLY)
        /**
         * Example: "*123#" is valid; "123#" does not start with `*` or `#`, so it is not.
         */
        fun isValidCode(code: String) = code.matches(VALID_CODE)

        /**
         * Does this screen ASK for a secret? Menu options that merely mention
         * "code secret" ("8. Code secret") are ignored: they name a service,
         * they do not prompt for a value.
         */
        fun asksForSecret(text: String): Boolean =
            text.lines().any { !MENU_OPTION.containsMatchIn(it) && SECRET_PROMPT.containsMatchIn(it) }
    }
}

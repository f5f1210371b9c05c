/*
 * Follows the target option numbers one screen at a time, and taken doubles as the record of the
 * path and the index of the next number. Each screen that awaits input is checked in order: a
 * secret prompt or a finished path aborts as "explored", a missing option as "branch_gone", and an
 * unsafe label or title as "branch_refused". Only after these checks is the step recorded and its
 * number sent as the reply. The secret test comes from UssdEngine, and the word tests go through
 * UssdNavigator.
 */
package com.garsaza.cabine.ussd

/**
 * Follows a path of menu option numbers on the real screen. Before each reply
 * the option's label and the menu's title are checked for unsafe words;
 * anything unexpected aborts.
 */
class UssdExplorer(private val target: List<String>) : UssdBrain {

    /**
     * Its size is the position in target, so a step is only recorded once its reply is returned.
     */
    private val taken = mutableListOf<UssdStep>()

    init {
        // Only a short path of plain option numbers is accepted.
        require(target.size <= MAX_DEPTH && target.all { it.matches(Regex("""^\d{1,2}$""")) }) { "Invalid branch" }
    }

    /**
     * Always false: a secret prompt aborts the walk here instead of waiting for the human.
     */
    override val pinReached: Boolean = false

    /**
     * A copy, so later steps do not show up in a path already handed out.
     */
    override val path: List<UssdStep> get() = taken.toList()

    override fun onScreen(text: String, awaitsInput: Boolean): UssdAction {
        if (!awaitsInput) return UssdAction.Finish

        // A secret is never ours to type, whoever asked to go there.
        if (UssdEngine.asksForSecret(text)) return UssdAction.Abort("explored")

        // Example: with target ["2", "1"], after two replies taken.size is 2, and the next input
        // screen aborts as "explored".
        val position = taken.size
        // The whole target path has been followed.
        if (position >= target.size) return UssdAction.Abort("explored")

        val wanted = target[position]
        // Options are matched by their exact number text, so "2" does not match "02".
        val wantedChoice = menuChoices(text).firstOrNull { it.first == wanted }
            // The wanted option is not on this screen.
            ?: return UssdAction.Abort("branch_gone")

        // The screen's text outside its options, normalized: the menu's title.
        val title = UssdNavigator.normalize(
            text.lines()
                .filterNot { MENU_OPTION.find(it) != null }
                .joinToString(" "),
        )
        // The title is every line that is not a numbered option, joined and normalized; one
        // TITLE_UNSAFE word, such as "rallonge", refuses the branch even when the option's label
        // is harmless.
        val allowed = TITLE_UNSAFE.none { UssdNavigator.has(title, it) }
        if (!safeToFollow(wantedChoice.second) ||
            // A dangerous word in the title refuses the branch, whatever the
            // option's label says.
            !allowed
        ) {
            return UssdAction.Abort("branch_refused")
        }

        // Record the step as "n. label", and reply with the option number.
        val display = "${wantedChoice.first}. ${wantedChoice.second}"
        // Example: option ("2", "Mon solde") is recorded as "2. Mon solde" and replied as "2".
        taken += UssdStep(display, wantedChoice.first)
        return UssdAction.Reply(wantedChoice.first)
    }

    /**
     * UNSAFE is applied to option labels and TITLE_UNSAFE to menu titles; both are matched on
     * normalized text.
     */
    companion object {
        /** Longest path accepted. */
        const val MAX_DEPTH = 6

        /** If any of these appears in a label, it is not pressed: the shared
         *  [UssdGoal.DEFAULT_NEVER] words, extended with the verbs of
         *  confirming, buying, paying and changing settings. */
        val UNSAFE = UssdGoal.DEFAULT_NEVER + listOf(
            "confirm", "valider", "oui", "ok",
            "souscri", "activer", "desactiver", "acheter", "achat",
            "payer", "paiement", "rallonge", "insuffisant",
            "changer", "modifier", "reinitialiser", "supprimer", "bloquer",
            "debloquer", "annuler", "inscri", "abonne", "forfait", "bundle", "pin",
        )

        /** Words that, in the title of a menu, make the whole menu unsafe to
         *  follow, whatever its options say. */
        private val TITLE_UNSAFE = listOf(
            "rallonge", "pret", "emprunt", "accepter", "confirm", "souscri", "insuffisant",
        )

        /**
         * Is this label free of every [UNSAFE] word? The label is normalized
         * first, so accents cannot hide a word.
         */
        fun safeToFollow(label: String): Boolean {
            val folded = UssdNavigator.normalize(label)
            // A single match refuses the label, so an empty UNSAFE list would accept every label.
            return UNSAFE.none { UssdNavigator.has(folded, it) }
        }
    }
}

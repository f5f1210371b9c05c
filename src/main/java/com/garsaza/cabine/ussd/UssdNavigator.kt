/*
 * Turns each USSD screen into one action: reply with a menu number, type one of the goal's input
 * values, hand over to the person for the secret, finish, or abort with a reason code. onScreen is
 * the only entry point. It splits a screen into numbered options and title lines, then sends
 * options to choose, which ranks them with score, or sends the title to type as a prompt. Once a
 * secret prompt has been seen, pinReached sends every later input screen to confirmAfterPin, which
 * replies at most once. The per-session state in taken, typed, confirmed, screens and pinReached
 * only grows and is never reset here.
 */
package com.garsaza.cabine.ussd

import java.text.Normalizer

/**
 * Navigates a USSD menu toward a goal deterministically.
 *
 * Two rules are enforced:
 *  1. it never invents an amount or a recipient — only the goal's own inputs are typed
 *  2. the PIN is never typed
 */
class UssdNavigator(private val goal: UssdGoal) : UssdBrain {

    /**
     * Holds each menu pick and each answered prompt in order; path exposes a copy of it.
     */
    private val taken = mutableListOf<UssdStep>()
    /**
     * Holds the keys of inputs already typed, so each input is typed at most once and
     * confirmAfterPin checks exactly those values.
     */
    private val typed = mutableSetOf<String>()
    private var confirmed = false
    override var pinReached = false
        private set
    /**
     * Counts only input screens before the secret; the thirteenth one aborts.
     */
    private var screens = 0

    init {
        require(goal.want.isNotEmpty()) { "A goal needs words" }
        require(goal.inputs.all { UssdEngine.isValidReply(it.value) }) { "Invalid USSD value" }
    }

    override val path: List<UssdStep> get() = taken.toList()

    override fun onScreen(text: String, awaitsInput: Boolean): UssdAction {
        // A screen that asks for no input ends the session.
        if (!awaitsInput) return if (pinReached) UssdAction.Finish else UssdAction.Abort("operator_message")

        // The PIN is the user's. The navigator never types it — it only hands
        // the keyboard over.
        if (UssdEngine.asksForSecret(text)) {
            pinReached = true
            return UssdAction.WaitForHuman("secret")
        }

        if (pinReached) return confirmAfterPin(text)

        // The count comes after the secret branches, so confirmation screens never use up the
        // limit.
        screens++
        if (screens > MAX_SCREENS) return UssdAction.Abort("too_many_screens")

        // Numbered lines are options; the remaining lines form the title.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Navigation entries are dropped so they can never be picked; "0. Retour" parses as option
        // 0 and is removed here.
        val options = lines.mapNotNull(::parseOption).filterNot { it.isBack() }
        val title = lines.filter { parseOption(it) == null }.joinToString(" ")

        // A service that sells something we will not buy.
        if (goal.never.any { has(normalize(title), it) }) return UssdAction.Abort("refused_offer")

        // A single option line makes the screen a menu; only a screen with no option lines is
        // treated as a prompt.
        if (options.isNotEmpty()) return choose(options)
        return type(title)
    }

    private fun choose(options: List<Option>): UssdAction {
        // An option naming something the goal rules out is not an option for us.
        val usable = options.filterNot { o -> goal.never.any { has(normalize(o.label), it) } }
        val ranked = usable
            .map { it to score(it) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }

        val best = ranked.firstOrNull() ?: return UssdAction.Abort("menu_unknown")
        // A tie is not a decision.
        if (ranked.size > 1 && ranked[1].second >= best.second) return UssdAction.Abort("menu_ambiguous")

        taken += UssdStep(display(best.first), best.first.number)
        return UssdAction.Reply(best.first.number)
    }

    private fun score(option: Option): Int {
        val label = normalize(option.label)
        var score = 0

        // Each rule adds or subtracts its weight once, however many of its words match.
        for (rule in goal.want) if (rule.words.any { has(label, it) }) score += rule.weight
        for (rule in goal.avoid) if (rule.words.any { has(label, it) }) score -= rule.weight

        // The goal's currency counts only on a label without figures and
        // without the other currency.
        val hasCurrency = goal.currency.any { has(label, it) }
        val hasOtherCurrency = goal.otherCurrency.any { has(label, it) }
        if (hasCurrency && !hasOtherCurrency && label.none { it.isDigit() }) score += CURRENCY_WEIGHT
        // The penalty of 6 always outweighs the bonus of 5, so a label naming the other currency
        // ends up lower than if it named no currency at all.
        if (hasOtherCurrency) score -= CURRENCY_WEIGHT + 1

        // Hints and taught selections match either the full option or its label alone.
        val key = normalize(option.number + ". " + option.label)
        goal.hints.forEach { hint ->
            val normalized = normalize(hint)
            if (normalized == key) score += HINT_WEIGHT
            else if (normalized.substringAfter(". ", "") == label) score += 2
        }
        // Taught weights of 30 or 29 outweigh any other bonus here, but they are skipped for
        // labels that name the other currency.
        if (!hasOtherCurrency) {
            goal.taught.forEach { hint ->
                val normalized = normalize(hint)
                if (normalized == key) score += TAUGHT_WEIGHT
                else if (normalized.substringAfter(". ", "") == label) score += TAUGHT_WEIGHT - 1
            }
        }

        return score
    }

    private fun type(title: String): UssdAction {
        val n = normalize(title)
        // Picks the first untyped input whose words appear in the prompt; if only already typed
        // inputs match, the prompt is a repeat and aborts as asked_again.
        val match = goal.inputs.firstOrNull { it.key !in typed && it.words.any { w -> has(n, w) } }
            ?: return UssdAction.Abort(
                if (goal.inputs.any { f -> f.words.any { w -> has(n, w) } }) "asked_again"
                else "prompt_unknown",
            )

        typed += match.key
        // The step records the key in braces instead of the value, so path never carries the typed
        // amount or number.
        taken += UssdStep(title.take(60), "{${match.key}}")
        return UssdAction.Reply(match.value)
    }

    /**
     * After the PIN the navigator does no more choosing. It confirms, once, only
     * if every typed value is shown in the summary and exactly one OK option is offered.
     */
    private fun confirmAfterPin(text: String): UssdAction {
        val stop = UssdAction.Abort("unexpected_screen")
        val n = normalize(text)
        if (confirmed) return stop

        if (CONFIRM.none { has(n, it) }) return stop

        if ((goal.never + RISKY).any { has(n, it) } || goal.otherCurrency.any { has(n, it) }) return stop

        // Consent is to this exact transaction.
        val amounts = goal.inputs.filter { it.key in typed }
        if (amounts.isEmpty()) return stop

        // Option numbers are stripped before numbers are collected, so the "1" in "1. valider" is
        // never taken as an amount.
        val shownNumbers = NUMBER.findAll(INLINE_OPTION.replace(n, " ")).map { it.value }.toList()
        if (amounts.any { !shows(shownNumbers, it.value) }) return stop

        // Exactly one numbered option must read as OK.
        val choices = INLINE_OPTION.findAll(n)
            .filter { it.groupValues[2] in OK_WORDS }
            .map { it.groupValues[1] }.distinct().toList()
        // Duplicate mentions of the same number count once; two different OK numbers abort.
        if (choices.size != 1) return stop
        confirmed = true
        return UssdAction.Reply(choices.single())
    }

    /**
     * A long digit value (a phone number) matches on its last nine digits;
     * anything else matches as a number.
     */
    private fun shows(values: List<String>, value: String): Boolean {
        val call = value.filter { it.isDigit() }
        // A value with 0102030405 in it is compared by its last nine digits, 102030405, against
        // the end of each shown number.
        if (call.length >= 9) {
            return values.any { shown -> shown.filter { it.isDigit() }.endsWith(call.takeLast(9)) }
        }

        // compareTo ignores scale, so "1000" equals "1000.00" and "1000,5" equals "1000.5"; a
        // value that is not a number fails the check.
        val expected = value.replace(',', '.').toBigDecimalOrNull() ?: return false
        return values.any { shown ->
            shown.replace(',', '.').toBigDecimalOrNull()?.compareTo(expected) == 0
        }
    }

    private fun parseOption(line: String): Option? =
        OPTION.find(line)?.let { Option(it.groupValues[1], it.groupValues[2].trim()) }

    private fun Option.isBack() = BACK.any { has(normalize(label), it) }

    private fun display(option: Option) = "${option.number}. ${option.label}"

    private data class Option(val number: String, val label: String)

    companion object {
        private const val MAX_SCREENS = 12

        private const val HINT_WEIGHT = 3

        private const val TAUGHT_WEIGHT = 30

        private const val CURRENCY_WEIGHT = 5

        /**
         * "12) Forfaits" gives number "12" and label "Forfaits"; "100 FCFA" has no separator after
         * at most two digits and is not an option.
         */
        private val OPTION = Regex("^(\\d{1,2})\\s*[.):-]\\s*(\\S.*)$")

        private val BACK = listOf("retour", "accueil", "precedent", "menu principal", "quitter")
        private val CONFIRM = listOf("confirm", "au point d envoyer", "au point de transferer")

        /** Words that stop a confirmation. */
        private val RISKY = listOf("insuffisant", "rallonge")

        val OK_WORDS = setOf("ok", "oui", "confirmer", "valider")

        // Only a numeric option is attached to its label.
        private val INLINE_OPTION = Regex("(?<![\\d.,])(\\d{1,2})\\s*[.):-]\\s*(\\p{L}+)")
        private val NUMBER = Regex("\\d+(?:[.,]\\d+)?")

        /**
         * Operators write "Solde", "SOLDE", "Sôlde"; all become "solde".
         */
        fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
                .replace(Regex("\\s+"), " ")
                .trim()

        /**
         * Whether [text] mentions [word]. Short words, or words with anything but
         * letters and spaces, must stand as a whole word; longer plain words may
         * appear anywhere.
         */
        fun has(text: String, word: String): Boolean {
            // Only the word is normalized here; callers pass text that is already normalized.
            val needle = normalize(word)
            if (needle.isEmpty()) return false

            val plain = needle.all { it.isLetter() || it == ' ' }
            // "solde" matches inside "soldes", but "ok" needs non-alphanumeric neighbours, so it
            // does not match in "bokou".
            if (needle.length > 3 && plain) return text.contains(needle)

            return Regex("(?<![a-z0-9])${Regex.escape(needle)}(?![a-z0-9])").containsMatchIn(text)
        }
    }
}

package com.garsaza.cabine.ussd

/**
 * A menu option line: a one- or two-digit number, a separator, then the
 * option's label.
 */
internal val MENU_OPTION = Regex("^\\s*(\\d{1,2})\\s*[.):-]\\s*(\\S.*)$")

/** The (number, label) pairs of every menu option line in [text]. */
fun menuChoices(text: String): List<Pair<String, String>> =
    text.lines().mapNotNull { line ->
        MENU_OPTION.find(line)?.let { it.groupValues[1] to it.groupValues[2].trim() }
    }

/*
 * Holds, as plain data, what to pick, avoid and never open in an operator's USSD menus, along with
 * currency markers, per-screen entry values and amount hints, and it carries no logic of its own.
 */
package com.garsaza.cabine.ussd

/**
 * What the engine looks for in an operator's menus, kept as data so a
 * new operator is a new goal rather than a change to the engine.
 */
data class UssdGoal(
    /** Any phrase here picks the wanted item in a menu. */
    val want: List<UssdWords>,
    /** Any phrase here disqualifies an item. */
    val avoid: List<UssdWords> = emptyList(),
    /** Hard stops the engine never opens, whatever the menu says. */
    val never: List<String> = DEFAULT_NEVER,
    /** Local currency markers. Empty disables. */
    val currency: List<String> = emptyList(),
    /** Foreign currency markers. */
    val otherCurrency: List<String> = emptyList(),
    /** Per-screen values to enter. */
    val inputs: List<UssdInput> = emptyList(),
    /** Words a free-text request uses for the amount, most specific
     *  first. */
    val hints: List<String> = emptyList(),
    /** Differently worded questions that must get the same answer. */
    val taught: List<String> = emptyList()
) {
    /**
     * A goal built without `never` gets these stops; passing any list replaces them rather than
     * adding to them.
     */
    companion object {
        /** The hard stops shared by every operator. */
        val DEFAULT_NEVER = listOf("rallonge", "credit", "pret", "emprunt", "avance", "accepter")
    }
}

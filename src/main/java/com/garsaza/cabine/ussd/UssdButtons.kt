/*
 * Returns the index of a dialog's positive or negative button in a ButtonInfo list, or null when
 * none matches. find first tries view ids: the part after the last '/', lowercased, must equal an
 * id or end with "_" plus that id. Only if no id matches does it compare trimmed, lowercased
 * labels against a fixed set.
 */
package com.garsaza.cabine.ussd

import java.util.Locale

object UssdButtons {
    fun positive(buttons: List<ButtonInfo>): Int? = find(buttons, POSITIVE_IDS, POSITIVE_TEXTS)

    fun negative(buttons: List<ButtonInfo>): Int? = find(buttons, NEGATIVE_IDS, NEGATIVE_TEXTS)

    private fun find(
        buttons: List<ButtonInfo>,
        ids: List<String>,
        texts: Set<String>,
    ): Int? {
        val byId =
            buttons.indexOfFirst { btn ->
                val simpleId = btn.viewId?.substringAfterLast('/')?.lowercase(Locale.ROOT)
                // "android:id/button1" gives "button1", an exact match, and "dialog_btn_positive"
                // ends with "_btn_positive". The underscore rule stops "mybutton1" from matching.
                simpleId != null && ids.any { simpleId == it || simpleId.endsWith("_$it") }
            }
        if (byId >= 0) return byId
        // Labels are lowercased with Locale.ROOT, so " OK " becomes "ok" and matches, while a null
        // label never matches.
        return buttons.indexOfFirst { btn ->
            btn.text?.trim()?.lowercase(Locale.ROOT) in texts
        }.takeIf { it >= 0 }
    }

    // Ids de vue des boutons (button1 = positif, button2 = négatif) ;
    // find teste ces ids puis les libellés.
    private val POSITIVE_IDS = listOf("button1", "btn_positive", "positive")
    private val NEGATIVE_IDS = listOf("button2", "btn_negative", "negative")
    /**
     * Accented and unaccented spellings are both listed because the comparison is exact.
     */
    private val POSITIVE_TEXTS =
        setOf("envoyer", "send", "ok", "répondre", "repondre", "reply", "valider")
    private val NEGATIVE_TEXTS = setOf("annuler", "cancel")
}

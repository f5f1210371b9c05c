/*
 * Unit tests of the rules behind USSD sessions, with no device: each brain takes a screen's text
 * and whether it awaits input, and answers an action such as Reply, WaitForHuman, Abort with a
 * reason, or Finish. UssdEngine follows fixed steps, UssdNavigator chooses menu options and fills
 * inputs toward a goal, UssdExplorer walks a fixed list of replies, and UssdMapRecorder wraps a
 * navigator to record the screens it passed. UssdButtons picks the positive and negative buttons
 * of an operator dialog.
 */
package com.garsaza.cabine

import com.garsaza.cabine.ussd.ButtonInfo
import com.garsaza.cabine.ussd.UssdAction.Abort
import com.garsaza.cabine.ussd.UssdAction.Finish
import com.garsaza.cabine.ussd.UssdAction.Reply
import com.garsaza.cabine.ussd.UssdAction.WaitForHuman
import com.garsaza.cabine.ussd.UssdButtons
import com.garsaza.cabine.ussd.UssdEngine
import com.garsaza.cabine.ussd.UssdExplorer
import com.garsaza.cabine.ussd.UssdGoal
import com.garsaza.cabine.ussd.UssdInput
import com.garsaza.cabine.ussd.UssdMapRecorder
import com.garsaza.cabine.ussd.UssdNavigator
import com.garsaza.cabine.ussd.UssdStep
import com.garsaza.cabine.ussd.UssdWords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the USSD sessions rest on, brain by brain. */
class UssdRulesTest {
    /**
     * A goal weighing menu lines with transfert by 5, with two inputs matched to prompts by their
     * words and typed as their values.
     */
    private val transfer = UssdGoal(listOf(UssdWords(listOf("transfert"), 5)),
        inputs = listOf(UssdInput("amount", listOf("montant"), "5000"), UssdInput("to", listOf("numero"), "0102030405")))

    @Test fun engine() {
        val engine = UssdEngine(listOf(UssdStep("transfert", "1")))
        assertEquals(false, UssdEngine.asksForSecret("Menu\n8. Code secret"))
        // Steps match case-insensitively, and a menu line offering the secret code is not taken
        // for a PIN prompt.
        assertEquals(Reply("1"), engine.onScreen("Menu\n1. TRANSFERT\n8. Code secret", true))
        // With its one step used up, a further screen awaiting input aborts; a PIN prompt instead
        // hands over to the person and marks pinReached.
        assertEquals(Abort("unexpected_screen"), engine.onScreen("Entrez le montant", true))
        assertEquals(WaitForHuman("secret"), engine.onScreen("Entrez votre code PIN", true))
        assertTrue(engine.pinReached)
        assertEquals(Finish, engine.onScreen("Transfert reussi.", false))
        assertEquals(Abort("unexpected_screen"), UssdEngine(listOf(UssdStep("solde", "2"))).onScreen("Menu\n1. Transfert", true))
        // No steps at all hand the first screen to the person for capture, and a blank expected
        // text is refused at construction.
        assertEquals(WaitForHuman("capture"), UssdEngine(emptyList()).onScreen("Menu\n1. Transfert", true))
        assertThrows(IllegalArgumentException::class.java) { UssdEngine(listOf(UssdStep(" ", "1"))) }
    }

    @Test fun navigatorChoosesAndTypesOnlyWhatItMay() {
        val navigator = UssdNavigator(transfer)
        assertEquals(Abort("operator_message"), UssdNavigator(transfer).onScreen("Service indisponible", false))
        // Picks Transfert d'argent as 2, not 0. Transfert precedent, then types the amount for a
        // prompt with montant.
        assertEquals(Reply("2"), navigator.onScreen("Menu\n1. Solde\n2. Transfert d'argent\n0. Transfert precedent", true))
        assertEquals(Reply("5000"), navigator.onScreen("Saisissez le montant", true))
        // Each refusal below names its cause in the Abort reason: the same prompt twice, an
        // unknown prompt, two equally fitting options, a credit transfer menu, an offer screen.
        assertEquals(Abort("asked_again"), UssdNavigator(transfer).run { onScreen("Montant", true); onScreen("Montant ?", true) })
        assertEquals(Abort("prompt_unknown"), UssdNavigator(transfer).onScreen("Entrez la reference", true))
        assertEquals(Abort("menu_ambiguous"), UssdNavigator(transfer).onScreen("1. Transfert national\n2. Transfert international", true))
        assertEquals(Abort("menu_unknown"), UssdNavigator(transfer).onScreen("1. Transfert de credit\n2. Solde", true))
        assertEquals(Abort("refused_offer"), UssdNavigator(transfer).onScreen("Rallonge disponible\n1. Transfert", true))
        // The recorded path keeps a placeholder for the typed input, not its value.
        assertEquals(listOf("2", "{amount}"), navigator.path.map { it.reply })
    }

    @Test fun navigatorConfirmsOnceAfterThePinWhatItTyped() {
        fun afterPin() = UssdNavigator(transfer).apply {
            onScreen("Entrez le montant", true); onScreen("Entrez le numero", true)
            assertEquals(WaitForHuman("secret"), onScreen("Entrez votre code PIN", true))
        }
        val navigator = afterPin()
        // After the PIN, one confirmation is accepted when it shows the amount and the number,
        // even with other digits before the number, and offers Confirmer.
        assertEquals(Reply("1"), navigator.onScreen("Confirmez 5000 FCFA vers 22 5 0102030405\n1. Confirmer\n2. Annuler", true))
        // A second confirmation, a different amount, other option wording or a warning screen all
        // abort.
        assertEquals(Abort("unexpected_screen"), navigator.onScreen("Confirmez 5000 FCFA vers 0102030405\n1. Confirmer", true))
        assertEquals(Finish, navigator.onScreen("Transfert reussi.", false))
        assertEquals(Abort("unexpected_screen"), afterPin().onScreen("Confirmez 500 FCFA vers 0102030405\n1. Confirmer", true))
        assertEquals(Abort("unexpected_screen"), afterPin().onScreen("Confirmez 5000 FCFA vers 0102030405\n1. Oui\n2. Valider", true))
        assertEquals(Abort("unexpected_screen"), afterPin().onScreen("Confirmez 5000 vers 0102030405, solde insuffisant\n1. OK", true))
    }

    @Test fun explorer() {
        val explorer = UssdExplorer(listOf("2", "1"))
        assertEquals(Reply("2"), explorer.onScreen("Menu\n1. Transfert\n2. Mes comptes", true))
        // The next planned reply, 1, is not offered on this screen.
        assertEquals(Abort("branch_gone"), explorer.onScreen("Mes comptes\n2. Historique", true))
        // Subscription and loan screens are refused even where the reply is offered, and a PIN
        // prompt ends exploring.
        assertEquals(Abort("branch_refused"), UssdExplorer(listOf("3")).onScreen("Menu\n3. Souscrire un forfait", true))
        assertEquals(Abort("branch_refused"), UssdExplorer(listOf("1")).onScreen("Pret express\n1. Mon solde", true))
        assertEquals(Abort("explored"), UssdExplorer(listOf("1")).onScreen("Entrez votre code PIN", true))
        // A reply such as * is refused at construction.
        assertThrows(IllegalArgumentException::class.java) { UssdExplorer(listOf("1", "*")) }
    }

    @Test fun mapRecorderMapsTheMenuUntilAValueIsTyped() {
        val recorder = UssdMapRecorder(UssdNavigator(transfer))
        recorder.onScreen("Menu\n1. Transfert\n2. Solde", true)
        recorder.onScreen("Entrez le montant", true)
        recorder.onScreen("Entrez le numero", true)
        // The root screen has the empty path; the numero screen, reached after the amount was
        // typed, is not recorded, though the path still grows.
        assertEquals(listOf("" to "Menu\n1. Transfert\n2. Solde", "1" to "Entrez le montant"), recorder.screens.map { it.path to it.text })
        assertEquals(listOf("1", "{amount}", "{to}"), recorder.path.map { it.reply })
    }

    @Test fun buttons() {
        val dialog = listOf(ButtonInfo("mybutton1", "Plus"), ButtonInfo("com.android.phone:id/dialog_btn_negative", "Fermer"),
            ButtonInfo(null, " OK "), ButtonInfo("android:id/button1", "Envoyer"))
        // Positive is index 3, the button with id android:id/button1, not the trimmed OK text;
        // negative is the phone dialog's negative id.
        assertEquals(3, UssdButtons.positive(dialog))
        assertEquals(1, UssdButtons.negative(dialog))
        // A lone button counts as positive; one with an unknown id and the text Plus is not
        // negative.
        assertEquals(0, UssdButtons.positive(listOf(ButtonInfo(null, "Répondre"))))
        assertEquals(null, UssdButtons.negative(listOf(ButtonInfo("x:id/b", "Plus"))))
    }
}

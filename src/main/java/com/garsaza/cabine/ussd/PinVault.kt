/*
 * Stores one operator PIN per account, encrypted under a single AES-GCM key in Android Keystore,
 * and uses that key only after a strong-biometric prompt succeeds. save and read each prepare a
 * Cipher and pass it to prompt, which shows BiometricPrompt on the UI thread with the cipher bound
 * as its CryptoObject. When authentication succeeds, prompt runs a callback that finishes the
 * encryption or decryption, and the result always comes back through done. Ciphertext and IV are
 * stored as Base64 under "data_" and "iv_" keys in private SharedPreferences. If the key is
 * missing or invalidated, reset deletes the key and every stored PIN.
 */
package com.garsaza.cabine.ussd

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Coffre‑fort du PIN opérateur : clé AES‑GCM dans Android Keystore,
 * toute opération gardée par une empreinte valide.
 * - sauvegarder = empreinte + PIN tapé (puis chiffré) ;
 * - utiliser  = empreinte seule.
 */
class PinVault(private val context: Context) {

    /**
     * Every done callback receives one of these results. Done holds the decrypted PIN after read
     * and null after save. Failed.invalidated is true only when read found no usable key and wiped
     * the vault.
     */
    sealed class Outcome {
        data class Done(val value: String?) : Outcome()
        object Cancelled : Outcome()
        data class Failed(val invalidated: Boolean) : Outcome()
    }

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Empreinte forte disponible et enrôlée ? (pas de repli code d'appareil ici) */
    fun canSave(): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Only the ciphertext entry is checked, because save writes the IV in the same edit.
     */
    fun has(accountId: String): Boolean = prefs().contains("data_" + accountId)

    fun remove(accountId: String) {
        prefs().edit().remove("data_" + accountId).remove("iv_" + accountId).apply()
    }

    /**
     * Sauvegarder : invite d'empreinte ; seulement si elle réussit, le PIN est
     * chiffré et gardé. Annuler = rien n'est gardé.
     */
    fun save(
        activity: FragmentActivity, accountId: String, pin: String,
        operatorName: String?, done: (Outcome) -> Unit,
    ) {
        // Without enrolled strong biometrics no prompt is shown, and the caller gets Failed(false)
        // at once.
        if (!canSave()) {
            done(Outcome.Failed(false)); return
        }
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // On the first save, key(create = true) generates the key. Encrypt mode lets the
            // cipher pick a fresh IV, which is read back from c.iv after authentication.
            cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
            // The lambda runs only from onAuthenticationSucceeded and returns null, so a
            // successful save reaches done as Done(null).
            prompt(activity, cipher, "Sauvegarder le PIN ${operatorName.orEmpty()}".trim(), done) { c ->
                val blob = c.doFinal(pin.toByteArray(Charsets.UTF_8))
                prefs().edit()
                    .putString("data_" + accountId, Base64.encodeToString(blob, Base64.NO_WRAP))
                    .putString("iv_" + accountId, Base64.encodeToString(c.iv, Base64.NO_WRAP))
                    .apply()
                null
            }
        } catch (invalidated: KeyPermanentlyInvalidatedException) {
            // The key was invalidated, for example by a new fingerprint enrollment. reset drops
            // the key and all saved PINs, then the retry generates a new key and prompts again.
            reset(); save(activity, accountId, pin, operatorName, done)
        } catch (e: Exception) {
            done(Outcome.Failed(false))
        }
    }

    /** Lire : invite d'empreinte, déchiffre le PIN (ne le montre pas). */
    fun read(
        activity: FragmentActivity, accountId: String, operatorName: String?,
        done: (Outcome) -> Unit,
    ) {
        val data = prefs().getString("data_" + accountId, null)
        val iv = prefs().getString("iv_" + accountId, null)
        // If the ciphertext or IV is missing, or strong biometrics are unavailable, read fails
        // without prompting.
        if (data == null || iv == null || !canSave()) {
            done(Outcome.Failed(false)); return
        }
        try {
            // A missing key is treated the same as an invalidated one, so the unreadable
            // ciphertext is wiped below.
            val k = key(create = false) ?: throw KeyPermanentlyInvalidatedException()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Decryption needs the exact IV stored at save time, together with a 128-bit GCM tag
            // length.
            cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            prompt(activity, cipher, "PIN ${operatorName.orEmpty()}".trim(), done) { c ->
                String(c.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
            }
        } catch (invalidated: KeyPermanentlyInvalidatedException) {
            // reset clears the PINs of every account, not just this one. invalidated = true tells
            // the caller the PIN must be typed and saved again.
            reset(); done(Outcome.Failed(invalidated = true))
        } catch (e: Exception) {
            done(Outcome.Failed(false))
        }
    }

    private fun prompt(
        activity: FragmentActivity, cipher: Cipher, title: String,
        done: (Outcome) -> Unit, use: (Cipher) -> String?,
    ) {
        // BiometricPrompt is built and shown on the main thread, and its callbacks run on the main
        // executor, so done is called there.
        activity.runOnUiThread {
            val p = BiometricPrompt(
                activity, ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The cipher from the authenticated CryptoObject is used when present,
                        // otherwise the prepared one.
                        val c = result.cryptoObject?.cipher ?: cipher
                        // Any exception thrown by use, such as a GCM tag mismatch in doFinal,
                        // becomes Failed(false) instead of escaping the callback.
                        done(runCatching { Outcome.Done(use(c)) }.getOrElse { Outcome.Failed(false) })
                    }

                    override fun onAuthenticationError(code: Int, message: CharSequence) {
                        // User cancel, the "Taper mon PIN" negative button and system cancel all
                        // map to Cancelled, so the caller can fall back to manual entry. Any other
                        // error code gives Failed(false).
                        val cancelled = code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            code == BiometricPrompt.ERROR_CANCELED
                        done(if (cancelled) Outcome.Cancelled else Outcome.Failed(false))
                    }
                },
            )
            // The cipher is passed as the CryptoObject so the authentication-bound key becomes
            // usable for this operation. When only BIOMETRIC_STRONG is allowed, negative button
            // text is required.
            p.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title).setSubtitle("ToutRéseaux")
                    .setNegativeButtonText("Taper mon PIN")
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setConfirmationRequired(false).build(),
                BiometricPrompt.CryptoObject(cipher),
            )
        }
    }

    /**
     * Returns the key stored under KEY_ALIAS, or null if it is absent and create is false.
     * Otherwise it generates a 256-bit AES-GCM key that requires user authentication and is
     * invalidated when biometric enrollment changes.
     */
    private fun key(create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    /**
     * Failures while deleting the key are ignored, so the preferences are still cleared.
     */
    private fun reset() {
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(KEY_ALIAS) }
        prefs().edit().clear().apply()
    }

    private companion object {
        const val KEY_ALIAS = "toutreseaux-operator-pin"
        const val PREFS = "toutreseaux-operator-pins"
    }
}

/*
 * Keeps a secret from the web layer under biometric protection and returns it after a later
 * biometric check. enable creates an AES-GCM key in the Android keystore and encrypts the secret
 * after a prompt. It saves the ciphertext, the IV and the strength level in private shared
 * preferences. unlock rebuilds a decrypting cipher from that IV and prompts again. prompt runs on
 * the UI thread and tracks one active BiometricPrompt, with its call, in current and currentCall,
 * so a new request cancels and rejects the previous one.
 */
package com.garsaza.cabine;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {
  private static final String PREFS = "umoja-hub-biometric";
  private static final String KEY_ALIAS = "umoja-hub-biometric";
  /**
   * Authenticator bit sets passed both to canAuthenticate and to setAllowedAuthenticators; level()
   * returns one of them, or 0.
   */
  private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;
  private static final int WEAK = BiometricManager.Authenticators.BIOMETRIC_WEAK;

  /**
   * Continuation run with the cipher once the user has authenticated.
   */
  private interface Done {
    void run(Cipher cipher);
  }

  /**
   * The prompt on screen and the call it will settle; both are null when no prompt is active.
   */
  private BiometricPrompt current;
  private PluginCall currentCall;

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    // Cancelling on pause ends the prompt through onAuthenticationError, which rejects the pending
    // call.
    if (current != null) current.cancelAuthentication();
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject result = new JSObject();
    int level = level();
    // "enrolledOnDevice" only says whether a ciphertext is stored, independent of whether
    // biometrics are usable right now.
    result.put("available", level != 0);
    result.put("enrolledOnDevice", prefs().contains("data"));
    if (level == 0) result.put("reason", reason());
    call.resolve(result);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    String secret = call.getString("secret");
    if (secret == null || secret.isEmpty()) {
      call.reject("Secret manquant.", "invalid");
      return;
    }
    int level = level();
    if (level == 0) {
      call.reject(reason(), "unavailable");
      return;
    }
    try {
      // Any earlier key and stored secret are removed first, so enabling again replaces the stored
      // secret, and a cancelled prompt leaves none that the new key can't decrypt.
      clear();
      SecretKey key = createKey(level == STRONG);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the provider picks one; it is read back with getIV and stored next to
      // the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      prompt(call, level, cipher, "Activer l'empreinte ou le visage", unlocked -> {
        try {
          // GCM appends its authentication tag to the ciphertext, and unlock's doFinal verifies
          // it.
          byte[] encrypted = unlocked.doFinal(secret.getBytes(StandardCharsets.UTF_8));
          // The "strong" flag records the level used, so unlock prompts at the same level.
          prefs().edit()
            .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(unlocked.getIV(), Base64.NO_WRAP))
            .putBoolean("strong", level == STRONG)
            .apply();
          call.resolve();
        } catch (Exception error) {
          call.reject("Impossible d'enregistrer l'empreinte.", "failed", error);
        }
      });
    } catch (Exception error) {
      call.reject("Impossible de préparer l'empreinte.", "failed", error);
    }
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    SharedPreferences preferences = prefs();
    String data = preferences.getString("data", null);
    String encodedIv = preferences.getString("iv", null);
    if (data == null || encodedIv == null) {
      call.reject("L'empreinte n'est pas activée sur ce téléphone.", "not_enrolled");
      return;
    }
    // Defaults to strong when the flag is missing.
    boolean strong = preferences.getBoolean("strong", true);
    int level = strong ? STRONG : WEAK;
    // A strong enrolment needs strong biometrics to still be available; a weak one accepts either
    // level as long as some biometric is usable.
    if ((level == STRONG && level() != STRONG) || level() == 0) {
      call.reject(reason(), "unavailable");
      return;
    }
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
      // A missing key is treated like an invalidated one, so the stale preferences are cleared
      // below.
      if (key == null) throw new KeyPermanentlyInvalidatedException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the tag length in bits, the same as the GCM default used when encrypting.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
      prompt(call, level, cipher, "Se connecter", unlocked -> {
        try {
          byte[] secret = unlocked.doFinal(Base64.decode(data, Base64.NO_WRAP));
          JSObject result = new JSObject();
          result.put("secret", new String(secret, StandardCharsets.UTF_8));
          call.resolve(result);
        } catch (Exception error) {
          call.reject("Empreinte non reconnue.", "failed", error);
        }
      });
    } catch (KeyPermanentlyInvalidatedException expired) {
      // Reached when init finds the key invalidated, e.g. after new biometrics were enrolled for a
      // strong key created with setInvalidatedByBiometricEnrollment.
      clear();
      call.reject("Les empreintes du téléphone ont changé. Connectez-vous avec votre PIN.", "invalidated");
    } catch (Exception error) {
      call.reject("Empreinte indisponible.", "failed", error);
    }
  }

  @PluginMethod
  public void disable(PluginCall call) {
    clear();
    call.resolve();
  }

  private void prompt(PluginCall call, int level, Cipher cipher, String title, Done done) {
    getActivity().runOnUiThread(() -> {
      // BiometricPrompt needs a resumed activity, so a request made while the app is in the
      // background is rejected.
      if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
        call.reject("L'application n'est pas au premier plan.", "background");
        return;
      }
      if (current != null) {
        current.cancelAuthentication();
        // The earlier call is rejected right away as cancelled so the new request takes over the
        // tracked state.
        if (currentCall != null) currentCall.reject("Remplacé par une nouvelle demande.", "cancelled");
      }
      // A one-element array lets the callback refer to its own prompt, which isn't assigned yet
      // when the callback object is built.
      BiometricPrompt[] self = new BiometricPrompt[1];
      self[0] = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // finished clears state only if this prompt is still current, so a late callback from
            // a replaced prompt leaves the newer request tracked.
            finished(self[0]);
            BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
            // A strong prompt returns the authenticated cipher in the CryptoObject; a weak prompt
            // has none, so the cipher prepared earlier is used.
            done.run(crypto != null && crypto.getCipher() != null ? crypto.getCipher() : cipher);
          }

          @Override
          public void onAuthenticationError(int code, CharSequence message) {
            finished(self[0]);
            // Dismissal, the "Utiliser mon PIN" button and programmatic cancellation (including
            // handleOnPause) map to "cancelled"; any other error maps to "failed".
            boolean cancelled = code == BiometricPrompt.ERROR_USER_CANCELED
              || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
              || code == BiometricPrompt.ERROR_CANCELED;
            call.reject(message.toString(), cancelled ? "cancelled" : "failed");
          }
        });
      current = self[0];
      currentCall = call;
      // A negative button text is required when device credentials aren't among the allowed
      // authenticators.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle("ToutRéseaux")
        .setNegativeButtonText("Utiliser mon PIN")
        .setAllowedAuthenticators(level)
        .setConfirmationRequired(false)
        .build();
      try {
        // Only strong biometrics can unlock a CryptoObject, so the weak path authenticates without
        // one.
        if (level == STRONG) current.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        else current.authenticate(info);
      } catch (IllegalStateException error) {
        // An IllegalStateException from authenticate is reported as the app not being in the
        // foreground, after the tracked prompt is released.
        finished(current);
        call.reject("L'application n'est pas au premier plan.", "background");
      }
    });
  }

  private void finished(BiometricPrompt prompt) {
    if (current == prompt) {
      current = null;
      currentCall = null;
    }
  }

  private int level() {
    BiometricManager manager = BiometricManager.from(getContext());
    // Strong is tried first, so a device that supports both reports STRONG.
    if (manager.canAuthenticate(STRONG) == BiometricManager.BIOMETRIC_SUCCESS) return STRONG;
    if (manager.canAuthenticate(WEAK) == BiometricManager.BIOMETRIC_SUCCESS) return WEAK;
    return 0;
  }

  private String reason() {
    // Checked at the weak level, the broadest set, so the message only tells "nothing enrolled"
    // apart from "no usable hardware".
    int result = BiometricManager.from(getContext()).canAuthenticate(WEAK);
    if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
      return "Aucune empreinte ni visage enregistré dans les réglages du téléphone.";
    return "Ce téléphone n'a pas de lecteur d'empreinte ou de reconnaissance faciale utilisable.";
  }

  private SecretKey createKey(boolean required) throws Exception {
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256);
    if (required) {
      // Only strong keys need authentication on each use and are invalidated by new enrolments;
      // weak keys work without a prompt.
      builder.setUserAuthenticationRequired(true);
      builder.setInvalidatedByBiometricEnrollment(true);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(builder.build());
    return generator.generateKey();
  }

  private void deleteKey() {
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded before it can be queried or changed.
      store.load(null);
      // Errors are swallowed so that enable and clear go on even when there is nothing to delete.
      store.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {
    }
  }

  private void clear() {
    deleteKey();
    // Removes data, iv and strong together, which makes isAvailable report enrolledOnDevice as
    // false.
    prefs().edit().clear().apply();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}

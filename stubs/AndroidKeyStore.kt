/*
 * Stand-in for the phone's Android keystore (its secure hardware), not the app's code: a JCA
 * provider named AndroidKeyStore with just the KeyStore and the AES KeyGenerator that
 * BiometricPlugin and PinVault ask for. Keys are kept in memory under their alias and are the
 * JDK's real AES keys, so the app's AES-GCM ciphers do the real work. When new biometrics are
 * enrolled, the keys made to be invalidated by it are gone, as on the phone.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        // Nothing in the app calls the rest.
        override fun engineContainsAlias(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases(): java.util.Enumeration<String> = throw UnsupportedOperationException()
        override fun engineSize() = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Generates an AES key of the spec's size and keeps it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
            keys[spec.keystoreAlias] = key
            if (spec.isInvalidatedByBiometricEnrollment) bound += spec.keystoreAlias else bound -= spec.keystoreAlias
            return key
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val bound = ConcurrentHashMap.newKeySet<String>()

        /** Installs an empty keystore, as on a new phone. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
            keys.clear()
            bound.clear()
        }

        /** A new fingerprint is enrolled: the keys bound to the old ones are gone. */
        fun enrolNewBiometrics() {
            bound.forEach { keys.remove(it) }
            bound.clear()
        }
    }
}

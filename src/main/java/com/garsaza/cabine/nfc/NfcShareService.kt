/*
 * Answers commands from an NFC reader with a published text while the phone acts as a card. The
 * companion holds the payload and its deadline in volatile process-wide fields: share sets them,
 * stop clears them, and processCommandApdu reads them on every command, so any service instance
 * serves the latest text. The reading side builds its request with selectCommand and decodes the
 * reply with readAnswer, which keeps both ends on one AID and one status-word format.
 */
package com.garsaza.cabine.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.SystemClock

/**
 * Host-card-emulation service. When a reader selects our AID it receives
 * the last payload handed over by [Companion.share], until its time-to-live
 * runs out. No authentication happens on this channel.
 */
class NfcShareService : HostApduService() {

    override fun processCommandApdu(command: ByteArray?, extras: Bundle?): ByteArray {
        // Anything other than a live payload plus a matching SELECT gets 6A 82.
        val payload = shared ?: return NOT_FOUND
        // elapsedRealtime is monotonic and keeps counting through sleep, so changes to the wall
        // clock don't stretch or cut the TTL.
        if (command == null || SystemClock.elapsedRealtime() > until) return NOT_FOUND
        // The reply is the UTF-8 bytes followed by 90 00, and readAnswer strips the 90 00 again.
        return if (isSelectOfOurAid(command)) payload + OK else NOT_FOUND
    }

    override fun onDeactivated(reason: Int) {}

    private fun isSelectOfOurAid(cmd: ByteArray): Boolean {
        // The command needs at least the 5-byte header plus the AID. A trailing Le byte, like the
        // one selectCommand appends, is allowed but not checked.
        if (cmd.size < AID.size + 5) return false
        if (cmd[0] != 0x00.toByte() || cmd[1] != 0xA4.toByte() || cmd[2] != 0x04.toByte()) return false
        // Byte 4 is Lc, which must equal the AID length of 6.
        if (cmd[4].toInt() != AID.size) return false
        return cmd.copyOfRange(5, 5 + AID.size).contentEquals(AID)
    }

    companion object {
        // Proprietary AID (0xF0 prefix).
        val AID = byteArrayOf(0xF0.toByte(), 0x54.toByte(), 0x52.toByte(), 0x45.toByte(), 0x53.toByte(), 0x01.toByte())

        private val OK = byteArrayOf(0x90.toByte(), 0x00.toByte())
        private val NOT_FOUND = byteArrayOf(0x6A.toByte(), 0x82.toByte())

        @Volatile private var shared: ByteArray? = null
        /**
         * Deadline on the elapsedRealtime clock in ms; stop resets it to 0.
         */
        @Volatile private var until: Long = 0L

        fun share(text: String, ttlMs: Long) {
            shared = text.toByteArray(Charsets.UTF_8)
            until = SystemClock.elapsedRealtime() + ttlMs
        }

        fun stop() {
            shared = null
            until = 0
        }

        /** Standard ISO-DEP SELECT-by-AID command for the share AID. */
        fun selectCommand(): ByteArray =
            byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00)

        /** Extracts the payload text from a transceive answer; null unless it ends in 90 00 with non-blank text. */
        fun readAnswer(answer: ByteArray?): String? {
            // An answer shorter than two bytes cannot hold a status word.
            if (answer == null || answer.size < 2) return null
            val n = answer.size
            if (answer[n - 2] != OK[0] || answer[n - 1] != OK[1]) return null
            val text = String(answer, 0, n - 2, Charsets.UTF_8)
            // Empty or whitespace-only text becomes null, which onTag treats as a failed read.
            return text.ifBlank { null }
        }
    }
}

/*
 * Reads an agent's code from what the scanner saw. The code is later sent as a reply in the
 * operator's USSD menus, where UssdEngine's VALID_REPLY accepts it only as digits, so a code is a
 * run of 1 to 20 digits (the longest reply VALID_REPLY takes). A QR code's value is a code when,
 * trimmed, it is exactly such a run. Recognised text is noisy: the first run of digits in it that
 * is no longer than that is taken, and ScanAgentActivity asks for the same one on two frames.
 */
package com.garsaza.cabine.scan

object AgentCodeReader {
    private val CODE = Regex("""^\d{1,20}$""")
    private val CODE_IN_TEXT = Regex("""(?<!\d)\d{1,20}(?!\d)""")

    /** The agent's code in [value], or null when it holds none. */
    fun extract(value: String, barcode: Boolean): String? =
        if (barcode) value.trim().takeIf { CODE.matches(it) } else CODE_IN_TEXT.find(value)?.value
}

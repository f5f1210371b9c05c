/*
 * Stand-in for the other phone held against this one, not the app's code: Robolectric's IsoDep
 * shadow whose transceive hands each command over the air to that phone's card emulation
 * ([answering]) and gives back what it answers. Register it as a shadow of IsoDep.
 */
package stubs

import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class OtherPhone : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = checkNotNull(answering).processCommandApdu(data, null)

    companion object {
        /** The other phone's host APDU service. */
        var answering: HostApduService? = null
    }
}

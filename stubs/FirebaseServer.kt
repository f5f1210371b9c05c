/*
 * Stand-in for Firebase's server, not the app's code: a Robolectric shadow of
 * FirebaseMessaging.getToken, which on a phone asks that server for this install's token. It
 * answers with the token that the test has the server give, with none, or with the server's
 * failure. The rest of Firebase runs for real.
 */
package stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(FirebaseMessaging::class)
class FirebaseServer {
    @Implementation fun getToken(): Task<String> = failure?.let { Tasks.forException(it) } ?: Tasks.forResult(token)

    companion object {
        /** The token the server gives this install, or null when it gives none. */
        var token: String? = null
        /** What the server fails with, or null when it answers. */
        var failure: Exception? = null

        @Resetter @JvmStatic fun reset() { token = null; failure = null }
    }
}

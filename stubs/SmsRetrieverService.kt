/*
 * Stand-in for Google Play services' SMS Retriever, not the app's code: a Robolectric shadow of
 * SmsRetriever.getClient that hands out a client whose start succeeds, as on a phone with Play
 * services, or fails when the test says that Play services can't start it. Sending SMS_RETRIEVED
 * for a message addressed to the app, Play services' other part, is left to the test.
 */
package stubs

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(SmsRetriever::class)
class SmsRetrieverService {
    companion object {
        /** False when Play services can't start the retriever. */
        var starts = true

        @JvmStatic @Implementation fun getClient(context: Context): SmsRetrieverClient = object : SmsRetrieverClient(context) {
            override fun startSmsRetriever(): Task<Void> =
                if (starts) Tasks.forResult(null) else Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED)))
            // The app never asks for the user-consent flow.
            override fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = throw UnsupportedOperationException()
        }

        @Resetter @JvmStatic fun reset() { starts = true }
    }
}

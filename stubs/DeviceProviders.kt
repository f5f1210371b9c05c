/*
 * Stand-ins for the phone's own content providers, not the app's code: each keeps its rows in an
 * in-memory SQLite table and answers queries on them (projection, selection, sort order, or one
 * row by the id at the end of its URI). Tests insert the rows and register them with Robolectric
 * under the provider's authority.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony

open class TableProvider(private val rowsUri: Uri, private val columns: String) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, $columns)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        return if (id != null) db.query("rows", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
        else db.query("rows", projection, selection, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(rowsUri, db.insert("rows", null, values))

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
}

/** The contacts provider's phone rows (ContactsContract.CommonDataKinds.Phone). */
class PhoneBook : TableProvider(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name TEXT, data1 TEXT")

/** The SMS provider's inbox (Telephony.Sms.Inbox). */
class SmsInbox : TableProvider(Telephony.Sms.Inbox.CONTENT_URI, "address TEXT, body TEXT, date INTEGER, sub_id INTEGER")

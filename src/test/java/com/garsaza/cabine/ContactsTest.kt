package com.garsaza.cabine

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PhoneBook

class ContactsTest : AppTest() {
    private lateinit var phones: PhoneBook

    @Before fun phoneBook() {
        phones = Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
    }

    private fun add(name: String, number: String?) = phones.insert(Phone.CONTENT_URI,
        ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })

    @Test fun listGivesEachNumberOnceAndNormalised() {
        add("Zoé", "+225 07 01 02 03 04")
        add("Awa", "+225 07-01-02-03-04")
        add("Kofi", "(07) 55.66.77.88")
        add("Banque", "1234")
        add("Sans numéro", null)
        val id = post("Contacts", "list")
        answerPermissions(granted = true)
        val result = answers(id).single().data()
        assertEquals("""[{"name":"Awa","number":"+2250701020304"},{"name":"Kofi","number":"0755667788"}]""",
            result.getJSONArray("contacts").toString())
        assertEquals(true, result.getBoolean("allowed"))
    }

    @Test fun listRefusedIsNotAllowed() {
        add("Awa", "+225 07 01 02 03 04")
        val id = post("Contacts", "list")
        answerPermissions(granted = false)
        val result = answers(id).single().data()
        assertFalse(result.getBoolean("allowed"))
        assertEquals(0, result.getJSONArray("contacts").length())
    }

    @Test fun pickGivesThePickedNumberOrNothing() {
        val row = add("Awa", "+225 07 01 02 03 04")
        for ((result, expected) in listOf(Activity.RESULT_OK to """{"name":"Awa","number":"+2250701020304"}""",
            Activity.RESULT_CANCELED to "{}")) {
            val id = post("ContactPicker", "pick")
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, started.intent.action to started.intent.data)
            shadowOf(activity).receiveResult(started.intent, result, Intent().setData(row))
            idle()
            assertEquals(expected, answers(id).single().data().toString())
        }
    }
}

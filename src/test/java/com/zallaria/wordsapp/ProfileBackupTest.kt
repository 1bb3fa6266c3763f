/*
 * Tests the profile screen, the premium purchase flow and the backup and restore of the word
 * database. They also test the zip helpers. The tests drive MainActivity through its navigation
 * drawer with drawer(), then build each activity it starts from the intent left on the shadow
 * activity. Stored state is checked through SharedPref and the db helper that AppTest provides.
 * Backup and restore work asynchronously, so those tests wait on waitUntil before they read
 * intents or dialogs.
 */
package com.zallaria.wordsapp

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.Model.isZip
import com.zallaria.wordsapp.Model.unZip
import com.zallaria.wordsapp.View.MyProfile
import com.zallaria.wordsapp.View.PurchaseVoca
import com.zallaria.wordsapp.billing.StoreBilling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class ProfileBackupTest : AppTest() {

    /**
     * Calls the navigation callback directly with the drawer's menu item, as a tap would. It then
     * idles the main looper so that the intents and dialogs the selection posts exist before the
     * caller looks for them.
     */
    fun drawer(main: MainActivity, item: Int) {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        idle()
    }

    fun profile(main: MainActivity): MyProfile {
        drawer(main, R.id.nav_profilim)
        // nextStartedActivity removes the intent from the shadow's queue, so each call needs its
        // own drawer selection. setup() takes the new MyProfile through create, start and resume
        // before it is returned.
        return Robolectric.buildActivity(MyProfile::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun profileShowsTrialAndSavesTheName() {
        val main = startMain()
        val profile = profile(main)
        // With no stored preferences the user is not premium, so the trial text and the activate
        // button are shown.
        assertEquals(profile.getString(R.string.prof_trial), profile.findViewById<TextView>(R.id.userstatus).text.toString())
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.activatebut).visibility)
        profile.findViewById<TextInputEditText>(R.id.username).setText("Ayse")
        // saveUser gets the name field as its view argument. The next assertions show that it
        // finishes the screen and stores the text under vocausername, which a new profile reads
        // back.
        profile.saveUser(profile.findViewById(R.id.username))
        assertTrue(profile.isFinishing)
        assertEquals("Ayse", SharedPref(app).getValueString("vocausername"))
        assertEquals("Ayse", profile(main).findViewById<TextInputEditText>(R.id.username).text.toString())
    }

    @Test
    fun buyingAsksTheStoreWhichAnswersUnpaid() {
        val main = startMain()
        drawer(main, R.id.nav_backup)
        assertEquals(main.getString(R.string.main_prembackup), dialogMessage())
        // For a user who is not premium, Backup shows the premium dialog, and its negative button
        // is the one that opens PurchaseVoca.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PurchaseVoca::class.java.name, intent.component!!.className)
        val purchase = Robolectric.buildActivity(PurchaseVoca::class.java, intent).setup().get()
        // The store still answers unpaid here, so the status shows the unpaid text and
        // isuserpremium stays false.
        purchase.buyPremium(View(purchase))
        assertEquals(purchase.getString(R.string.purchase_unpaid), purchase.findViewById<TextView>(R.id.purchasestatus).text.toString())
        assertTrue(!SharedPref(app).getValueBool("isuserpremium", false))

        val profile = profile(main)
        profile.activateVocaboo(View(profile))
        val fromProfile = Robolectric.buildActivity(PurchaseVoca::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        // Switching the store's answer to paid before the second purchase is what lets buyPremium
        // set isuserpremium, which a new profile then shows as premium with the activate button
        // gone.
        StoreBilling.setPaidForTest(true)
        fromProfile.buyPremium(View(fromProfile))
        assertTrue(SharedPref(app).getValueBool("isuserpremium", false))
        val premium = profile(main)
        assertEquals(premium.getString(R.string.prof_premium), premium.findViewById<TextView>(R.id.userstatus).text.toString())
        assertEquals(View.GONE, premium.findViewById<View>(R.id.activatebut).visibility)
    }

    @Test
    fun backupAndRestoreBringBackTheBooks() {
        // Book One gets two words and Two gets none, so the word count after the restore tells the
        // books apart.
        addWords(addBook("One"), 2)
        addBook("Two")
        val main = startMain()
        drawer(main, R.id.nav_restore)
        assertEquals(main.getString(R.string.main_premrestore), dialogMessage())
        dialogButton(DialogInterface.BUTTON_POSITIVE)

        // The backup ends with an activity started for result whose EXTRA_INTENT holds the share
        // intent, as a chooser does. Its stream uri must carry the app's own provider authority.
        main.vacabooBackup()
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val share = shadowOf(main).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.zallaria.wordsapp.provider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // single() fails unless exactly one Vocaboo_ file exists, and the archive must hold only
        // the database under the name /wordsapp.db, leading slash included.
        val zip = main.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("Vocaboo_") }
        assertTrue(ZipFile(zip).use { z -> z.entries().toList().map { it.name } == listOf("/wordsapp.db") })
        // The file comes from a provider whose stream tells fewer bytes available than it holds.
        val chosen = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        // The resolver's query for the chosen uri returns one row whose display-name column is
        // chosen.zip.
        shadowOf(main.contentResolver).setCursor(chosen, RoboCursor().apply { setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("chosen.zip"))) })
        val bytes = zip.readBytes()
        // Reading starts in the first 100-byte stream, so available() reports 100 while the
        // archive is bytes.size long. A restore that took available() as the length would read
        // only part of the archive.
        shadowOf(main.contentResolver).registerInputStream(chosen, SequenceInputStream(ByteArrayInputStream(bytes, 0, 100), ByteArrayInputStream(bytes, 100, bytes.size - 100)))

        // Every book is deleted and the list reloaded, so any book seen later must come from the
        // backup.
        db.getBookList().forEach { db.deleteBook(it.id) }
        main.loadBookList()
        assertEquals(0, main.bookList.size)

        main.acceptBackupFile(chosen)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(main.getString(R.string.main_restoretext), dialogMessage())
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The restored list reads Two then One, so index 1 is One, the book with two words.
        assertEquals(listOf("Two", "One"), main.bookList.map { it.name })
        assertEquals(2, db.getWordsCount(main.bookList[1].id))
    }

    @Test
    fun reversedZipIsTurnedBackAndOtherFilesAreIgnored() {
        addBook("Kept")
        val main = startMain()
        val backup = File(app.cacheDir, "b.zip")
        // The archive is built by hand with the entry wordsapp.db, without the slash the app's own
        // backup writes. The database file is copied in while it still holds Kept.
        ZipOutputStream(backup.outputStream()).use { it.putNextEntry(ZipEntry("wordsapp.db")); it.write(File(app.getDatabasePath("wordsapp.db").path).readBytes()) }
        val reversed = File(app.cacheDir, "reversed.zip")
        reversed.writeBytes(backup.readBytes().reversedArray())
        db.getBookList().forEach { db.deleteBook(it.id) }

        // A plain text file is refused: after idling no dialog has been shown at all.
        main.acceptBackupFile(Uri.fromFile(File(app.cacheDir, "notazip.txt").apply { writeText("x") }))
        idle()
        assertTrue(ShadowDialog.getLatestDialog() == null)

        // The byte-reversed archive is still accepted; confirming its dialog brings back Kept.
        main.acceptBackupFile(Uri.fromFile(reversed))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Kept"), main.bookList.map { it.name })
    }

    @Test
    fun unZipTakesOnlyNamedEntriesInsideTheFolder() {
        val zip = File(app.cacheDir, "t.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("wanted.db", "other.db", "../escape.db", "sub/inner.db")) {
                out.putNextEntry(ZipEntry(name)); out.write(name.toByteArray())
            }
        }
        val root = File(app.cacheDir, "out").apply { mkdirs() }
        // Of the four names asked for, missing.db is not in the archive. other.db is in the
        // archive but not asked for.
        val written = zip.unZip(arrayListOf("wanted.db", "../escape.db", "sub/inner.db", "missing.db"), root.path)
        // The return value lists only the files written, and ../escape.db is neither listed nor
        // written outside root.
        assertEquals(listOf("wanted.db", "sub/inner.db"), written)
        assertEquals("wanted.db", File(root, "wanted.db").readText())
        assertTrue(!File(root, "other.db").exists() && !File(app.cacheDir, "escape.db").exists())
        assertTrue(zip.isZip())
        assertTrue(!File(app.cacheDir, "notzip").apply { writeText("plain") }.isZip())
        // isZip is false both for plain text and for a path that does not exist.
        assertTrue(!File(app.cacheDir, "absent.zip").isZip())
    }
}

package com.zallaria.wordsapp

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.zallaria.wordsapp.DataBase.DataSingleton
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.WordBook
import com.zallaria.wordsapp.Model.isUserPremium
import com.zallaria.wordsapp.billing.StoreBilling
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** Each test gets a fresh app: its own database singleton, Firebase as the manifest's provider starts it, a free user. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: WordsData get() = WordsData.getInstance(app)

    @Before
    fun freshApp() {
        DataSingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(WordsData, null)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        isUserPremium = false
        StoreBilling.setPaidForTest(false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun startMain(): MainActivity = Robolectric.setupActivity(MainActivity::class.java).also { idle() }

    /** Taps a button of the alert dialog on screen. */
    fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Runs the main looper until the work the app sent to Dispatchers.IO has come back and cond holds. */
    fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** The screen's speech engine, after it has reported that it is ready. */
    fun speech(activity: Any): ShadowTextToSpeech {
        val tts = activity.javaClass.getDeclaredField("tts").apply { isAccessible = true }.get(activity) as TextToSpeech
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts)
    }

    /** The message of the dialog on screen. */
    fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun addBook(name: String, language: String = "en", notif: Int = 1): Int {
        db.addNewBook(WordBook(0, name, language, "#95a5a6", notif = notif))
        return db.getBookList().first { it.name == name }.id
    }

    fun addWords(book: Int, count: Int, type: Int = 1) {
        for (i in 1..count) db.addNewWord(MyWord(0, book, "word$i", type, "def$i", "ex $i", "syn$i"))
    }
}

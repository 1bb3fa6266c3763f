package com.zallaria.wordsapp

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.Model.VocabooFireBase
import com.zallaria.wordsapp.View.NotifActivity
import com.zallaria.wordsapp.View.RemoteEntry
import com.zallaria.wordsapp.View.WordList
import com.zallaria.wordsapp.utils.VocabooJobService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

/**
 * Robolectric tests for pushing words in from outside and for word notifications. They cover
 * RemoteEntry, the FCM service VocabooFireBase, the periodic job and its service, answering
 * through NotifActivity, and which books can feed notifications. The hour-of-day rules are tested
 * by shifting the default time zone with atHour, and the zone is restored after each test.
 */
class NotifyTest : AppTest() {
    /**
     * JUnit makes a new instance for each test, so this holds the zone as it was before that test
     * changed it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Sets the time zone so that the local time now is at the given hour. */
    fun atHour(hour: Int) {
        // The offset needed to reach the target hour is computed from the current UTC hour. For
        // example, at 20:00 UTC a target of 7 gives floorMod(7 - 20 + 12, 24) - 12 = 11. That
        // selects "GMT+11", where the local time is 7:00.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Folding the offset into the range -12..11 keeps it a valid GMT offset.
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (offset < 0) "-" else "+") + Math.abs(offset)))
    }

    /**
     * These are all the notifications posted so far through the shadowed NotificationManager.
     */
    fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun jobService(): VocabooJobService = Robolectric.setupService(VocabooJobService::class.java)

    /**
     * The push token saved under "firebase_token" and the book id both appear on the remote entry
     * screen.
     */
    @Test
    fun remoteEntryShowsTheBookIdAndThePushToken() {
        val book = addBook("Remote")
        SharedPref(app).save("firebase_token", "token-123")
        val list = Robolectric.buildActivity(WordList::class.java, Intent().putExtra("bookid", book).putExtra("bookname", "Remote")).setup().get()
        shadowOf(list).clickMenuItem(R.id.remoteadd)
        val entry = Robolectric.buildActivity(RemoteEntry::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals(entry.getString(R.string.remote_bookid, book), entry.findViewById<TextView>(R.id.remotebookid).text.toString())
        assertEquals(entry.getString(R.string.remote_token, "token-123"), entry.findViewById<TextView>(R.id.remotetoken).text.toString())

        // Once the book holds 51 words, the same menu item shows the premium dialog for a free
        // user and starts nothing.
        addWords(book, 51)
        val big = Robolectric.buildActivity(WordList::class.java, Intent().putExtra("bookid", book)).setup().get()
        shadowOf(big).clickMenuItem(R.id.remoteadd)
        assertEquals(big.getString(R.string.list_premremote), dialogMessage())
        assertNull(shadowOf(big).nextStartedActivity)
    }

    @Test
    fun pushMessageSavesTheWordAndNotifies() {
        val book = addBook("Pushed")
        val service = Robolectric.setupService(VocabooFireBase::class.java)
        // The word arrives as JSON under "remotevoc", with the target book's id as "book".
        val voc = """{"word":"tree","type":"1","def":"a plant","book":"$book","syn":"","ex":"a tall tree"}"""
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("remotevoc", voc).addData("notifuser", "1").build())
        val saved = db.getWordList(book).single()
        assertEquals(MyWord(saved.id, book, "tree", 1, "a plant", "a tall tree", ""), saved)
        assertEquals("tree", notifications().single().extras.getString("android.text"))

        // With notifuser "0", the word is still saved but no new notification is posted. The only
        // one remains "tree".
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("remotevoc", voc.replace("tree", "leaf")).addData("notifuser", "0").build())
        assertEquals(2, db.getWordsCount(book))
        assertEquals("tree", notifications().single().extras.getString("android.text"))

        // A message with no book, or with a non-numeric type, stores nothing, so the total stays
        // at 2 words.
        val noBook = """{"word":"x","type":"1","def":"d","syn":"","ex":""}"""
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("remotevoc", noBook).build())
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("remotevoc", voc.replace("\"type\":\"1\"", "\"type\":\"noun\"")).build())
        assertEquals(2, db.getRandomList("SELECT * FROM words").size)
    }

    /**
     * Starting MainActivity twice still leaves exactly one pending job, with id 1333, periodic and
     * persisted. At noon the service posts the notifiable word as the title, with Yes, No and Skip
     * actions.
     */
    @Test
    fun mainSchedulesTheJobOnceAndTheJobPostsAWord() {
        val on = addBook("On")
        db.addNewWord(MyWord(0, on, "sun", 1, "a star", "", "star"))
        Robolectric.setupActivity(MainActivity::class.java)
        Robolectric.setupActivity(MainActivity::class.java)
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(1333, jobs.single().id)
        assertTrue(jobs[0].isPeriodic && jobs[0].isPersisted)

        atHour(12)
        jobService().createNotification()
        val posted = notifications().single()
        assertEquals("sun", posted.extras.getString("android.title"))
        assertEquals(listOf("Yes", "No", "Skip"), posted.actions.map { it.title.toString() })
    }

    /**
     * Each action's pending intent opens NotifActivity, which finishes at once and clears the
     * notifications. A dummy notification is posted each round so that the clearing can be seen.
     */
    @Test
    fun answeringANotificationScoresTheWord() {
        val book = addBook("Answers")
        addWords(book, 1)
        val id = db.getWordList(book)[0].id
        val service = jobService()
        for (answer in listOf(service.getYes(id), service.getNo(id), service.getSkip(id), service.getYes(id))) {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1, android.app.Notification())
            val activity = Robolectric.buildActivity(NotifActivity::class.java, shadowOf(answer).savedIntent).create().get()
            assertTrue(activity.isFinishing)
            assertTrue(notifications().isEmpty())
        }
        // The answers Yes, No, Skip, Yes give 2 right and 1 wrong, so Skip changes neither count.
        assertEquals(2, db.getWord(id)!!.correct)
        assertEquals(1, db.getWord(id)!!.wrong)
    }

    /**
     * Only books with notif on are offered. Over 10 draws the off book's 5 words are never picked,
     * and with every book off no word is returned.
     */
    @Test
    fun notifWordComesOnlyFromBooksWithNotificationsOn() {
        val off = addBook("Off", notif = 0)
        addWords(off, 5)
        val on = addBook("On")
        db.addNewWord(MyWord(0, on, "only", 1, "d", "", ""))
        assertEquals(listOf(on), db.getNotifEnabledBooks())
        // Ten draws all return "only", because it is the only word in an enabled book.
        repeat(10) { assertEquals("only", db.getNotifWord(db.getNotifEnabledBooks())!!.word) }
        db.runQuery("UPDATE books SET notif = 0")
        assertNull(db.getNotifWord(db.getNotifEnabledBooks()))
    }

    /**
     * At 23:00 and 06:00 nothing is posted and last_time_notify stays 0. At 07:00 one notification
     * is posted, after which a second one is not required.
     */
    @Test
    fun oneNotificationASlotAndNoneAtNight() {
        val book = addBook("Slots")
        addWords(book, 1)
        val service = jobService()
        atHour(23)
        service.createNotification()
        atHour(6)
        service.createNotification()
        assertTrue(notifications().isEmpty())
        // The stored 0 shows that the night hours did not use up the slot.
        assertEquals(0L, SharedPref(app).getValueLong("last_time_notify"))

        atHour(7)
        service.createNotification()
        assertEquals(1, notifications().size)
        assertTrue(!service.notificationIsRequired())
        // The stored value is the current time divided by 3540000 ms. Moving it back by one slot
        // makes a notification required again.
        SharedPref(app).save("last_time_notify", System.currentTimeMillis() / 3540000L - 1)
        assertTrue(service.notificationIsRequired())
    }
}

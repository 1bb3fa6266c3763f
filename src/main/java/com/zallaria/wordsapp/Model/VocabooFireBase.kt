/*
 * Receives push messages and turns a remotevoc entry in their data into a new word saved through
 * WordsData, optionally followed by a notification. onMessageReceived reads fields from the text
 * form of the data map, sets the notify flag, then calls addRemoteVoca, which parses the entry,
 * saves the word and calls notifyUser when the flag is set. notifyUser creates a high-importance
 * channel on Android O and later before posting, and posts without a channel otherwise. The
 * preference, broadcast, sound and download helpers are not on this message path.
 */
package com.zallaria.wordsapp.Model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.MainActivity
import com.zallaria.wordsapp.R

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class VocabooFireBase : FirebaseMessagingService() {
    val TAG= "FireBaseMessageService"
    var  intentClass = 0
    /**
     * Set by onMessageReceived before each addRemoteVoca call and read there to decide whether to
     * notify; a direct addRemoteVoca call sees whatever the last message left.
     */
    var userBilgiVer=false
    var lastfile = false

    private val CHANNEL_ID = "vocaboo"
    private val CHANNEL_NAME = "Vocaboo"
    /**
     * Every notification is posted under this one ID, so a new word replaces the previous
     * notification instead of stacking.
     */
    private val NOTIFICATION_ID = 333

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        lastfile = false
        Log.i("RemoteData",remoteMessage.data.toString())

        if (remoteMessage.data.isNotEmpty()) {
            // The data map's toString text is parsed as JSON; getfromJson gives null when that
            // fails or remotevoc is missing, and the message is then skipped.
            val remotevoc = getfromJson("remotevoc", remoteMessage.data.toString())
            if (remotevoc != null){
                intentClass = 2
                // Reset for each message so an earlier notify request does not carry over; only
                // the exact string 1 turns it on.
                userBilgiVer= false
                val notifuser = getfromJson("notifuser", remoteMessage.data.toString())
                if (notifuser != null && notifuser == "1"){
                    userBilgiVer = true
                }
                // A word entry that addRemoteVoca can't read is dropped, like an unreadable message.
                try {
                    addRemoteVoca(remotevoc)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * All six keys must be present and book and type must be integer strings, or JSONException or
     * NumberFormatException propagates before anything is saved; for example book "3" and type "1"
     * give book id 3 and type id 1.
     */
    fun addRemoteVoca(remotevoc: String){
        val vocafile = JSONObject(remotevoc)
        Log.i("remotevoc",remotevoc)
        val word = vocafile.getString("word")
        val type = vocafile.getString("type")
        val def = vocafile.getString("def")
        val book = vocafile.getString("book")
        val syn = vocafile.getString("syn")
        val ex = vocafile.getString("ex")
        val bookid = Integer.parseInt(book)
        val typeId = Integer.parseInt(type)
        val newWord = MyWord(0, bookid, word,typeId, def, ex,syn)
        WordsData.getInstance(this).addNewWord(newWord)
        if (userBilgiVer){
            notifyUser("Vocaboo",word)
        }
    }
    /**
     * Each overload writes one key to the default shared preferences; apply() saves asynchronously
     * and reports no failure.
     */
    fun sharedPrefSave(pref: String, value:Int){
        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt(pref, value)
        editor.apply()
    }
    fun sharedPrefSave(pref: String, value:String){
        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString(pref, value)
        editor.apply()
    }
    fun sharedPrefSave(pref: String, value:Boolean){
        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(pref, value)
        editor.apply()
    }
    /**
     * Swallows JSONException and returns null for both unparseable text and a missing key, so
     * callers can't tell the two apart.
     */
    private fun getfromJson(name: String, jsontext: String): String? {
        var remotevoc: String? = null
        try {
            val jsonobject = JSONObject(jsontext)
            remotevoc = jsonobject.getString(name)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return remotevoc
    }

    /**
     * Same pattern for integers; a value that can't be read as an int also gives null.
     */
    private fun getIntfromJson(name: String, jsontext: String): Int? {
        var jint: Int? = null
        try {
            val jsonobject = JSONObject(jsontext)
            jint = jsonobject.getInt(name)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jint
    }

    /**
     * Broadcasts an intent with action excelToListeye, carrying the text under the extra key mesaj
     * unless another key is given.
     */
    fun sendBroadcast(sonuctext: String, mesaj: String = "mesaj") {
        val intent = Intent()
        intent.action = "excelToListeye"
        intent.putExtra(mesaj, sonuctext)
        this.sendBroadcast(intent)
    }
    class NtfBildirim(var title: String, var text: String)

    /**
     * Posts to CHANNEL_ID, so on Android O and later the channel must exist first, as notifyUser
     * ensures.
     */
    fun sendNotificationwithChannel(manager:NotificationManager, notif: NtfBildirim){
        val clickNotif = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        /**
         * Builds the back stack from MainActivity's declared parent chain, so Back from the opened
         * activity follows that chain.
         */
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(clickNotif)
        /**
         * The request code is drawn at random from 400 to 900 inclusive; FLAG_ONE_SHOT lets the
         * PendingIntent be used once.
         */
        val rasgeleSayi = (400..900).random()
        val clickPending = stackBuilder.getPendingIntent(rasgeleSayi, PendingIntent.FLAG_ONE_SHOT)

        @Suppress("DEPRECATION")
        val notification = Notification.Builder(this,CHANNEL_ID) // Channel ID
            .setContentTitle(notif.title)
            .setContentText(notif.text)
            .setSmallIcon(R.drawable.ic_add)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher)).setAutoCancel(true).setContentIntent(clickPending).build()

        manager.notify(NOTIFICATION_ID, notification)
    }
    fun sendNotification(manager: NotificationManager, notif: NtfBildirim){
        val clickNotif = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(clickNotif)
        val rasgeleSayi = (400..900).random()
        val clickPending = stackBuilder.getPendingIntent(rasgeleSayi, PendingIntent.FLAG_ONE_SHOT)

        @Suppress("DEPRECATION")
        val notification = Notification.Builder(this)
            .setContentTitle(notif.title)
            .setContentText(notif.text)
            .setSmallIcon(R.drawable.ic_add)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher)).setAutoCancel(true).setContentIntent(clickPending).build()

        manager.notify(NOTIFICATION_ID, notification)
    }
    private fun notifyUser( messageTitle: String, messageBody: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose ID already exists does not reset it, so this can run on every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance= NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            notificationChannel.enableVibration(true)
            notificationChannel.canShowBadge()

            manager.createNotificationChannel(notificationChannel)

            sendNotificationwithChannel(manager, NtfBildirim(messageTitle, messageBody))
        } else {
            sendNotification(manager, NtfBildirim(messageTitle, messageBody))
        }
    }
    fun playNotificationSound() {
        // Returns quietly when the device has no default notification sound; playback errors are
        // printed and swallowed.
        if (getSound() == null) return
        try {
            val r = RingtoneManager.getRingtone(applicationContext, getSound())
            r.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun getSound(): Uri? {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }
    /**
     * Copies the named remote file into the app's external files directory, overwriting a file of
     * that name, and returns its absolute path; the network read blocks, so it must run off the
     * main thread, and network or file errors propagate.
     */
    fun download(fname:String):String{
        val destFolder =  File(getExternalFilesDir(null)!!.path, "")
        val srcUrl = "https://backup-host.example/moo/onlinebackup/$fname"
        val destURI = File(destFolder, fname).absolutePath
        URL(srcUrl).openStream().use { input ->
            FileOutputStream(File(destURI)).use { output ->
                input.copyTo(output)
            }
        }
        return File(destURI).absolutePath
    }
}

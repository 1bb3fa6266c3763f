/*
 * Posts a vocabulary notification as a scheduled job. onStartJob starts a worker thread that waits
 * about a second, then calls createNotification and jobFinished. createNotification exits unless
 * the hour is between 7 and 22, the saved period in SharedPref has advanced, and WordsData returns
 * a word from notification-enabled books. It then posts the word through a channel or a legacy
 * builder, depending on the SDK. The isWorking and jobCancelled flags are shared between the job
 * callbacks and the worker thread.
 */
package com.zallaria.wordsapp.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.R
import com.zallaria.wordsapp.View.NotifActivity
import java.util.Calendar
import java.util.Date

class VocabooJobService:JobService() {
    var TAG:String ="JobServiceLog"
    /**
     * Stays true from onStartJob until doWork finishes, so onStopJob asks for a retry only when it
     * interrupts unfinished work.
     */
    var isWorking = false
    /**
     * Set by onStopJob and read by the worker only inside its wait loop, so once
     * createNotification starts it runs to the end.
     */
    var jobCancelled = false
    private val CHANNEL_ID = "vacaboo_vocabulary_app" // The id of the channel.
    private val CHANNEL_NAME = "Vocaboo Vocabulary Learning" // The user-visible name of the channel.
    /**
     * A fixed id makes each new notification replace the previous one instead of stacking.
     */
    private val NOTIFICATION_ID = 1333

    override fun onStartJob(params: JobParameters): Boolean {
        isWorking = true
        // We need 'jobParameters' so we can call 'jobFinished'
        startWorkOnNewThread(params)
        // Returning true keeps the job alive after this call returns, until the worker thread
        // calls jobFinished.
        return isWorking
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobCancelled = true
        // If the job didn't complete its work before it was cancelled,
        // ask for it to be rescheduled.
        jobFinished(params, isWorking)
        return isWorking
    }

    fun createNotification(){
        val currentTime = Date()
        val c: Calendar = Calendar.getInstance()
        c.setTime(currentTime)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        // For example, 06:59 gives hour 6 and 23:10 gives hour 23, and both return; 07:00 through
        // 22:59 continue.
        if (hour < 7 || hour > 22){
            return
        }
        // Passing this check saves the new period, so if no word is found below, that period is
        // still used up.
        if (!notificationIsRequired()){
            return
        }
        val wordsData = WordsData.getInstance(this.applicationContext)
        val notifWord = wordsData.getNotifWord(wordsData.getNotifEnabledBooks())
        if (notifWord == null){
            return
        }
        val word = notifWord.word
        // The body joins definition, example and synonyms, each separated by a space and a
        // newline.
        val text = notifWord.def+" \n"+notifWord.ex+" \n"+notifWord.syn
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels are required from Android 8 on; creating one again with the same id on every
        // call is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            var mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                importance
            )

            mChannel.enableVibration(true)
            mChannel.canShowBadge()
            mNotificationManager.createNotificationChannel(mChannel)

            sendNotificationwithChannel(mNotificationManager, NtfBildirim(word, text, notifWord.id))
        }else{
            sendNotification(mNotificationManager, NtfBildirim(word, text, notifWord.id))
        }

    }

    fun notificationIsRequired():Boolean{
        val sh = SharedPref(this.applicationContext)
        val lastTime = sh.getValueLong("last_time_notify")
        val c: Calendar = Calendar.getInstance();
        // Time is cut into whole periods of 3,540,000 ms. If the saved value is 500000 and now
        // also maps to 500000, this returns false; once now maps to 500001, it saves that value
        // and returns true.
        var currentTime = c.timeInMillis/3540000L
        if (lastTime < currentTime){
            sh.save("last_time_notify", currentTime)
            return true
        }
        return false
    }

    private fun startWorkOnNewThread(jobParameters: JobParameters) {
        Thread { doWork(jobParameters) }.start()
    }

    private fun doWork(jobParameters: JobParameters) {
        // The range 0..100 is inclusive, giving 101 sleeps of 10 ms with a cancel check before
        // each one.
        for (i in 0..100) {
            if (jobCancelled) {
                return
            }
            try {
                Thread.sleep(10)
            } catch (e: Exception) {
            }
        }
        // This runs on the worker thread.
        createNotification()
        Log.d(TAG, "Job finished!")
        isWorking = false
        // Rescheduling is requested even after success, so the scheduler runs this job again under
        // its backoff rules.
        var needsReschedule = true
        jobFinished(jobParameters, needsReschedule)
    }

    /**
     * The two-argument Notification.Builder needs API 26, so this is only called from the Android
     * 8+ branch of createNotification.
     */
    fun sendNotificationwithChannel(mNotificationManager:NotificationManager, notif:NtfBildirim){
        val yesPendingIntent = getYes(notif.id)
        val noPendingIntent = getNo(notif.id)
        val skipPendingIntent = getSkip(notif.id)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notif.title)
            .setContentText(notif.text)
            .setSmallIcon(R.drawable.ic_wordbook)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher_round))
            .setAutoCancel(true)
            .addAction(R.drawable.ic_vocknow,"Yes",yesPendingIntent)
            .addAction(R.drawable.ic_vocunknow,"No",noPendingIntent)
            .addAction(R.drawable.ic_skipvoc,"Skip",skipPendingIntent)
            .build()

        mNotificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun sendNotification(mNotificationManager:NotificationManager, notif:NtfBildirim) {
        val yesPendingIntent = getYes(notif.id)
        val noPendingIntent = getNo(notif.id)
        val skipPendingIntent = getSkip(notif.id)
        val notification = Notification.Builder(this)
            .setContentTitle(notif.title)
            .setContentText(notif.text)
            .setSmallIcon(R.drawable.ic_wordbook)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher_round))
            .setAutoCancel(true)
            .addAction(R.drawable.ic_vocknow,"Yes",yesPendingIntent)
            .addAction(R.drawable.ic_vocunknow,"No",noPendingIntent)
            .addAction(R.drawable.ic_skipvoc,"Skip",skipPendingIntent)
            .build()

        mNotificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun getYes(id: Int):PendingIntent{
        // Intents that differ only in extras match the same PendingIntent unless the request codes
        // differ. With FLAG_UPDATE_CURRENT, the newest extras would replace earlier ones, so Yes, Skip
        // and No each draw from their own range.
        val requestCode = (301..350).random()
        // NotifActivity tells the answer from the "yes" or "no" extra, plus the word id.
        val intent = Intent(this, NotifActivity::class.java)
        intent.putExtra("id",id)
        intent.putExtra("yes",true)

        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getSkip(id:Int):PendingIntent{
        // The Skip intent carries no extras, so NotifActivity gets neither id nor answer flag from
        // it.
        val requestCode = (351..400).random()
        val intent = Intent(this, NotifActivity::class.java)

        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getNo(id:Int):PendingIntent{
        // The ranges 301–350, 351–400 and 401–450 do not overlap, so the Yes, Skip and No actions
        // of a single notification never share a request code.
        val requestCode = (401..450).random()
        val intent = Intent(this, NotifActivity::class.java)
        intent.putExtra("id",id)
        intent.putExtra("no",true)

        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Plays the default notification sound once. It does nothing when no default URI exists, and
     * only prints ringtone errors.
     */
    private fun playNotificationSound() {
        val sound = getSound()
        sound?.let{
            try {
                val ringtone = RingtoneManager.getRingtone(this.applicationContext, sound)
                ringtone.play()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getSound(): Uri? {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * Carries the title, body text and word id that are passed into each action intent.
     */
    class NtfBildirim(var title:String, var text:String, var id:Int){

    }
}

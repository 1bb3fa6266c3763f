/*
 * Runs the main screen of a vocabulary app: a drawer-equipped list of word books read from the
 * WordsData database, with actions to add, edit, open, delete and reset books. Premium status is
 * held in the shared isUserPremium flag and gates adding a fourth book and the backup and restore
 * menu items. Backup zips the app's wordsapp.db into the external files directory and offers it
 * through a share chooser. Restore lets the user pick a zip, copies it locally, asks for
 * confirmation, closes the database and unzips over the databases directory before reloading the
 * list. Screens launched for a result report back through onActivityResult, which reloads the list
 * or starts a restore, and creation also records the Firebase push token and schedules a periodic
 * background job.
 */
package com.zallaria.wordsapp

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.zallaria.wordsapp.Adapter.BooksAdapter
import com.zallaria.wordsapp.DataBase.WordsData
import com.zallaria.wordsapp.Model.SharedPref
import com.zallaria.wordsapp.Model.WordBook
import com.zallaria.wordsapp.Model.isUserPremium
import com.zallaria.wordsapp.Model.isZip
import com.zallaria.wordsapp.Model.unZip
import com.zallaria.wordsapp.View.AddBook
import com.zallaria.wordsapp.View.MyProfile
import com.zallaria.wordsapp.View.PurchaseVoca
import com.zallaria.wordsapp.View.WordList
import com.zallaria.wordsapp.utils.VocabooJobService

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var sharedPref: SharedPref
    /**
     * Assigned once in onCreate and then dereferenced with !!, so it must not be touched before
     * setContentView has run.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on ADD_BOOK and
     * RESTORE_FILE, so a result for WORD_LIST is passed to super without extra handling.
     */
    val ADD_BOOK = 11
    val WORD_LIST = 12
    val RESTORE_FILE = 13

    private var bookAdapter: BooksAdapter? = null
    /**
     * Positions in this list are assumed to match adapter positions: openWordListe reads by
     * position and ApproveDelete removes the same index from both.
     */
    var bookList = arrayListOf<WordBook>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vocaboo)

        // Must be initialised before getFirebaseToken, whose callback reads and writes the token
        // through this field.
        sharedPref = SharedPref(applicationContext)
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.maintoolbar), R.string.draw_open,R.string.draw_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        recyclerView = findViewById(R.id.recycler_view)
        // The adapter is built before loadBookList runs, because loadBookList only reaches the
        // adapter through bookAdapter and would skip refreshing it while it is null.
        bookAdapter = BooksAdapter(bookList, this)
        recyclerView!!.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(applicationContext)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = bookAdapter

        getFirebaseToken()
        loadBookList()
        notificationSchedule()

        checkUser()

    }

    /**
     * Copies the stored premium flag into the shared isUserPremium so other methods can check it
     * without reading preferences. When the flag is false, a stored username beginning with "kul_"
     * also turns it on, but only in memory; nothing is saved back.
     */
    fun checkUser() {
        // burada kullanıcı tanımlı mı kontrol edilebilir.
        val sharedpref = SharedPref(this)
        val username = sharedpref.getValueString("vocausername")
        var premium = sharedpref.getValueBool("isuserpremium", false)
        isUserPremium = premium
        if(!isUserPremium){
            if(username.startsWith("kul_")){
                premium = true
                isUserPremium = premium
            }
        }

    }

    /**
     * Asynchronous: the listener runs after the instance id task completes. A failed task is
     * ignored, a null token is treated as an empty string, and the preference is only rewritten
     * when the value differs from the stored one.
     */
    fun getFirebaseToken(){
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            val pushToken = task.result?.token
            var firebasetoken = ""
            if(pushToken != null){
                firebasetoken = pushToken
            }
            val oldToken = sharedPref.getValueString("firebase_token")
            if(firebasetoken != oldToken) { sharedPref.save("firebase_token",firebasetoken) }
            Log.i("Firebase_Token", firebasetoken)

        })
    }

    /**
     * Clears the adapter, replaces bookList with a fresh list from the database and feeds it to
     * the adapter. Called after a book is added or edited, after scores are reset and after a
     * restore.
     */
    public fun loadBookList() {
        bookAdapter?.removeAll()
        val wordsData = WordsData.getInstance(this)
        bookList = wordsData.getBookList()
        bookAdapter?.addAll(bookList)
    }

    fun deleteBook(book: WordBook) {
        // The index is found by id before the dialog opens and is captured by the dialog's
        // callback, which later uses it to remove the row.
        val bookindex = bookList.indexOfFirst { it.id == book.id }
        ApproveDelete(bookindex, book)
    }

    fun clearScores(book: WordBook) {
        val bookindex = bookList.indexOfFirst { it.id == book.id }
        ApproveScoreClear(bookindex, book)
    }

    fun editBook(book: WordBook) {
        val intent = Intent(this, AddBook::class.java)
        intent.putExtra("bookid", book.id)
        startActivityForResult(  intent, ADD_BOOK)
    }

    /**
     * pos is a position in bookList; the book's id and name are passed so the word list screen can
     * load that book.
     */
    fun openWordListe(pos: Int) {
        val intent = Intent(this, WordList::class.java)
        intent.putExtra("bookid", bookList[pos].id)
        intent.putExtra("bookname", bookList[pos].name)
        startActivityForResult(intent, WORD_LIST)
    }

    fun addNewBook(v: View) {
        // Without premium the button is refused once three or more books exist (size > 2). For
        // example, with 2 books a non-premium user may add a third, but with 3 books the premium
        // prompt is shown instead.
        if(!isUserPremium)
            if(bookList.size > 2){
                val premalert = getString(R.string.main_premaddvoc)
                RequestPremium(premalert)
                return }

        val intent = Intent(this, AddBook::class.java)
        startActivityForResult(intent, ADD_BOOK)
    }

    fun showScore(sonuc: String){
        val messages = getString(R.string.main_bookscore,sonuc)
        Toast.makeText(this, messages , Toast.LENGTH_SHORT).show()
    }

    fun showCompletion(sonuc: String){
        val messages = getString(R.string.main_bookcomplete, sonuc )
        Toast.makeText(this, messages , Toast.LENGTH_SHORT).show()
    }

    /**
     * Every branch closes the drawer and returns true, so every item is reported as handled even
     * if it matches none of the three ids.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()) {
            R.id.nav_profilim -> {

                val intent = Intent(this, MyProfile::class.java)
                startActivity(intent)
            }
            R.id.nav_backup -> {
                if(!isUserPremium) {
                    val premalert = getString(R.string.main_prembackup)
                    RequestPremium(premalert) }else  vacabooBackup()
            }
            R.id.nav_restore -> {
                if(!isUserPremium) {
                    val premalert = getString(R.string.main_premrestore)
                    RequestPremium(premalert)}
                else openFileSystem()
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    fun vacabooBackup() {
        val yedeklenenler = arrayListOf<String>()

        // The database file is read directly from the app's data directory; if it does not exist
        // the list stays empty and the zip is created with no entries.
        var ayardosyaadi = applicationInfo.dataDir + "/databases/"+ "wordsapp.db"
        val veriDosya = File(ayardosyaadi)
        if (veriDosya.exists()){
            yedeklenenler.add(veriDosya.absolutePath)
        }
        // Minute-level timestamp pattern (year_month_day-hour_minute): two backups made within the
        // same minute get the same name, and the later one overwrites the earlier.
        val tarih = java.text.SimpleDateFormat("yyyy_MM_dd-HH_mm", java.util.Locale.getDefault()).format(java.util.Date())
        ayardosyaadi = getExternalFilesDir(null)!!.path + File.separator + "Vocaboo_"+ tarih + ".zip"
        val ziplenecekDosya = File(ayardosyaadi)

        // Zipping and file access run on the IO dispatcher; the share intent is started back on
        // Main because it launches an activity.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {

                veriZiple(yedeklenenler, ziplenecekDosya)
                val bytes = ziplenecekDosya.readBytes()
                ziplenecekDosya.writeBytes(bytes)

                withContext(Dispatchers.Main) {
                localShareBackupFile(ziplenecekDosya)
                }
            }
        }


    }

    /**
     * Writes each listed file into zipfile as one entry and returns true if at least one entry was
     * written. The entry name is the path from its last slash onward, so
     * ".../databases/wordsapp.db" becomes the entry "/wordsapp.db" with the leading slash kept.
     * After the streams close it stores the current day of the year (1 to 366) under
     * "last_backup"; the year itself is not stored.
     */
    fun veriZiple(files: ArrayList<String>, zipfile: File): Boolean {

        var sonuc = false
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipfile.absolutePath))).use { zipper ->
            for (nname in files) {
                FileInputStream(nname).use { dosyayolu ->
                    BufferedInputStream(dosyayolu).use { androzip ->
                        val konum = nname.lastIndexOf("/")
                        val dosya = nname.substring(konum)
                        zipper.putNextEntry(ZipEntry(dosya))
                        androzip.copyTo(zipper, 1024)
                        sonuc = true
                    }
                }
            }
        }
        // Son yedekleme günü (yılın günü) kaydedilir.
        val cal = Calendar.getInstance()
        val gun = cal[Calendar.DAY_OF_YEAR]
        sharedPref.save("last_backup", gun)
        return sonuc
    }

    /**
     * FileProvider turns the file into a content URI that other apps can read; the authority
     * string must match the provider registered for this package. The chooser is started with
     * request code 444, which onActivityResult does not act on.
     */
    fun localShareBackupFile(zipFile: File) {
        val backuriPath = FileProvider.getUriForFile(
                applicationContext,
                "com.zallaria.wordsapp.provider",
                zipFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "application/unknown"
        shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                backuriPath
        )
         startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.main_sharedback)), 444)
    }

    fun openFileSystem() {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val mimeTypes = arrayOf("application/zip")
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mimeTypes[0]
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        // If no activity can handle ACTION_OPEN_DOCUMENT, nothing is shown to the user and only a
        // debug log line is written.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.main_chooseback)), RESTORE_FILE)
        }
        else {
            Log.d("****File", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT")
        }
    }

    /**
     * Only a picked document whose display name ends in ".zip" goes further. For such a file, the
     * bytes are copied on the IO dispatcher, then the restore prompt, or a warning toast if no
     * path came back, is shown on Main. A file with any other name is ignored without feedback.
     */
    fun acceptBackupFile(uri: Uri ) {
        CoroutineScope(Dispatchers.Main).launch {
           val filename = getFileName(uri)
                if(filename?.endsWith(".zip")!!){
                    withContext(Dispatchers.IO) {
                        val restorepath = copySelectedFile(uri)
                        withContext(Dispatchers.Main) {

                        if (restorepath != null ) restoreVocaboo(restorepath)
                        else {
                            val warning = getString(R.string.main_selectzip)
                            val toast = Toast.makeText(applicationContext, warning, Toast.LENGTH_LONG)
                            toast.show() }
                        }
                    }

                }
        }
    }

    fun getFileName(uri: Uri): String? {
        var result: String? = null
        val uristr = uri.toString()

        val myFile = File(uristr)
        val path = myFile.absolutePath
        var displayName: String? = null
        if (uristr.startsWith("content://")) {
            var cursor: Cursor? = null
            try {
                cursor = contentResolver.query(uri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    result = displayName
                }
            } finally {
                cursor?.close()
            }
        } else if (uristr.startsWith("file://")) {
            result= myFile.name
        }
        return result
    }


    fun restoreVocaboo(restorepath: String) {
        // Vocaboo yedek dosyası gönderilecek
        val restorenamelist = arrayListOf<String>()
        // Both forms are listed because veriZiple names its entry with a leading slash
        // ("/wordsapp.db"), while a zip built elsewhere may use the bare name.
        restorenamelist.add("/wordsapp.db")
        restorenamelist.add("wordsapp.db")

        if(restorenamelist.size > 0){
            val zipFile = File(restorepath)
            // The restore only proceeds after the user confirms in UnzipOnayMsg. A missing copy
            // shows a long toast instead.
            if(zipFile.exists()) UnzipOnayMsg(zipFile, restorenamelist)
            else {
                val warning = getString(R.string.main_norestorefile)
                val toast = Toast.makeText(applicationContext, warning, Toast.LENGTH_LONG)
                toast.show() }
        }

    }


    /**
     * On confirmation the database singleton is closed before the files under the databases
     * directory are overwritten, and the list is reloaded afterwards.
     */
    private fun UnzipOnayMsg(Yedekzip: File, geridontlist: ArrayList<String>) {
        val title = getString(R.string.main_aprvrestore)
        val body = getString(R.string.main_restoretext)
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.app_yes),
                        DialogInterface.OnClickListener { dialog, which ->
                            WordsData.getInstance(this).close()
                            if (Yedekzip.isZip()) Yedekzip.unZip(geridontlist, applicationInfo.dataDir + File.separator + "databases")
                            else {
                                // Zip değilse bayt sırası ters çevrilmiş kabul edilir
                                Yedekzip.writeBytes(Yedekzip.readBytes().reversedArray())
                                // The reversed bytes are written back over the copied file, so the
                                // unzip reads the reversed content, not the picked original.
                                Yedekzip.unZip(geridontlist, applicationInfo.dataDir + File.separator + "databases")
                            }
                            loadBookList()

                        })
                .setNegativeButton(getString(R.string.app_no),
                        DialogInterface.OnClickListener { dialog, which ->


                        }).show()
    }

    /**
     * Here the button labelled delete is the negative button and carries the action, while the
     * cancel-labelled positive button does nothing. The book is deleted from the database first,
     * then the same index is removed from bookList and from the adapter, which keeps their
     * positions aligned.
     */
    private fun ApproveDelete(index: Int, book: WordBook) {
        val title = getString(R.string.main_delbook)
        val body = getString(R.string.main_delbooktext)
        val closeB = getString(R.string.app_cancel)
        val oknB = getString(R.string.app_delete)

        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(closeB,
                        DialogInterface.OnClickListener { dialog, which ->

                        })
                .setNegativeButton(oknB,
                        DialogInterface.OnClickListener { dialog, which ->
                            val wordsData = WordsData.getInstance(this)
                            wordsData.deleteBook(book.id)
                            bookList.removeAt(index)
                            bookAdapter?.removeAt(index)
                        })
                .show()
    }

    /**
     * The reset-labelled negative button clears the book's scores in the database and then reloads
     * the whole list so the adapter shows the updated values.
     */
    private fun ApproveScoreClear(index: Int, book: WordBook) {
        val title = getString(R.string.main_clearscore)
        val body = getString(R.string.main_clearscoretext)
        val closeB = getString(R.string.app_cancel)
        val oknB = getString(R.string.app_reset)

        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(closeB,
                        DialogInterface.OnClickListener { dialog, which -> })
                .setNegativeButton(oknB,
                        DialogInterface.OnClickListener { dialog, which ->
                            val wordsData = WordsData.getInstance(this)
                            wordsData.clearScores(book.id)
                            loadBookList()
                        })
                .show()
    }

    /**
     * Shared by every premium gate; premalert supplies the feature-specific text, and the
     * go-premium button (negative) opens the purchase screen.
     */
    private fun RequestPremium(premalert: String) {
        val title = getString(R.string.app_premtitle)
        val body = premalert
        val closeB = getString(R.string.app_cancel)
        val oknB = getString(R.string.app_goprem)

        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(closeB,
                        DialogInterface.OnClickListener { dialog, which -> })
                .setNegativeButton(oknB,
                        DialogInterface.OnClickListener { dialog, which ->
                            val intent = Intent(this, PurchaseVoca::class.java)
                            startActivity(intent)

                        }).show()
    }

    /**
     * Reads the whole picked stream into memory and writes it to lastrestoredfile.zip in the app's
     * external files directory, deleting any earlier copy first. The same fixed name is reused on
     * each restore, and the absolute path of the copy is returned.
     */
    fun copySelectedFile(uri: Uri): String? {
        // Seçilen dosya uygulamanın harici dosya dizinine kopyalanır
        val tempbytes = contentResolver.openInputStream(uri )!!
        val tempby = tempbytes.use { it.readBytes() }
        val pathTo = getExternalFilesDir(null)!!.path
        val filePar = File(pathTo)
        val restorefile = File(filePar, "lastrestoredfile.zip")
        if(restorefile.exists()) restorefile.delete()

        val restorepath = restorefile.absolutePath
        FileOutputStream(restorefile).use { it.write(tempby) }

        return restorepath

    }

    fun notificationSchedule() {
        // Skips scheduling when a job with id 1333 is already pending, so repeated launches do not
        // reschedule it.
        if(isJobServiceOn(1333)) return
        val componentName = ComponentName(this, VocabooJobService::class.java)
        // The period is 20 * 3600 * 1000 = 72,000,000 ms, which is 20 hours; the product still
        // fits in an Int before the conversion to Long. setPersisted asks the scheduler to keep
        // the job across device reboots.
        var jobInfo = JobInfo.Builder(1333, componentName)
                .setPeriodic((20 * 3600 * 1000).toLong())
                .setPersisted(true)
                .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jobInfo = JobInfo.Builder(1333, componentName)
                    .setPeriodic((20 * 3600 * 1000).toLong())
                    .setPersisted(true)
                    .build()
        }
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(jobInfo)
    }

    /**
     * Returns true when any pending job has the given id; a null id always gives false.
     */
    fun isJobServiceOn(jobid: Int?): Boolean {
        // Zamanlayıcı servisin aktiflik kontrolü yapılıyor.
        val scjob = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        var onmu = false
        for (job in scjob.allPendingJobs) {
            val jobId = job.id
            if (jobid != null && jobId == jobid) onmu = true
        }
        return onmu
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_BOOK) {
                // Kitap Eklendi Yada düzenlendi
                loadBookList()
            } else if (requestCode ==  RESTORE_FILE) {
                // A restore result without an Intent is dropped; otherwise the chosen document URI
                // is passed on for validation and copying.
                if(data == null) return
                val uri = data.data
                acceptBackupFile(uri!!)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}

package com.zallaria.wordsapp

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mikhaellopez.circleview.CircleView
import com.zallaria.wordsapp.Model.MyWord
import com.zallaria.wordsapp.View.ListenVoc
import com.zallaria.wordsapp.View.MatchingTest
import com.zallaria.wordsapp.View.SlidingCard
import com.zallaria.wordsapp.View.VocaTest
import com.zallaria.wordsapp.View.VocaWrite
import com.zallaria.wordsapp.View.WordList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric tests for the practice screens that WordList starts: multiple choice, matching,
 * writing, listening and sliding cards. They also cover the score formulas and WordList's refusal
 * when there are too few words. Tests read the screens' public fields to learn which word was
 * asked, then click the views and check both the labels and the right and wrong counts stored per
 * word.
 */
class PracticeTest : AppTest() {

    /** Starts the practice screen as WordList's practice menu does for a book with these words. */
    fun <T : android.app.Activity> practice(words: Int, entry: (WordList) -> Unit, type: Class<T>): T {
        // Each call makes a new book, so the book's words are the only ones in the database.
        val book = addBook("Practice")
        addWords(book, words)
        val list = Robolectric.buildActivity(WordList::class.java, Intent().putExtra("bookid", book).putExtra("bookname", "Practice")).setup().get()
        entry(list)
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // visible() attaches the window, so the views can be clicked and measured.
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    /**
     * Reads the word back from the database, so the scores checked are the stored ones.
     */
    fun word(id: Int) = db.getWord(id)!!

    /**
     * With 6 words, the four buttons show the yseceneklist answers in order, and dsecenek is the
     * word being asked.
     */
    @Test
    fun multipleChoiceScoresRightAndWrongAnswers() {
        val test = practice(6, { it.multiCoiceTest() }, VocaTest::class.java)
        val buttons = listOf(R.id.cevaptextA, R.id.cevaptextB, R.id.cevaptextC, R.id.cevaptextD).map { test.findViewById<TextView>(it) }
        assertEquals(test.yseceneklist.map { it.cevap }, buttons.map { it.text.toString() })
        val asked = test.dsecenek.id
        val right = test.yseceneklist.indexOfFirst { it.id == asked }
        // The next index modulo 4 is always an option other than the right one.
        val wrong = (right + 1) % 4
        val chosen = test.yseceneklist[wrong].id

        // A wrong pick disables that button and adds one wrong answer both to the chosen word and
        // to the asked word.
        buttons[wrong].performClick()
        assertTrue(!buttons[wrong].isEnabled)
        assertEquals(1, word(chosen).wrong)
        assertEquals(1, word(asked).wrong)
        assertEquals(test.getString(R.string.test_score) + 0, test.findViewById<TextView>(R.id.testscore).text.toString())

        buttons[right].performClick()
        // A right answer after a wrong one still adds 4 correct to the asked word.
        assertEquals(4, word(asked).correct)
        // The score of 66 is consistent with 4 right against 2 wrong, the same counts the database
        // shows: 4/6 truncated.
        assertEquals(test.getString(R.string.test_score) + 66, test.findViewById<TextView>(R.id.testscore).text.toString())
        // The next question comes after a delay, with question number 2 and every button enabled
        // again.
        waitUntil { test.sorunumara == 2 }
        assertEquals(2, test.sorunumara)
        assertTrue(buttons.all { it.isEnabled })

        // Half the words lose their synonym; a synonym is an option only when it is the answer.
        db.runQuery("UPDATE words SET syn = '' WHERE id IN (SELECT id FROM words LIMIT 3)")
        val syns = db.getRandomList("SELECT * FROM words WHERE syn != ''").map { it.syn }
        // Across 300 new questions, a synonym shows on a button only when the asked word's answer
        // is itself a synonym.
        repeat(300) {
            test.soruHazirla()
            assertTrue(buttons.none { it.text.toString() in syns } || test.dsecenek.cevap in syns)
        }
    }

    /**
     * With 8 words, five are shown on each side. One wrong pairing gives the asked word 1 wrong
     * and a score of %0.
     */
    @Test
    fun matchingPairsScoreAndRefreshAfterFive() {
        val test = practice(8, { it.matchingTest() }, MatchingTest::class.java)
        val left = listOf(R.id.soruLayA, R.id.soruLayB, R.id.soruLayC, R.id.soruLayD, R.id.soruLayE).map { test.findViewById<View>(it) }
        val right = listOf(R.id.cevapLayA, R.id.cevapLayB, R.id.cevapLayC, R.id.cevapLayD, R.id.cevapLayE).map { test.findViewById<View>(it) }
        val leftCircles = listOf(R.id.soruRenkA, R.id.soruRenkB, R.id.soruRenkC, R.id.soruRenkD, R.id.soruRenkE).map { test.findViewById<CircleView>(it) }
        val ids = test.sorulist.map { it.id }

        // The wrong partner is the next right-hand slot after the true match, modulo 5.
        val firstMatch = test.cevaplist.indexOfFirst { it.id == ids[0] }
        left[0].performClick()
        right[(firstMatch + 1) % 5].performClick()
        assertEquals(1, word(ids[0]).wrong)
        assertEquals("Score: %0", test.findViewById<TextView>(R.id.testscore).text.toString())

        // Pairs are picked right side first, so either order of selection works. Each match
        // disables both sides, shows the left circle and gives both sides the same colour.
        for (i in 0 until 5) {
            val j = test.cevaplist.indexOfFirst { it.id == ids[i] }
            right[j].performClick()
            left[i].performClick()
            assertTrue(!left[i].isEnabled && !right[j].isEnabled)
            assertEquals(View.VISIBLE, leftCircles[i].visibility)
            assertEquals(test.sorulist[i].color, test.cevaplist[j].color)
            // The first match earns 5 right, the next 4, and so on down to 1.
            assertEquals(5 - i, word(ids[i]).correct)
        }
        // The right answers total 5 + 4 + 3 + 2 + 1 = 15 against 1 wrong, so 15/16 truncates to
        // 93.
        assertEquals("Score: %93", test.findViewById<TextView>(R.id.testscore).text.toString())
        val refresh = test.findViewById<Button>(R.id.refreshbut)
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick()
        assertEquals(View.GONE, refresh.visibility)
        assertTrue(left.all { it.isEnabled } && leftCircles.all { it.visibility == View.GONE })
        assertEquals(5, test.sorulist.map { it.id }.toSet().size)
    }

    /**
     * For "word1" the hint starts with one blank per letter and reveals each letter as it is typed
     * correctly.
     */
    @Test
    fun writingChecksEachLetterAndScoresTheWord() {
        val test = practice(2, { it.writingTest() }, VocaWrite::class.java)
        val edit = test.findViewById<EditText>(R.id.vocedit)
        val hint = test.findViewById<TextView>(R.id.vochint)
        val first = test.wordList[0]
        assertEquals(first.def, test.findViewById<TextView>(R.id.vocdef).text.toString())
        // The initial hint begins with a space, before the first blank.
        assertEquals(" _ _ _ _ _", hint.text.toString())

        edit.append("w")
        assertEquals("w _ _ _ _", hint.text.toString())
        // A wrong "x" stays in the field and counts once. The next "y" is not kept and the error
        // count stays 1.
        edit.append("x")
        edit.append("y")
        assertEquals("wx", edit.text.toString())
        assertEquals(1, test.kacharfhata)
        // Removing the "x" lets the rest of the word be typed. Finishing the word saves 5 right
        // and 1 wrong, moves to the second word and clears the field.
        edit.text.delete(1, 2)
        for (c in first.word.drop(1)) edit.append(c.toString())

        val saved = word(first.id)
        assertEquals(5, saved.correct)
        assertEquals(1, saved.wrong)
        assertEquals(1, test.selectedWord)
        assertEquals(test.wordList[1].def, test.findViewById<TextView>(R.id.vocdef).text.toString())
        assertEquals("", edit.text.toString())

        // playVocabulary speaks the word now being asked, which is the second one.
        val tts = speech(test)
        test.playVocabulary(edit)
        assertEquals(test.wordList[1].word, tts.lastSpokenText)
    }

    /**
     * One press of play speaks the first word and then its example. A second press pauses and a
     * third resumes with the next word.
     */
    @Test
    fun listeningSpeaksWordsAndExamplesInTurn() {
        val test = practice(2, { it.listeningPractice() }, ListenVoc::class.java)
        val tts = speech(test)
        val play = test.findViewById<Button>(R.id.playbut)
        play.performClick()
        val first = test.wordList[0]
        assertEquals(first.word, test.findViewById<TextView>(R.id.listenvoc).text.toString())
        assertEquals(listOf(first.word, first.ex), tts.spokenTextList)
        assertEquals(test.getString(R.string.listen_pause), play.text.toString())
        play.performClick()
        assertEquals(test.getString(R.string.listen_play), play.text.toString())
        play.performClick()
        // The third spoken text is the second word.
        assertEquals(test.wordList[1].word, tts.spokenTextList[2])
        // Only the resumed playback goes on: after the list runs out, one word of a new list.
        waitUntil { tts.spokenTextList.size >= 6 }
        // After reaching 6 spoken texts, the pause and idle check that no second playback adds
        // more.
        Thread.sleep(300)
        idle()
        assertEquals(6, tts.spokenTextList.size)

        // Leaving by the home button ends playback with the screen: no further word comes up.
        val played = test.selectedWord
        shadowOf(test).clickMenuItem(android.R.id.home)
        assertTrue(test.isFinishing)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(test)
        // The test waits 4.3 s of real time and then runs the looper. selectedWord must not have
        // advanced after the screen was destroyed.
        Thread.sleep(4300)
        idle()
        assertEquals(played, test.selectedWord)

        // The screen's close button also ends it.
        val again = Robolectric.buildActivity(ListenVoc::class.java, test.intent).setup().get()
        again.closeDialog(play)
        assertTrue(again.isFinishing)
    }

    /**
     * The cards are in list order. Known, unknown, then two skips score words 0 and 1 only. Once
     * the last card is gone, refresh appears, and pressing it resets to position 0.
     */
    @Test
    fun wordCardsSwipeScoreAndRefresh() {
        val cards = practice(4, { it.cardStudy() }, SlidingCard::class.java)
        idle()
        val words = cards.wordList.toList()
        // The card on top is the last child added to the sliding_card stack.
        fun top() = cards.findViewById<View>(R.id.sliding_card).let { stack -> (stack as android.view.ViewGroup).getChildAt(stack.childCount - 1) }
        assertEquals(words[0].word, top().findViewById<TextView>(R.id.kelime).text.toString())
        assertEquals(words[0].def, top().findViewById<TextView>(R.id.tranlam).text.toString())

        val tts = speech(cards)
        cards.playExample(top())
        assertEquals(words[0].ex, tts.lastSpokenText)

        // Known adds 1 right to word 0. Unknown adds 1 wrong to word 1. Skips change nothing.
        cards.knownSwipe(top()); idle()
        cards.unknownSwipe(top()); idle()
        assertEquals(words[2].word, top().findViewById<TextView>(R.id.kelime).text.toString())
        cards.skipVocabulary(top()); idle()
        cards.playVocabulary(top())
        assertEquals(words[3].word, tts.lastSpokenText)
        cards.skipVocabulary(top()); idle()

        // Only the first two cards' answers are stored, as the lists show.
        assertEquals(listOf(1, 0, 0, 0), words.map { word(it.id).correct })
        assertEquals(listOf(0, 1, 0, 0), words.map { word(it.id).wrong })
        val refresh = cards.findViewById<Button>(R.id.refreshbut)
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick(); idle()
        assertEquals(View.GONE, refresh.visibility)
        assertEquals(0, cards.currentPos)
        assertEquals(cards.wordList[0].word, top().findViewById<TextView>(R.id.kelime).text.toString())
    }

    /**
     * With 1 word in the book, each of the five practice entries shows its own dialog naming the
     * count "1" and starts no screen.
     */
    @Test
    fun tooFewWordsShowsTheCountAndStartsNothing() {
        val book = addBook("Small")
        addWords(book, 1)
        val list = Robolectric.buildActivity(WordList::class.java, Intent().putExtra("bookid", book)).setup().get()
        val entries = listOf<Pair<(WordList) -> Unit, Int>>(
            { l: WordList -> l.multiCoiceTest() } to R.string.list_testmulti,
            { l: WordList -> l.matchingTest() } to R.string.list_testmatch,
            { l: WordList -> l.writingTest() } to R.string.list_testwrite,
            { l: WordList -> l.listeningPractice() } to R.string.list_testlisten,
            { l: WordList -> l.cardStudy() } to R.string.list_testcards)
        // The same WordList is reused for every entry, and each check reads the latest dialog.
        for ((entry, text) in entries) {
            entry(list)
            assertEquals(list.getString(text, "1"), dialogMessage())
            assertNull(shadowOf(list).nextStartedActivity)
        }
    }

    /**
     * The score is right/(right + wrong), truncated: 6/8 = 75 and 15/18 = 83. With no right
     * answers the score is 0, and with no wrong ones it is 100.
     */
    @Test
    fun scoreFormulas() {
        val test = practice(6, { it.multiCoiceTest() }, VocaTest::class.java)
        test.dogruSay = 6; test.yanlisSay = 2; test.scoreHesapla()
        assertEquals(75, test.testScore)
        test.dogruSay = 0; test.scoreHesapla()
        assertEquals(0, test.testScore)
        test.dogruSay = 3; test.yanlisSay = 0; test.scoreHesapla()
        assertEquals(100, test.testScore)

        // MatchingTest starts here with no extras, and scoreHesapla also updates its score label.
        val match = Robolectric.setupActivity(MatchingTest::class.java)
        match.dogruSay = 15; match.yanlisSay = 3; match.scoreHesapla()
        assertEquals(83, match.testScore)
        assertEquals("Score: %83", match.findViewById<TextView>(R.id.testscore).text.toString())
    }

    /**
     * The screen starts directly with bookid and booklang extras.
     */
    @Test
    fun writingHintKeepsSpacesAndApostrophes() {
        val book = addBook("Hint")
        db.addNewWord(MyWord(0, book, "it's ok", 0, "fine", "", ""))
        val test = Robolectric.buildActivity(VocaWrite::class.java, Intent().putExtra("bookid", book).putExtra("booklang", "en")).setup().get()
        val edit = test.findViewById<EditText>(R.id.vocedit)
        // An uppercase "I" is accepted for "i" with no error. The hint keeps the space and
        // apostrophe of "it's ok" and shows the typed letter in lowercase.
        edit.append("I")
        assertEquals("i _' _   _ _", test.findViewById<TextView>(R.id.vochint).text.toString())
        assertEquals(0, test.kacharfhata)
    }

    /**
     * Every column is read back, including right and wrong. Text is stored exactly as given, so
     * "ex''s" keeps both apostrophes.
     */
    @Test
    fun randomListReadsEveryColumnOfTheQuery() {
        val book = addBook("Random")
        db.addNewWord(MyWord(0, book, "w", 3, "it's", "ex''s", "s"))
        db.runQuery("UPDATE words SET correct = 4, wrong = 2")
        val list = db.getRandomList("SELECT * FROM words WHERE book = $book")
        // A query that matches nothing returns an empty list.
        assertEquals(listOf(MyWord(list[0].id, book, "w", 3, "it's", "ex''s", "s", 4, 2)), list)
        assertTrue(db.getRandomList("SELECT * FROM words WHERE book = 999").isEmpty())
    }
}

/*
 * Sets Card's static JSON fields (check, adJsonObject, card, id) directly and reads what Card
 * derives from them. The derived values are the open-time limit, the password question, the
 * read-once and burned flags, the ad fields, and the files to download with their total size. The
 * tests also cover the background, either a bundled drawable or a downloaded bitmap. Every test
 * overwrites the fields it uses, since they are static and carry over between tests.
 */
package com.cydanix.android.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import com.cydanix.android.AppTest;
import com.cydanix.android.func.FuncFile;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CardTest extends AppTest {
    /**
     * Prefix of every file URL; server.file is keyed by the name after it.
     */
    private static final String F = "http://files.cardservice.example/";

    /** Limits, question and ad come from the check reply. */
    @Test
    public void checkReplyGivesLimitsQuestionAndAd() throws Exception {
        // date_allow_open is given as a string 100 s ahead and must parse back to now + 100; the
        // second case passes a number 100 s in the past, which means no limit.
        long now = System.currentTimeMillis() / 1000;
        // A built-in hint "2" indexes Question.questions.
        Card.check = new JSONObject().put("date_allow_open", String.valueOf(now + 100))
                .put("password_hint_type", "built-in").put("password_hint", "2").put("destroyed", false);
        assertTrue(Card.hasTimeLimit());
        assertEquals(now + 100, Card.getTimeStampLimit());
        assertEquals(Question.questions[2], Card.getQuestion());
        assertTrue(Card.isReadOnce());
        assertFalse(Card.isBurned());
        Card.check = new JSONObject().put("date_allow_open", now - 100)
                .put("password_hint_type", "custom").put("password_hint", "Cat?").put("destroyed", true);
        assertFalse(Card.hasTimeLimit());
        assertTrue(Card.hasQuestion());
        assertEquals("Cat?", Card.getQuestion());
        assertTrue(Card.isBurned());
        // An empty reply turns off the time limit, the question, read-once and burned.
        Card.check = new JSONObject();
        assertFalse(Card.hasTimeLimit() || Card.hasQuestion() || Card.isReadOnce() || Card.isBurned());
        Card.adJsonObject = null;
        assertFalse(Card.isAdCard());
        Card.adJsonObject = new JSONObject().put("download_image", "d").put("upload_image", "u").put("weibo_msg", "w");
        assertTrue(Card.isAdCard());
        // The three ad getters return the raw fields, concatenated here as "d" + "u" + "w".
        assertEquals("duw", Card.getAdDownlaodImageUrlString() + Card.getAdUplaodImageUrlString() + Card.getWeiboMsgString());
    }

    /** The files of all widgets and a custom background are listed; their size comes from the file server. */
    @Test
    public void downloadListAndSizeCoverWidgetFilesAndCustomBackground() throws Exception {
        // A custom background plus one widget of each kind. Text, weibo and geo carry no file, so
        // eight URLs are expected: the background and seven widget files.
        Card.card = new JSONObject("{bg_type:custom,bg_url:'" + F + "bg.png',widgets:[{type:text,text:hi},"
                + "{type:album,photo_urls:['" + F + "photo1.png']},{type:slide,photo_urls:['" + F + "slide1.png','" + F + "slide2.png']},"
                + "{type:video,video_url:'" + F + "ad_upload.png'},{type:audio,audio_url:'" + F + "voice.wav'},"
                + "{type:intro,logo_url:'" + F + "logo.png'},{type:ad,image_url:'" + F + "ad.png'},"
                + "{type:weibo,screen_name:x},{type:geo,label:y}]}");
        List<String> keys = Arrays.asList("bg.png", "photo1.png", "slide1.png", "slide2.png", "ad_upload.png",
                "voice.wav", "logo.png", "ad.png");
        // want sums the server's byte lengths of those eight files; getTotalDownloadSize reports
        // its total through the callback.
        long want = 0;
        for (String k : keys) {
            assertTrue(k, Card.getDownloadList().contains(F + k));
            want += server.file(k).length;
        }
        assertEquals(keys.size(), Card.getDownloadList().size());
        // got starts at -1 so a callback that never ran fails the comparison.
        long[] got = {-1};
        Card.getTotalDownloadSize(s -> got[0] = s);
        assertEquals(want, got[0]);
        // With a built-in background, bg_url is a drawable index, not a file, so only seven files
        // remain.
        Card.card.put("bg_type", "built-in").put("bg_url", 1);
        assertEquals(keys.size() - 1, Card.getDownloadList().size());
        assertFalse(Card.getDownloadList().contains(F + "bg.png"));
    }

    /** A built-in background is the chosen drawable, a custom one the downloaded file. */
    @Test
    public void backgroundIsBuiltInDrawableOrDownloadedFile() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Card.card = new JSONObject().put("bg_type", "built-in").put("bg_url", 2);
        // bg_url 2 indexes Conf.BACKGROUNDS, and the shadow reports the resource the drawable came
        // from.
        assertEquals(Conf.BACKGROUNDS[2], shadowOf(Card.getBackground(c)).getCreatedFromResId());
        Card.id = "QuestionCard00000004";
        Card.card = new JSONObject().put("bg_type", "custom").put("bg_url", F + "bg.png");
        // A custom background is read from the received folder of Card.id under the URL's last
        // segment; the stored file must decode to 32×24.
        Files.write(FuncFile.getFile("/Cydanix/mailbox/received/QuestionCard00000004/bg.png").toPath(), server.file("bg.png"));
        Bitmap b = Card.getBackground(c);
        assertEquals(32, b.getWidth());
        assertEquals(24, b.getHeight());
    }
}

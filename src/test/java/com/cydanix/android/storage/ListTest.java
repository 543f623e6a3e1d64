package com.cydanix.android.storage;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cydanix.android.AppTest;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class ListTest extends AppTest {
    private static void init() {
        Card.id = "NewCard0000000000001";
        Conf.BACKGROUND_ID = 1;
        List.init(Card.id);
    }

    private static String type(int i) throws Exception {
        return List.getCard(i).getString("type");
    }

    private static void file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Cydanix/mailbox/sended/" + Card.id + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[size]);
        }
    }

    /** A new list holds the id and one built-in background; text and background are replaced in place, never doubled. */
    @Test
    public void initTextAndBackground() throws Exception {
        init();
        assertEquals(Card.id, List.list.getString("id"));
        assertEquals(1, List.getCardCount());
        assertEquals("id", List.getCard(0).getString("backgroundType"));
        assertEquals(1, List.getCard(0).getInt("content"));
        List.setTextCard("a");
        List.setTextCard("b");
        List.setBackground(3);
        List.changeBackground(2);
        assertEquals(2, List.getCardCount());
        assertEquals(2, List.getCard(0).getInt("content"));
        assertEquals("b", List.getCard(1).getString("content"));
        assertNull(List.getCard(5));
        assertEquals(0, List.getLimitCount());
    }

    /** Cards of each kind are added with their content and removed by type; hasVideoCard follows the video card. */
    @Test
    public void cardsAddAndRemove() throws Exception {
        init();
        List.addPictureCard("p1.jpg", 1);
        List.addPictureToExistCard(1, "p2.jpg");
        List.addVideoCard("video.mp4");
        List.addAudioCard("a.mp4");
        List.addMapCard("Zoo", "39.9", "116.3");
        List.addWeiboCard("card_reader");
        assertEquals("p2.jpg", List.getCard(1).getJSONArray("content").getString(1));
        assertEquals(2, List.getImgCount());
        assertTrue(List.hasVideoCard());
        JSONObject map = List.getCard(4).getJSONObject("content");
        assertEquals("Zoo 39.9 116.3", map.getString("name") + " " + map.getString("lat") + " " + map.getString("lon"));
        assertEquals("card_reader", List.getCard(5).getJSONObject("content").getString("name"));
        List.removeVideoCard();
        assertFalse(List.hasVideoCard());
        List.removePictureCard(1);
        List.removeMapCard();
        List.removeWeiboCard();
        assertEquals(2, List.getCardCount());
        assertEquals("audio", type(1));
        List.removeAudioCard();
        assertEquals(1, List.getCardCount());
    }

    /** Question (preset and custom), time machine and read once go to the limits; read once false adds nothing. */
    @Test
    public void limits() throws Exception {
        init();
        List.setQuestion(2, "mimi");
        List.setQuestion("Cat?", "mimi");
        List.addTimeMachine(4102444800L);
        List.setReadOnce(false);
        List.setReadOnce(true);
        assertEquals(4, List.getLimitCount());
        assertEquals("id 2 mimi", List.getLimit(0).getString("questionType") + " " + List.getLimit(0).getInt("content") + " " + List.getLimit(0).getString("answer"));
        assertEquals("custom Cat?", List.getLimit(1).getString("questionType") + " " + List.getLimit(1).getString("content"));
        assertEquals(4102444800L, List.getLimit(2).getLong("content"));
        assertEquals("readOnce", List.getLimit(3).getString("type"));
    }

    /** The upload size sums the card's picture, audio and video files in the sent folder; a missing file counts 0. */
    @Test
    public void totalFileSize() throws Exception {
        init();
        file("p1.jpg", 100);
        file("a.mp4", 20);
        file("video.mp4", 3);
        List.addPictureCard("p1.jpg", 1);
        List.addPictureToExistCard(1, "gone.jpg");
        List.addAudioCard("a.mp4");
        List.addVideoCard("video.mp4");
        assertEquals(123, List.getTotalFileSize());
    }
}

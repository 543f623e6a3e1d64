package com.cydanix.android.storage;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cydanix.android.AppTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ListTest extends AppTest {
    private static void init() {
        Card.id = "NewCard0000000000001";
        Conf.BACKGROUND_ID = 1;
        List.init(Card.id);
    }

    private static void file(String name, int size) throws Exception {
        // The path follows Card.id, so init() must run before any file is written;
        // getTotalFileSize sums this folder.
        File f = new File(Environment.getExternalStorageDirectory(), "Cydanix/mailbox/sended/" + Card.id + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // Zero bytes; only the length counts toward the size.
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
        // An index past the end gives null, not an exception.
        assertNull(List.getCard(5));
        assertEquals(0, List.getLimitCount());
    }

    /** The upload size sums the card's picture, audio and video files in the sent folder; a missing file counts 0. */
    @Test
    public void totalFileSize() throws Exception {
        init();
        file("p1.jpg", 100);
        file("a.mp4", 20);
        file("video.mp4", 3);
        List.addPictureCard("p1.jpg", 1);
        // gone.jpg is never written, so it adds nothing: 100 + 20 + 3 = 123.
        List.addPictureToExistCard(1, "gone.jpg");
        List.addAudioCard("a.mp4");
        List.addVideoCard("video.mp4");
        assertEquals(123, List.getTotalFileSize());
    }
}

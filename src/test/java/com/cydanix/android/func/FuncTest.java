/*
 * Checks the static helpers in FuncStr, FuncFile, FuncImg, FuncNet, FuncVideo and FuncJson under
 * Robolectric. The cases are URL file names, hashing and blank removal; paths under external
 * storage with copy, move and clear; image paths and sizes; download failures and callbacks;
 * network type; camera sizes; and JSON array removal. Each test builds its own files and servers.
 */
package com.cydanix.android.func;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.cydanix.android.AppTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class FuncTest extends AppTest {
    /**
     * Overwrites the file FuncFile.getFile resolves for path, relying on getFile to have made the
     * parent folders.
     */
    private static File write(String path, String text) throws IOException {
        File f = FuncFile.getFile(path);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** File names from URLs drop the query; md5 is 32 lowercase digits; blanks go. */
    @Test
    public void strings() {
        // The query "?x=1/2" holds a slash, so splitting on the last slash would give "2"; the
        // result b.png shows the query is dropped first.
        assertEquals("b.png", FuncStr.getUrlFileName("http://files.cardservice.example/a/b.png?x=1/2"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FuncStr.md5("a"));
        // Spaces, tabs, CR and LF all go, inner ones too.
        assertEquals("abc", FuncStr.replaceBlank(" a\tb\r\nc "));
    }

    /** Paths sit under external storage with parents made; clearing keeps the folder; copy and move. */
    @Test
    public void files() throws IOException {
        // Writing the file creates the x/y folders under external storage.
        File f = write("/Cydanix/x/y/a.txt", "hi");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Cydanix/x/y/a.txt").getAbsolutePath(),
                FuncFile.getFileAbsolutePathString("/Cydanix/x/y/a.txt"));
        File c = FuncFile.getFile("/Cydanix/c.txt");
        FuncFile.copyFile(f, c);
        assertEquals("hi", new String(Files.readAllBytes(c.toPath())));
        File m = FuncFile.getFile("/Cydanix/m.txt");
        FuncFile.ReNamefile(c.getPath(), m.getPath());
        assertFalse(c.exists());
        assertTrue(m.exists());
        File x = FuncFile.getFile("/Cydanix/x");
        // Clearing x removes its nested y/a.txt but keeps x as an empty folder.
        FuncFile.deleteAllFiles(x);
        assertTrue(x.isDirectory());
        assertEquals(0, x.list().length);
    }

    /** Picked image paths from file: and content: Uris, null without one; bounds and sample size. */
    @Test
    public void images() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        // A file: Uri yields its path unchanged.
        assertEquals("/sdcard/p.jpg", FuncImg.getPathFromUri(ctx, Uri.parse("file:///sdcard/p.jpg")));
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "7.jpg");
        // Inserts a MediaStore image row; the path is matched loosely because the resolver picks
        // the folder and may extend the name.
        Uri u = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        assertTrue(FuncImg.getPathFromUri(ctx, u).matches("/.*/7[^/]*\\.jpg"));
        // Row 99 was never inserted, so there is no path and null comes back.
        assertNull(FuncImg.getPathFromUri(ctx, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));

        File f = FuncFile.getFile("/Cydanix/i.png");
        FileOutputStream os = new FileOutputStream(f);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        // The result is {width, height}.
        assertArrayEquals(new int[] { 30, 20 }, FuncImg.getBitmapWidthHeight(f.getPath()));
        // A 4000×3000 image wanted at 500×375 samples by 4; an image already smaller than the
        // target keeps 1.
        assertEquals(4, FuncImg.calculInSampleSize(new int[] { 4000, 3000 }, 500, 375));
        assertEquals(1, FuncImg.calculInSampleSize(new int[] { 100, 100 }, 1000, 1000));
    }

    /** Downloads: a name leaving the folder is refused, a present file is not fetched again, a 404 still calls back. */
    @Test
    public void downloadErrors() throws Exception {
        File dir = FuncFile.getFile("/Cydanix/d/");
        dir.mkdirs();
        try {
            // A URL whose last segment is ".." would name a file outside dir, so the download is
            // refused with an IOException.
            FuncNet.downloadFileWithProgress("http://files.cardservice.example/..", dir, p -> {});
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Invalid download file name"));
        }
        // A 3-byte file already exists; the progress callback sums to 3, its size, and the test
        // comment says it is not fetched again.
        write("/Cydanix/d/absent.png", "abc");
        AtomicInteger got = new AtomicInteger();
        FuncNet.downloadFileWithProgress("http://files.cardservice.example/absent.png", dir, got::addAndGet);
        assertEquals(3, got.get());

        File f = new File(dir, "absent2.png");
        // absent2.png gives a 404, yet the handler still gets a message (got becomes -1) and no
        // file is left.
        FuncNet.downloadFile(new URL("http://files.cardservice.example/absent2.png"), f.getPath(),
                new android.os.Handler(android.os.Looper.getMainLooper()) {
                    public void handleMessage(android.os.Message m) { got.set(-1); }
                });
        waitFor(() -> got.get() == -1);
        assertFalse(f.exists());
    }

    /** A download cut off midway leaves no file, and the thread's callback runs on its handler's looper. */
    @Test
    public void cutDownloadLeavesNoFile() throws Exception {
        // A raw socket server on a free port answers each connection with a chunked 200 whose
        // first chunk declares 0x64 = 100 bytes but sends only "abc" before closing output, so the
        // body is cut short.
        ServerSocket ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nabc".getBytes());
                    s.shutdownOutput();
                }
            } catch (IOException e) {
            }
        });
        // The thread is a daemon so its accept loop cannot keep the JVM alive; closing ss makes
        // accept throw and ends the loop.
        t.setDaemon(true);
        t.start();
        String url = "http://localhost:" + ss.getLocalPort() + "/";
        File dir = FuncFile.getFile("/Cydanix/d/");
        dir.mkdirs();
        try {
            // The truncated body must raise IOException and leave no partial a.png.
            FuncNet.downloadFileWithProgress(url + "a.png", dir, p -> {});
            fail();
        } catch (IOException e) {
        }
        assertFalse(new File(dir, "a.png").exists());
        File f = new File(dir, "b.png");
        Thread[] ran = {null};
        // The handler records which thread ran it, which must be the main looper's thread and not
        // the download thread; no b.png may be left.
        FuncNet.downloadFile(new URL(url + "b.png"), f.getPath(), new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) { ran[0] = Thread.currentThread(); }
        });
        waitFor(() -> ran[0] != null);
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
        assertFalse(f.exists());
        ss.close();
    }

    /** Without a mobile radio and with wifi off there is no network. */
    @Test
    public void noMobileRadioMeansNoNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network info and wifi disconnected must give TYPE_NONE.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(FuncNet.TYPE_NONE, FuncNet.getNetworkType(ctx));
    }

    /** A camera without separate video sizes offers its preview sizes. */
    @Test
    public void videoSizesFallBackToPreviewSizes() {
        // Expects 640×480, taken from the preview sizes of the camera Robolectric provides.
        assertArrayEquals(new int[] { 640, 480 }, FuncVideo.getSupportVideoResolution(Camera.open()));
    }

    /** Removing a list item keeps the others in order; an index out of range gives an empty array. */
    @Test
    public void jsonRemove() throws Exception {
        JSONArray a = new JSONArray("[1,2,3]");
        // Removing index 1 of [1,2,3] gives [1,3]; index 3 is out of range and gives an empty
        // array.
        assertEquals("[1,3]", FuncJson.removeJSONArrayItem(a, 1).toString());
        assertEquals(0, FuncJson.removeJSONArrayItem(a, 3).length());
    }
}

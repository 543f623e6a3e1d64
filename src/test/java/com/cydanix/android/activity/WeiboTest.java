/*
 * Runs the Weibo OAuth login through WeiboLoginActivity's WebView, then checks the two ways it
 * ends. Login started from the weibo card returns the screen name and adds a weibo card to the
 * list. Login started for sharing goes on to SendWeiboActivity, which posts the edited text as a
 * status. The share is then tried again after the server starts over, when it must fail.
 */
package com.cydanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.cydanix.android.AppTest;
import com.cydanix.android.R;
import com.cydanix.android.storage.Card;
import com.cydanix.android.storage.List;
import com.cydanix.android.widget.TitleBar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WeiboTest extends AppTest {
    /** Opens the login page and hands its redirect, with a code the stand-in issued, to the WebViewClient. */
    private static WeiboLoginActivity login(Intent in) throws Exception {
        // The WebView's last loaded URL must be the authorize page; it is fetched directly without
        // following redirects so the 302 Location, which carries the code, can be handed to the
        // WebViewClient as if the WebView had navigated there.
        WeiboLoginActivity a = Robolectric.buildActivity(WeiboLoginActivity.class, in).setup().get();
        WebView w = (WebView) a.findViewById(R.id.weibologin_webview);
        String url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url.startsWith("https://api.weibo.com/oauth2/authorize?client_id="));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(w).getWebViewClient().onPageStarted(w, c.getHeaderField("Location"), null);
        waitFor(a::isFinishing);
        return a;
    }

    /** Login from the weibo card returns the user's screen name (7000) and adds a weibo card. */
    @Test
    public void loginReturnsScreenName() throws Exception {
        // List.init gives a fresh card list, so the added weibo entry lands at a known index.
        List.init("NewCard0000000000001");
        WeiboLoginActivity a = login(new Intent(RuntimeEnvironment.getApplication(), WeiboLoginActivity.class));
        assertEquals(7000, shadowOf(a).getResultCode());
        assertEquals("card_reader", shadowOf(a).getResultIntent().getStringExtra("name"));
        assertEquals("weibo", List.list.getJSONArray("list").getJSONObject(1).getString("type"));
    }

    /** Sharing from a watched card logs in first, then posts the edited text. */
    @Test
    public void shareAfterLoginPostsStatus() throws Exception {
        // Clears ad data that other tests may have left in the static Card state.
        Card.adJsonObject = null;
        Intent in = new Intent(RuntimeEnvironment.getApplication(), WeiboLoginActivity.class);
        // With sendWeibo set, a finished login starts SendWeiboActivity with the same shareText
        // instead of only returning a result.
        in.putExtra("sendWeibo", true);
        in.putExtra("shareText", "look");
        Intent next = shadowOf(login(in)).getNextStartedActivity();
        assertEquals("look", next.getStringExtra("shareText"));
        SendWeiboActivity s = Robolectric.buildActivity(SendWeiboActivity.class, next).setup().get();
        EditText t = (EditText) s.findViewById(R.id.sendweibo_text);
        assertEquals("look", t.getText().toString());
        t.setText("look here");
        TitleBar bar = (TitleBar) s.findViewById(R.id.sendweibo_titlebar);
        bar.getRightButton().performClick();
        waitFor(s::isFinishing);
        // Exactly one status was posted, with the edited text.
        assertEquals(Arrays.asList("look here"), server.statuses());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // After startServer the server starts over with no statuses. Posting again from the same
        // intent must show the failure toast, keep the screen open and post nothing.
        startServer();
        s = Robolectric.buildActivity(SendWeiboActivity.class, next).setup().get();
        ((TitleBar) s.findViewById(R.id.sendweibo_titlebar)).getRightButton().performClick();
        waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
        assertTrue(server.statuses().isEmpty());
    }
}

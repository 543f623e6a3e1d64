package com.cydanix.android;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * loopj's handler holds its responder only weakly. A device's main looper delivers at once; a test's
 * looper delivers when idled, and a collection in between would drop the reply, so the shadow keeps
 * the responder for as long as the handler lives.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {
    /**
     * The ResponderHandler instance this shadow stands for.
     */
    @RealObject
    private Object real;
    /**
     * Strong reference, held as long as the shadowed handler lives.
     */
    private AsyncHttpResponseHandler responder;

    @Implementation
    protected void __constructor__(AsyncHttpResponseHandler responder) {
        this.responder = responder;
        // Then runs the real constructor with the same responder, so the handler otherwise behaves
        // as usual.
        Shadow.invokeConstructor((Class<Object>) real.getClass(), real,
                ClassParameter.from(AsyncHttpResponseHandler.class, responder));
    }
}

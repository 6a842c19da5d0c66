/*
 * Launches MainActivity through ShareHost, checks that the first child of the content view is the
 * same WebView the bridge holds, then calls the pushReady method of the PrirebexShareKey plugin
 * through the bridge with empty data.
 */
package ai.prirebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsWebViewAndAnswersPushReadyFromTheResource() throws Exception {
        MainActivity activity = ShareHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(activity.isResumed());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WebView);
        assertEquals(content.getChildAt(0), activity.getBridge().getWebView());

        PluginCall call = activity.getBridge().call("PrirebexShareKey", "pushReady", new JSObject());
        // Bridge.call returns only after the plugin method has returned, so the answer must
        // already be resolved here; an unresolved call leaves getResolved null and fails this
        // line.
        assertEquals("{\"ready\":true}", call.getResolved().toString());
    }
}

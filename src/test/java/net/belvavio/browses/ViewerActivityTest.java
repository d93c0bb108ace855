/*
 * Checks how ViewerActivity shows a page under Robolectric. One test reaches it through the terms
 * link on MainActivity's first start, and the other starts it directly with an intent for a
 * bundled help page. Each test builds the activity from that intent and takes the WebView out of
 * the view container. It then reads the WebView's settings and last loaded URL through
 * Robolectric's shadow. An outside page is expected to have no script, no cache and a title bar
 * that follows the page title. An inner page is expected to run script and show zoom controls, and
 * to have no app bar.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    @Before
    public void offline() {
        // Runs before each test. commit() writes synchronously, so the false "autocompleteSwitch"
        // value is stored before any activity reads the "value" preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    private static WebView webViewOf(ViewerActivity activity) {
        // Relies on the WebView being the first child of the FrameLayout with id view. With no
        // child this returns null, and any other child type throws ClassCastException.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.view)).getChildAt(0);
    }

    @Test
    public void termsLinkOfTheFirstStartOpensTheViewerWithTitleAndBackThroughHistory() {
        MainActivity main = MainActivityTest.start();
        TextView terms = main.findViewById(R.id.terms_text);
        Spanned text = (Spanned) terms.getText();
        // The terms text must hold exactly one ClickableSpan. Calling onClick by hand is the tap,
        // and the shadow records the activity it starts instead of launching it.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(terms);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent, so the viewer reads the same "url" extra. setup() takes
        // the activity through create, start and resume.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        WebView web = webViewOf(viewer);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(intent.getStringExtra("url"), shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl().contains("terms.html"));
        // an outside page: no script, always from the network, with the title bar
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // The chrome client the viewer registered is called by hand, because no page is fetched
        // here.
        shadow.getWebChromeClient().onReceivedTitle(web, "Terms of use");
        assertEquals("Terms of use", ((TextView) viewer.findViewById(R.id.title)).getText().toString());

        // back walks the page history first, then closes
        shadow.setCanGoBack(true);
        // With history present, a tap on backBox calls goBack exactly once and the activity stays
        // open. Once canGoBack is false, the same tap finishes it.
        viewer.findViewById(R.id.backBox).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        shadow.setCanGoBack(false);
        viewer.findViewById(R.id.backBox).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void innerHelpPageRunsScriptWithoutTheTitleBar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("url", "file:///android_asset/help.html").putExtra("inner", true);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        WebView web = webViewOf(viewer);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        // A null result shows that the app bar is not in the layout at all, not just hidden.
        assertNull(viewer.findViewById(R.id.appBarLayout));
    }
}

package net.belvavio.browses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a device would (the host's part only; not a test, not run by surefire).
 * System properties: url (optional: sends an ACTION_VIEW intent for it, as another app would; else the
 * manifest's MAIN/LAUNCHER activity is resolved through the PackageManager), steps (optional, in order,
 * comma-separated: tap:ID clicks the view with that resource id name, or its nearest clickable parent;
 * type:ID=TEXT focuses that EditText, sets TEXT and presses the hardware Enter key: KEYCODE_ENTER down/up
 * dispatched through the window, which a TextView hands to its OnEditorActionListener with IME_NULL and the
 * key event; a multi-line EditText gets a new line instead), screenshot (PNG path, default target/screenshot.png:
 * all visible windows drawn in order, as the screen shows them). Views are looked up from the top-most window
 * (a dialog) down, stopping at the first window that takes all input, as on a device. After each step the main
 * looper runs what is due within one second of the fake clock, as a user waits between taps.
 * Run: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.mainClass=net.belvavio.browses.AppStart
 *      -Dexec.classpathScope=test [-Durl=...] [-Dsteps=...] [-Dscreenshot=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnit starts Robolectric, which reads it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        OfflineNetwork.install();
        // Runs the single @Test through JUnit, so main works without surefire.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        // The exit code follows the result, so scripts can tell a failed start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // 411 x 891 dp at xxhdpi (3x) gives a 1233 x 2673 pixel screenshot when the decor fills
        // the screen.
        RuntimeEnvironment.setQualifiers("+w411dp-h891dp-xxhdpi");
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "");
        // An empty url starts the launcher activity; any other value is opened as ACTION_VIEW.
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new AssertionError("no activity handles " + intent);
        // The resolved class is set explicitly so buildActivity starts exactly that one. NEW_TASK
        // matches a start from outside an activity.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("intent: " + intent);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Lets the startup work posted to the looper run before the first step.
        idle();

        String steps = System.getProperty("steps", "");
        // Splits only at a comma followed by tap: or type:, so TEXT may hold commas. For example,
        // type:q=a,b,tap:go gives type:q=a,b and tap:go.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",(?=(tap|type):)")) {
            System.out.println("step: " + step);
            if (step.startsWith("tap:")) {
                View view = find(controller.get(), step.substring(4));
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            } else if (step.startsWith("type:") && step.indexOf('=') > 0) {
                EditText edit = (EditText) find(controller.get(), step.substring(5, step.indexOf('=')));
                if (!edit.requestFocus()) throw new IllegalStateException(step + ": the view takes no focus");
                edit.setText(step.substring(step.indexOf('=') + 1));
                // Cursor at the end, where typing would leave it.
                edit.setSelection(edit.length());
                // Sent through the root view so the key reaches the focused view as a hardware key
                // would.
                edit.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                edit.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            } else {
                throw new IllegalArgumentException("unknown step " + step + " (tap:ID or type:ID=TEXT)");
            }
            // The fake clock moves only here, so delayed work from a step runs before the next
            // one.
            idle();
        }

        Activity activity = controller.get();
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        // Drains the queue of started intents, printing each one the app sent.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started);
        }
        // the texts of each visible window, and the screen: the windows drawn in order at their places,
        // dimmed behind a dialog, as a device shows them
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Windows come in the order they were added, bottom first, so later ones are drawn over
        // earlier ones.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE) continue;
            System.out.println(root == decor ? "activity window:" : "window on top:");
            printTexts(root);
            LayoutParams lp = (LayoutParams) root.getLayoutParams();
            // The dim covers what is already drawn, before the dialog itself is drawn. For
            // example, dimAmount 0.6 gives alpha (int) 153.0 = 153.
            if ((lp.flags & LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            // Places the window on the screen by its gravity and x/y offsets, as the window
            // manager would.
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        // A bare file name has no parent, and then nothing is created.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void idle() {
        // Advances the fake clock by one second, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The visible view with that id name (the app's, else android's), searched from the top-most window down. */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Falls back to platform ids, such as the buttons of a platform dialog.
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window in the list is the top-most one.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
            // a focusable, touch-modal window (a dialog) takes all taps and keys: windows below get none
            LayoutParams lp = (LayoutParams) windows.get(i).getLayoutParams();
            // A shown window that is focusable and touch-modal blocks the search. A hidden one, or
            // one that lets touches through, does not.
            if (windows.get(i).isShown() && (lp.flags & (LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) break;
        }
        throw new IllegalArgumentException("no visible view " + name + " in the window on top or in those it lets input through to");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        String id = "";
        try {
            // Resource ids carry a package byte in their top 8 bits. Generated ids stay below
            // 0x01000000 and are not looked up.
            if (view.getId() > 0 && (view.getId() >>> 24) != 0) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id that is no resource
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + id + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "")
                    + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]") : ""));
        } else if (view instanceof WebView) {
            System.out.println("  WebView" + id + " url " + ((WebView) view).getUrl());
        } else if (view.isClickable() && !id.isEmpty()) {
            System.out.println("  " + view.getClass().getSimpleName() + id + " (clickable)");
        }
        // The instanceof check in the condition makes the loop run zero times for a plain view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

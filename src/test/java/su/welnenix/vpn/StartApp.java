/*
 * Drives the app for a person to inspect: host.launch() gives the MainActivity, and show() dumps
 * what is on screen. With start.connect set, the orb is clicked and the host settled, and consent
 * is answered only if the activity then waits for it. A second dump follows. host.close() sits in
 * finally, so a failing step still releases the host.
 */
package su.welnenix.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start (not a test: surefire runs it only when named): the app under Robolectric with
 * the API stand-in, through the manifest. Prints the texts on screen and leaves a screenshot in
 * target/screenshots/. With -Dstart.connect=true it also taps the orb and answers the VPN consent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            MainActivity activity = host.launch();
            show(activity, "main");
            if (Boolean.getBoolean("start.connect")) {
                activity.connectionOrb.performClick();
                host.settle();
                // When awaitingVpnPermission is false, no consent is answered and no started
                // services are run, and the second dump shows the state the click left.
                if (activity.awaitingVpnPermission) {
                    host.answerVpnConsent(true);
                    host.runStartedServices();
                }
                show(activity, "connect");
            }
        } finally {
            host.close();
        }
    }

    static void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + ": tunnel " + activity.tunnelController.state + ", orb "
                + activity.connectionOrb.getMode() + "\n" + texts);
        // Math.max(1, ...) keeps createBitmap from getting a zero width or height, which it
        // rejects. That happens when the decor view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not VISIBLE. Returning here skips the
        // whole subtree, so hidden pages add nothing.
        if (!view.isShown()) {
            return;
        }
        // An empty TextView falls through to its content description, so an icon-only view still
        // prints as [description]. A TextView with text never prints its description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            texts.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

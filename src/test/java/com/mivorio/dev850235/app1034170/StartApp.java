/*
 * Runs the app by hand: starts the local media server and launches HomeActivity. If the "screen"
 * property is set, it clicks the home list entry whose text equals that screen's title string and
 * builds the activity the click started, with the click's intent. After settling, it prints every
 * visible non-empty TextView depth-first and renders the decor view to a PNG under target/, named
 * after the screen or "home". The finally block stops the server even when a step throws.
 */
package com.mivorio.dev850235.app1034170;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in its host. Launches the launcher, opens the screen that
 * the property "screen" names (e.g. -Dscreen=Audio594422), prints what the screen shows and saves a
 * screenshot under target/. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        MediaServer server = new MediaServer(MediaServer.DEFAULT_PORT, new File(MediaServer.DEFAULT_FOLDER));
        server.start();
        try {
            // Created before any activity, so its binders are already registered when screens bind
            // their services during setup.
            SystemPart system = new SystemPart();
            Activity shown = Robolectric.buildActivity(HomeActivity.class).setup().get();
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                ListView list = ((HomeActivity) shown).getListView();
                for (int i = 0; i < list.getCount(); i++) {
                    // The title is looked up by resource name, for example
                    // Audio594422_activity_title. An unknown name gives id 0, and getString then
                    // throws Resources.NotFoundException.
                    if (list.getItemAtPosition(i).toString().equals(
                            shown.getString(shown.getResources().getIdentifier(screen + "_activity_title",
                                    "string", shown.getPackageName())))) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                // If no entry matched, nothing was started, opened is null and the next statement
                // throws.
                Intent opened = shadowOf(shown).getNextStartedActivity();
                shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                        .asSubclass(Activity.class), opened).setup().get();
            }
            system.settle();
            System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
            View root = shown.getWindow().getDecorView();
            print(root);
            // Measures at the size already laid out under the configured qualifiers. With native
            // graphics mode, drawing into the bitmap produces real pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/" + (screen.isEmpty() ? "home" : screen) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * A view that is not VISIBLE returns at once, so its whole subtree is left out of the
     * printout.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Starts a local server once for the class, launches the app with its permission request granted,
 * and prints the first screen and the home screen's tab labels. It then waits for the sample list
 * the server supplies and saves a PNG of the home window. The server must be up before the
 * application object is created, since that object's first requests go to it.
 */
package com.my.texttomp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.ui.main.HomeActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import replacement.server.ReplacementServer;

/**
 * The start (README): mvn -B test -Dtest=StartApp. Starts the replacement server, launches the app
 * as Android does (MyApplication, the manifest's launcher, its permission request granted), prints
 * the screen shown and its tabs, and saves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Static because the JUnit class-level hooks that start and stop it are static.
     */
    private static ReplacementServer server;

    /** Before the application is created, so that MyApplication's first requests reach it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity splash = ScreensTest.launch(true);
        System.out.println("Started " + splash.getClass().getSimpleName() + ", permissions granted");
        HomeActivity home = ScreensTest.home(splash);
        System.out.println("Showing " + home.getClass().getSimpleName() + ", tabs: "
                + ((TextView) home.findViewById(R.id.tab_home)).getText() + " | "
                + ((TextView) home.findViewById(R.id.tab_anchor)).getText() + " | "
                + ((TextView) home.findViewById(R.id.tab_user)).getText());
        // The sample list comes from the server through MyApplication; wait up to 10 s for it.
        ListView samples = home.findViewById(R.id.samples_list);
        // 100 rounds of 100 ms give the 10 s limit, and idling the main looper each round lets
        // results posted from background work set the adapter.
        for (int i = 0; i < 100 && samples.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Prints 0 instead of failing when the list never arrived.
        System.out.println("Samples listed: " + (samples.getAdapter() == null ? 0 : samples.getAdapter().getCount()));
        View v = home.getWindow().getDecorView();
        // At w360dp-h640dp and xhdpi (2x) the screen measures 720 by 1280 pixels, and native
        // graphics mode makes draw produce real pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: target/home.png");
    }
}

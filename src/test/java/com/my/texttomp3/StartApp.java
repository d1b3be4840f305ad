package com.my.texttomp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.ui.main.HomeActivity;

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
    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        try {
            Activity splash = ScreensTest.launch(true);
            System.out.println("Started " + splash.getClass().getSimpleName() + ", permissions granted");
            HomeActivity home = ScreensTest.home(splash);
            System.out.println("Showing " + home.getClass().getSimpleName() + ", tabs: "
                    + ((TextView) home.findViewById(R.id.tab_home)).getText() + " | "
                    + ((TextView) home.findViewById(R.id.tab_anchor)).getText() + " | "
                    + ((TextView) home.findViewById(R.id.tab_user)).getText());
            View v = home.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("target/home.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("Screenshot: target/home.png");
        } finally {
            server.stop();
        }
    }
}

package com.draronia.android;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not part of the test suite): runs the app in its host here, Robolectric, against the
 * local replacement backend, opens the launcher, prints the texts of the screen it shows and writes
 * a screenshot of it. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void endApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void start() throws Exception {
        AppHost.backend();
        Activity shown = AppHost.launch();
        File shot = new File(System.getProperty("start.shot", "target/start.png"));
        AppHost.screenshot(shown, shot);
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String text : AppHost.texts(shown)) System.out.println("  " + text);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}

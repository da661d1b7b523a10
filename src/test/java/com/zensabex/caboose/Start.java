package com.zensabex.caboose;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: Robolectric plays Android, opens MainActivity as the launcher does,
 * lets the main looper and its clock run through the 10 s scan and prints what the main screen
 * shows each time it changes. The README's start command runs it; its test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        for (int ms = 0; ms <= 11000; ms += 100) {
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.printf("%5.1f s  %s%n", ms / 1000.0, screen);
                shown = screen;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static String screen(MainActivity activity) {
        StringBuilder rows = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.serverListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append("\n           row: ").append(((TextView) row.findViewById(R.id.serverName)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.serverAddress)).getText());
        }
        return "status: " + activity.statusText.getText()
                + " | spinner: " + (activity.progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | scan button: " + (activity.scanButton.isEnabled() ? "on" : "off") + rows;
    }
}

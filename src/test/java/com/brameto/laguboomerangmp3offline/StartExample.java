/*
 * Launches the launcher screen through ScreenHost, taps the first track row, and prints the title
 * bar, each laid-out row, the now-playing title and whether the pause or the play control shows.
 * It asserts nothing; its output is for reading.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: launches the launcher screen, taps the first
 * track and prints what the screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        final ScreenHost host = new ScreenHost();
        final Activity screen = host.launch().get();
        // tapRow runs idle() after the click, so the service starts caused by the tap are
        // delivered before anything is printed.
        host.tapRow(screen, 0);

        System.out.println("Title bar: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // "> " marks the row the screen has set activated. Only rows currently laid out as
            // children are listed.
            System.out.println((row.isActivated() ? "> " : "  ")
                    + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        // A visible pause control is read as playing; anything else is printed as play.
        System.out.println("Shows: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
    }
}

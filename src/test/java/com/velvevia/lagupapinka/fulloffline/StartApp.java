package com.velvevia.lagupapinka.fulloffline;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start: launches the player screen the way its host does, under Robolectric, runs the
 * services it starts and prints what the screen shows. Not part of the test run; see README.
 * With -Dplaylist=FILE, that playlist file is the saved one the screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String playlist = System.getProperty("playlist");
        if (playlist != null && !playlist.isEmpty()) {
            // Copied before launch so the screen's first load reads it. Files.copy throws if the
            // target file already exists.
            Files.copy(Paths.get(playlist), app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).toPath());
        }
        AudioPlayerActivity screen = Host.launch(app).get();
        Host.runStartedServices(app);

        System.out.println("== " + screen.getTitle() + " ==");
        ViewGroup tracks = screen.findViewById(R.id.track_list);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Every child of the track list must be a TextView, or this cast throws.
            System.out.println("track " + (i + 1) + ": " + ((TextView) tracks.getChildAt(i)).getText());
        }
        System.out.println("selected: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.cache_status)).getText());
    }
}

package com.pelsaro.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ClassroomApiStub;

/**
 * The start, no part of the test run: opens the live room under Robolectric against the classroom
 * API stand-in, lets it run for ten seconds of clock and prints what the screen shows. The course
 * video id and token come from -Dvideo and -Dtoken, by default from stubs/classroom.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StartLive {

    @Test
    public void run() throws Exception {
        ClassroomApiStub stub = new ClassroomApiStub();
        System.setProperty("classroom.api", stub.url());
        LiveActivity activity = LiveActivityTest.open(Integer.getInteger("video", LiveActivityTest.VIDEO),
                System.getProperty("token", "token-student")).get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        System.out.println("== " + activity.getTitle());
        for (String row : LiveActivityTest.rows(activity)) {
            System.out.println(row);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        stub.stop();
    }
}

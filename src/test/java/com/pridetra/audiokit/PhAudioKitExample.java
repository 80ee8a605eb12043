/*
 * Sets up the battery state and stream URLs given as system properties, then drives PhAudioKit
 * through play, pause, resume and cleanup for each URL, printing every value it returns. Each
 * readable URL is registered with Robolectric's fake media player before PlayAudio is called,
 * using a length worked out from its own audio header. Time passes only when the main looper's
 * fake clock is advanced between calls.
 */
package com.pridetra.audiokit;

import java.net.URL;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for Unity and the phone, with Robolectric as Android: the phone's part sends the given
 * battery state and gives each stream the length read from its own header; Unity's part creates
 * PhAudioKit and calls it as the game's scripts do.
 * mvn -q test -Dtest=PhAudioKitExample -Daudio=url[,url...] -Dbattery=level/scale/status
 */
@RunWith(RobolectricTestRunner.class)
public class PhAudioKitExample {
    @Test
    public void run() {
        // Both properties must be set, and battery must have three integer parts; otherwise the
        // split or parse throws and the run ends before anything plays.
        String[] battery = System.getProperty("battery").split("/");
        PhAudioKitTest.battery(Integer.parseInt(battery[0]), Integer.parseInt(battery[1]),
                Integer.parseInt(battery[2]));
        String[] urls = System.getProperty("audio").split(",");
        for (String url : urls) {
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(url));
                // Frames times 1000 over frames per second gives milliseconds: 220500 frames at
                // 44100 Hz is 5000 ms, and the cast truncates any fraction.
                int ms = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
                PhAudioKitTest.stream(url, ms);
            } catch (Exception e) {
                // The URL is still played below with no registered length, so its calls show the
                // unregistered-stream path.
                System.out.println("can't read " + url + ": " + e);
            }
        }

        PhAudioKit kit = new PhAudioKit(RuntimeEnvironment.getApplication());
        System.out.println("GetBatteryPct() = " + kit.GetBatteryPct());
        System.out.println("IsBatteryCharging() = " + kit.IsBatteryCharging());
        for (String url : urls) {
            System.out.println("PlayAudio(" + url + ") = " + kit.PlayAudio(url));
            // Advances the fake clock by one second so preparation, start and playback progress
            // actually run.
            PhAudioKitTest.run(1000);
            double total = kit.TotalDuration();
            System.out.println("TotalDuration() = " + total);
            System.out.println("PlayedDuration() = " + kit.PlayedDuration());
            System.out.println("PendingDuration() = " + kit.PendingDuration());
            System.out.println("PlayerErrorMsg() = " + kit.PlayerErrorMsg());
            kit.PauseAudio();
            PhAudioKitTest.run(1000);
            System.out.println("PauseAudio(), then PlayedDuration() = " + kit.PlayedDuration());
            kit.ResumeAudio();
            // TotalDuration is in seconds, so it is turned into milliseconds, and one extra second
            // lets completion fire.
            PhAudioKitTest.run((long) (total * 1000) + 1000);
            System.out.println("ResumeAudio(), at the end PlayerErrorMsg() = " + kit.PlayerErrorMsg());
            System.out.println("TotalDuration() = " + kit.TotalDuration());
        }
        kit.StopAndCleanAudio();
    }
}

package com.pridetra.audiokit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import java.net.URL;
import java.time.Duration;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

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
        String[] battery = System.getProperty("battery").split("/");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(battery[0]))
                .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(battery[1]))
                .putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(battery[2])));
        String[] urls = System.getProperty("audio").split(",");
        for (String url : urls) {
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(url));
                int ms = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(ms, 0));
            } catch (Exception e) {
                System.out.println("can't read " + url + ": " + e);
            }
        }

        PhAudioKit kit = new PhAudioKit(RuntimeEnvironment.getApplication());
        System.out.println("GetBatteryPct() = " + kit.GetBatteryPct());
        System.out.println("IsBatteryCharging() = " + kit.IsBatteryCharging());
        for (String url : urls) {
            System.out.println("PlayAudio(" + url + ") = " + kit.PlayAudio(url));
            idle(1000);
            double total = kit.TotalDuration();
            System.out.println("TotalDuration() = " + total);
            System.out.println("PlayedDuration() = " + kit.PlayedDuration());
            System.out.println("PendingDuration() = " + kit.PendingDuration());
            System.out.println("PlayerErrorMsg() = " + kit.PlayerErrorMsg());
            kit.PauseAudio();
            idle(1000);
            System.out.println("PauseAudio(), then PlayedDuration() = " + kit.PlayedDuration());
            kit.ResumeAudio();
            idle((long) (total * 1000) + 1000);
            System.out.println("ResumeAudio(), at the end PlayerErrorMsg() = " + kit.PlayerErrorMsg());
            System.out.println("TotalDuration() = " + kit.TotalDuration());
        }
        kit.StopAndCleanAudio();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

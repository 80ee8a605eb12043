/*
 * Tests PhAudioKit under Robolectric, using helpers that register fake streams with the shadow
 * media player, advance the main looper's fake clock, and send sticky battery broadcasts. Each
 * test drives the kit, then checks shadow player states, the static current player, durations in
 * seconds, error strings and battery readings. The current player and the last error are static
 * fields shared by all instances, so the After hook clears both to keep one test's player or error
 * out of the next.
 */
package com.pridetra.audiokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhAudioKitTest {
    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own kit.
     */
    private final PhAudioKit kit = new PhAudioKit(RuntimeEnvironment.getApplication());

    @After
    public void leaveNoPlayer() {
        kit.StopAndCleanAudio();
        // Cleanup alone leaves the static error in place, and the next test would read it.
        PhAudioKit.mediaPlayerErrorMsg = null;
    }

    static MediaInfo stream(String url, int durationMs) {
        // A zero preparation delay lets prepare finish as soon as the looper runs; the info is
        // returned so a test can schedule info or error events at playback offsets.
        MediaInfo info = new MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    static void run(long ms) {
        // Runs every main-looper task that falls due within the given fake time, including the
        // shadow player's scheduled events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void battery(int level, int scale, int status) {
        // The broadcast is sticky, so a later query for battery state sees it, and each call
        // replaces the previous state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void playAudioStartsOnPreparedLogsInfoAndReleasesOnCompletion() {
        // Buffering start is scheduled at 500 ms of playback, inside the first one-second run.
        stream("http://host/a.mp3", 5000).scheduleInfoAtOffset(500, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        stream("http://host/b.mp3", 3000);
        assertTrue(kit.PlayAudio("http://host/a.mp3"));
        MediaPlayer first = PhAudioKit.curMediaPlayer;
        run(1000);
        assertEquals(State.STARTED, shadowOf(first).getState());
        assertTrue(ShadowLog.getLogsForTag("PhAudioKit").stream().anyMatch(l -> l.msg.equals("MediaPlayer onInfo"
                + PhAudioKit.PlaybackMsgString(MediaPlayer.MEDIA_INFO_BUFFERING_START) + " : Unknown")));

        // Playing a second URL is expected to release the first player, leaving it in END.
        kit.PlayAudio("http://host/b.mp3");
        assertEquals(State.END, shadowOf(first).getState());
        MediaPlayer second = PhAudioKit.curMediaPlayer;
        assertNotSame(first, second);
        // Four seconds passes the 3000 ms stream's end, so completion fires and the player is
        // expected to be released with a completion error set.
        run(4000);
        assertEquals(State.END, shadowOf(second).getState());
        assertNull(PhAudioKit.curMediaPlayer);
        assertEquals("Unable to play media", kit.PlayerErrorMsg());
    }

    @Test
    public void pauseHoldsThePositionAndResumeGoesOn() {
        stream("http://host/a.mp3", 5000);
        kit.PlayAudio("http://host/a.mp3");
        run(1000);
        kit.PauseAudio();
        run(1000);
        // While paused, the extra second of fake time does not add to the played position.
        assertEquals(1.0, kit.PlayedDuration(), 0.001);
        kit.ResumeAudio();
        run(1000);
        assertEquals(2.0, kit.PlayedDuration(), 0.001);
        kit.StopAndCleanAudio();
        // After cleanup, pause and resume must not create a new player.
        kit.PauseAudio();
        kit.ResumeAudio();
        assertNull(PhAudioKit.curMediaPlayer);
    }

    @Test
    public void durationsInSecondsAndZeroAfterStop() {
        stream("http://host/a.mp3", 5000);
        kit.PlayAudio("http://host/a.mp3");
        run(2000);
        assertEquals(2.0, kit.PlayedDuration(), 0.001);
        // Pending is total minus played: 5 s minus 2 s gives 3 s.
        assertEquals(3.0, kit.PendingDuration(), 0.001);
        assertEquals(5.0, kit.TotalDuration(), 0.001);
        MediaPlayer player = PhAudioKit.curMediaPlayer;
        kit.StopAndCleanAudio();
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(0.0, kit.PlayedDuration(), 0.0);
        assertEquals(0.0, kit.PendingDuration(), 0.0);
        assertEquals(0.0, kit.TotalDuration(), 0.0);
    }

    @Test
    public void errorsAreReportedAndClearedByTheNextStream() {
        // This URL has no registered info, so the shadow player cannot start it.
        kit.PlayAudio("http://host/missing.mp3");
        assertNull(PhAudioKit.curMediaPlayer);
        assertEquals("Failed to start", kit.PlayerErrorMsg());

        stream("http://host/a.mp3", 5000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        stream("http://host/b.mp3", 5000);
        kit.PlayAudio("http://host/a.mp3");
        // Starting a new stream clears the previous error before any playback.
        assertNull(kit.PlayerErrorMsg());
        run(1000);
        // The expected text is the main-code message and the sub-code message joined by " : "
        // after a fixed prefix.
        assertEquals("Playback Error: Unspecified media player error. : File or network related operation errors",
                kit.PlayerErrorMsg());
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, kit.PlayerErrorMsgMainCode());
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, PhAudioKit.PlayerErrorMsgSubCode());

        kit.PlayAudio("http://host/b.mp3");
        assertNull(kit.PlayerErrorMsg());
    }

    @Test
    public void playbackMsgStringKnowsErrorAndInfoCodes() {
        assertEquals("Media server died", PhAudioKit.PlaybackMsgString(MediaPlayer.MEDIA_ERROR_SERVER_DIED));
        assertEquals("The media cannot be seeked", PhAudioKit.PlaybackMsgString(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE));
        // Codes outside the known set map to "Unknown".
        assertEquals("Unknown", PhAudioKit.PlaybackMsgString(12345));
    }

    @Test
    public void batteryLevelIsAFraction() {
        battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Level over scale: 45 / 100 gives 0.45.
        assertEquals(0.45f, kit.GetBatteryPct(), 0.0001f);
    }

    @Test
    public void chargingOrFullCountsAsCharging() {
        battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(kit.IsBatteryCharging());
        // A full battery also counts as charging.
        battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(kit.IsBatteryCharging());
        battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(kit.IsBatteryCharging());
    }
}

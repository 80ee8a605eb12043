/*
 * Wraps one Android MediaPlayer to stream audio from a URL, and also reports battery level and
 * charging state. PlayAudio builds the player and starts preparing it asynchronously, with this
 * object as its listener. onPrepared then starts playback, and onCompletion releases the player.
 * The current player and the last error live in static fields, so every instance shares one
 * playback and one error record. The pause, resume, duration and stop methods each act on that
 * shared player and do nothing when it is null.
 */
package com.pridetra.audiokit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PhAudioKit
        implements
            OnErrorListener,
            OnCompletionListener,
            OnInfoListener,
            OnPreparedListener
{
    private static String LOGTAG = "PhAudioKit";
    /**
     * Used only to fetch the sticky battery-status intent.
     */
    private Context context;
    /**
     * Set only after prepareAsync succeeds and cleared whenever the player is released, so a
     * non-null value means a player that has not yet been released.
     */
    public static MediaPlayer curMediaPlayer;
    /**
     * Cleared at the start of each PlayAudio call, then set either by a setup failure or by
     * onError.
     */
    public static String mediaPlayerErrorMsg;
    public static int mediaPlayerErrorMainCode;
    public static int mediaPlayerErrorSubCode;


    public PhAudioKit(Context c){
        context = c;
    }

    public float GetBatteryPct(){
        Log.i(LOGTAG, "Android: GetBatteryPct");
        Intent batteryIntent = GetBatteryStatusIntent();
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale gives a fraction, not a percentage; for example, level 45 and scale 100
        // give 0.45.
        return (float) level / scale;
    }
    /**
     * Returns true on every path, so a caller learns of a setup failure only through
     * PlayerErrorMsg.
     */
    public boolean PlayAudio(String url)  {
        Log.i(LOGTAG, "Android: PlayAudioStream");
        mediaPlayerErrorMsg = null;
        MediaPlayer player = null;
        try {
            // Stops and releases any earlier player first, so at most one player is held at a
            // time.
            if (curMediaPlayer != null){
                curMediaPlayer.stop();
                curMediaPlayer.release();
                curMediaPlayer = null;
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            // Returns at once; playback begins later, when onPrepared fires.
            player.prepareAsync();
            curMediaPlayer = player;
        }
        catch (Exception e) {
            // Releases the half-built player; curMediaPlayer is not assigned on this path.
            if (player != null)
                player.release();
            mediaPlayerErrorMsg = "Failed to start";
            Log.i(LOGTAG,"MediaPlayer onException" + mediaPlayerErrorMsg);
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(LOGTAG, "MediaPlayer onPrepared");
        // Starting here rather than in PlayAudio is needed because the player may only start once
        // asynchronous preparation has finished.
        mp.start();
    }

    @Override
    // Android.Media.Info Codes:
    // 800: //Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones.
    // 801: //The media cannot be seeked
    // 802: //A new set of metadata is available.
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Both the what and extra values go through the same code-to-text lookup, so an extra
        // value that matches no known code logs as "Unknown".
        Log.i(LOGTAG, "MediaPlayer onInfo" + PlaybackMsgString(what) + " : " + PlaybackMsgString(extra));
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(LOGTAG, "MediaPlayer onCompletion()");
        // Releasing here also covers errors, because onError returns false and MediaPlayer then
        // calls onCompletion.
        mp.stop();
        mp.release();
        curMediaPlayer = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int mainCode, int subCode) {
        mediaPlayerErrorMainCode = mainCode;
        mediaPlayerErrorSubCode = subCode;
        mediaPlayerErrorMsg = "Playback Error: " + PlaybackMsgString(mainCode) + " : " + PlaybackMsgString(subCode);
        Log.i(LOGTAG, "MediaPlayer onError" + mediaPlayerErrorMsg);
        // Returning false means the error is unhandled, so MediaPlayer goes on to call
        // onCompletion, which frees the player while the stored message and codes remain.
        return false;
    }

    /**
     * Returns the code from the last onError; the value stays from earlier failures because
     * neither code is reset.
     */
    public int PlayerErrorMsgMainCode(){
        return mediaPlayerErrorMainCode;
    }
    public static int PlayerErrorMsgSubCode(){
        return mediaPlayerErrorSubCode;
    }

    public void PauseAudio(){
        Log.i(LOGTAG, "PauseAudio");
        if (curMediaPlayer != null){
            // Has no effect on the player if it is still preparing, which leaves the shared field
            // unchanged.
            curMediaPlayer.pause();
        }
    }

    public void ResumeAudio(){
        Log.i(LOGTAG, "ResumeAudio");
        if (curMediaPlayer != null){
            // Also serves as a restart after a pause; it is valid only once the player has been
            // prepared.
            curMediaPlayer.start();
        }
    }

    public String PlayerErrorMsg() {
        // While a player is current this may return null, meaning no error has been recorded for
        // it.
        if (curMediaPlayer != null)
            return mediaPlayerErrorMsg;
        // Once the player has been released, any recorded error is returned; otherwise the generic
        // text is used.
        return (mediaPlayerErrorMsg != null ? mediaPlayerErrorMsg : "Unable to play media");
    }

    double PlayedDuration(){
        double duration = 0.0;
        if (curMediaPlayer != null){
            // The position comes in milliseconds and is converted to seconds.
            duration = curMediaPlayer.getCurrentPosition() / 1000.0;
        }
        return duration;
    }

    double PendingDuration(){
        double duration = 0.0;
        if (curMediaPlayer != null){
            // For a total of 180000 ms at position 45000 ms this gives 135.0 seconds.
            duration = (curMediaPlayer.getDuration() - curMediaPlayer.getCurrentPosition()) / 1000.0;
        }
        return duration;
    }

    double TotalDuration(){
        double duration = 0.0;
        if (curMediaPlayer != null){
            duration = curMediaPlayer.getDuration() / 1000.0;
        }
        return duration;
    }

    void StopAndCleanAudio(){
        Log.i(LOGTAG, "StopAndCleanAudio");
        if (curMediaPlayer != null){
            // Order matters: stop, then release, then drop the reference, so the released player
            // is never reused.
            curMediaPlayer.stop();
            curMediaPlayer.release();
            curMediaPlayer = null;
        }
    }

    public boolean IsBatteryCharging() {
        Intent intent = GetBatteryStatusIntent();
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private Intent GetBatteryStatusIntent(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        return context.registerReceiver(null, ifilter);
    }

    /**
     * One switch covers both error codes and info codes and maps each to readable text; any code
     * it does not list falls through to "Unknown".
     */
    public static String PlaybackMsgString(int code) {
        switch (code) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                return "The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "Media server died";
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "Unspecified media player error.";
            case MediaPlayer.MEDIA_ERROR_IO:
                return "File or network related operation errors";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "Bitstream is not conforming to the related coding standard or file spec";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "Some operation takes too long to complete, usually more than 3-5 seconds.";

            // Codes for onInfo

            // public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                return "The video is too complex for the decoder: it can't decode frames fast enough";

            // public static final int MEDIA_INFO_BUFFERING_START = 701;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "MediaPlayer is temporarily pausing playback internally in order to buffer more data.";

            // public static final int MEDIA_INFO_BUFFERING_END = 702;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "MediaPlayer is resuming playback after filling buffers";

            // public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING :
                return "Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones.";

            // public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                return "The media cannot be seeked";

            // public static final int MEDIA_INFO_METADATA_UPDATE = 802;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                return "A new set of metadata is available.";

            // public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "The player just pushed the very first video frame for rendering.";

            // public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "Reading the subtitle track takes too long.";

            // public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "Subtitle track was not supported by the media framework.";

            // public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
            case MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT:
                return "The player was started as the next player of another one that just completed playback.";

        }
        return "Unknown";
    }
}

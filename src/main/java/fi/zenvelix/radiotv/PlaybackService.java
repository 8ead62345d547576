/*
 * Hosts the radio player in a background media session service, so audio keeps playing while the
 * activity is hidden. onCreate builds an ExoPlayer and wraps it in a MediaSession whose session
 * activity reopens MainActivity. onGetSession hands that one session to every connecting
 * controller, and onDestroy releases the session and then the player.
 */
package fi.zenvelix.radiotv;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public class PlaybackService extends MediaSessionService {

    private ExoPlayer player;
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // Passing true lets the player manage audio focus itself, and the network wake mode keeps
        // the device awake enough to keep streaming with the screen off.
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(audio, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openRadio = PendingIntent.getActivity(this, 0, open, flags);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(openRadio)
                .build();
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, the service stops only if nothing is set to play; a
        // playing station keeps the service alive.
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        session.release();
        player.release();
        super.onDestroy();
    }
}

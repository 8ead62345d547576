/*
 * Drives the TV radio app under Robolectric as its JavaScript page would. Setup creates
 * PlaybackService, registers its binder so a bind for the session interface reaches it, launches
 * MainActivity and takes the RadioBridge object from its WebView. It also writes a one-minute WAV
 * to a temp file to use as the stream. Each test calls the bridge, then settle() pumps the looper
 * and records the states the page is sent. Assertions check the session player's items and
 * metadata and the service's lifecycle.
 */
package fi.zenvelix.radiotv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioTvTest {

    /**
     * Each state sent to the page, in order; settle() drops a repeat of the last entry.
     */
    private final List<String> states = new ArrayList<>();
    private PlaybackService service;
    private Player player;
    private ActivityController<MainActivity> activity;
    private WebView web;
    private RadioBridge page;
    private String stream;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the controller's bind reaches a created PlaybackService.
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // The session's player, read directly so tests can check what the bridge made it do.
        player = service.onGetSession(null).getPlayer();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE)
                .setClassName(app, PlaybackService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), service.onBind(bind));
        Intent launch = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // The same object the page reaches as RadioBridge, so tests call it in place of page
        // script.
        page = (RadioBridge) shadowOf(web).getJavascriptInterface("RadioBridge");
        // A minute of 8-bit mono PCM at 8 kHz.
        ByteBuffer wav = ByteBuffer.allocate(480044).order(ByteOrder.LITTLE_ENDIAN);
        // Sizes follow the WAV layout: 480044 is a 44-byte header plus 480000 data bytes (8000
        // bytes a second for 60 s), and the RIFF size 480036 leaves out its own 8 bytes.
        wav.put("RIFF".getBytes()).putInt(480036).put("WAVEfmt ".getBytes()).putInt(16)
                .putInt(0x10001).putInt(8000).putInt(8000).putInt(0x80001)
                .put("data".getBytes()).putInt(480000);
        // A local file URI, so playback needs no network.
        stream = Files.write(Files.createTempFile("station", ".wav"), wav.array()).toUri().toString();
        settle();
    }

    @After
    public void end() {
        // Frees the session's id for the next test.
        service.onDestroy();
    }

    @Test
    public void launcherOpensRadioPageWithBridge() {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("http://localhost:8000/index.html", shadowOf(web).getLastLoadedUrl());
        // onDestroy releases the bridge, so the play below must not reach the player.
        activity.destroy();
        play("");
        assertEquals(0, player.getMediaItemCount());
    }

    @Test
    public void playSetsStreamAndMetadata() {
        play("http://localhost/art.png");
        assertEquals(List.of("loading", "playing"), states);
        MediaMetadata metadata = player.getCurrentMediaItem().mediaMetadata;
        assertEquals("Jazz Evening", metadata.title + " " + metadata.artist);
        assertEquals(MediaMetadata.MEDIA_TYPE_RADIO_STATION, (int) metadata.mediaType);
        assertEquals(Uri.parse("http://localhost/art.png"), metadata.artworkUri);
        // An empty art string leaves the artwork URI unset.
        play("");
        assertNull(player.getCurrentMediaItem().mediaMetadata.artworkUri);
    }

    @Test
    public void updateSwapsMetadataOnlyWhenLoaded() {
        // With nothing loaded, update adds no media item.
        page.update("Blues", "Night", "");
        settle();
        assertEquals(0, player.getMediaItemCount());
        play("");
        page.update("Blues", "Night", "");
        settle();
        MediaMetadata metadata = player.getCurrentMediaItem().mediaMetadata;
        assertEquals("Blues Night", metadata.title + " " + metadata.artist);
        // Update swaps metadata only; the stream URI and playback carry on.
        assertEquals(stream, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopClearsAndReportsIdle() {
        play("");
        page.stop();
        settle();
        assertEquals("idle", last());
        assertEquals(0, player.getMediaItemCount());
    }

    @Test
    public void unreadableStreamReportsFailed() {
        page.play("file:///missing.wav", "Jazz", "Evening", "");
        settle();
        assertEquals("failed", last());
    }

    @Test
    public void notificationWhilePlayingReopensActivity() {
        play("");
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void taskRemovedStopsServiceUnlessPlaying() {
        play("");
        // Still playing, so the service keeps running.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        player.pause();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        // A fresh service that never played also stops itself.
        service = Robolectric.buildService(PlaybackService.class).create().get();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void play(String art) {
        page.play(stream, "Jazz", "Evening", art);
        settle();
    }

    private String last() {
        // Null when no state has been sent yet.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    // Runs the main looper a while and on through buffering, keeping each new state the page is
    // sent. The clock moves only while the player buffers: once it plays, the WAV would end at once.
    private void settle() {
        // At least 40 passes, then more only while buffering, capped at 500; if buffering ends at
        // pass 60, the loop stops there.
        for (int i = 0; i < 40 || i < 500 && buffering(); i++) {
            shadowOf(getMainLooper()).idle();
            if (buffering()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // The greedy prefix keeps the last quoted word, so a script ending in "('playing')"
            // gives "playing".
            String state = script == null ? null : script.replaceAll(".*'(\\w+)'.*", "$1");
            // The last evaluated script stays the same across passes, so only a change counts as a
            // new state.
            if (state != null && !state.equals(last())) {
                states.add(state);
            }
            // Sleeps 10 ms of real time each pass, giving work on other threads time to post back
            // to the main looper.
            LockSupport.parkNanos(10_000_000);
        }
    }

    private boolean buffering() {
        return player.getPlaybackState() == Player.STATE_BUFFERING;
    }
}

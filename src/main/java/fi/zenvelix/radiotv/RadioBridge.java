/*
 * Exposes play, update and stop to the page's JavaScript and drives playback in PlaybackService
 * through a MediaController that connects asynchronously. Calls arrive off the UI thread and are
 * posted to it, and they are dropped silently until the controller is ready. Player changes are
 * reduced to one state word and pushed back to the page through a global callback. After release,
 * the controller is cleared, so later calls and reports do nothing.
 */
package fi.zenvelix.radiotv;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

public class RadioBridge {

    private final Activity activity;
    private final WebView web;
    private final ListenableFuture<MediaController> future;
    private MediaController controller;

    RadioBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        SessionToken token = new SessionToken(activity, new ComponentName(activity, PlaybackService.class));
        future = new MediaController.Builder(activity, token).buildAsync();
        // The listener runs on the main executor, so controller is set on the same thread that
        // reads it in the posted lambdas. A failed connection is swallowed, which leaves
        // controller null and makes every call return early.
        future.addListener(() -> {
            try {
                controller = future.get();
                controller.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        report();
                    }

                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        report();
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        report();
                    }
                });
            } catch (Exception ignored) {
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    @JavascriptInterface
    public void play(String url, String title, String detail, String art) {
        activity.runOnUiThread(() -> {
            if (controller == null) {
                return;
            }
            // setMediaItem replaces whatever was queued, so the queue holds just this station.
            // prepare must come before play to start loading the stream.
            controller.setMediaItem(item(url, title, detail, art));
            controller.prepare();
            controller.play();
        });
    }

    @JavascriptInterface
    public void update(String title, String detail, String art) {
        activity.runOnUiThread(() -> {
            if (controller == null || controller.getCurrentMediaItem() == null) {
                return;
            }
            MediaItem current = controller.getCurrentMediaItem();
            // Keeps the current stream URI and swaps only the metadata, for example a new
            // now-playing title, without restarting the station.
            controller.replaceMediaItem(controller.getCurrentMediaItemIndex(),
                    item(current.localConfiguration.uri.toString(), title, detail, art));
        });
    }

    @JavascriptInterface
    public void stop() {
        activity.runOnUiThread(() -> {
            if (controller == null) {
                return;
            }
            // Clearing the items before stopping makes report fall through to "idle" rather than
            // "paused".
            controller.clearMediaItems();
            controller.stop();
        });
    }

    void release() {
        controller = null;
        MediaController.releaseFuture(future);
    }

    private static MediaItem item(String url, String title, String detail, String art) {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(detail)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION);
        if (art != null && !art.isEmpty()) {
            metadata.setArtworkUri(Uri.parse(art));
        }
        return new MediaItem.Builder().setUri(url).setMediaMetadata(metadata.build()).build();
    }

    private void report() {
        if (controller == null) {
            return;
        }
        String state;
        // The order of checks decides the result: an error wins over buffering, and "paused" means
        // an item is still loaded but not playing.
        if (controller.getPlayerError() != null) {
            state = "failed";
        } else if (controller.getPlaybackState() == Player.STATE_BUFFERING) {
            state = "loading";
        } else if (controller.isPlaying()) {
            state = "playing";
        } else if (controller.getCurrentMediaItem() != null) {
            state = "paused";
        } else {
            state = "idle";
        }
        String script = "window.zafOnNativeState && window.zafOnNativeState('" + state + "')";
        // The script is posted to the WebView's thread. The guard skips the call when the page has
        // not defined the callback. The state is always one of the fixed words above.
        web.post(() -> web.evaluateJavascript(script, null));
    }
}

/*
 * Robolectric tests of OfertaRingService, which rings for a pending offer as a foreground service.
 * A ring shows a notification on the silent "oferta_ring" channel, loops the offer sound's "_loop"
 * resource as an alarm under transient audio focus, vibrates in a repeating pattern, and stops
 * itself at the offer's deadline; destroying the service releases all of these. The MediaPlayer
 * the service creates is caught by a create listener, and raw resources are compared as DataSource
 * values that HostTest's transform names by their offset in the resource apk.
 */
package br.com.drarora.entregador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class OfertaRingServiceTest extends HostTest {

    /**
     * The last MediaPlayer the service created; JUnit makes a new test instance for each test, so
     * it stays null when no player was created.
     */
    private MediaPlayer player;

    @Before
    public void guardarPlayer() {
        // The listener runs whenever a MediaPlayer is built, so it must be set before tocar
        // creates the service.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    /**
     * Marks an offer with restaMs left, then creates the service and delivers one start command,
     * as Android does after a foreground start.
     */
    private ServiceController<OfertaRingService> tocar(String som, long restaMs) {
        OfertaRing.marcarPendente(app, som, "Corrida", "Centro", System.currentTimeMillis() + restaMs);
        return Robolectric.buildService(OfertaRingService.class).create().startCommand(0, 1);
    }

    /**
     * Builds the expected source the same way from the raw resource's file descriptor, offset and
     * length; with HostTest's transform, the two are equal only when the service opened the same
     * raw resource.
     */
    private DataSource raw(String nome) throws Exception {
        int id = app.getResources().getIdentifier(nome, "raw", app.getPackageName());
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void ringsInTheForegroundUntilTheDeadline() throws Exception {
        OfertaRingService servico = tocar("sino_2x", 45_000).get();

        assertEquals(4711, shadowOf(servico).getLastForegroundNotificationId());
        Notification n = shadowOf(servico).getLastForegroundNotification();
        assertEquals("oferta_ring", n.getChannelId());
        // The ring channel has no sound of its own; the sound comes from the looping player.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("oferta_ring").getSound());
        assertEquals("Corrida", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Centro", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // The deadline comes from the wall clock, a few ms of which pass before the service reads it.
        assertTrue(n.getTimeoutAfter() > 44_000 && n.getTimeoutAfter() <= 45_000);
        assertEquals("ABRIR", n.actions[0].title.toString());
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertTrue(abrir.getBooleanExtra(MainActivity.EXTRA_RING, false));

        // The loop resource is "oferta_" plus the sound plus "_loop".
        assertEquals(raw("oferta_sino_2x_loop"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        Vibrator vib = app.getSystemService(Vibrator.class);
        // Repeat index 0 replays the whole pattern from the start: no delay, 300 on, 120 off, 300
        // on, 1400 off, a 2120 ms cycle.
        assertArrayEquals(new long[]{0, 300, 120, 300, 1400}, shadowOf(vib).getPattern());
        assertEquals(0, shadowOf(vib).getRepeat());

        // The stop timer is on the main looper: after 44 s it has not fired, and one more second
        // reaches the 45 s deadline, when the service stops itself and leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(44_000));
        assertFalse(shadowOf(servico).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertTrue(shadowOf(servico).isStoppedBySelf());
        assertTrue(shadowOf(servico).isForegroundStopped());
    }

    @Test
    public void unknownSoundRingsTheFlexLoop() throws Exception {
        // "buzina" has no loop resource of its own, so the flex loop plays.
        tocar("buzina", 45_000);
        assertEquals(raw("oferta_flex_loop"), shadowOf(player).getDataSource());
    }

    @Test
    public void expiredOfferStillGoesForegroundThenStopsAtOnce() {
        // A deadline already past: the service still calls startForeground, as Android requires
        // after a foreground start, then stops at once without creating a player.
        OfertaRingService servico = tocar("flex", -1).get();

        assertEquals(4711, shadowOf(servico).getLastForegroundNotificationId());
        assertTrue(shadowOf(servico).isForegroundStopped());
        assertTrue(shadowOf(servico).isStoppedBySelf());
        assertNull(player);
    }

    @Test
    public void stoppingReleasesPlayerVibrationFocusAndTimer() {
        ServiceController<OfertaRingService> controller = tocar("flex", 45_000);
        AudioManager audio = app.getSystemService(AudioManager.class);
        Vibrator vib = app.getSystemService(Vibrator.class);

        // Destroying the service releases the player (END state), cancels the vibration and
        // abandons the same focus request it took.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vib).isVibrating());
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audio).getLastAbandonedAudioFocusRequest());
        // Four minutes is past any deadline the service could have set, so no stopSelf here shows
        // the timer was removed on destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }
}

/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the host side of the
 * app: the page loads in the Capacitor bridge's WebView, the offer and notice channels exist, a
 * ring intent turns the lock-screen flags on and a plain intent turns them off, resume and pause
 * flip OfertaRing.appEmPrimeiroPlano and stop or start OfertaRingService, and pushes without a
 * ring type reach the page through the push plugin. Each test builds its own activity with abrir,
 * so the activity is already resumed when the assertions start.
 */
package br.com.drarora.entregador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class MainActivityTest extends HostTest {

    /**
     * setup() runs create, start, postCreate, resume and visible in order, so the returned
     * controller holds a resumed activity and any work done in onResume has already happened.
     */
    private ActivityController<MainActivity> abrir(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The package manager's launch intent carries no ring extra, so it stands for a plain start
     * from the home screen.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Both flags must be on for true; tests of the off state assert each flag separately, so a
     * failure shows which one stayed set.
     */
    private static boolean sobreTelaBloqueada(MainActivity activity) {
        return shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn();
    }

    @Test
    public void startLoadsTheAppPageWithThePushPlugin() throws Exception {
        MainActivity activity = abrir(launcher()).get();

        WebView webView = activity.getBridge().getWebView();
        // open throws if the asset is absent, so the last line fails with an exception rather than
        // a null when public/index.html is not packaged.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertNotNull(activity.getAssets().open("public/index.html"));
    }

    @Test
    public void startCreatesTheOfferChannels() {
        abrir(launcher());
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        NotificationChannel ofertas = nm.getNotificationChannel("ofertas");
        assertEquals(Uri.parse("android.resource://br.com.drarora.entregador/raw/nova_corrida"), ofertas.getSound());
        // In an Android vibration pattern the first value is a delay and the rest alternate on and
        // off: no delay, then three 300 ms buzzes separated by 120 ms pauses.
        assertArrayEquals(new long[]{0, 300, 120, 300, 120, 300}, ofertas.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PUBLIC, ofertas.getLockscreenVisibility());
        // A channel's sound is fixed when the channel is created, so each offer sound gets its own
        // channel named "ofertas_" plus the sound, playing the raw resource "oferta_" plus the
        // same name.
        for (String som : new String[]{"flex", "sino_2x", "sino_classico", "ding_dong", "alerta_curto", "beep_classico"}) {
            assertEquals(Uri.parse("android.resource://br.com.drarora.entregador/raw/oferta_" + som),
                    nm.getNotificationChannel("ofertas_" + som).getSound());
        }
        assertNotNull(nm.getNotificationChannel("avisos"));
    }

    @Test
    public void ringIntentShowsOverTheLockScreenOnColdStart() {
        MainActivity activity = abrir(launcher().putExtra(MainActivity.EXTRA_RING, true)).get();
        assertTrue(sobreTelaBloqueada(activity));
    }

    /**
     * The flags follow each intent rather than staying on: plain launch gives both off, a ring
     * intent through onNewIntent gives both on, and a later plain launch turns both off again.
     */
    @Test
    public void plainLaunchShowsOverTheLockScreenOnlyAfterARingIntentAndAPlainReopenClearsIt() {
        ActivityController<MainActivity> controller = abrir(launcher());
        assertFalse(shadowOf(controller.get()).getShowWhenLocked());
        assertFalse(shadowOf(controller.get()).getTurnScreenOn());

        controller.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_RING, true));
        assertTrue(sobreTelaBloqueada(controller.get()));

        controller.newIntent(launcher());
        assertFalse(shadowOf(controller.get()).getShowWhenLocked());
        assertFalse(shadowOf(controller.get()).getTurnScreenOn());
    }

    @Test
    public void resumeMarksForegroundAndStopsTheRing() {
        ShadowApplication shadowApp = shadowOf(app);
        abrir(launcher());

        // setup() already ran onResume, so the flag is true and the first stop request in the
        // queue is the ring service.
        assertTrue(OfertaRing.appEmPrimeiroPlano);
        assertEquals(OfertaRingService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pauseRingsAgainOnlyWhileAnOfferIsPending() {
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<MainActivity> controller = abrir(launcher());
        OfertaRing.marcarPendente(app, "flex", null, null, System.currentTimeMillis() + 30_000);
        // Clearing the queue leaves only what the pause itself starts for the next assertion.
        shadowApp.clearStartedServices();

        controller.pause();
        assertFalse(OfertaRing.appEmPrimeiroPlano);
        assertEquals(OfertaRingService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        controller.resume();
        // A deadline one millisecond in the past means no offer is pending, so the second pause
        // starts nothing and the queue stays empty.
        OfertaRing.marcarPendente(app, "flex", null, null, System.currentTimeMillis() - 1);
        controller.pause();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void pushWithoutTipoGoesToThePushPluginAndRingsNothing() {
        // With no activity the plugin has no bridge (HostTest sets staticBridge to null), so the
        // message is kept as lastMessage; opening the activity leaves it null, and no ring service
        // starts for a push without tipo.
        RemoteMessage antesDoPlugin = push("aviso", "sem tipo");
        assertSame(antesDoPlugin, PushNotificationsPlugin.lastMessage);
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity activity = abrir(launcher()).get();
        assertNull(PushNotificationsPlugin.lastMessage);
        // The page listens for pushNotificationReceived through the bridge's JavaScript interface.
        WebView webView = activity.getBridge().getWebView();
        // Registers a pushNotificationReceived listener through the same JavaScript interface the
        // page uses, so the plugin sends later pushes to the WebView.
        MessageHandler bridgeJs = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        JSObject evento = new JSObject().put("eventName", "pushNotificationReceived");
        ((PushNotificationsPlugin) activity.getBridge().getPlugin("PushNotifications").getInstance())
                .addListener(new PluginCall(bridgeJs, "PushNotifications", "7", "addListener", evento));
        // Runs the main-thread work the call posted, so the listener is in place before the next
        // push.
        shadowOf(Looper.getMainLooper()).idle();

        // A push whose tipo is "aviso" still goes to the plugin, which writes its data into the
        // page as evaluated JavaScript; no ring service starts for it.
        push("tipo", "aviso", "texto", "ola");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"texto\":\"ola\""));
        assertNull(shadowOf(app).getNextStartedService());
    }
}

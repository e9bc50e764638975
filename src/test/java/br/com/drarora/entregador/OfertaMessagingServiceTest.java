/*
 * Robolectric tests of how OfertaMessagingService handles data pushes. A push with tipo "oferta"
 * records a pending offer (deadline, sound, title, body) in OfertaRing and starts
 * OfertaRingService only while the app is in the background; the deadline defaults to sixty
 * seconds and is capped at three minutes. When Android refuses the foreground start, the service
 * posts an ordinary notification on the sound's channel instead, and "oferta_encerrada" clears the
 * offer and stops the ring. Pushes reach the service through HostTest.push, which calls
 * onMessageReceived directly.
 */
package br.com.drarora.entregador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class OfertaMessagingServiceTest extends HostTest {

    /** Android refuses the foreground-service start, as it may from the background. */
    private OfertaMessagingService semForeground() {
        // An anonymous subclass that throws from startForegroundService, the way Android may
        // refuse a foreground start from the background; ServiceController.of attaches it to the
        // Robolectric application and create() runs its onCreate.
        OfertaMessagingService servico = new OfertaMessagingService() {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("startForegroundService() not allowed");
            }
        };
        return ServiceController.of(servico, null).create().get();
    }

    /**
     * getNotification returns null when nothing was posted under 4712, so the later assertions
     * fail with a NullPointerException instead of a wrong value.
     */
    private Notification notificacaoComum() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712);
    }

    @Test
    public void ofertaInTheBackgroundIsStoredAndStartsTheRing() {
        // 45 seconds ahead is below the three-minute cap, so the stored deadline equals the sent
        // value exactly.
        long ate = System.currentTimeMillis() + 45_000;
        push("tipo", "oferta", "expira_ms", String.valueOf(ate), "som", "sino_2x", "titulo", "Corrida", "corpo", "Centro");

        assertEquals(ate, OfertaRing.pendenteAte(app));
        assertEquals("sino_2x", OfertaRing.som(app));
        assertEquals("Corrida", OfertaRing.titulo(app));
        assertEquals("Centro", OfertaRing.corpo(app));
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(OfertaRingService.class.getName(), iniciado.getComponent().getClassName());
    }

    @Test
    public void ofertaInTheForegroundIsOnlyStored() {
        // With the app in front, the offer is only stored and no ring service starts.
        OfertaRing.appEmPrimeiroPlano = true;
        push("tipo", "oferta");

        assertTrue(OfertaRing.temPendente(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingEmptyOrBadExpiryGivesSixtySecondsAndTextsTakeTheirDefaults() {
        // Covers an absent key, an empty value and a value that is not a number; each must give
        // now plus 60_000 ms, with now taken between the time read before the push and the time
        // read after it.
        for (String expira : new String[]{null, "", "amanha"}) {
            long antes = System.currentTimeMillis();
            if (expira == null) push("tipo", "oferta");
            else push("tipo", "oferta", "expira_ms", expira);
            long ate = OfertaRing.pendenteAte(app);
            assertTrue(expira, ate >= antes + 60_000 && ate <= System.currentTimeMillis() + 60_000);
        }
        // No push in the loop sends som, titulo or corpo, so the last one leaves the default
        // texts.
        assertEquals("flex", OfertaRing.som(app));
        assertEquals("Nova corrida Flex!", OfertaRing.titulo(app));
        assertEquals("Voce recebeu uma oferta de entrega.", OfertaRing.corpo(app));
    }

    @Test
    public void deadlineIsCutToThreeMinutesAndAPastOneIsNotPending() {
        long antes = System.currentTimeMillis();
        // Ten minutes ahead (600_000 ms) is cut to 180_000 ms counted from when the push is
        // handled, hence the bounds on both sides.
        push("tipo", "oferta", "expira_ms", String.valueOf(antes + 600_000));
        long ate = OfertaRing.pendenteAte(app);
        assertTrue(ate >= antes + 180_000 && ate <= System.currentTimeMillis() + 180_000);

        // A deadline one millisecond in the past leaves no pending offer.
        push("tipo", "oferta", "expira_ms", String.valueOf(antes - 1));
        assertFalse(OfertaRing.temPendente(app));
    }

    @Test
    public void refusedRingStartFallsBackToAPlainNotification() {
        // Creating MainActivity first creates the offer channels that the fallback notification is
        // posted to.
        Robolectric.buildActivity(MainActivity.class).create();
        push(semForeground(), "tipo", "oferta", "som", "sino_2x", "titulo", "Corrida", "corpo", "Centro");

        Notification n = notificacaoComum();
        // The sound picks the channel "ofertas_" plus its name, so the fallback plays the same
        // sound the ring would have used.
        assertEquals("ofertas_sino_2x", n.getChannelId());
        assertEquals("Corrida", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Centro", n.extras.getString(Notification.EXTRA_TEXT));
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
    }

    @Test
    public void fallbackNotificationUsesOfertasWhenTheSoundHasNoChannel() {
        Robolectric.buildActivity(MainActivity.class).create();
        // "buzina" is not one of the six channel sounds, so the fallback uses the plain "ofertas"
        // channel.
        push(semForeground(), "tipo", "oferta", "som", "buzina");

        assertEquals("ofertas", notificacaoComum().getChannelId());
    }

    @Test
    public void ofertaEncerradaClearsTheOfferAndStopsTheRing() {
        ShadowApplication shadowApp = shadowOf(app);
        // The first push starts the ring service, so the second one has a running ring to stop.
        push("tipo", "oferta");
        push("tipo", "oferta_encerrada");

        assertFalse(OfertaRing.temPendente(app));
        assertEquals(OfertaRingService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }
}

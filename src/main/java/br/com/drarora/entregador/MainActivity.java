package br.com.drarora.entregador;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge and keeps OfertaRing.appEmPrimeiroPlano in step with resume and
 * pause, which decides whether an incoming offer starts the ringing service.
 */
public class MainActivity extends BridgeActivity {

    // Extra que a notificação do toque carrega ao abrir o app.
    static final String EXTRA_RING = "ring_oferta";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cria os canais de notificação usados pelas ofertas e avisos.
        criarCanaisDeNotificacao();
        // Covers a cold start from the ringing notification; onNewIntent covers an activity that
        // already exists, since that intent uses SINGLE_TOP.
        mostrarSobreTelaBloqueadaSeVeioDoToque(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mostrarSobreTelaBloqueadaSeVeioDoToque(intent);
    }

    // Se abriu pelo toque da notificação de oferta, deixa a tela acender e
    // aparecer por cima da tela bloqueada; qualquer outra abertura desfaz isso.
    private void mostrarSobreTelaBloqueadaSeVeioDoToque(Intent intent) {
        if (intent == null) return;
        // Only the intent built by OfertaRingService carries this extra, so a normal launch clears
        // what an earlier ring intent set and never shows over the lock screen.
        boolean veioDoToque = intent.getBooleanExtra(EXTRA_RING, false);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions skip them and
        // just open the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(veioDoToque);
            setTurnScreenOn(veioDoToque);
        }
    }

    // Abriu o app: para o toque do serviço.
    @Override
    public void onResume() {
        super.onResume();
        // Set before stopping the ring so a push arriving now only records the offer instead of
        // ringing again.
        OfertaRing.appEmPrimeiroPlano = true;
        OfertaRing.parar(this);
    }

    @Override
    public void onPause() {
        // Saiu do app: se ficou alguma oferta pendente, religa o toque (o
        // serviço se auto-encerra pelo prazo).
        OfertaRing.appEmPrimeiroPlano = false;
        super.onPause();
        try {
            // An offer counts as pending only while its deadline is ahead of the clock, so an
            // expired or cleared offer does not ring again. Start failures are logged so pausing
            // never crashes the activity.
            if (OfertaRing.temPendente(this)) OfertaRing.iniciar(this);
        } catch (Exception e) {
            Log.e("OfertaRing", "nao consegui religar o toque ao sair do app", e);
        }
    }

    private void criarCanaisDeNotificacao() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Android fixes a channel's sound, vibration and importance when the id is first created;
        // recreating an existing id later only updates its name and description.
        Uri som = Uri.parse("android.resource://" + getPackageName() + "/raw/nova_corrida");
        AudioAttributes alarme = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel ofertas = new NotificationChannel(
                "ofertas", "Nova corrida", NotificationManager.IMPORTANCE_HIGH);
        ofertas.setDescription("Alerta de nova corrida Flex");
        ofertas.setSound(som, alarme);
        ofertas.enableVibration(true);
        // Alternating wait/vibrate in ms: start at once, three 300 ms pulses with 120 ms gaps,
        // 1140 ms in total.
        ofertas.setVibrationPattern(new long[]{0, 300, 120, 300, 120, 300});
        ofertas.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        ofertas.setBypassDnd(false);
        nm.createNotificationChannel(ofertas);

        // --- Canais dedicados por som: cada um com seu proprio arquivo raw
        // (no Android o som mora no canal). Arquivos ausentes sao ignorados.
        String[] sons  = { "flex", "sino_2x", "sino_classico", "ding_dong", "alerta_curto", "beep_classico" };
        String[] nomes = {
            "Nova corrida - Entrega Flex",
            "Nova corrida - sino duplo 2x",
            "Nova corrida - sino classico",
            "Nova corrida - ding-dong",
            "Nova corrida - alerta curto",
            "Nova corrida - beep",
        };
        // sons and nomes are paired by index and must keep the same length and order.
        for (int i = 0; i < sons.length; i++) {
            String raw = "oferta_" + sons[i];
            // getIdentifier returns 0 when the raw file is not packaged, so no ofertas_<som>
            // channel exists for that sound.
            if (getResources().getIdentifier(raw, "raw", getPackageName()) == 0) continue;
            Uri somC = Uri.parse("android.resource://" + getPackageName() + "/raw/" + raw);
            NotificationChannel c = new NotificationChannel(
                    "ofertas_" + sons[i], nomes[i], NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Alerta de nova corrida Flex");
            c.setSound(somC, alarme);
            c.enableVibration(true);
            c.setVibrationPattern(new long[]{0, 300, 120, 300, 120, 300});
            c.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }

        NotificationChannel avisos = new NotificationChannel(
                "avisos", "Avisos da Flex", NotificationManager.IMPORTANCE_HIGH);
        avisos.setDescription("Mensagens da Entregas Flex");
        avisos.enableVibration(true);
        nm.createNotificationChannel(avisos);
    }
}

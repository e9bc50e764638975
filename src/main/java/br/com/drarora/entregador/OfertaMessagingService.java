/*
 * Routes incoming push data messages by their "tipo" field. An offer records its sound, text and
 * deadline through OfertaRing, and starts OfertaRingService to ring in a loop when the app is not
 * in the foreground. A closed offer clears that state and stops the ring, and any other message
 * goes to the plugin's default handling. If the service cannot start, a single sounding
 * notification is posted instead, with its title and body read back from the state just stored.
 */
package br.com.drarora.entregador;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OfertaMessagingService extends MessagingService {

    private static final String TAG = "OfertaFcm";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String tipo = data.get("tipo");

        // Oferta: marca como pendente e, com o app fora do primeiro plano,
        // liga o foreground service que repete o audio e vibra.
        if ("oferta".equals(tipo)) {
            tratarOferta(data);
            return;
        }

        // Oferta encerrada: limpa o pendente e cala o toque.
        if ("oferta_encerrada".equals(tipo)) {
            OfertaRing.limparPendente(this);
            OfertaRing.parar(this);
            return;
        }

        // Demais notificacoes seguem o comportamento padrao do plugin.
        super.onMessageReceived(remoteMessage);
    }

    private void tratarOferta(Map<String, String> data) {
        // "expira_ms" is an absolute time in epoch milliseconds, not a duration. An absent, empty
        // or unparsable value keeps now plus 60 s. marcarPendente then caps any deadline at now
        // plus three minutes, so a value ten minutes ahead rings for only three.
        long ate = System.currentTimeMillis() + 60000; // janela padrao 60s
        try {
            String ms = data.get("expira_ms");
            if (ms != null && !ms.isEmpty()) ate = Long.parseLong(ms);
        } catch (NumberFormatException ignore) { /* usa janela padrao */ }

        String som    = data.get("som");
        String titulo = data.get("titulo");
        String corpo  = data.get("corpo");
        OfertaRing.marcarPendente(this, som, titulo, corpo, ate);

        // Se nao der para ligar o foreground service, cai para uma
        // notificacao com som (canal ofertas_<som>).
        if (!OfertaRing.appEmPrimeiroPlano) {
            try {
                OfertaRing.iniciar(this);
            } catch (Exception e) {
                Log.e(TAG, "nao consegui ligar o toque em loop; usando notificacao comum", e);
                notificacaoComum(som);
            }
        }
    }

    private void notificacaoComum(String som) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // The channel follows the sound name, so "sino_2x" gives "ofertas_sino_2x" and null
            // gives "ofertas_flex". MainActivity creates such a channel only when its raw file
            // exists, so a missing one falls back to the generic "ofertas" channel.
            String canal = "ofertas_" + (som != null ? som : "flex");
            if (nm.getNotificationChannel(canal) == null) canal = "ofertas";

            Intent abrir = new Intent(this, MainActivity.class);
            abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 and notification id 4712 keep this apart from the ring service's code
            // 0 and id 4711. This intent carries no ring extra, so opening from it does not show
            // over the lock screen.
            PendingIntent pi = PendingIntent.getActivity(this, 1, abrir,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            nm.notify(4712, new NotificationCompat.Builder(this, canal)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(OfertaRing.titulo(this))
                    .setContentText(OfertaRing.corpo(this))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "notificacao comum tambem falhou", e);
        }
    }
}

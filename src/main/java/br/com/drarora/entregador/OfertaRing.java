package br.com.drarora.entregador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

/**
 * Estado compartilhado do "toque em loop" da oferta (SharedPreferences).
 * Usado pelo OfertaMessagingService (recebe push), pelo OfertaRingService
 * (toca o som) e pela MainActivity (decide se religa o toque ao sair do app).
 */
public final class OfertaRing {

    private static final String PREFS  = "oferta_ring";
    private static final String K_ATE  = "ate_ms";
    private static final String K_SOM  = "som";
    private static final String K_TITULO = "titulo";
    private static final String K_CORPO = "corpo";
    /**
     * 180000 ms. Caps both the stored deadline and the service's stop timer.
     */
    public  static final long MAX_MS   = 3 * 60 * 1000L; // nunca toca mais que isso

    // Verdadeiro enquanto o app esta em primeiro plano: ai nao ligamos o
    // foreground service ao receber uma oferta.
    static volatile boolean appEmPrimeiroPlano = false;

    private OfertaRing() {}

    private static SharedPreferences prefs(Context c) {
        // Application context so every caller reads and writes the same file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Marca que tem uma oferta pendente; o toque vale ate `expiraMs` (limitado a MAX_MS). */
    static void marcarPendente(Context c, String som, String titulo, String corpo, long expiraMs) {
        long maximo = System.currentTimeMillis() + MAX_MS;
        // Example: an expiry ten minutes ahead becomes now + 180000. A past value is stored
        // unchanged, so temPendente is false at once.
        long ate = expiraMs > maximo ? maximo : expiraMs;
        prefs(c).edit()
                .putLong(K_ATE, ate)
                .putString(K_SOM, som == null ? "flex" : som)
                .putString(K_TITULO, titulo == null ? "Nova corrida Flex!" : titulo)
                .putString(K_CORPO, corpo == null ? "Voce recebeu uma oferta de entrega." : corpo)
                .apply();
    }

    /** Limpa o pendente (oferta encerrada). */
    static void limparPendente(Context c) {
        // clear() also removes sound and texts; readers then fall back to their defaults.
        prefs(c).edit().clear().apply();
    }

    /**
     * 0 when nothing is stored, which temPendente treats as not pending.
     */
    static long pendenteAte(Context c) { return prefs(c).getLong(K_ATE, 0L); }

    static boolean temPendente(Context c) {
        return pendenteAte(c) > System.currentTimeMillis();
    }

    static String som(Context c)    { return prefs(c).getString(K_SOM, "flex"); }
    static String titulo(Context c) { return prefs(c).getString(K_TITULO, "Nova corrida Flex!"); }
    static String corpo(Context c)  { return prefs(c).getString(K_CORPO, "Voce recebeu uma oferta de entrega."); }

    /** Liga o foreground service que repete o som por ate MAX_MS. */
    static void iniciar(Context c) {
        // From Android 12 a start from the background can throw; every caller catches Exception.
        ContextCompat.startForegroundService(c, new Intent(c, OfertaRingService.class));
    }

    /** Para o toque imediatamente. */
    static void parar(Context c) {
        // Stopping a service that is not running does nothing; errors are swallowed so callers
        // never fail here.
        try { c.stopService(new Intent(c, OfertaRingService.class)); } catch (Exception ignore) {}
    }
}

/*
 * Plays the offer sound in a loop at alarm volume and vibrates while an offer is pending, as a
 * started foreground service driven by the state in OfertaRing. Each start re-reads the deadline
 * and goes foreground first, then ends at once if the deadline has passed. Otherwise it starts
 * sound and vibration only if they are not already playing, and reschedules its own end for the
 * new deadline. Both an outside stop and the timer lead to onDestroy, which releases the player,
 * the vibration and the audio focus.
 */
package br.com.drarora.entregador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service que repete o som da oferta (loop) e vibra enquanto
 * houver oferta pendente, usando USAGE_ALARM para tocar no volume de
 * alarme - como o toque de uma ligacao.
 *
 * Para sozinho quando: a oferta expira, a oferta e encerrada, o app abre,
 * ou o prazo maximo (3 min) acaba.
 */
public class OfertaRingService extends Service {

    private static final String CANAL    = "oferta_ring";
    private static final int    NOTIF_ID = 4711;
    private static final String TAG      = "OfertaRing";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private Vibrator vib;
    private Runnable fimPorPrazo;
    private AudioFocusRequest foco;
    private AudioManager audioManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared state reads as deadline 0, which makes resta negative; the notification timeout
        // is floored at 1000 ms so it stays positive.
        long resta = OfertaRing.pendenteAte(this) - System.currentTimeMillis();
        Notification n = montarNotificacao(Math.max(resta, 1000));

        // Sobe como foreground ANTES de qualquer trabalho (obrigatorio).
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground falhou", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // This check comes after startForeground because a service started with
        // startForegroundService must still call it even when it has nothing to play. With cleared
        // state the notification shows briefly and the service stops.
        if (resta <= 0) { encerrar(); return START_NOT_STICKY; }

        // Evita religar o som se ja esta tocando (ex.: push chegando de novo).
        if (mp == null || !mp.isPlaying()) {
            // A player that exists but is not playing, such as one whose prepare failed, is
            // released before a new one is built.
            liberarTocadores();
            tocar(OfertaRing.som(this));
            vibrar();
        }

        // Agenda o fim pelo prazo (reagendado a cada onStartCommand, com o
        // pendente atualizado).
        if (fimPorPrazo != null) handler.removeCallbacks(fimPorPrazo);
        fimPorPrazo = this::encerrar;
        // resta is already capped by marcarPendente, and MAX_MS caps it again; a deadline 45 s
        // ahead ends the service in 45 s.
        handler.postDelayed(fimPorPrazo, Math.min(resta, OfertaRing.MAX_MS));

        return START_NOT_STICKY;
    }

    private void encerrar() {
        // Passing true also removes the ongoing notification, and stopSelf leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    private Notification montarNotificacao(long timeoutMs) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // The channel is silent and has no vibration, so the alert is not doubled on top of
            // the looped player and vibrator.
            NotificationChannel ch = new NotificationChannel(CANAL, "Oferta de corrida (toque)",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Toca ate voce atender a oferta de corrida");
            ch.setSound(null, null); // o som e dado pelo MediaPlayer (alarme)
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        Intent abrir = new Intent(this, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra makes MainActivity turn the screen on and show over the lock screen.
        // FLAG_UPDATE_CURRENT lets request code 0 be reused on every start with fresh extras.
        abrir.putExtra(MainActivity.EXTRA_RING, true);
        PendingIntent pi = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setTimeoutAfter removes the notification once the remaining offer time is over.
        // setOnlyAlertOnce keeps a repost under the same id from alerting again.
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(OfertaRing.titulo(this))
                .setContentText(OfertaRing.corpo(this))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(0, "ABRIR", pi)
                .setTimeoutAfter(timeoutMs)
                .build();
    }

    private void tocar(String nomeSom) {
        try {
            // Looks up "oferta_<som>_loop", so "ding_dong" gives oferta_ding_dong_loop, and falls
            // back to oferta_flex_loop. If neither exists nothing plays, but vibration still
            // starts.
            int res = getResources().getIdentifier("oferta_" + nomeSom + "_loop", "raw", getPackageName());
            if (res == 0) res = getResources().getIdentifier("oferta_flex_loop", "raw", getPackageName());
            if (res == 0) { Log.w(TAG, "sem arquivo de som"); return; }

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Transient focus asks other audio to pause while the offer rings; it is given
                // back in onDestroy.
                foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                audioManager.requestAudioFocus(foco);
            }

            mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            AssetFileDescriptor afd = getResources().openRawResourceFd(res);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor can be closed right after setDataSource returns, and the finally
                // block also closes it if that call throws.
                afd.close();
            }
            mp.setLooping(true);
            mp.setVolume(1f, 1f);
            // wake lock PARCIAL: mantem a CPU acordada com a tela desligada
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // prepare blocks until the raw file is ready. On any failure mp stays set but not
            // playing, and the next start releases and replaces it.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            Log.e(TAG, "falha ao tocar", e);
        }
    }

    private void vibrar() {
        try {
            vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            // With repeat index 0 the pattern loops from its start: buzz 300 ms, pause 120, buzz
            // 300, pause 1400. That is a 2120 ms cycle that runs until cancel.
            long[] padrao = new long[]{ 0, 300, 120, 300, 1400 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(padrao, 0));
            } else {
                vib.vibrate(padrao, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "falha ao vibrar", e);
        }
    }

    private void liberarTocadores() {
        // Errors are swallowed so that mp is still cleared and the vibrator still cancelled when
        // stop throws, for instance on a player that never prepared.
        try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignore) {}
        mp = null;
        try { if (vib != null) vib.cancel(); } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        // Removing the end timer keeps encerrar from running on a service that is already
        // destroyed.
        if (fimPorPrazo != null) handler.removeCallbacks(fimPorPrazo);
        liberarTocadores();
        try {
            if (audioManager != null && foco != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(foco);
            }
        } catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

package br.com.drarora.entregador;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric plays Android. Before each test this supplies the host parts a device has and
 * Robolectric has not (a WebView package, a ServiceWorkerController, media info) and resets the
 * static state that the app and the push plugin keep between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.ShadowServiceWorkerController.class)
public abstract class HostTest {

    protected Application app;

    @Before
    public void prepararHost() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A long duration: a short looping medium makes the looper spin forever when idled.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Names a raw resource by its offset in the resource apk, so a test can tell which one plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        OfertaRing.appEmPrimeiroPlano = false;
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    /** Firebase's delivery of a data push ends here. */
    protected RemoteMessage push(OfertaMessagingService servico, String... chaveValor) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("fcm");
        for (int i = 0; i < chaveValor.length; i += 2) builder.addData(chaveValor[i], chaveValor[i + 1]);
        RemoteMessage mensagem = builder.build();
        servico.onMessageReceived(mensagem);
        return mensagem;
    }

    protected RemoteMessage push(String... chaveValor) {
        return push(Robolectric.buildService(OfertaMessagingService.class).create().get(), chaveValor);
    }

    /** A device's WebView provides this; the real class asks WebViewFactory and throws here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}

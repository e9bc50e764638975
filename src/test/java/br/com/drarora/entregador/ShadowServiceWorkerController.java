package br.com.drarora.entregador;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part for the tests: a device's WebView provides the ServiceWorkerController that the bridge
 * asks for; Robolectric 4.18.1 has no shadow for it and the real one asks WebViewFactory and throws.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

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

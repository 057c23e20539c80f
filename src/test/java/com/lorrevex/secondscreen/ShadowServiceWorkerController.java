/*
 * Gives Robolectric a ServiceWorkerController so that Cordova's WebView client can be built in
 * tests. Each call to getInstance returns a new stub whose settings are null and which ignores any
 * client set on it.
 */
package com.lorrevex.secondscreen;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no shadow of ServiceWorkerController, which Cordova's SystemWebViewClient asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}

/*
 * Runs two Robolectric tests against an in-process HTTP server on loopback that records the path
 * and Authorization header of every request and answers by fixed rules. setUp points the app at
 * that server, seeds a stale CRM token, binds the app's two spice services and builds an activity.
 * Each test runs one request through the activity's spice manager with a listener that stores its
 * outcome in an AtomicReference. awaitNotNull then pumps the main looper until that outcome
 * arrives, and the recorded calls show which requests were sent and in what order. tearDown
 * destroys the activity before stopping the server and clearing the backend property.
 */
package com.draronia.android.networking.spice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.sun.net.httpserver.HttpServer;
import com.draronia.android.ZiptApp;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.crm.AvailableBundlesResponse;
import com.draronia.android.networking.api.BundleApi;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.springframework.web.client.HttpClientErrorException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CRM requests against a local server: a 401 logs in once (Basic client credentials) and repeats
 * the request with the new token; when that login is refused the failure reaches the screen as an
 * error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    private HttpServer server;
    /**
     * The server handles exchanges on its own thread while the test thread reads the list, so a
     * concurrent list is needed.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server thread, hence volatile.
     */
    private volatile boolean loginAccepted;
    private ActivityController<BaseActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            calls.add(path + " " + authorization);
            int status;
            String body;
            // The token endpoint returns the same body every time; only the status changes, so a
            // refused login is an HTTP 401 with a body that could still be parsed.
            if (path.equals("/oauth/token")) {
                status = loginAccepted ? 200 : 401;
                body = "{\"success\":true,\"data\":{\"access_token\":\"new-token\",\"token_type\":\"bearer\"}}";
            } else if ("Bearer new-token".equals(authorization)) {
                status = 200;
                body = "{\"success\":true,\"data\":[{\"phoneNumber\":\"+385911234567\"}]}";
            } else {
                status = 401;
                body = "{\"success\":false}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length must be the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The app's backend address is set to this server's port, so its CRM requests land here.
        System.setProperty(Tools.BACKEND_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());

        // A token the server never accepts, so the first CRM request is certain to fail with 401.
        ZiptApp.getSharedPreferences().setCustomString("crm_access_token", "old-token");
        ZiptApp.getSharedPreferences().setCustomString("my_phone_number", "+385 91 123 4567");

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts no real services, so each intent is bound to the binder of a service
        // set up in the test; without this, the activity's bindService would never connect.
        for (Class<? extends Service> service : List.of(SpringService.class, OfflineService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        }
        // setup() runs the activity through create, start and resume, so its spice manager is
        // ready for requests.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
        System.clearProperty(Tools.BACKEND_PROPERTY);
    }

    @Test
    public void unauthorizedRequestLogsInOnceAndRepeatsWithTheNewToken() throws Exception {
        loginAccepted = true;
        AtomicReference<Boolean> isZipt = new AtomicReference<>();
        controller.get().getSpiceManager().execute(new UsersApi.CheckIsZiptNumber("+385911234567"),
                new CustomSpiceListener<Boolean>(controller.get(), false) {
                    @Override
                    public void onRequestSuccess(Boolean result) {
                        super.onRequestSuccess(result);
                        isZipt.set(result);
                    }
                });
        // The answer comes back through the main looper, which awaitNotNull keeps draining.
        awaitNotNull(isZipt);

        assertTrue(isZipt.get());
        assertEquals("new-token", ZiptApp.getSharedPreferences().getCustomString("crm_access_token"));
        // Exactly three calls: the stale token gets 401, then one login with the Basic header
        // built from the client id and secret, then the same path again with the new token; a
        // second login would add a fourth entry.
        assertEquals(List.of("/api/me/contacts Bearer old-token",
                "/oauth/token " + Tools.getAuthorizationBasicHeader("YOUR_CRM_CLIENT_ID", "YOUR_CRM_CLIENT_SECRET"),
                "/api/me/contacts Bearer new-token"), calls);
    }

    @Test
    public void refusedLoginReachesTheScreenAsAnErrorDialog() throws Exception {
        // The login now gets 401, so the request cannot be repeated.
        loginAccepted = false;
        AtomicReference<SpiceException> failure = new AtomicReference<>();
        controller.get().getSpiceManager().execute(new BundleApi.GetPopularBundles(),
                new CustomSpiceListener<AvailableBundlesResponse>(controller.get()) {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        failure.set(spiceException);
                    }
                });
        awaitNotNull(failure);
        // The dialog is shown through work posted after the failure callback; this idle runs that
        // work before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(failure.get().getCause() instanceof HttpClientErrorException);
        // Two calls: the first request and the refused login, with no repeat after it.
        assertEquals(2, calls.size());
        Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG);
        assertNotNull(dialog);
        assertTrue(dialog.isAdded());
    }

    private void awaitNotNull(AtomicReference<?> reference) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; each round runs what is posted to the main
        // looper, where the listener is called.
        for (int i = 0; i < 200 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no answer from the request", reference.get());
    }
}

package com.veldavik.allatswipeshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.prinotor.crpexport.MRReader;
import com.prinotor.crpexport.MRReaderService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** What Android and the servers do around the app here, for the start and the tests. */
public final class Host {
    public static StandInServer server;

    /** Starts the stand-in servers and points the app and the reader at them. */
    public static StandInServer serve(String version, String wifiUseYn) throws Exception {
        if (server != null) server.stop();
        server = new StandInServer(version, wifiUseYn);
        MainActivity.sServerUrl = server.url();
        MRReader.authUrl = server.url() + "/auth";
        return server;
    }

    /** A shop's page calling the app with an order URI; what earlier calls showed is forgotten. */
    public static MainActivity order(String uri) {
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        app().clearNextStartedActivities();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs MainActivity on, through the server's answer and its 2-second delay, until it shows a dialog
     * over its progress dialog or starts an activity; without URI data nothing more comes.
     */
    public static void follow() {
        await(() -> MainActivity.uGetWebData == null || app().peekNextStartedActivity() != null
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), Duration.ofSeconds(2));
    }

    /** Idles the main looper, advancing its clock by step each time, until done or 10 seconds have passed. */
    public static void await(BooleanSupplier done, Duration step) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Creates the reader service and hands its own binder to whoever binds it, as Android does. */
    public static ServiceController<MRReaderService> readerService() {
        ServiceController<MRReaderService> service = Robolectric.buildService(MRReaderService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        app().setComponentNameAndServiceForBindService(new ComponentName(app, MRReaderService.class),
                service.get().onBind(null));
        return service;
    }

    public static org.robolectric.shadows.ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}

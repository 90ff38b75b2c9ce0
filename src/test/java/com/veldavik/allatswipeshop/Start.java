package com.veldavik.allatswipeshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotor.crpexport.MRReaderService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.Util;

/**
 * The start: launches the app under Robolectric as Android would and prints what the screen shows.
 * With -Duri=... a shop's order URI opens MainActivity; without it the launcher opens IntroActivity.
 * -Dserver.version and -Dserver.wifi set the stand-in app server's answer (the app's version, Y).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int dialogs;
    private int toasts;

    @Test
    public void run() throws Exception {
        String uri = System.getProperty("uri");
        Host.serve(System.getProperty("server.version", Util.getVersionName(RuntimeEnvironment.getApplication())),
                System.getProperty("server.wifi", "Y"));
        if (uri == null) {
            System.out.println("[launcher] IntroActivity");
            Robolectric.buildActivity(IntroActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            show();
            return;
        }
        System.out.println("[view] " + uri + " -> MainActivity");
        Host.order(uri);
        show();
        Host.follow();
        show();
        Intent next = Host.app().getNextStartedActivity();
        if (next == null) return;
        System.out.println("[activity] " + (next.getComponent() != null ? next.getComponent().getClassName() : next));
        for (String key : next.getExtras().keySet()) System.out.println("  " + key + " = " + next.getStringExtra(key));
        if (!next.getComponent().getClassName().equals(SwipeActivity.class.getName())) return;

        ServiceController<MRReaderService> service = Host.readerService();
        SwipeActivity swipe = Robolectric.buildActivity(SwipeActivity.class, next).setup().get();
        screen(swipe.findViewById(android.R.id.content));
        Host.await(() -> ShadowToast.shownToastCount() > 0, Duration.ZERO);
        show();
        service.destroy();
        Host.server.stop();
    }

    private void show() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogs);
            System.out.println("[dialog] " + shadowOf(dialog).getTitle());
            System.out.println("  " + String.valueOf(shadowOf(dialog).getMessage()).replace("\n", "\n  "));
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void screen(View view) {
        if (view instanceof TextView) System.out.println("[screen] " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i));
        }
    }
}

package com.veldavik.allatswipeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.prinotor.crpexport.MRReaderService;
import com.prinotor.crpexport.SwipeSignal;

import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.SeedUtil;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String ORDER = "allatswipeshop://pay?allat_call_type=app&allat_shop_package=com.shop.example"
            + "&allat_shop_activity=com.shop.example.PayResult&allat_receive_url=https%3A%2F%2Fshop.example%2Freceive"
            + "&allat_shop_id=shop01&allat_order_no=A-1001&allat_amt=15000&allat_pmember_id=kim01&allat_product_cd=P7"
            + "&allat_product_nm=%EC%82%AC%EA%B3%BC&allat_buyer_nm=%EA%B9%80%EC%B2%A0%EC%88%98&allat_recp_nm=Kim"
            + "&allat_recp_addr=Seoul&allat_sell_mm=00&allat_email_addr=kim%40shop.example&allat_test_yn=Y"
            + "&allat_param1=a&allat_param2=b&allat_param3=c";
    static final String TRACK = "4111111111111111=2512";

    final Context context = RuntimeEnvironment.getApplication();
    ServiceController<MRReaderService> service;

    @After
    public void tearDown() {
        SwipeSignal.license(false);
        if (service != null) service.destroy();
    }

    /** The latest dialog but the progress dialog, which MainActivity may show after it. */
    private static AlertDialog alertDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        }
    }

    private static String alert() {
        return shadowOf(alertDialog()).getMessage().toString();
    }

    private String alertFor(String uri) {
        Host.order(uri);
        Host.follow();
        return alert();
    }

    private void network(boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        boolean[] up = {mobile, wifi};
        for (int i = 0; i < 2; i++) {
            shadowOf(cm).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(
                    up[i] ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    types[i], 0, true, up[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void launcherStartOnlySaysToCallFromAShop() {
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("누리 스마트 현장결제", shadowOf(alertDialog()).getTitle().toString());
        assertEquals("단독실행이 불가합니다.\nWEB 또는 APP을 통해 호출해 주십시오.", alert());
    }

    @Test
    public void orderReachesSwipeActivityWithEveryValue() throws Exception {
        Host.serve("1.0", "Y");
        Host.order(ORDER);
        Host.follow();
        Intent swipe = Host.app().getNextStartedActivity();
        assertEquals(SwipeActivity.class.getName(), swipe.getComponent().getClassName());
        Uri uri = Uri.parse(ORDER);
        assertEquals(uri.getQueryParameterNames().size(), swipe.getExtras().size());
        for (String name : uri.getQueryParameterNames()) {
            assertEquals(name, uri.getQueryParameter(name), swipe.getStringExtra(name));
        }
    }

    @Test
    public void eachFailureStopsWithItsAlert() throws Exception {
        assertTrue(alertFor(null).startsWith("어플리케이션 필수값 에러"));
        Host.serve("1.0", "Y");
        Host.order(ORDER.replace("allat_call_type=app", "x=app"));
        assertTrue(alert().endsWith("(allat_call_type is null)"));
        assertEquals("초기화 오류입니다.\n어플리케이션을 종료합니다.", alertFor(ORDER.replace("allat_shop_id", "x")));

        Host.serve("1.0", "N");
        network(false, true);
        assertEquals("wifi는 지원하지 않습니다.\n어플리케이션을 종료합니다.", alertFor(ORDER));
        network(false, false);
        assertEquals("네트워크에 연결되어있지 않습니다.\n어플리케이션을 종료합니다.", alertFor(ORDER));

        Host.server.stop();
        assertEquals("초기화 오류입니다.\n어플리케이션을 종료합니다.", alertFor(ORDER));
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheApk() throws Exception {
        Host.serve("9.9", "Y");
        assertTrue(alertFor(ORDER).startsWith("최신버전의 어플리케이션이 있습니다."));
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String step = "the tap on 확인 or another download";
        String exitedAt = null;
        try {
            alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            completeDownload(1);
            assertNull("installer before the APK's download completes", Host.app().getNextStartedActivity());
            step = "the APK's download";
            completeDownload(0);
        } catch (RuntimeException exit) {
            assertTrue(String.valueOf(exit), String.valueOf(exit).contains("exit 0"));
            exitedAt = step;
        } finally {
            System.setSecurityManager(none);
        }
        assertEquals("the APK's download", exitedAt);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://www.nuri.example/download/script/NuriSwipePlusShop.apk",
                shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        Intent installer = Host.app().getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /** What DownloadManager broadcasts when the download with this id (the first is 0) completes. */
    private void completeDownload(long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SwipeActivity swipeActivity(String... extras) {
        service = Host.readerService();
        Intent intent = new Intent(context, SwipeActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        SwipeActivity activity = Robolectric.buildActivity(SwipeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void webSwipeOpensReceiveUrlWithEncryptedOrderAndTrack() {
        SwipeActivity activity = swipeActivity("allat_call_type", "web",
                "allat_receive_url", "https://shop.example/receive", "allat_order_no", "A-1001");
        SwipeSignal.license(true);
        SwipeSignal.feed(SwipeSignal.audio(";" + TRACK + "?"));
        Host.await(() -> Host.app().peekNextStartedActivity() != null, Duration.ZERO);

        Uri back = Host.app().getNextStartedActivity().getData();
        assertEquals("https://shop.example/receive", back.buildUpon().clearQuery().build().toString());
        HashMap map = SeedUtil.DecSeed(back.getQueryParameter("allat_enc_data"));
        assertEquals("A-1001", map.get("allat_order_no"));
        assertEquals(TRACK, map.get("allat_track2"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appSwipeStartsTheShopsActivity() {
        SwipeActivity activity = swipeActivity("allat_call_type", "app", "allat_shop_package", "com.shop.example",
                "allat_shop_activity", "com.shop.example.PayResult");
        activity.onMRRead((TRACK + "\0").toCharArray(), (short) TRACK.length());
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = Host.app().getNextStartedActivity();
        assertEquals("com.shop.example/.PayResult", back.getComponent().flattenToShortString());
        assertEquals(TRACK, SeedUtil.DecSeed(back.getStringExtra("allat_enc_data")).get("allat_track2"));
    }

    @Test
    public void seedUtilRoundTripsAMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("allat_buyer_nm", "김철수");
        map.put("allat_amt", "15000");
        assertEquals(map, SeedUtil.DecSeed(SeedUtil.EncSeed(map)));
        assertNull(SeedUtil.DecSeed("00ff"));
    }
}

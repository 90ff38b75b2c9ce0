package com.prinotor.crpexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.veldavik.allatswipeshop.Host;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final String TRACK = "4111111111111111=2512";

    static class Listener implements DataListener {
        volatile String read;
        volatile boolean stopped;
        public void onMRStatusChanged(int what, int enable) {}
        public void onMRRead(char[] data, short length) { read = new String(data, 0, length); }
        public void onMRStop() { stopped = true; }
        public void onMRData(byte[] data, short length) { read = String.format("%02X", data[0]); }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final Listener listener = new Listener();

    @After
    public void tearDown() {
        SwipeSignal.license(false);
        MRReader.authKey = "";
    }

    @Test
    public void swipeThroughAudioIsReadOnlyBehindTheLicence() {
        MRReader reader = new MRReader(context);
        reader.attachOnReadListener(listener);
        SwipeSignal.feed(SwipeSignal.audio(";" + TRACK + "?"));
        reader.start();
        Host.await(SwipeSignal::fed, Duration.ZERO);
        assertTrue(SwipeSignal.fed());
        assertNull(listener.read);

        SwipeSignal.license(true);
        SwipeSignal.feed(SwipeSignal.audio(";" + TRACK + "?"));
        Host.await(() -> listener.read != null, Duration.ZERO);
        reader.stop();
        assertEquals(TRACK, listener.read);
    }

    private String auth(MRReader reader) throws Exception {
        new AuthTask(reader, (byte) 0).execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void licenceCheckRefusesWithoutAcceptedKey() throws Exception {
        MRReader reader = new MRReader(context);
        assertEquals("인증 설정 후 사용하세요.", auth(reader));

        StandInServer server = Host.serve("1.0", "Y");
        MRReader.authKey = "KEY-FROM-TEST";
        String[][] refusals = {
            {"0", "인증키를 확인할 수 없습니다. 개통 대리점에 확인해주세요."},
            {"-1", "사용이 정지된 인증키입니다. 개통 대리점에 확인해주세요."},
            {"-2", "인증 키를 다른 단말기에서 새로 등록하여 사용 할 수 없습니다. 개통 대리점에 확인해주세요."},
            {"-3", "인증을 확인 할 수 없습니다."},
            {"-4", "인증을 확인 할 수 없습니다. (패키지 이름 확인 불가)"}};
        for (String[] refusal : refusals) {
            server.refusal = refusal[0];
            assertEquals(refusal[1], auth(reader));
        }
        server.stop();
        ShadowToast.reset();
        assertEquals("인증을 확인 할 수 없습니다.", auth(reader));
        assertEquals(0f, PeakHandler.threshold, 0f);
        assertEquals(0f, FskBitDecoder.marker, 0f);
    }

    private String decode(PulseListener decoder, int[] pulses) {
        listener.read = null;
        decoder.reset();
        for (int pulse : pulses) decoder.onPulse(pulse);
        return listener.read;
    }

    @Test
    public void track2DecoderKeepsParityAndLengthRules() {
        Track2Decoder decoder = new Track2Decoder(listener, "test", 30f);
        assertEquals(TRACK, decode(decoder, SwipeSignal.pulses(SwipeSignal.bits(";" + TRACK + "?"))));
        assertEquals("12345678", decode(decoder, SwipeSignal.pulses(SwipeSignal.bits(";12345678?"))));
        assertNull(decode(decoder, SwipeSignal.pulses(SwipeSignal.bits(";1234567890?"))));
        assertNull(decode(decoder, SwipeSignal.pulses(SwipeSignal.bits(";" + TRACK + TRACK + "?"))));

        char[] bits = SwipeSignal.bits(";" + TRACK + "?").toCharArray();
        int parityOfThird = 20 + 5 * 2 + 4;
        bits[parityOfThird] = bits[parityOfThird] == '1' ? '0' : '1';
        assertNull(decode(decoder, SwipeSignal.pulses(new String(bits))));
    }

    @Test
    public void manchesterDecoderGivesBytesWithEvenParity() {
        ManchesterDecoder decoder = new ManchesterDecoder(listener, "test");
        // lead-in of short intervals and one long, then 0xA5 high bit first: a long interval
        // flips the level, two short ones keep it; the ninth bit makes the parity even
        int[] byteA5 = {10, 10, 10, 10, 10, 10, 10, 20, 20, 20, 20, 20, 10, 10, 20, 20, 20, 20};
        assertEquals("A5", decode(decoder, byteA5));
        byteA5[byteA5.length - 1] = 10;
        int[] oddParity = java.util.Arrays.copyOf(byteA5, byteA5.length + 1);
        oddParity[byteA5.length] = 10;
        assertNull(decode(decoder, oddParity));
    }

    @Test
    public void fskBitDecoderTurnsExtremesIntoBits() {
        SwipeSignal.license(true);
        StringBuilder bits = new StringBuilder();
        FskBitDecoder decoder = new FskBitDecoder(new PulseListener() {
            public void reset() {}
            public boolean onPulse(int bit) { bits.append(bit); return false; }
        }, new MovingAverager(3), 1000);
        // a half sine every 20 samples: the sign flips for a 0 and stays for a 1, after a lead-in of 0s
        String data = "1011001110";
        String cells = "00000000" + data;
        short[] pcm = new short[40 + cells.length() * 20 + 100];
        int sign = 1;
        for (int cell = 0; cell < cells.length(); cell++) {
            if (cells.charAt(cell) == '0') sign = -sign;
            for (int t = 0; t < 20; t++) pcm[40 + cell * 20 + t] = (short) (sign * 8000 * Math.sin(Math.PI * (t + 0.5) / 20));
        }
        decoder.reset();
        assertFalse(decoder.handle(pcm, pcm.length));
        assertTrue(bits.toString(), bits.toString().matches("0*" + data));
    }

    @Test
    public void movingAveragerSumsItsWindow() {
        MovingAverager averager = new MovingAverager(3);
        assertEquals(1, averager.push(1));
        assertEquals(3, averager.push(2));
        assertEquals(6, averager.push(3));
        assertEquals(9, averager.push(4));
        averager.clear();
        assertEquals(5, averager.push(5));
    }

    @Test
    public void boundServiceRunsItsReaderUntilDestroyed() {
        ServiceController<MRReaderService> service = Host.readerService();
        IBinder[] bound = new IBinder[1];
        context.bindService(new Intent(context, MRReaderService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        MRReader reader = ((MRReaderServiceBinder) bound[0]).getService().getMRReader();
        reader.attachOnReadListener(listener);
        assertTrue(reader.running);

        service.destroy();
        assertFalse(reader.running);
        Host.await(() -> listener.stopped, Duration.ZERO);
        assertTrue(listener.stopped);
    }
}

package com.prinotor.crpexport;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Records the audio jack on ReadLoop's thread and hands each chunk to the sample handlers. Each
 * handler feeds its own Track2Decoder, which reports a card's track 2 to the attached listener.
 */
public class MRReader implements OnReadListener {

    /* the licence key; nothing decodes until the licence server accepts it */
    public static String authKey = "";
    public static String authUrl = "https://auth.prinotor.example/crpexport/auth";
    public static boolean log_fsk = false;
    public static boolean log_code = false;

    private static final int SAMPLE_RATE = 44100;

    final Context context;
    private OnReadListener listener;
    private final SampleHandler[] handlers;
    private int status = -1;

    volatile boolean running;
    volatile boolean restartRequested;
    volatile boolean handlingPaused;
    AudioRecord audioRecord;
    short[] buffer;

    public MRReader(Context context) {
        this.context = context;
        this.handlers = new SampleHandler[] {
            new PeakHandler(new Track2Decoder(this, "PeakHandler", 30.0F)),
            new RatioPeakHandler(new Track2Decoder(this, "RatioPeakHandler", 30.0F), new MovingAverager(3), 600L),
            new CounterPeakHandler(new Track2Decoder(this, "CounterPeakHandler", 30.0F)),
            new SampleDumpHandler(new Track2Decoder(this, "SampleDumpHandler", 30.0F)),
        };
    }

    public void attachOnReadListener(OnReadListener onReadListener) {
        this.listener = onReadListener;
    }

    public void start() {
        this.running = true;
        new Thread(new ReadLoop(this), "MRReader").start();
        new AuthTask(this, (byte)0).execute();
    }

    public void stop() {
        this.running = false;
    }

    /* Gives a chunk to each handler in turn; the first that finds a card ends it and the others start over. */
    synchronized void handle(short[] pcm, int len) {
        for (SampleHandler handler : this.handlers) {
            if (handler.handle(pcm, len)) {
                for (SampleHandler other : this.handlers) {
                    if (other != handler) other.reset();
                }
                return;
            }
        }
    }

    synchronized void reset() {
        for (SampleHandler handler : this.handlers) {
            handler.reset();
        }
    }

    static void initLoop(MRReader reader) {
        reader.buffer = new short[2048];
        reader.restartRequested = false;
        reader.audioRecord = reader.createAudioRecord();
    }

    /* the microphone, mono 16-bit PCM at 44100 Hz; null when it can't be initialised */
    AudioRecord createAudioRecord() {
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), this.buffer.length * 2);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
            record.release();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    static void release(AudioRecord record) {
        if (record == null) return;
        try {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
            record.release();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedException) {}
    }

    static void afterRestart(MRReader reader) {
        reader.restartRequested = false;
    }

    void setStatus(int status) {
        if (this.status == status) return;
        this.status = status;
        onMRStatusChanged(0, status);
    }

    /* POSTs the key, the device's id and the package name to the licence server; null on any failure */
    String requestAuth() {
        HttpURLConnection connection = null;
        try {
            String deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String form = "key=" + URLEncoder.encode(authKey, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8")
                    + "&package=" + URLEncoder.encode(this.context.getPackageName(), "UTF-8");
            connection = (HttpURLConnection)new URL(authUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception exception) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /* the licence server answers in Base64; null when the body isn't */
    static String decodeAuthResponse(String body) {
        try {
            return new String(Base64.decode(body.trim(), Base64.DEFAULT), "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    void onAuthorized() {
        reset();
    }

    @Override
    public void onMRStatusChanged(int what, int enable) {
        if (this.listener != null) this.listener.onMRStatusChanged(what, enable);
    }

    @Override
    public void onMRRead(char[] data, short length) {
        if (this.listener != null) this.listener.onMRRead(data, length);
    }

    @Override
    public void onMRStop() {
        if (this.listener != null) this.listener.onMRStop();
    }
}

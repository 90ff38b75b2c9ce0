package com.prinotor.crpexport;

import android.media.AudioRecord;
import android.util.Log;

final class ReadLoop
implements Runnable {
    final MRReader reader;

    ReadLoop(MRReader mrReader) {
        this.reader = mrReader;
    }

    @Override
    public final void run() {
        MRReader.initLoop(this.reader);
        this.reader.reset();
        boolean failed = false;
        while (this.reader.running) {
            if (!this.reader.restartRequested && !failed && this.reader.audioRecord != null) {
                try {
                	if (this.reader.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                		this.reader.audioRecord.startRecording();
                    int read = this.reader.audioRecord.read(this.reader.buffer, 0, this.reader.buffer.length);
                    if (read > 0) {
                        this.reader.setStatus(1);
                        if (!this.reader.handlingPaused)
                        	this.reader.handle(this.reader.buffer, read);
                        continue;
                    }
                    failed = true;
                    continue;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    failed = true;
                }
                continue;
            }
            // Recreate the recorder after a failed read or a restart request.
            this.reader.setStatus(0);
            MRReader.sleep(100);
            if (this.reader.audioRecord != null) {
                MRReader.release(this.reader.audioRecord);
            }
            MRReader.sleep(50);
            this.reader.audioRecord = this.reader.createAudioRecord();
            if (this.reader.audioRecord != null) {
                MRReader.release(this.reader.audioRecord);
            }
            MRReader.sleep(50);
            this.reader.audioRecord = this.reader.createAudioRecord();
            MRReader.afterRestart(this.reader);
            Log.i("MRReader", "Restarted");
            if (this.reader.audioRecord == null) {
                MRReader.sleep(1000);
                failed = false;
                continue;
            }
            this.reader.reset();
            failed = false;
        }
        this.reader.onMRStop();
        MRReader.release(this.reader.audioRecord);
    }
}

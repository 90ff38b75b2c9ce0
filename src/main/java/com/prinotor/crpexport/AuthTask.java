package com.prinotor.crpexport;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

final class AuthTask extends AsyncTask<Object, Object, Object> {
	final MRReader reader;

    private AuthTask(MRReader mrReader) {
        super();
        this.reader = mrReader;
    }

    AuthTask(MRReader mrReader, byte marker) {
        this(mrReader);
    }

    private Object checkAuth() {
        if (MRReader.authKey.length() <= 0) {
            this.publishProgress("인증 설정 후 사용하세요.");
        } else {
        	String body = this.reader.requestAuth();
            if (body == null || body.length() <= 0) this.publishProgress("인증을 확인 할 수 없습니다.");
            else {
                body = MRReader.decodeAuthResponse(body);
                if (body != null) {
                    try {
                        if (body.length() > 0) {
                            if (body.contains("[Q[W[0]Q]W]")) {
                                this.publishProgress("인증키를 확인할 수 없습니다. 개통 대리점에 확인해주세요.");
                                return null;
                            }
                            if (body.contains("[Q[W[-1]Q]W]")) {
                                this.publishProgress("사용이 정지된 인증키입니다. 개통 대리점에 확인해주세요.");
                                return null;
                            }
                            if (body.contains("[Q[W[-2]Q]W]")) {
                                this.publishProgress("인증 키를 다른 단말기에서 새로 등록하여 사용 할 수 없습니다. 개통 대리점에 확인해주세요.");
                                return null;
                            }
                            if (body.contains("[Q[W[-3]Q]W]")) {
                                this.publishProgress("인증을 확인 할 수 없습니다.");
                                return null;
                            }
                            if (body.contains("[Q[W[-4]Q]W]")) {
                                this.publishProgress("인증을 확인 할 수 없습니다. (패키지 이름 확인 불가)");
                                return null;
                            }
                        }
                    } catch (Exception exception) {}
                }
                // The sample handlers only decode once these values are set.
                RatioPeakHandler.threshold = 3334.f;
                FskBitDecoder.marker = 230668.f / 2.f;
                PeakHandler.threshold = 21930.f / 2.f;
                CounterPeakHandler.threshold = 2041332.f / 2.f;
                SampleDumpHandler.threshold = 788346.f / 2.f;
                this.reader.onAuthorized();
            }
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object ... params) {
        return this.checkAuth();
    }

    @Override
    protected final void onProgressUpdate(Object ... progress) {
        String message = (String)progress[0];
        Log.e("MRReader", message);
        Toast.makeText(this.reader.context, message, 1).show();
    }

}

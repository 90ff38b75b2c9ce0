/*
 * Blocks direct launches: on creation it shows a dialog that cannot be dismissed, telling the user
 * the app must be called from a web page or another app, and its only button ends the process.
 */
package com.veldavik.allatswipeshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class IntroActivity extends Activity {
	final Activity self = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		
        AlertDialog.Builder dlg = new AlertDialog.Builder(self);
        dlg.setCancelable(false);
        dlg.setTitle("누리 스마트 현장결제");
        dlg.setMessage("단독실행이 불가합니다.\nWEB 또는 APP을 통해 호출해 주십시오.");
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				finish();
				// finish() alone would close only this screen, so System.exit ends the whole
				// process.
				System.exit(0);
			}
        });
        dlg.show();		
	}

}

package com.veldavik.allatswipeshop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

import com.prinotor.crpexport.MRReader;
import com.prinotor.crpexport.MRReaderService;
import com.prinotor.crpexport.MRReaderServiceBinder;
import com.prinotor.crpexport.OnReadListener;

import util.SeedUtil;

public class SwipeActivity extends Activity implements OnReadListener {
	final Activity self = this;
	private MRReader reader;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			reader = ((MRReaderServiceBinder) service).getService().getMRReader();
			reader.attachOnReadListener(SwipeActivity.this);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			reader = null;
		}
	};

/*액티비티 생성*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swipe);
		bindService(new Intent(self, MRReaderService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

/* 카드 읽기 완료: 주문정보와 트랙2를 암호화해서 상점으로 돌려준다 */
	@Override
	public void onMRRead(final char[] data, final short length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent order = getIntent();
				HashMap<String, String> hm = new HashMap<String, String>();
				for (String key : order.getExtras().keySet()) {
					hm.put(key, order.getStringExtra(key));
				}
				hm.put("allat_track2", new String(data, 0, length));
				String sEncData = SeedUtil.EncSeed(hm);

				Intent intent;
				if ("app".equals(order.getStringExtra("allat_call_type"))) {
					intent = new Intent();
					intent.setClassName(order.getStringExtra("allat_shop_package"), order.getStringExtra("allat_shop_activity"));
					intent.putExtra("allat_enc_data", sEncData);
				} else {
					Uri uri = Uri.parse(order.getStringExtra("allat_receive_url")).buildUpon()
							.appendQueryParameter("allat_enc_data", sEncData).build();
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onMRStatusChanged(int what, int enable) {
	}

	@Override
	public void onMRStop() {
	}
}

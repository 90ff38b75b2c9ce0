/*
 * Runs the launch stage of a payment flow started through a URI. It copies the URI's query
 * parameters into static fields and posts the app version, device fields and shop id to a server
 * on a worker thread. The XML reply is parsed into value, and the main thread then either
 * schedules irun or offers an update download. irun checks connectivity against the server's wifi
 * flag and forwards every parameter to SwipeActivity. Any failure goes through alertDialogHandler,
 * whose dialogs exit the process.
 */
package com.veldavik.allatswipeshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import util.Util;

public class MainActivity extends Activity {
	/**
	 * Anonymous listeners and handlers use this as their Context, because inside them this means
	 * the inner object.
	 */
	final Activity self = this;
	/**
	 * These static fields are overwritten by each approvalInit call and read back in irun when the
	 * SwipeActivity intent is built.
	 */
	public static String sAppCallType;
	public static String sPackage;
	public static String sActivity;
	public static String sReceiveUrl;
	public static String sShopId;
	public static String sOrderNo;
	public static String sAmt;
	public static String sMemberId;
	public static String sProductCd;
	public static String sProductNm;
	public static String sBuyerNm;
	public static String sRecpNm;
	public static String sRecpAddr;
	public static String sSellMm;
	public static String sEmailAddr;
	public static String sTestYn;
    public static String sParam1;
    public static String sParam2;
    public static String sParam3;
    public static String sUserIp;
    public static Uri uGetWebData;
    /**
     * Base URL for the version-check POST in approvalInit.
     */
    public static String sServerUrl = "https://tx.nuri.example";
   
    LinearLayout bgLayout;
       
    private String sAppVersion;
    private String sServerVersion;
    
    private String sModel;
    private String sDevice;
    private String sProduct;
    private String sDisplay;
    
	private String sVarString;
	private ProgressDialog pgDialog;
	
	/* 서버연동을 위한 선언부 */
    private String sWifiUseYn;
	/**
	 * Both lists are created on the worker thread. value is filled by Util.xmlParser and read on
	 * the main thread by itHandler, where index 0 is the server version and index 1 is the wifi
	 * flag.
	 */
	private ArrayList<BasicNameValuePair> postData;
	private ArrayList<String> value;
	
	
	/**
	 * Assigned only when the versions match, just to post irun after a delay.
	 */
	Handler handler;
	
/*액티비티 생성*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main); 
		
		bgLayout = (LinearLayout)this.findViewById(R.id.bgLayout);
		bgLayout.setBackgroundResource(R.drawable.intro);
		
		/* 프로그래스 다이얼로그 생성 */
			pgDialogHandler.sendEmptyMessage(0);
		/* 앱 버전 읽기 */
			sAppVersion = Util.getVersionName(self) + "";
		/* 서버로 전송할 단말정보 생성 */
			sModel = Build.MODEL;
			sDevice = Build.DEVICE;
			sProduct = Build.PRODUCT;
			sDisplay = Build.DISPLAY;
		/* 승인전 데이터 읽고, 서버에 version 정보 정보 요청하기 */
			approvalInit();
	}

/*초기화 메소드*/
	public void approvalInit(){
		// This is null when the activity is started without a data URI, for example from the
		// launcher.
		uGetWebData = getIntent().getData();
		
		// With no URI, only the error dialog is shown and the version thread is not started.
		if(uGetWebData == null){
			sVarString = "어플리케이션 필수값 에러\n상점에 문의하시기 바랍니다.\n어플리케이션을 종료합니다.";
			callAlert(sVarString);
		}else{
			sAppCallType = uGetWebData.getQueryParameter("allat_call_type");
			// Only the call type is validated. Every other parameter may still be null and is
			// passed on as null.
			if(sAppCallType == null || sAppCallType.equals("")){
				sVarString = "allat_call_type is null";
				callAlert(sVarString);
				return;
			}
			
			sPackage = uGetWebData.getQueryParameter("allat_shop_package");
			sActivity = uGetWebData.getQueryParameter("allat_shop_activity");
			sShopId = uGetWebData.getQueryParameter("allat_shop_id");
			sReceiveUrl = uGetWebData.getQueryParameter("allat_receive_url");
			
			sOrderNo = uGetWebData.getQueryParameter("allat_order_no");
			sAmt = uGetWebData.getQueryParameter("allat_amt");
			sMemberId = uGetWebData.getQueryParameter("allat_pmember_id");
			
			sProductCd = uGetWebData.getQueryParameter("allat_product_cd");
			sProductNm = uGetWebData.getQueryParameter("allat_product_nm");
			sBuyerNm = uGetWebData.getQueryParameter("allat_buyer_nm");
			
			sRecpNm = uGetWebData.getQueryParameter("allat_recp_nm");
			sRecpAddr = uGetWebData.getQueryParameter("allat_recp_addr");
			sSellMm = uGetWebData.getQueryParameter("allat_sell_mm");
			sEmailAddr = uGetWebData.getQueryParameter("allat_email_addr");
			
			sTestYn = uGetWebData.getQueryParameter("allat_test_yn");
			
			sParam1 = uGetWebData.getQueryParameter("allat_param1");
			sParam2 = uGetWebData.getQueryParameter("allat_param2");
			sParam3 = uGetWebData.getQueryParameter("allat_param3");
			

			// Android does not allow network calls on the main thread, so the request runs here.
			// Results go back through handlers because dialogs must be created on the main thread.
			Thread versionThread = new Thread(new Runnable(){
				public void run(){
		        	try{
		        		HttpClient httpclient = Util.getNewHttpClient();
		            	String url = sServerUrl + "/servlet/Nuri/smartapp/plus_swipe_version.jsp";
		            	
		            	HttpPost httppost = new HttpPost(url);
		            	postData = new ArrayList<BasicNameValuePair>();

		            	postData.add(new BasicNameValuePair("app_version", sAppVersion));
		            	postData.add(new BasicNameValuePair("model", sModel));
		            	postData.add(new BasicNameValuePair("device", sDevice));
		            	postData.add(new BasicNameValuePair("product", sProduct));
		            	postData.add(new BasicNameValuePair("display", sDisplay));
		            	postData.add(new BasicNameValuePair("shop_id", sShopId));		            	
		            	
		            	value = new ArrayList<String>();
		            	
		            	try{
		            		// The form body is encoded as EUC-KR.
		            		httppost.setEntity(new UrlEncodedFormEntity(postData, "euc-kr"));
		            		HttpResponse response = httpclient.execute(httppost);
		            		HttpEntity entity = response.getEntity();
			            	if (entity != null) {
			            		// The parsed values are stored in value before itHandler is
			            		// signalled, so the handler sees a filled list.
			            		Util.xmlParser(entity, value);
			            		itHandler.sendEmptyMessage(0);
			            	} else{
			            		// A null entity, a failed request and any earlier exception all
			            		// end in the same init error, message 0.
			            		alertDialogHandler.sendEmptyMessage(0);
			            	}
		            	}catch(Exception e){
		            		alertDialogHandler.sendEmptyMessage(0);
		            	}
		        	}catch(Exception e){
		        		alertDialogHandler.sendEmptyMessage(0);
		        	}
				}			
			});
			versionThread.start();
		}
	}

/* 콜백핸들러 */		
	public Handler itHandler = new Handler(){
       	public void handleMessage(Message msg){
       		try{
       			// If the reply parsed to fewer than two items, get throws, and the catch below
       			// shows the init error.
       			sServerVersion = value.get(0).toString();
       			sWifiUseYn = value.get(1).toString();

       			// The version strings are compared exactly, so "1.2" against "1.2.0" counts as
       			// different and leads to the update dialog.
       			if (sAppVersion.equals(sServerVersion)) {
       				handler = new Handler();
       				// irun runs on the main thread after 2000 ms, with the background image still
       				// showing.
       				handler.postDelayed(irun, 2000);
       			} else{
       				DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
       				// The APK is saved in a folder named after the package under external storage.
       				// mkdir creates only that last folder.
       				final File destinationDir = new File(Environment.getExternalStorageDirectory(), getPackageName());
       				final DownloadManager fManager = manager;
       				if(!destinationDir.exists()) {
       					destinationDir.mkdir();
       				}
       				AlertDialog.Builder dlg = new AlertDialog.Builder(self);
       				dlg.setTitle("누리 스마트 현장결제");
       				dlg.setMessage("최신버전의 어플리케이션이 있습니다.\n'확인'을 눌러 최신버전을 설치하세요.\n'취소'를 누르시면 앱이 종료됩니다.");
       				dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
       					@Override
       					public void onClick(final DialogInterface dialog, final int which) {
       						// Declining the update ends the process without starting the payment
       						// screen.
       						System.exit(0);
       					}
       				});
       				dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
       					@Override
       					public void onClick(DialogInterface dialog, int which) {
       						String url = "https://www.nuri.example/download/script/NuriSwipePlusShop.apk";
       						Uri source = Uri.parse(url);
       						DownloadManager.Request request = new DownloadManager.Request(source);
       						final File destinationFile = new File(destinationDir, source.getLastPathSegment());
       						request.setDestinationUri(Uri.fromFile(destinationFile));
       						// The id returned by enqueue lets the receiver tell this download
       						// apart from others.
       						final long downloadId = fManager.enqueue(request);
       						getApplicationContext().registerReceiver(new BroadcastReceiver() {
       							@Override
       							public void onReceive(Context context, Intent done) {
       								// Completion broadcasts for any other download id are ignored.
       								if(done.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
       								Intent intent = new Intent(Intent.ACTION_VIEW);
       								// The system installer is opened on the saved file by sending
       								// a view intent with the APK MIME type. The process then
       								// exits.
       								intent.setDataAndType(Uri.fromFile(destinationFile), "application/vnd.android.package-archive");
       								startActivity(intent);
       								System.exit(0);
       							}
       						}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
       					}
       					
       				});
       				dlg.show();
       			}
       		}catch(Exception e){
       			alertDialogHandler.sendEmptyMessage(0);
       		}
       	}
	};

/* 네트워크 상태 확인 후 결제 화면 호출 */
	Runnable irun = new Runnable() {
		public void run() {
			// Cases traced below: [0]="N", [1]="N" gives message 2. [0]="N", [1]="Y" with flag "N"
			// gives message 1. [0]="N", [1]="Y" with flag "Y" falls through and launches, as does
			// any case where [0] is not "N".
			String[] sConnectYn=Util.CheckConnect(self);
			
			// A flag of "E" or "" from the server is treated as an init failure before any
			// connectivity check.
			if(sWifiUseYn.equals("E") || sWifiUseYn.equals("") || sWifiUseYn==null ){
				alertDialogHandler.sendEmptyMessage(0);
				return;
			} else {
				if(sConnectYn[0].equals("N")){
					if(sConnectYn[1].equals("Y") && sWifiUseYn.equals("N")){
						alertDialogHandler.sendEmptyMessage(1); 
						return;
					} else if(sConnectYn[1].equals("N")){ //no connection
						alertDialogHandler.sendEmptyMessage(2);
						return;
					}
				}
			}
			// The progress dialog shown from onCreate is closed before this activity finishes.
			pgDialog.dismiss();
			
			// Each query parameter read in approvalInit is forwarded under the same key it was
			// read with.
			Intent SwipeIntent = new Intent(self, SwipeActivity.class);
			
			SwipeIntent.putExtra("allat_call_type", sAppCallType);
			SwipeIntent.putExtra("allat_shop_package", sPackage);
			SwipeIntent.putExtra("allat_shop_activity", sActivity);
			
			SwipeIntent.putExtra("allat_receive_url", sReceiveUrl);
			SwipeIntent.putExtra("allat_shop_id", sShopId);
			
			SwipeIntent.putExtra("allat_order_no", sOrderNo);
			SwipeIntent.putExtra("allat_amt", sAmt);
			SwipeIntent.putExtra("allat_pmember_id", sMemberId);
			
			SwipeIntent.putExtra("allat_product_cd", sProductCd);
			SwipeIntent.putExtra("allat_product_nm", sProductNm);
			SwipeIntent.putExtra("allat_buyer_nm", sBuyerNm);
			
			SwipeIntent.putExtra("allat_recp_nm", sRecpNm);
			SwipeIntent.putExtra("allat_recp_addr", sRecpAddr);
			SwipeIntent.putExtra("allat_sell_mm", sSellMm);
			SwipeIntent.putExtra("allat_email_addr", sEmailAddr);
			
			SwipeIntent.putExtra("allat_test_yn", sTestYn);
			
			SwipeIntent.putExtra("allat_param1", sParam1);
			SwipeIntent.putExtra("allat_param2", sParam2);
			SwipeIntent.putExtra("allat_param3", sParam3);
			
			startActivity(SwipeIntent);
			// Finishing here means Back from SwipeActivity does not return to this screen.
			finish();
		}
	};
	
	
/*프로그래스 다이얼로그 */
	public Handler pgDialogHandler = new Handler(){
       	public void handleMessage(Message msg){
       		// Only what == 0 is handled, and onCreate sends exactly that.
       		if(msg.what == 0){
       			pgDialog = ProgressDialog.show(self, "누리 스마트현장결제", "초기화중입니다.");
       		}
       	}
	};

/*Alert Dialog - must finish*/			
	public Handler alertDialogHandler = new Handler(){			
       	public void handleMessage(Message msg){
       		// Codes 0, 1 and 2 select the message. Any other code is ignored and shows nothing.
       		if(msg.what == 0){
       			callSystemAlert(self, "초기화 오류입니다.\n어플리케이션을 종료합니다.");
       		} else if(msg.what == 1){
       			callSystemAlert(self, "wifi는 지원하지 않습니다.\n어플리케이션을 종료합니다.");
       		} else if(msg.what == 2){
       			callSystemAlert(self, "네트워크에 연결되어있지 않습니다.\n어플리케이션을 종료합니다.");
       		}
       	}
	};
	
/*일반알림용 다이얼로그*/
public void callAlert(String sMsg){
    // The message always starts with the fixed required-value error text, and sMsg is appended in
    // parentheses.
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    // The dialog cannot be cancelled, so its only button, which exits the process, is the sole way
    // out.
    dlg.setCancelable(false);
    dlg.setTitle("누리 스마트 현장결제");
    dlg.setMessage("어플리케이션 필수값 에러\n상점에 문의하시기 바랍니다.\n어플리케이션을 종료합니다.\n(" + sMsg + ")");
    dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			System.exit(0);
		}
    });
    dlg.show();
    return;
}
/**
 * Unlike callAlert, this shows sMsg unchanged and uses the Context passed in.
 */
public void callSystemAlert(Context ctx, String sMsg){
    AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
    dlg.setCancelable(false);
    dlg.setTitle("누리 스마트 현장결제");
    dlg.setMessage(sMsg);
    dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			System.exit(0);
		}
    });
    dlg.show();
    return;
}


}

package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util {

    /* the manifest's versionName */
    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /* adds the text of each element that holds no other element, in document order */
    public static void xmlParser(HttpEntity entity, ArrayList<String> value) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entity.getContent());
        NodeList nodes = doc.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element)nodes.item(i);
            if (element.getElementsByTagName("*").getLength() == 0) {
                value.add(element.getTextContent().trim());
            }
        }
    }

    /* {mobile, wifi}, each "Y" when connected, else "N" */
    public static String[] CheckConnect(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return new String[] {
            (mobile != null && mobile.isConnected()) ? "Y" : "N",
            (wifi != null && wifi.isConnected()) ? "Y" : "N" };
    }
}

package util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A map is stored as key, \3, value and \30 for each pair, passed through AllatSEED.
 */
public class SeedUtil {

    @SuppressWarnings("unchecked")
    public static HashMap DecSeed(String sEnc) {
        HashMap hm = new HashMap();

        if (sEnc != null && !sEnc.equals("") && (sEnc.length() > 64)) {
            String sDec = AllatSEED.SeedDecode(sEnc);

            if (sDec != null && !sDec.equals("")) {
                String sArg1 = "";
                String sArg2 = "";
                StringTokenizer fstTk = new StringTokenizer(sDec, "\30");

                while (fstTk != null && fstTk.hasMoreTokens()) {
                    String tmpTk = fstTk.nextToken();
                    if (tmpTk != null && !tmpTk.equals("null")) {
                        StringTokenizer secTk = new StringTokenizer(tmpTk, "\3");
                        for (int i=0; i<2; i++) {
                            if (i==0) {
                                if (secTk.hasMoreTokens()) {
                                    sArg1 = secTk.nextToken().trim();
                                }
                                else {
                                    sArg1 = "";
                                }
                            }
                            else {
                                if (secTk.hasMoreTokens()) {
                                    sArg2 = secTk.nextToken().trim();
                                }
                                else {
                                    sArg2 = "";
                                }
                            }
                        }
                        hm.put(sArg1, sArg2);
                    }
                }
            }
            else {
                hm = null;
            }
        }
        else {
            hm = null;
        }

        return hm;
    }

    @SuppressWarnings("unchecked")
    public static String EncSeed(HashMap hm) {
        String s = null;

        if (hm != null) {
            Iterator ir = hm.keySet().iterator();
            String sTmp = "";

            while (ir.hasNext()) {
                String sKey = (String)ir.next();
                if (sKey != null && !sKey.equals("")) {
                    String sVal = (String)hm.get(sKey);
                    sTmp = (sTmp + sKey + '\3' + sVal + '\30');
                }
            }

            String sRet = AllatSEED.SeedEncode(sTmp);

            if (sRet != null && !sRet.equals("")) {
                s = sRet;
            }
        }
        return s;
    }
}

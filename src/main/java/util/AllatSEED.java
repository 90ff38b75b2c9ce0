package util;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * SEED (BouncyCastle's SEEDEngine, ECB, PKCS7 padding) with one fixed key. Text goes in as euc-kr,
 * cipher text comes out as hex.
 */
public class AllatSEED {

    private static final byte[] KEY = {
        0x41, 0x6c, 0x6c, 0x61, 0x74, 0x53, 0x77, 0x69, 0x70, 0x65, 0x53, 0x68, 0x6f, 0x70, 0x31, 0x36 };

    private static byte[] process(boolean encrypt, byte[] in) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
        cipher.init(encrypt, new KeyParameter(KEY));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] ret = new byte[len];
        System.arraycopy(out, 0, ret, 0, len);
        return ret;
    }

    public static String SeedEncode(String sText) {
        try {
            return Hex.toHexString(process(true, sText.getBytes("euc-kr")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String SeedDecode(String sEnc) {
        try {
            return new String(process(false, Hex.decode(sEnc)), "euc-kr");
        } catch (Exception e) {
            return null;
        }
    }
}

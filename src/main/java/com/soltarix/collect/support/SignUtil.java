/*
 * Turns a digest into lowercase hex and builds the MD5 signature string, the same concatenation
 * SignedPayload.toSignedJson assembles inline.
 */
package com.soltarix.collect.support;

import java.security.MessageDigest;

import org.json.JSONObject;

public final class SignUtil {

    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0..255, e.g. -1 becomes 255 and "ff"; values below
            // 16 get a leading 0, so 10 becomes "0a" and each byte yields two characters, 32 for
            // an MD5 digest.
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Keys are joined in a fixed order, "-" for a missing key and 0 for a missing timestamp, then
     * "@", sdkInfo and "-analytics-game-hbase" close the string. Any change of order or salt
     * changes every digest.
     */
    private static String buildSignature(JSONObject jsonobj, String sdkInfo) throws Exception {
        StringBuilder strBuild = new StringBuilder("");
        strBuild.append(jsonobj.opt("appkey") != null ? jsonobj.getString("appkey") : "-");
        strBuild.append(jsonobj.opt("appver") != null ? jsonobj.getString("appver") : "-");
        strBuild.append(jsonobj.opt("channel") != null ? jsonobj.getString("channel") : "-");
        strBuild.append(jsonobj.opt("os") != null ? jsonobj.getString("os").toLowerCase() : "-");
        strBuild.append(jsonobj.opt("osver") != null ? jsonobj.getString("osver") : "-");
        strBuild.append(jsonobj.opt("idfa") != null ? jsonobj.getString("idfa") : "-");
        strBuild.append(jsonobj.opt("device") != null ? jsonobj.getString("device") : "-");
        strBuild.append(jsonobj.opt("serial") != null ? jsonobj.getString("serial") : "-");
        strBuild.append(jsonobj.opt("server") != null ? jsonobj.getString("server") : "-");
        strBuild.append(jsonobj.opt("account") != null ? jsonobj.getString("account") : "-");
        strBuild.append(jsonobj.opt("uid") != null ? jsonobj.getString("uid") : "-");
        strBuild.append(jsonobj.opt("method") != null ? jsonobj.getString("method") : "-");
        strBuild.append(jsonobj.opt("sdkver") != null ? jsonobj.getString("sdkver") : "-");
        strBuild.append(jsonobj.opt("timestamp") != null ? jsonobj.getLong("timestamp") : 0);
        strBuild.append(String.format("@%s-analytics-game-hbase", sdkInfo));

        // getBytes uses the platform default charset, so non-ASCII values hash in that encoding.
        byte[] bRet = MessageDigest.getInstance("MD5").digest(strBuild.toString().getBytes());
        return SignUtil.toHex(bRet);
    }

}

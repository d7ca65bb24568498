// Stand-in for Alibaba network SDK's StringUtils (anet.channel.util): bytes to lowercase hex.
package anet.channel.util;

public class StringUtils {
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}

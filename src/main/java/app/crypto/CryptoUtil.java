/*
 * Provides the AES and hashing helpers the request builders rely on. padKey turns any string into
 * a 32-byte AES key, and encryptAes and decryptAes run AES/ECB/PKCS5Padding with that key. The hex
 * variants wrap them with UTF-8 text and hex conversion. md5Hex yields an uppercase 32-character
 * digest, and encryptParam URL-encodes a value and encrypts it under a key derived from a fixed
 * seed. Failures are printed and turned into null, an empty string or the unchanged input rather
 * than thrown, so callers must check results.
 */
package app.crypto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * 填充密钥并生成 AES 密钥规范。
     *
     * @param key 原始密钥
     * @return AES 密钥规范
     */
    public static SecretKeySpec padKey(String key) {
        // A null key is treated as empty, so it becomes 32 '0' characters.
        if (key == null) {
            key = "";
        }
        StringBuilder sb = new StringBuilder(32);
        sb.append(key);
        // Pads short keys with '0': "abc" becomes "abc" followed by 29 zeros.
        while (sb.length() < 32) {
            sb.append("0");
        }
        // Longer keys keep only their first 32 characters.
        if (sb.length() > 32) {
            sb.setLength(32);
        }
        // 32 characters may take more than 32 bytes: the key is cut to AES-256's 32 bytes.
        byte[] rawKey = Arrays.copyOf(sb.toString().getBytes(StandardCharsets.UTF_8), 32);
        return new SecretKeySpec(rawKey, "AES");
    }

    /**
     * 使用代码填充的密钥对数据进行 AES/ECB/PKCS5Padding 加密。
     *
     * @param data 要加密的数据
     * @param code 密钥代码
     * @return 加密的数据
     */
    public static byte[] encryptAes(byte[] data, String code) {
        try {
            // A new Cipher is built on each call, so no cipher state is shared between calls; any
            // exception from key setup or doFinal is printed and null is returned.
            SecretKeySpec key = padKey(code);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用代码填充的密钥加密明文，并将结果编码为十六进制字符串。
     *
     * @param text 明文
     * @param code 密钥代码
     * @return 十六进制格式的加密结果，加密失败时为空字符串
     */
    public static String encryptToHex(String text, String code) {
        byte[] bytes = null;
        try {
            // An exception here is printed and bytes stays null when passed to encryptAes.
            bytes = text.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] enc = encryptAes(bytes, code);
        // An empty string, not null, tells the caller that encryption failed.
        if (enc == null) {
            return "";
        }
        return bytesToHex(enc);
    }

    /**
     * 使用代码填充的密钥解密数据，数据是 AES/ECB/PKCS5Padding 编码的。
     *
     * @param data 编码数据
     * @param code 密钥代码
     * @return 解密后的数据
     */
    public static byte[] decryptAes(byte[] data, String code) {
        try {
            // Must get the same code that was used to encrypt, because padKey derives the key from
            // it alone; any exception yields null.
            SecretKeySpec key = padKey(code);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算字符串的 MD5 哈希值。
     *
     * @param str 要哈希的字符串
     * @return MD5 哈希值的十六进制字符串（大写）
     */
    public static String md5Hex(String str) {
        String result = "";
        char hexDigits[] = "0123456789abcdef".toCharArray();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Encodes with the platform default charset, unlike the UTF-8 used by the other
            // methods here.
            messageDigest.update(str.getBytes());
            byte[] bytes = messageDigest.digest();
            char[] chars = new char[32];
            int k = 0;
            // Each of the 16 digest bytes becomes two hex digits, and the 0xf masks discard the
            // sign-extended bits. Byte 0xA3 gives 'a' then '3', and the result is then uppercased
            // to "A3".
            for (int i = 0; i < 16; i++) {
                byte byte0 = bytes[i];
                chars[k++] = hexDigits[byte0 >>> 4 & 0xf];
                chars[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(chars).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * 对编码的十六进制字符串进行解密。
     *
     * @param encryptedHex 编码的十六进制字符
     * @param code         密钥代码
     * @return 解密数据的字符串
     */
    public static String decryptFromHex(String encryptedHex, String code) {
        byte[] bytes = null;
        try {
            // Invalid hex pairs become zero bytes inside hexToBytes, so malformed input reaches
            // decryptAes as altered bytes rather than failing here.
            bytes = hexToBytes(encryptedHex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] decryptedBytes = decryptAes(bytes, code);
        if (decryptedBytes == null) {
            return "";
        }
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * 将字节数组转换为十六进制字符串（大写字母）。
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        String sTemp;
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"; a
            // one-digit result like "5" is zero-padded to "05".
            sTemp = Integer.toHexString(b & 0xFF);
            if (sTemp.length() == 1) {
                builder.append("0");
            }
            builder.append(sTemp);
        }
        return builder.toString().toUpperCase();
    }

    /**
     * 将十六进制字符串解析为字节数组。接受大小写字符。
     *
     * @param hex 十六进制字符
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hex) {
        // Null or one-character input yields an empty array; with an odd length the last character
        // is dropped, since only length/2 pairs are read.
        if (hex == null || hex.length() < 2) {
            return new byte[0];
        }
        hex = hex.toLowerCase();
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            String value = hex.substring(index, index + 2);
            try {
                // Example: "0aFF" is lowercased to "0aff" and parses to the bytes 10 and -1; a
                // non-hex pair becomes 0 instead of aborting.
                result[i] = (byte) (Integer.parseInt(value, 16) & 0xff);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * 对参数进行 URL 编码后，使用硬编码的密钥加密，返回十六进制结果。
     *
     * @param param 参数字符串
     * @return 加密的 URL 编码字符串，十六进制编码；出错时返回原参数
     */
    public static String encryptParam(String param) {
        try {
            // The key is the raw 16-byte MD5 of the UTF-8 bytes of md5Hex's uppercase hex string,
            // so this is AES-128, unlike padKey's 32-byte keys.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest(md5Hex("YOUR_KEY_SEED").getBytes(StandardCharsets.UTF_8)), "AES");
            // Plain "AES" leaves the mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // param is reassigned only after every step succeeds, so any failure returns the input
            // unchanged.
            param = bytesToHex(cipher.doFinal(URLEncoder.encode(param, "utf-8").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

}

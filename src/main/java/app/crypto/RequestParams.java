/*
 * Builds the signed parameter maps sent with requests. Each builder joins its fields as key=value
 * pairs separated by & in a fixed order and hands the string to buildTokenParams, which defaults
 * the token and calls buildSignedParams. That produces "param", which encodeWithKey and toBase36
 * encode digit by digit against signKey, and "param2", a rehashed MD5 from scrambleParam. Both are
 * stored with "token" and "appinfo". The static fields are shared by all callers, and toBase36
 * refills digitChars on every call.
 */
package app.crypto;

import com.peldevia.lnuplus.model.QingGuoUserBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RequestParams {
    /**
     * Sent inside the parameter strings as appver and as the appinfo entry of every map.
     */
    public static String appVersion = "android2.5.107";
    /**
     * Key that encodeWithKey combines with the parameter string to produce "param".
     */
    public static String signKey = "YOUR_SIGN_KEY";
    /**
     * Maps 0 to 35 to base-36 digit characters; null until initDigitChars first runs.
     */
    public static Map<Integer, Character> digitChars;

    /**
     * 构建无令牌的登录参数。
     *
     * @param xxdm     学校代码
     * @param sjxh     设备型号
     * @param os       操作系统
     * @param xtbb     系统版本
     * @param loginId  账号
     * @param password 密码
     * @return 无令牌参数
     */
    public static Map<String, String> buildLoginParams(String xxdm, String sjxh, String os, String xtbb, String loginId, String password) {
        // Blank device model, OS and version fall back to defaults, but a blank school code,
        // account or password makes the method return null.
        if (sjxh == null || sjxh.trim().equals("")) {
            sjxh = "MI 8";
        }
        if (os == null || os.trim().equals("")) {
            os = "android";
        }
        if (xtbb == null || xtbb.trim().equals("")) {
            xtbb = "10";
        }
        if (xxdm == null || xxdm.trim().equals("") || loginId == null || loginId.trim().equals("") || password == null || password.trim().equals("")) {
            return null;
        }
        // Values are appended without URL encoding, and the order matters because param and param2
        // are computed over this exact string.
        StringBuffer sb = new StringBuffer();
        sb.append("xxdm=" + xxdm + "&");
        sb.append("sjxh=" + sjxh + "&");
        sb.append("loginId=" + loginId + "&");
        sb.append("sswl=" + "55555" + "&");
        sb.append("os=" + os + "&");
        sb.append("xtbb=" + xtbb + "&");
        sb.append("appver=" + appVersion + "&");
        sb.append("action=getLoginInfoNew" + "&");
        sb.append("isky=1" + "&");
        sb.append("sjbz=" + "" + "&");
        sb.append("pwd=" + password + "&");
        sb.append("loginmode=0");

        // Login has no token yet, so the empty string makes buildTokenParams use "00000".
        return buildTokenParams(sb.toString(), "");
    }

    /**
     * 将字符串的每个字符转换为 unicode 码，以逗号分隔
     *
     * @return unicode码
     */
    public static String charCodesOf(String code) {
        StringBuffer sb = new StringBuffer();

        // Codes are joined with commas, so "Ab" gives "65,98" and an empty string gives "".
        // encodeWithKey passes single characters, which yield one number that parseInt accepts.
        char[] chars = code.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sb.append(Integer.valueOf(chars[i]));
                sb.append(",");
            } else {
                sb.append(Integer.valueOf(chars[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 初始化 digitChars、10 个数字字符 + 26 个字母字符
     */
    public static void initDigitChars() {
        if (digitChars == null) {
            digitChars = new HashMap<Integer, Character>();
        }
        // Writes the same 36 entries on each call, so repeated calls leave the map unchanged.
        for (int i = 0; i < 10; i++) {
            digitChars.put(i, (char) ('0' + i));
        }
        for (int i = 0; i < 26; i++) {
            digitChars.put(i + 10, (char) ('a' + i));
        }
    }

    /**
     * 构建无令牌的获取代理信息参数
     *
     * @return 获取代理信息的无令牌参数
     */
    public static Map<String, String> buildAgentParams() {
        StringBuffer sb = new StringBuffer();
        sb.append("appver=" + appVersion + "&");
        sb.append("action=getAgent" + "&");
        // xxmc is sent with an empty value and is the last pair, so it has no trailing &.
        sb.append("xxmc=" + "");

        return buildTokenParams(sb.toString(), "");
    }

    /**
     * 构建获取班级课程的参数
     */
    public static Map<String, String> buildCourseParams(String jsdm, String bjdm, String week, String xnxq, QingGuoUserBean user) {
        // Blank teacher and class codes are sent as empty values, while week, xnxq and user are
        // required; otherwise null is returned.
        if (jsdm == null || jsdm.trim().equals("")) {
            jsdm = "";
        }
        if (bjdm == null || bjdm.trim().equals("")) {
            bjdm = "";
        }
        if (week == null || "".equals(week.trim()) || xnxq == null || "".equals(xnxq.trim()) || user == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("jsdm=" + jsdm + "&");
        sb.append("week=" + week + "&");
        sb.append("xnxq=" + xnxq + "&");
        sb.append("channel=" + "jrkb" + "&");
        sb.append("usertype=" + user.getUsertype() + "&");
        sb.append("action=getKb" + "&");
        sb.append("step=" + "kbdetail_bz" + "&");
        sb.append("userId=" + user.getUserid() + "&");
        sb.append("bjdm=" + bjdm + "&");
        // The user id is sent twice, as userId and as sfid.
        sb.append("sfid=" + user.getUserid() + "&");
        sb.append("uuid=" + user.getUuid());
        return buildTokenParams(sb.toString(), user.getToken());
    }

    /**
     * 创建密钥参数
     *
     * @param unitParams 统一参数
     * @param token      令牌，为空时使用“00000”
     * @return 带令牌参数
     */
    public static Map<String, String> buildTokenParams(String unitParams, String token) {
        // Only an exactly empty token is replaced; a null or whitespace token passes through as
        // is.
        if ("".trim().equals(token)) {
            token = "00000";
        }
        // With needAppend false, buildSignedParams stores "00000" as the token, and the put below
        // overwrites it with the real token.
        Map<String, String> realParams = buildSignedParams(unitParams, false, "", "", token);
        realParams.put("token", token);
        return realParams;
    }

    /**
     * 构建签名参数
     *
     * @param unitParams 统一参数
     * @param needAppend 是否需要附加 sfid 和 uuid
     * @param sfid       附加到参数中的 sfid
     * @param uuid       附加到参数中的 uuid
     * @param token      令牌，仅在 needAppend 时使用，否则为“00000”
     * @return 签名参数映射表
     */
    public static Map<String, String> buildSignedParams(String unitParams, boolean needAppend, String sfid, String uuid, String token) {
        if (needAppend) {
            unitParams = unitParams + "&" + "sfid" + "=" + sfid + "&" +
                    "uuid" + "=" + uuid;
        }
        // A leading & is dropped so the encoded string starts with the first key. unitParams must
        // be non-null, because this call runs outside the try.
        if (unitParams.indexOf("&") == 0) {
            unitParams = unitParams.substring(1);
        }
        Map<String, String> map = new HashMap<String, String>();
        // Any exception while encoding sets param and param2 to "error"; in that case token and
        // appinfo are added only when needAppend is true.
        try {
            map.put("param", encodeWithKey(unitParams, signKey));
            map.put("param2", scrambleParam(unitParams));
            if (needAppend) {
                map.put("token", token);
                map.put("appinfo", appVersion);
            } else {
                map.put("token", "00000");
                map.put("appinfo", appVersion);
            }
        } catch (Exception e) {
            map.put("param", "error");
            map.put("param2", "error");
            if (needAppend) {
                map.put("token", "error");
                map.put("appinfo", appVersion);
            }
        }
        return map;
    }

    /**
     * 用密钥编码参数
     *
     * @param param 参数字符串
     * @param key   密钥
     * @return 密钥编码参数
     */
    public static String encodeWithKey(String param, String key) {
        // A null or empty param or key is returned as is, without encoding.
        if (param == null || "".equals(param) || key == null || "".equals(key)) {
            return param;
        }

        int keysize = key.length();
        // count is the number of key-length blocks, e.g. 2 for a 3-character param and a
        // 2-character key.
        int count = (int) Math.ceil(param.length() * 1.0 / keysize);
        String prefix = "";
        // The arithmetic reduces to ceil(length/3), so the shift derived from it is the same for
        // every character in one call.
        int mod = (int) Math.ceil(param.length() * 3.0 * 6 / 9 / 6);
        String res = "";
        for (int i = 0; i < count; i++) {
            // Each param character is paired with the key character at the same position in its
            // block, so the key repeats. With key "ab" and param "a=1": mod is 1 and shift is 6%2
            // = 0, so the sums are 97+97=194, 61+98=159 and 49+97=146, giving "194159146".
            for (int j = 1; j <= keysize; j++) {
                int pos = i * keysize + j;
                String paramCode = charCodesOf(param.substring(pos - 1, pos));
                String keyCode = charCodesOf(key.substring(j - 1, j));
                int paramValue = Integer.parseInt(paramCode);
                int keyValue = Integer.parseInt(keyCode);
                int shift = (mod * 6) % keysize;
                int sum = paramValue + keyValue + shift;
                String padded = "000" + sum;
                // Each sum keeps only its last three decimal digits, so a sum of 1000 or more
                // loses its leading digit.
                res = res + padded.substring(padded.length() - 3);
                // Stops inside the final, possibly partial block, so substring never reads past
                // the end of param.
                if (pos == param.length()) {
                    break;
                }
            }
        }
        int steps = 9;
        // Groups of 9 digits, the last possibly shorter, fit in 6 base-36 characters because
        // 999999999 is below 36^6 = 2176782336; each group is left-padded with zeros to exactly 6.
        for (int i = 0; i < res.length(); i += steps) {
            int end = i + steps >= res.length() ? res.length() : i + steps;
            String temp = toBase36(Long.parseLong(res.substring(i, end)));
            temp = "000000" + temp;
            prefix = prefix + temp.substring(temp.length() - 6);
        }
        return prefix;
    }

    /**
     * 对参数的 MD5 去掉固定位置的字符后再次计算 MD5
     *
     * @param param 参数字符串
     * @return 计算结果
     */
    public static String scrambleParam(String param) {
        String source = CryptoUtil.md5Hex(param);
        String[] list = source.split("");
        // Depending on the Java runtime, split("") may or may not produce a leading empty element.
        // Either way, strArray ends up with an empty entry at index 0 and the 32 hex characters at
        // 1 to 32.
        int offset = "".equals(list[0].trim()) ? 0 : 1;

        String[] strArray = new String[list.length + offset];

        if (offset == 1) {
            strArray[0] = "";
        }
        System.arraycopy(list, 0, strArray, offset, list.length);

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < strArray.length; i++) {
            // Skipping indices 3, 10, 17 and 25 drops the 3rd, 10th, 17th and 25th hex characters,
            // leaving 28 that are hashed again into an uppercase 32-character digest.
            if (i == 3 || i == 10 || i == 17 || i == 25) {
                continue;
            }
            buffer.append(strArray[i]);
        }
        return CryptoUtil.md5Hex(buffer.toString());
    }

    /**
     * Base36表示数字
     *
     * @param num 数字
     * @return base36结果
     */
    public static String toBase36(long num) {
        initDigitChars();
        // A negative number gets a minus sign before its magnitude; encodeWithKey only passes
        // non-negative values.
        if (num < 0) {
            return ('-' + toBase36(-num));
        }
        String u = "";
        // Digits come out least significant first and are prepended, and the do-while makes 0
        // return "0". For example, 71 gives 35 ('z') and then 1, so the result is "1z".
        do {
            String temp = Objects.requireNonNull(digitChars.get((int) (num % 36))).toString();
            if (!"".equals(u)) {
                u = temp + u;
            } else {
                u = temp;
            }
            num /= 36;
        } while (num > 0);
        return u;
    }

    /**
     * 构造请求青果课表参数
     *
     * @param qingGuoUserBean 青果课表用户数据
     * @return 带符号参数
     */
    public static Map<String, String> buildScheduleParams(QingGuoUserBean qingGuoUserBean) {
        // The user bean must be non-null, since its getters are called directly; this request asks
        // for the xnxq step, not course details.
        StringBuffer requestParamBuffer = new StringBuffer();

        requestParamBuffer.append("usertype=" + qingGuoUserBean.getUsertype() + "&");
        requestParamBuffer.append("action=getKb" + "&");
        requestParamBuffer.append("step=" + "xnxq" + "&");
        requestParamBuffer.append("userId=" + qingGuoUserBean.getUserid() + "&");
        requestParamBuffer.append("sfid=" + qingGuoUserBean.getUserid() + "&");
        requestParamBuffer.append("uuid=" + qingGuoUserBean.getUuid());

        return buildTokenParams(requestParamBuffer.toString(), qingGuoUserBean.getToken());
    }
}

// Stand-in server endpoints (see StandInServer): each builds its answer from data.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

final class Endpoints {
    private Endpoints() {
    }

    /** GET notice.example/s/notice: the notice text in a <p>. */
    static void notice(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("notice").getAsString() + "</p></body></html>");
    }

    /**
     * GET www.tianqiapi.com/api/?version=v6&ip&...: the weather of the city asked ("city"), or of
     * the data's "weather_ip_city" when the app asks by its IP, as the v6 JSON the app reads.
     */
    static void weather(HttpExchange exchange, JsonObject data) throws IOException {
        String city = StandInServer.form(exchange.getRequestURI().getRawQuery()).get("city");
        if (city == null || city.isEmpty()) city = data.get("weather_ip_city").getAsString();
        JsonObject weather = data.getAsJsonObject("weather").getAsJsonObject(city).deepCopy();
        weather.addProperty("city", city);
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", weather.toString());
    }

    /** GET www.iyuji.cn/iyuji/s/SHARE_ID/NOTE_ID: the shared note, the functions as "name*url#..." in a <p>. */
    static void functions(HttpExchange exchange, JsonObject data) throws IOException {
        StringBuilder text = new StringBuilder();
        for (JsonElement function : data.getAsJsonArray("functions")) {
            if (text.length() > 0) text.append('#');
            text.append(function.getAsJsonArray().get(0).getAsString()).append('*')
                    .append(function.getAsJsonArray().get(1).getAsString());
        }
        String html = text.toString().replace("&", "&amp;");
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><div class=\"note\"><p>" + html + "</p></div></body></html>");
    }

    /** Key of the QingGuo request format; the app's RequestParams signs with the same placeholder. */
    private static final String QG_KEY = "YOUR_SIGN_KEY";

    /**
     * POST www.xiqueer.com:8080/manager/wap/wapController.jsp (QingGuo). The form's "param" holds
     * the query, encoded with the key: 6-char base36 chunks, each 9 decimal digits (the last one a
     * multiple of 3), read as 3-digit groups, group i = char i + key char (i % key length) +
     * (ceil(n/3)*6 % key length). "param2" must be the signature of the query.
     */
    static void qingGuo(HttpExchange exchange, JsonObject data) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String query = qgDecode(form.getOrDefault("param", ""));
        JsonObject qg = data.getAsJsonObject("qingguo");
        String answer;
        if (!qgSign(query).equals(form.get("param2"))) {
            answer = "{\"flag\":\"-1\",\"msg\":\"签名错误\"}";
        } else {
            Map<String, String> q = StandInServer.form(query.replace("+", "%2B"));
            String action = q.getOrDefault("action", "") + "/" + q.getOrDefault("step", "");
            JsonObject account = null;
            for (JsonElement a : qg.getAsJsonArray("accounts")) {
                JsonObject o = a.getAsJsonObject();
                if (action.startsWith("getLoginInfoNew") ? o.get("xxdm").getAsString().equals(q.get("xxdm"))
                        && o.get("loginId").getAsString().equals(q.get("loginId"))
                        : o.get("userid").getAsString().equals(q.get("userId"))
                        && o.get("token").getAsString().equals(form.get("token"))) account = o;
            }
            if (action.equals("getAgent/")) {
                answer = qg.get("schools").toString();
            } else if (account == null || action.startsWith("getLoginInfoNew")
                    && !account.get("pwd").getAsString().equals(q.get("pwd"))) {
                answer = "{\"flag\":\"1\",\"msg\":\"" + qg.get("loginFailure").getAsString() + "\"}";
            } else if (action.startsWith("getLoginInfoNew")) {
                JsonObject user = new JsonObject();
                user.addProperty("flag", "0");
                user.addProperty("msg", "登录成功");
                for (String k : new String[]{"xm", "userid", "uuid", "xxdm", "usertype", "token"}) user.add(k, account.get(k));
                answer = user.toString();
            } else if (action.equals("getKb/xnxq")) {
                JsonObject terms = new JsonObject();
                terms.add("xnxq", account.get("terms"));
                answer = terms.toString();
            } else {
                // One week's lessons, under "week1".."week7" by day
                int week = Integer.parseInt(q.get("week"));
                JsonObject days = new JsonObject();
                JsonElement lessons = account.getAsJsonObject("lessons").get(q.get("xnxq"));
                for (JsonElement e : lessons == null ? new JsonArray() : lessons.getAsJsonArray()) {
                    JsonObject lesson = e.getAsJsonObject().deepCopy();
                    if (!lesson.remove("weeks").getAsJsonArray().contains(new com.google.gson.JsonPrimitive(week))) continue;
                    String day = "week" + lesson.remove("day").getAsInt();
                    if (!days.has(day)) days.add(day, new JsonArray());
                    days.getAsJsonArray(day).add(lesson);
                }
                answer = days.toString();
            }
        }
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", answer);
    }

    static String qgDecode(String param) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < param.length(); i += 6) {
            String d = Long.toString(Long.parseLong(param.substring(i, Math.min(i + 6, param.length())), 36));
            int width = i + 6 < param.length() ? 9 : (d.length() + 2) / 3 * 3;
            digits.append("0".repeat(width - d.length())).append(d);
        }
        int n = digits.length() / 3;
        int shift = (n + 2) / 3 * 6 % QG_KEY.length();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < n; i++) {
            query.append((char) (Integer.parseInt(digits.substring(3 * i, 3 * i + 3)) - QG_KEY.charAt(i % QG_KEY.length()) - shift));
        }
        return query.toString();
    }

    /** MD5 (upper-case hex) of the query's MD5 without its characters 2, 9, 16 and 24. */
    static String qgSign(String query) {
        StringBuilder md5 = new StringBuilder(md5Hex(query.getBytes(StandardCharsets.UTF_8)));
        for (int i : new int[]{24, 16, 9, 2}) md5.deleteCharAt(i);
        return md5Hex(md5.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POST <super host>/V2/StudentSkip/loginCheckV4.action ("Super"): account and password come
     * AES-encrypted (key: MD5 of the upper-case MD5 hex of "YOUR_KEY_SEED") as hex of the URL-encoded
     * text. A known account gets the session cookie and its terms.
     */
    static void superLogin(HttpExchange exchange, JsonObject data) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String account = superDecrypt(form.get("account"));
        String password = superDecrypt(form.get("password"));
        for (JsonElement a : data.getAsJsonObject("super").getAsJsonArray("accounts")) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("account").getAsString().equals(account) && o.get("password").getAsString().equals(password)) {
                StandInServer.setCookie(exchange, "JSESSIONID=" + o.get("session").getAsString());
                JsonObject bo = new JsonObject();
                bo.add("myTermList", o.get("terms"));
                JsonObject student = new JsonObject();
                student.add("attachmentBO", bo);
                StandInServer.send(exchange, 200, "application/json", "{\"data\":{\"student\":" + student + "}}");
                return;
            }
        }
        StandInServer.send(exchange, 200, "application/json", "{\"data\":{\"errorStr\":\"账号或密码错误\"}}");
    }

    /** POST <super host>/V2/Course/getCourseTableFromServer.action: the session's lessons of the term asked. */
    static void superCourses(HttpExchange exchange, JsonObject data) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (JsonElement a : data.getAsJsonObject("super").getAsJsonArray("accounts")) {
            JsonObject o = a.getAsJsonObject();
            if (("JSESSIONID=" + o.get("session").getAsString()).equals(cookie)) {
                JsonElement lessons = o.getAsJsonObject("lessons").get(form.get("beginYear") + "-" + form.get("term"));
                StandInServer.send(exchange, 200, "application/json",
                        "{\"data\":{\"lessonList\":" + (lessons == null ? "[]" : lessons) + "}}");
                return;
            }
        }
        StandInServer.send(exchange, 200, "application/json", "");
    }

    private static String superDecrypt(String hex) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(
                    md5Hex("YOUR_KEY_SEED".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return URLDecoder.decode(new String(cipher.doFinal(bytes), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** GET updates.example/version: "version name#change log#version code" in a <p>. */
    static void version(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("version").getAsString() + "</p></body></html>");
    }

    /** GET school-dates.example/list: the school dates, records split by '#', fields by '*', in a <p>. */
    static void schoolDates(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("school_dates").getAsString() + "</p></body></html>");
    }

    /** GET cn.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1: {"images": the data's list}. */
    static void bingImages(HttpExchange exchange, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("images", data.getAsJsonObject("bing").get("images"));
        StandInServer.send(exchange, 200, "application/json", body.toString());
    }

    /** GET cn.bing.com/img/daily.jpg: a small picture (PNG bytes) in the data's colour. */
    static void bingImage(HttpExchange exchange, JsonObject data) throws IOException {
        int rgb = Integer.parseInt(data.getAsJsonObject("bing").get("color").getAsString().substring(1), 16);
        BufferedImage image = new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 9; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StandInServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    // The academic system (jwgl.lnu.edu.cn), data "jwgl.students": number, password, scores
    // (name, credit, score, category) and lessons (name, teacher, weeks, place, day 1..7, start, end).

    /** POST bks_login2.login (stuid, pwd): one Set-Cookie on good credentials, none on bad. */
    static void jwglLogin(HttpExchange exchange, JsonObject data) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        JsonObject student = student(data, form.get("stuid"));
        if (student != null && student.get("password").getAsString().equals(form.get("pwd"))) {
            StandInServer.setCookie(exchange, "JWGL_SESSION=" + form.get("stuid") + "; Path=/pls/wwwbks");
        }
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body></body></html>");
    }

    /**
     * GET bkscjcx.curscopre with the login's cookie: a row of eight
     * {@code <td bgcolor="#EAE2F3"><p align="center">TEXT</p></td>} cells per score: course number,
     * course sequence, name, English name, credit, course attribute, score, category.
     */
    static void jwglScores(HttpExchange exchange, JsonObject data) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><table>");
        JsonObject student = loggedIn(exchange, data);
        if (student != null) {
            int number = 0;
            for (JsonElement e : student.getAsJsonArray("scores")) {
                JsonObject score = e.getAsJsonObject();
                page.append("<tr>");
                for (String cell : new String[]{String.valueOf(++number), "01", score.get("name").getAsString(), "",
                        score.get("credit").getAsString(), "", score.get("score").getAsString(), score.get("category").getAsString()}) {
                    page.append("<td bgcolor=\"#EAE2F3\"><p align=\"center\">").append(cell).append("</p></td>");
                }
                page.append("</tr>");
            }
        }
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.append("</table></body></html>").toString());
    }

    /**
     * GET xk.CourseView with the login's cookie, in the form app.crypto.TimetableImporter reads: one
     * row per section (1 to the last section a lesson takes), a header cell, then seven
     * {@code <td bgcolor="#EAE2F3">} cells Monday..Sunday. A cell holds its lessons one after the
     * other, each as name, teacher, weeks, place joined by {@code <br>}, or {@code &nbsp;}; a
     * lesson over several sections stands in each of their rows.
     */
    static void jwglTimetable(HttpExchange exchange, JsonObject data) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><table>");
        JsonObject student = loggedIn(exchange, data);
        if (student != null) {
            int sections = 0;
            for (JsonElement e : student.getAsJsonArray("lessons")) {
                sections = Math.max(sections, e.getAsJsonObject().get("end").getAsInt());
            }
            for (int section = 1; section <= sections; section++) {
                page.append("<tr><td>第").append(section).append("节</td>");
                for (int day = 1; day <= 7; day++) {
                    StringBuilder cell = new StringBuilder();
                    for (JsonElement e : student.getAsJsonArray("lessons")) {
                        JsonObject lesson = e.getAsJsonObject();
                        if (lesson.get("day").getAsInt() == day && lesson.get("start").getAsInt() <= section
                                && section <= lesson.get("end").getAsInt()) {
                            if (cell.length() > 0) cell.append("<br>");
                            cell.append(lesson.get("name").getAsString()).append("<br>").append(lesson.get("teacher").getAsString())
                                    .append("<br>").append(lesson.get("weeks").getAsString()).append("<br>").append(lesson.get("place").getAsString());
                        }
                    }
                    page.append("<td bgcolor=\"#EAE2F3\">").append(cell.length() > 0 ? cell : "&nbsp;").append("</td>");
                }
                page.append("</tr>");
            }
        }
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.append("</table></body></html>").toString());
    }

    private static JsonObject student(JsonObject data, String number) {
        for (JsonElement e : data.getAsJsonObject("jwgl").getAsJsonArray("students")) {
            if (e.getAsJsonObject().get("number").getAsString().equals(number)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The student the request's JWGL_SESSION cookie names, or null (the page then has no cells). */
    private static JsonObject loggedIn(HttpExchange exchange, JsonObject data) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.startsWith("JWGL_SESSION=")) return null;
        return student(data, cookie.substring("JWGL_SESSION=".length()).split(";")[0]);
    }
}

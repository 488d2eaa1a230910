// Stand-in server endpoints (see StandInServer): each builds its answer from data.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

final class Endpoints {
    private Endpoints() {
    }

    /** GET notice.example/s/notice: the notice text in a <p>. */
    static void notice(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("notice").getAsString() + "</p></body></html>");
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

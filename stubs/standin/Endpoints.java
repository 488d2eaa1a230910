// Stand-in server endpoints (see StandInServer): each builds its answer from data.json.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class Endpoints {
    private Endpoints() {
    }

    /** GET notice.example/s/notice: the notice text in a <p>. */
    static void notice(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("notice").getAsString() + "</p></body></html>");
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
}

// Stand-in server endpoints (see StandInServer): each builds its answer from data.json.
package standin;

import com.google.gson.JsonElement;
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
}

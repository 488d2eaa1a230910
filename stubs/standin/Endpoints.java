// Stand-in server endpoints (see StandInServer): each builds its answer from data.json.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Endpoints {
    private Endpoints() {
    }

    /** GET notice.example/s/notice: the notice text in a <p>. */
    static void notice(HttpExchange exchange, JsonObject data) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><body><p>" + data.get("notice").getAsString() + "</p></body></html>");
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
}

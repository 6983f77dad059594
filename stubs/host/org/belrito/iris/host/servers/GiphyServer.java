/*
 * Stands for: the Giphy API's GET v1/gifs/search: searches a catalogue of tagged GIFs (each served here as a
 * real one-frame GIF in its colour) and answers the page the query asks for, in the shape GiphyData reads.
 */
package org.belrito.iris.host.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GiphyServer extends StandIn {

    /** GIF id → its tags; the id is also its colour (RRGGBB). */
    final Map<String, String> catalogue = new LinkedHashMap<>();

    GiphyServer(Users users) throws IOException {
        super(users);
        catalogue.put("ff0000", "red angry fire hello");
        catalogue.put("00aa00", "green ok yes thumbs up");
        catalogue.put("0000ff", "blue sad cold hello");
        catalogue.put("ffcc00", "yellow happy sun party hello");
    }

    @Override
    void serve(Req req) throws Exception {
        if ("media".equals(req.part(0))) {
            gif(req, req.part(1).replace(".gif", ""));
            return;
        }
        if (!"v1/gifs/search".equals(req.path.replaceAll("^/+", "")) || req.query.get("api_key") == null) {
            req.json(403, "{\"message\":\"no api_key\"}");
            return;
        }
        String q = req.query.getOrDefault("q", "").toLowerCase();
        int offset = Integer.parseInt(req.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(req.query.getOrDefault("limit", "25"));
        List<Map<String, Object>> items = new ArrayList<>();
        int n = 0;
        for (Map.Entry<String, String> gif : catalogue.entrySet()) {
            if ((" " + gif.getValue() + " ").contains(" " + q.trim() + " ") && n++ >= offset && items.size() < limit) {
                String url = address() + "/media/" + gif.getKey() + ".gif";
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("url", url);
                image.put("width", 1);
                image.put("height", 1);
                image.put("size", 35);
                image.put("searchPhrase", q);
                Map<String, Object> images = new LinkedHashMap<>();
                for (String kind : new String[] {"original", "original_still", "fixed_width_downsampled", "480w_still"}) {
                    images.put(kind, image);
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", gif.getKey());
                item.put("url", url);
                item.put("sourceUrl", url);
                item.put("previewUrl", url);
                item.put("images", images);
                items.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", items);
        req.json(200, answer);
    }

    /** A 1x1 GIF of the colour the id names. */
    private void gif(Req req, String id) throws IOException {
        int rgb = Integer.parseInt(id, 16);
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
        req.exchange.getResponseHeaders().set("Content-Type", "image/gif");
        req.exchange.sendResponseHeaders(200, gif.length);
        try (OutputStream out = req.exchange.getResponseBody()) {
            out.write(gif);
        }
    }
}

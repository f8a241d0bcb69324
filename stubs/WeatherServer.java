/*
 * Stand-in for the servers the app calls and that can't be had here: Google's weather API
 * (/ig/api), Yahoo's weather RSS (/forecastrss), both shut down, and the maker's update and
 * activation server (/version, /apk, /active). The weather comes from a data file of cities
 * (cities.txt beside this file), each answer worked out from that data, the request and today's
 * date; the packages come from a folder of files named <package>_<versionCode>.apk.
 *
 * Alone:  java stubs/WeatherServer.java [port, 8080] [cities file] [updates folder]
 * then run the app with -Dweather.server=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeatherServer {

    private static final String[] ZH_DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
    private static final String[] ZH_WINDS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
    private static final String[] EN_WINDS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    /** The activation reports received, as printed. */
    public final List<String> activations = new CopyOnWriteArrayList<>();

    private final Map<String, String[]> byName = new HashMap<>();
    private final Map<String, String[]> byCode = new HashMap<>();
    private final File updates;
    private HttpServer server;

    public WeatherServer(File cities, File updates) throws IOException {
        this.updates = updates;
        for (String line : Files.readAllLines(cities.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] city = line.split("\t");
                byName.put(city[0].toLowerCase(Locale.ROOT), city);
                byCode.put(city[1], city);
            }
        }
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String pkg = query.get("package");
        switch (path) {
            case "/ig/api":
                send(exchange, 200, "text/xml", google(query.get("weather"), query.get("hl")));
                break;
            case "/forecastrss":
                send(exchange, 200, "text/xml", yahoo(query.get("p"), "f".equals(query.get("u"))));
                break;
            case "/active":
                String report = "active: uid=" + query.get("uid") + " package=" + pkg + " type="
                        + query.get("type");
                System.out.println(report);
                activations.add(report);
                send(exchange, 200, "text/plain", "ok".getBytes());
                break;
            case "/version":
            case "/apk":
                File newest = newest(pkg);
                if (newest == null) {
                    send(exchange, 404, "text/plain", "no package".getBytes());
                } else if (path.equals("/version")) {
                    send(exchange, 200, "text/plain", versionOf(newest, pkg).getBytes());
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive",
                            Files.readAllBytes(newest.toPath()));
                }
                break;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File newest(String pkg) {
        File newest = null;
        File[] files = updates.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().matches(java.util.regex.Pattern.quote(pkg) + "_\\d+\\.apk")
                    && (newest == null || Integer.parseInt(versionOf(file, pkg))
                            > Integer.parseInt(versionOf(newest, pkg)))) {
                newest = file;
            }
        }
        return newest;
    }

    private static String versionOf(File apk, String pkg) {
        String name = apk.getName();
        return name.substring(pkg.length() + 1, name.length() - ".apk".length());
    }

    /** Google's answer: SI units and Chinese texts for hl=zh-cn, US units otherwise. */
    private byte[] google(String name, String hl) {
        String[] city = name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\">"
                + "<weather module_id=\"0\" tab_id=\"0\" mobile_row=\"0\" mobile_zipped=\"1\""
                + " row=\"0\" section=\"0\">");
        if (city == null) {
            xml.append("<problem_cause data=\"\"/>");
        } else {
            boolean zh = "zh-cn".equalsIgnoreCase(hl);
            int tempC = Integer.parseInt(city[3]);
            int wind = windIndex(city[5]);
            double kmh = Double.parseDouble(city[6]);
            Calendar day = Calendar.getInstance();
            // The city element repeats the table name twice and postal_code holds the same name,
            // so neither reflects a real location lookup.
            xml.append("<forecast_information>").append(data("city", city[0] + ", " + city[0]))
                    .append(data("postal_code", city[0]))
                    .append(data("forecast_date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())))
                    .append(data("current_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                            .format(day.getTime())))
                    .append(data("unit_system", zh ? "SI" : "US")).append("</forecast_information>")
                    .append("<current_conditions>").append(data("condition", city[2]))
                    .append(data("temp_f", String.valueOf(fahrenheit(tempC))))
                    .append(data("temp_c", String.valueOf(tempC)))
                    .append(data("humidity", (zh ? "湿度： " : "Humidity: ") + city[4] + "%"))
                    .append(data("icon", googleIcon(city[2])))
                    .append(data("wind_condition", zh
                            ? "风向：" + ZH_WINDS[wind] + "、风速：" + Math.round(kmh / 3.6) + " 米/秒"
                            : "Wind: " + EN_WINDS[wind] + " at " + Math.round(kmh / 1.609) + " mph"))
                    .append("</current_conditions>");
            for (int i = 7; i < city.length; i++) {
                String[] forecast = city[i].split("/");
                int low = Integer.parseInt(forecast[0]);
                int high = Integer.parseInt(forecast[1]);
                String dayName = zh ? ZH_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]
                        : new SimpleDateFormat("EEE", Locale.US).format(day.getTime());
                xml.append("<forecast_conditions>").append(data("day_of_week", dayName))
                        .append(data("low", String.valueOf(zh ? low : fahrenheit(low))))
                        .append(data("high", String.valueOf(zh ? high : fahrenheit(high))))
                        .append(data("icon", googleIcon(forecast[2])))
                        .append(data("condition", forecast[2])).append("</forecast_conditions>");
                day.add(Calendar.DATE, 1);
            }
        }
        return xml.append("</weather></xml_api_reply>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Yahoo's RSS, in °F and mph for u=f. */
    private byte[] yahoo(String code, boolean fahrenheit) {
        String[] city = code == null ? null : byCode.get(code);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">"
                + "<channel>");
        if (city == null) {
            xml.append("<title>Yahoo! Weather - Error</title><description>Yahoo! Weather Error"
                    + "</description><item><title>City not found</title><description>Invalid Input"
                    + " /forecastrss?p=").append(code).append("</description></item>");
        } else {
            int temp = unit(Integer.parseInt(city[3]), fahrenheit);
            double kmh = Double.parseDouble(city[6]);
            String speed = fahrenheit ? String.valueOf(Math.round(kmh / 1.609)) : city[6];
            Calendar day = Calendar.getInstance();
            SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
            // Every city is reported with a fixed ", CN" title, an empty region and country China,
            // whatever the table holds; the real feed named each city's own region and country.
            xml.append("<title>Yahoo! Weather - ").append(city[0]).append(", CN</title>")
                    .append("<yweather:location city=\"").append(city[0])
                    .append("\" region=\"\" country=\"China\"/>")
                    .append("<yweather:units temperature=\"").append(fahrenheit ? "F" : "C")
                    .append("\" distance=\"").append(fahrenheit ? "mi" : "km")
                    .append("\" pressure=\"").append(fahrenheit ? "in" : "mb")
                    .append("\" speed=\"").append(fahrenheit ? "mph" : "km/h").append("\"/>")
                    .append("<yweather:wind chill=\"").append(temp).append("\" direction=\"")
                    .append(city[5]).append("\" speed=\"").append(speed).append("\"/>")
                    .append("<yweather:atmosphere humidity=\"").append(city[4])
                    .append("\" visibility=\"10\" pressure=\"1015\" rising=\"0\"/>")
                    .append("<item><title>Conditions for ").append(city[0]).append(", CN at ")
                    .append(new SimpleDateFormat("h:mm a z", Locale.US).format(day.getTime()))
                    .append("</title><yweather:condition text=\"").append(city[2])
                    .append("\" temp=\"").append(temp).append("\" date=\"")
                    .append(new SimpleDateFormat("EEE, dd MMM yyyy h:mm a z", Locale.US)
                            .format(day.getTime())).append("\"/>");
            for (int i = 7; i < city.length; i++) {
                String[] forecast = city[i].split("/");
                xml.append("<yweather:forecast day=\"").append(weekday.format(day.getTime()))
                        .append("\" date=\"").append(new SimpleDateFormat("d MMM yyyy", Locale.US)
                                .format(day.getTime()))
                        .append("\" low=\"").append(unit(Integer.parseInt(forecast[0]), fahrenheit))
                        .append("\" high=\"").append(unit(Integer.parseInt(forecast[1]), fahrenheit))
                        .append("\" text=\"").append(forecast[2]).append("\"/>");
                day.add(Calendar.DATE, 1);
            }
            xml.append("</item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String data(String tag, String value) {
        return "<" + tag + " data=\"" + value + "\"/>";
    }

    /** Google named its pictures after the condition: "Partly Cloudy" is partly_cloudy.gif. */
    private static String googleIcon(String condition) {
        return "/ig/images/weather/" + condition.toLowerCase(Locale.ROOT).replace(' ', '_') + ".gif";
    }

    private static int windIndex(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) / 45) % 8;
    }

    private static int fahrenheit(int celsius) {
        return Math.round(celsius * 9 / 5f + 32);
    }

    private static int unit(int celsius, boolean fahrenheit) {
        return fahrenheit ? fahrenheit(celsius) : celsius;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File cities = new File(args.length > 1 ? args[1] : "stubs/cities.txt");
        File updates = new File(args.length > 2 ? args[2] : "stubs/updates");
        port = new WeatherServer(cities, updates).start(port);
        System.out.println("WeatherServer on http://127.0.0.1:" + port);
    }
}

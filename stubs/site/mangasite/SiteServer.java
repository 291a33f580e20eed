// Stand-in of the manga site http://es.ninemanga.com for runs and tests. The app reaches it
// through the JVM proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so its URLs
// stay unchanged. Every answer is computed from the small catalogue below and the request.
package mangasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteServer {
    static final String HOST = "es.ninemanga.com", BASE = "http://" + HOST;
    static final int DEFAULT_PORT = 38471, MANGAS_PER_PAGE = 3, PICS_PER_PAGE = 10;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    /** One manga; pages[i] is the page count of chapter i + 1, chapters are numbered 1..n. */
    record Manga(String name, List<String> genres, String status, String description,
                 LocalDate updated, int... pages) {
        int latest() { return pages.length; }
        boolean hasPage(int ch, int page) { return ch >= 1 && ch <= latest() && page >= 1 && page <= pages[ch - 1]; }
        String title(int ch) { return name + " " + ch; }
        LocalDate date(int ch) { return updated.minusWeeks(latest() - ch); }
        String url() { return "/manga/" + enc(name) + ".html"; }
        String chapterUrl(int ch, int listPage) { return "/chapter/" + enc(name) + "/" + ch + "-" + listPage + ".html"; }
    }

    static Manga manga(String name, String genres, String status, String description, String updated, int... pages) {
        return new Manga(name, List.of(genres.split(",")), status, description, LocalDate.parse(updated, DATE), pages);
    }

    static final List<Manga> CATALOGUE = List.of(
        manga("Luna Roja", "Accion,Romance", "Completado", "Una cazadora persigue a la luna que cambio de color.", "Dec 10, 2026", 5, 8, 13),
        manga("Kaito", "Comedia", "En curso", "Un chico torpe intenta abrir una tienda de ramen.", "Nov 28, 2026", 4, 6, 3, 7),
        manga("Espada de Fuego", "Accion,Aventura,Gore", "En curso", "Un herrero forja una espada que arde sin parar.", "Dec 2, 2026", 9, 11, 6),
        manga("Mar Azul", "Romance,Comedia", "Completado", "Dos rivales de natacion pasan el verano en la costa.", "Oct 15, 2026", 3, 4, 5, 10),
        manga("Noche Eterna", "Gore,Accion", "Completado", "Una ciudad donde el sol no sale desde hace cien anos.", "Sep 3, 2026", 7, 12, 4),
        manga("Viaje 7", "Aventura,Accion", "En curso", "Siete amigos recorren el mundo en un tren viejo.", "Dec 5, 2026", 6, 5, 8),
        manga("Sakura Club", "Comedia,Romance", "En curso", "El club de jardineria lucha por no desaparecer.", "Nov 11, 2026", 10, 3, 9, 4));

    static final Pattern CATEGORY = Pattern.compile("/category/(.+)_(\\d+)\\.htm");
    static final Pattern DETAIL = Pattern.compile("/manga/([^/]+)\\.html");
    static final Pattern LISTING = Pattern.compile("/chapter/([^/]+)/(\\d+)-(\\d+)\\.html");
    static final Pattern COVER = Pattern.compile("/cover/([^/]+)\\.png");
    static final Pattern PICTURE = Pattern.compile("/img/([^/]+)/(\\d+)/(\\d+)\\.png");

    private static HttpServer server;
    /** Decoded paths that fail with a server error for now, as a busy site's pages sometimes do. */
    public static final Set<String> unavailable = ConcurrentHashMap.newKeySet();

    /** Starts the server once per JVM; a port already bound counts as already running. */
    public static synchronized void start() {
        if (server != null) return;
        String prop = System.getProperty("http.proxyPort", "").trim();
        int port = prop.isEmpty() ? DEFAULT_PORT : Integer.parseInt(prop);
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", SiteServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "site-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits the daemon flag of the thread that starts it.
            Thread starter = new Thread(s::start, "site-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // Already running, e.g. started from another class loader.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Site stand-in on 127.0.0.1:" + System.getProperty("http.proxyPort", "" + DEFAULT_PORT));
        new CountDownLatch(1).await();
    }

    record Reply(String type, byte[] body) {
        static Reply html(String title, String content) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + h(title) + "</title></head>\n"
                + "<body>\n<div class=\"header\"><a href=\"/\">Manga</a></div>\n" + content + "</body></html>\n";
            return new Reply("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            boolean known = host.equalsIgnoreCase(HOST) || host.equals("127.0.0.1") || host.equals("localhost");
            int code = 200;
            Reply reply;
            try {
                reply = known && ex.getRequestMethod().equals("GET") ? route(uri.getPath(), uri.getRawQuery()) : null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                reply = new Reply("text/plain; charset=UTF-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
            }
            if (reply == null) {
                code = 404;
                reply = new Reply("text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(code, reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    /** The answer for a decoded path and raw query, or null for 404. */
    static Reply route(String path, String query) {
        Matcher m;
        if (unavailable.contains(path)) throw new IllegalStateException("unavailable");
        if (path.equals("/category/index") || path.equals("/category/index/")) return genreIndex();
        if ((m = CATEGORY.matcher(path)).matches()) {
            String genre = m.group(1);
            Predicate<Manga> filter = genre.equals("index") ? x -> true
                : x -> x.genres().stream().anyMatch(genre::equalsIgnoreCase);
            return listing("Mangas " + genre, filter, toInt(m.group(2)), n -> "/category/" + enc(genre) + "_" + n + ".htm");
        }
        if (path.equals("/search/") || path.equals("/search")) {
            String term = param(query, "wd"), lower = term.toLowerCase(Locale.ROOT), page = param(query, "page");
            return listing("Buscar " + term, x -> x.name().toLowerCase(Locale.ROOT).contains(lower),
                page.isEmpty() ? 1 : toInt(page), n -> "/search/?wd=" + enc(term) + "&amp;page=" + n);
        }
        if ((m = DETAIL.matcher(path)).matches()) {
            Manga x = find(m.group(1));
            return x == null ? null : detail(x);
        }
        if ((m = LISTING.matcher(path)).matches()) {
            Manga x = find(m.group(1));
            int ch = toInt(m.group(2)), k = toInt(m.group(3));
            return x != null && x.hasPage(ch, 1) && k >= 1 && k <= listPages(x, ch) ? chapter(x, ch, k) : null;
        }
        if ((m = COVER.matcher(path)).matches()) {
            Manga x = find(m.group(1));
            return x == null ? null : png(x.name().hashCode());
        }
        if ((m = PICTURE.matcher(path)).matches()) {
            Manga x = find(m.group(1));
            int ch = toInt(m.group(2)), page = toInt(m.group(3));
            return x != null && x.hasPage(ch, page) ? png((x.name() + "/" + ch + "/" + page).hashCode()) : null;
        }
        return null;
    }

    static Reply genreIndex() {
        TreeSet<String> genres = new TreeSet<>();
        CATALOGUE.forEach(x -> genres.addAll(x.genres()));
        StringBuilder sb = new StringBuilder("<h1>Generos</h1>\n<ul class=\"genreidex\">\n");
        for (String g : genres)
            sb.append("<li><a href=\"/category/").append(enc(g)).append("\">").append(h(g)).append("</a></li>\n");
        return Reply.html("Generos", sb.append("</ul>\n").toString());
    }

    /** Page `page` of the matching mangas, MANGAS_PER_PAGE at a time; link(n) is page n's URL. */
    static Reply listing(String title, Predicate<Manga> filter, int page, IntFunction<String> link) {
        List<Manga> hits = CATALOGUE.stream().filter(filter).toList();
        int last = Math.max(1, (hits.size() + MANGAS_PER_PAGE - 1) / MANGAS_PER_PAGE);
        int from = Math.min(hits.size(), Math.max(0, (page - 1) * MANGAS_PER_PAGE));
        int to = page < 1 ? from : Math.min(hits.size(), page * MANGAS_PER_PAGE);
        StringBuilder sb = new StringBuilder("<h1>").append(h(title)).append("</h1>\n<div class=\"direlist\">\n");
        for (Manga x : hits.subList(from, to)) {
            sb.append("<div class=\"bookinfo\"><dl>\n<dt><a href=\"").append(x.url()).append("\"><img src=\"")
              .append(BASE).append("/cover/").append(enc(x.name())).append(".png\" alt=\"").append(h(x.name())).append("\"></a></dt>\n")
              .append("<dd><a class=\"bookname\" href=\"").append(x.url()).append("\">").append(h(x.name())).append("</a>\n")
              .append("<p>").append(h(x.description())).append("</p>\n")
              .append("<a class=\"chaptername\" href=\"").append(x.chapterUrl(x.latest(), 1)).append("\">")
              .append(h(x.title(x.latest()))).append("</a>\n")
              .append("<span>").append(DATE.format(x.updated())).append("</span></dd>\n</dl></div>\n");
        }
        sb.append("</div>\n<ul class=\"pagelist\">\n");
        for (int n = 1; n <= last; n++) sb.append("<li><a href=\"").append(link.apply(n)).append("\">").append(n).append("</a></li>\n");
        if (page >= 1 && page < last) sb.append("<li><a href=\"").append(link.apply(page + 1)).append("\">Siguiente</a></li>\n");
        return Reply.html(title, sb.append("</ul>\n").toString());
    }

    static Reply detail(Manga x) {
        StringBuilder sb = new StringBuilder("<h1>").append(h(x.name())).append("</h1>\n<ul class=\"message\">\n")
            .append("<li>Nombre: ").append(h(x.name())).append("</li>\n<li>Géneros: ");
        for (int i = 0; i < x.genres().size(); i++) {
            String g = x.genres().get(i);
            sb.append(i > 0 ? ", " : "").append("<a href=\"/category/").append(enc(g)).append("_1.htm\">").append(h(g)).append("</a>");
        }
        sb.append("</li>\n<li>Estado: <a class=\"red\" href=\"#\">").append(h(x.status())).append("</a></li>\n</ul>\n")
          .append("<div class=\"bookintro\">\n<p>Capitulos: ").append(x.latest()).append("</p>\n")
          .append("<p>Resumen: ").append(h(x.description())).append("</p>\n</div>\n<div class=\"silde\"><ul>\n");
        for (int ch = x.latest(); ch >= 1; ch--) {
            String url = x.chapterUrl(ch, 1);
            sb.append("<li><a class=\"chapter_list_a\" href=\"").append(url).append("\">").append(h(x.title(ch)))
              .append("</a> <span>").append(DATE.format(x.date(ch))).append("</span> <a href=\"").append(url)
              .append("\">Leer</a></li>\n");
        }
        return Reply.html(x.name(), sb.append("</ul></div>\n").toString());
    }

    static int listPages(Manga x, int ch) {
        return (x.pages()[ch - 1] + PICS_PER_PAGE - 1) / PICS_PER_PAGE;
    }

    /** Listing page k of a chapter: a page selector, the total count and up to ten pictures. */
    static Reply chapter(Manga x, int ch, int k) {
        int total = x.pages()[ch - 1], first = (k - 1) * PICS_PER_PAGE + 1, lastPic = Math.min(total, k * PICS_PER_PAGE);
        StringBuilder sb = new StringBuilder("<h1>").append(h(x.title(ch))).append("</h1>\n<select id=\"page\">\n");
        for (int n = 1; n <= listPages(x, ch); n++)
            sb.append("<option value=\"").append(x.chapterUrl(ch, n)).append(n == k ? "\" selected>" : "\">")
              .append(n).append("/").append(listPages(x, ch)).append("</option>\n");
        sb.append("</select>\n<div class=\"pic_download\">Página ").append(first).append(" of ").append(total).append("</div>\n");
        for (int p = first; p <= lastPic; p++)
            sb.append("<div class=\"pic_box\"><img src=\"").append(BASE).append("/img/").append(enc(x.name()))
              .append("/").append(ch).append("/").append(p).append(".png\"></div>\n");
        return Reply.html(x.title(ch), sb.toString());
    }

    /** A small 60x80 PNG: a colour derived from the seed with a darker band. */
    static Reply png(int seed) {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB((seed & 0xffff) / 65535f, 0.6f, 0.9f);
        int band = Color.HSBtoRGB((seed & 0xffff) / 65535f, 0.8f, 0.5f);
        for (int y = 0; y < 80; y++)
            for (int xx = 0; xx < 60; xx++)
                img.setRGB(xx, y, y >= 30 && y < 50 ? band : colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply("image/png", out.toByteArray());
    }

    static Manga find(String name) {
        return CATALOGUE.stream().filter(x -> x.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    static String param(String rawQuery, String key) {
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        return "";
    }

    static int toInt(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Percent-encodes a path segment or query value (spaces as %20). */
    static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

// STAND-IN for the shop's https server (www.shop.example), for runs and tests on this machine.
// Serves, from the data in stubs/shop (see customers.properties), what the client asks:
// the home page, the account page with its login, each order's page of downloadable files,
// the download links (302 to the file's path) and the files themselves.
// Usage: java stubs/ShopServer.java PORT KEYSTORE.p12 DATADIR   (keystore password: changeit)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
  static final String INDEX = "/eshop/index.php";
  static File data;
  static Properties customers = new Properties();
  // session id -> e-mail of the logged-in customer ("" while not logged in)
  static Map<String, String> sessions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    data = new File(args[2]);
    try (FileInputStream in = new FileInputStream(new File(data, "customers.properties"))) {
      customers.load(in);
    }
    char[] pass = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[1])) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", ShopServer::handle);
    server.start();
    System.out.println("Shop stand-in listening on port " + args[0]);
  }

  static void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = form(ex.getRequestURI().getRawQuery());
      if (path.equals("/")) {
        page(ex, 200, "<h1>Boutique</h1><a href=\"" + INDEX + "?main_page=account\">Mon compte</a>");
        return;
      }
      String session = session(ex);
      String user = sessions.get(session);
      String mainPage = query.getOrDefault("main_page", "");
      if (path.equals(INDEX) && mainPage.equals("login")) {
        Map<String, String> post = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String email = post.getOrDefault("email_address", "");
        if (!email.isEmpty() && post.getOrDefault("password", "").equals(customers.getProperty(email))) {
          sessions.put(session, email);
          redirect(ex, INDEX + "?main_page=account");
        }
        else loginPage(ex);
      }
      else if (path.equals(INDEX) && mainPage.equals("account")) {
        if (user.isEmpty()) {
          loginPage(ex);
          return;
        }
        StringBuilder html = new StringBuilder("<h1>Mes commandes</h1>\n");
        for (String order : orders(user)) {
          html.append("<a href=\"" + INDEX + "?main_page=account_history_info&amp;order_id=" + order + "\">Commande " + order + "</a><br>\n");
        }
        page(ex, 200, html.toString());
      }
      else if (user.isEmpty()) {
        page(ex, 403, "Veuillez vous connecter.");
      }
      else if (path.equals(INDEX) && mainPage.equals("account_history_info") && orders(user).contains(query.get("order_id"))) {
        String order = query.get("order_id");
        List<Path> files = files(user, order);
        Path dir = orderDir(user, order).toPath();
        StringBuilder html = new StringBuilder("<h1>Commande " + order + "</h1>\n");
        for (int i = 0; i < files.size(); i++) {
          Path file = files.get(i);
          String size = String.format(Locale.ROOT, "%.2f &nbsp;Mo", Files.size(dir.resolve(file)) / 1048576.0);
          String title = file.getNameCount() > 1 ? file.getName(0) + " - " + size + " - Télécharger" : size;
          html.append("<a href=\"" + INDEX + "?main_page=download&amp;order=" + order + "&amp;id=" + i + "\" title=\"" + title + "\">" + file.getFileName() + "</a><br>\n");
        }
        page(ex, 200, html.toString());
      }
      else if (path.equals(INDEX) && mainPage.equals("download") && orders(user).contains(query.get("order"))) {
        List<Path> files = files(user, query.get("order"));
        int id = Integer.parseInt(query.getOrDefault("id", "-1"));
        if (id < 0 || id >= files.size()) page(ex, 404, "Fichier inconnu.");
        // the file's path as it is, spaces included
        else redirect(ex, "/eshop/pub/" + query.get("order") + "/" + files.get(id).toString().replace(File.separatorChar, '/'));
      }
      else if (path.startsWith("/eshop/pub/")) {
        String[] parts = path.substring(11).split("/", 2);
        File orderDir = orderDir(user, parts[0]);
        File file = new File(orderDir, parts.length > 1 ? parts[1] : "");
        if (!orders(user).contains(parts[0]) || !file.isFile()
            || !file.getCanonicalPath().startsWith(orderDir.getCanonicalPath() + File.separator)) {
          page(ex, 404, "Fichier inconnu.");
          return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      }
      else page(ex, 404, "Page inconnue.");
    }
    catch (Exception e) {
      e.printStackTrace();
      page(ex, 500, "Erreur.");
    }
  }

  // The session of the request's cookie, a new one (with its cookie set) when it has none known
  static String session(HttpExchange ex) {
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split(";")) {
        String[] kv = cookie.trim().split("=", 2);
        if (kv[0].equals("zenid") && kv.length == 2 && sessions.containsKey(kv[1])) return kv[1];
      }
    }
    String id = UUID.randomUUID().toString();
    sessions.put(id, "");
    ex.getResponseHeaders().add("Set-Cookie", "zenid=" + id + "; path=/");
    return id;
  }

  static List<String> orders(String user) throws IOException {
    File dir = new File(data, user);
    if (user.isEmpty() || !dir.isDirectory()) return List.of();
    try (Stream<Path> s = Files.list(dir.toPath())) {
      return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
    }
  }

  static File orderDir(String user, String order) {
    return new File(new File(data, user), order);
  }

  // The files of an order, relative to its folder, in a fixed order
  static List<Path> files(String user, String order) throws IOException {
    Path dir = orderDir(user, order).toPath();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).map(dir::relativize).sorted().collect(Collectors.toList());
    }
  }

  static Map<String, String> form(String encoded) {
    Map<String, String> map = new HashMap<>();
    if (encoded == null) return map;
    for (String pair : encoded.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return map;
  }

  static void loginPage(HttpExchange ex) throws IOException {
    page(ex, 200, "<h1>Connexion</h1><form method=\"post\" action=\"" + INDEX + "?main_page=login&amp;action=process\">"
        + "<input name=\"email_address\"><input type=\"password\" name=\"password\"><input type=\"submit\"></form>");
  }

  static void redirect(HttpExchange ex, String location) throws IOException {
    ex.getResponseHeaders().set("Location", location);
    ex.sendResponseHeaders(302, -1);
    ex.close();
  }

  static void page(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}

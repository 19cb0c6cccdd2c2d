// Stand-in for the cloud server (books.php and apppwhandle.php under a base URL), which is the
// maker's and can't be had: a small working replacement built from what the client sends and
// reads. It keeps accounts with 32-character tokens, each account's books (the EPUB files of a
// folder given at start; the book id is each EPUB's dc:identifier, the modification time its
// dcterms:modified, which the app compares with its copy's), reading positions, marks, deletes
// and the messages it received, all in memory. A password reset prints its confirmation code on
// the console in place of a mail.
// It speaks plain HTTP/1.1 on a ServerSocket: the JDK's com.sun.net.httpserver writes header names
// as "Content-type", and the client wants exactly "Content-Type".
//
//     java -cp target/classes cloudserver.CloudServer <epub folder> [port, default 8765]
//
// serves http://localhost:<port>/cloud/ (the app's R.array.cloud_urls).
package cloudserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each connection gets its own thread. serve reads the request line, the headers and the
 * url-encoded form body. Then, while holding the server's lock, it routes the path to account or
 * books and writes a reply that ends by closing the connection. account tells registration,
 * log-in, reset, app info and log-out apart by which fields are present. books first checks the
 * email and token pair. Book lists are rebuilt from the folder on every call, keyed by
 * dc:identifier in file-name order, with the account's deletions left out. start must run before
 * url or stop, since both use the socket it opens.
 */
public class CloudServer {
    /** The account the app fetches its default books with (R.string.default_ebooks_email/_token). */
    public static final String DEFAULT_EMAIL = "default-ebooks@localhost";
    public static final String DEFAULT_TOKEN = "default0ebooks0placeholder000000";

    public static class Account {
        public String email, fullName, password, token, code, gcmRegId, appInfo;
        public final Set<String> deleted = new HashSet<>();
        /** bookid -> {location, locid, tm} */
        public final Map<String, Map<String, Object>> positions = new HashMap<>();
        /** bookid -> markid -> mark as the client sent it */
        public final Map<String, Map<String, Object>> marks = new HashMap<>();
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>());
    /** Every message received: "email bookid code: message". */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final SecureRandom random = new SecureRandom();
    private ServerSocket socket;

    public CloudServer(File folder) {
        this.folder = folder;
        addAccount(DEFAULT_EMAIL, "Default books", null).token = DEFAULT_TOKEN;
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Cloud server at " + server.url() + " serving " + server.books((Account) null).keySet());
        Thread.currentThread().join();
    }

    /** Listens on localhost (port 0: a free one) and answers each connection in its own thread. */
    public CloudServer start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "cloud server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public String url() {
        return "http://localhost:" + socket.getLocalPort() + "/cloud/";
    }

    public void stop() throws IOException {
        socket.close();
    }

    public synchronized Account addAccount(String email, String fullName, String password) {
        Account a = new Account();
        a.email = email;
        a.fullName = fullName;
        a.password = password;
        a.token = newToken();
        accounts.put(email, a);
        return a;
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(in.readNBytes(length), StandardCharsets.US_ASCII).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
            }
            Object reply;
            synchronized (this) {
                reply = request[1].endsWith("/cloud/apppwhandle.php") ? account(form)
                        : request[1].endsWith("/cloud/books.php") ? books(form) : null;
            }
            byte[] body = reply instanceof File ? Files.readAllBytes(((File) reply).toPath())
                    : (reply == null ? "Not found\n" : reply + "\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: "
                    + (reply instanceof File ? "application/epub+zip" : "text/plain") + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        } catch (IOException | RuntimeException e) {
            System.out.println("cloud server: " + e);
        }
    }

    /** apppwhandle.php has no action field: the fields present tell the calls apart. */
    private String account(Map<String, String> f) {
        if (f.containsKey("email2")) {                                          // log in
            Account a = accounts.get(f.get("email2"));
            if (a == null || a.password == null || !a.password.equals(f.get("password"))) return "Error: 104 Wrong e-mail or password";
            a.gcmRegId = f.get("gcmregid");
            return "{" + json("token") + ":" + json(a.token) + "," + json("fullname") + ":" + json(a.fullName) + "}";
        }
        String email = f.get("email");
        Account a = email == null ? null : accounts.get(email);
        if (f.containsKey("fullname")) {                                        // register
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return "Error: 103 Invalid e-mail address";
            if (a != null) return "Error: 101 User already registered";
            return "Success " + addAccount(email, f.get("fullname"), f.get("password")).token;
        }
        if (f.containsKey("lang")) {                                            // password reset, step 1
            if (a == null) return "Error: 105 Nonexistent e-mail address";
            a.code = String.format("%06d", random.nextInt(1000000));
            System.out.println("cloud server: confirmation code for " + email + ": " + a.code);
            return "Success";
        }
        if (f.containsKey("confirmation")) {                                    // password reset, step 2
            if (a == null) return "Error: 105 Nonexistent e-mail address";
            if (a.code == null || !a.code.equals(f.get("confirmation"))) return "Error: 102 Invalid confirmation code";
            a.code = null;
            a.password = f.get("password");
            a.token = newToken();
            return "Success " + a.token;
        }
        if (f.containsKey("token")) {                                           // app info
            if (a == null || !a.token.equals(f.get("token"))) return "Error: 201 Not logged in";
            a.appInfo = f.get("appname") + " " + f.get("appversion") + " " + f.get("osversion");
            if (f.containsKey("gcmregid")) a.gcmRegId = f.get("gcmregid");
            return "{" + json("token") + ":" + json(a.token) + "," + json("fullname") + ":" + json(a.fullName) + "}";
        }
        if (a != null && f.containsKey("gcmregid")) {                           // log out
            if (f.get("gcmregid") != null && f.get("gcmregid").equals(a.gcmRegId)) a.gcmRegId = null;
            return "Success";
        }
        return "Error: 103 Invalid e-mail address";
    }

    private Object books(Map<String, String> f) {
        Account a = accounts.get(String.valueOf(f.get("email")));
        if (a == null || !a.token.equals(f.get("token"))) return "Error: 201 Not logged in";
        String action = String.valueOf(f.get("action")), id = f.get("bookid");
        if (action.equals("idlistjson")) {
            List<String> page = new ArrayList<>();
            List<Map.Entry<String, File>> all = new ArrayList<>(books(a).entrySet());
            int offset = Integer.parseInt(f.get("offset")), limit = Integer.parseInt(f.get("limit"));
            for (Map.Entry<String, File> book : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
                File buyUrl = new File(book.getValue().getPath() + ".buyurl");
                Map<String, Object> position = a.positions.get(book.getKey());
                page.add("{" + json("bookid") + ":" + json(book.getKey()) + "," + json("modtime") + ":"
                        + json(modTime(book.getValue())) + "," + json("buyurl") + ":"
                        + json(buyUrl.exists() ? read(buyUrl).trim() : null) + "," + json("location") + ":"
                        + json(position == null ? "" : position.get("location")) + "," + json("deltime") + ":0}");
            }
            return "{" + json("books") + ":[" + String.join(",", page) + "]}";
        }
        if (action.equals("message")) {
            messages.add(a.email + " " + id + " " + f.get("code") + ": " + f.get("message"));
            System.out.println("cloud server: message from " + messages.get(messages.size() - 1));
            return "Ok";
        }
        if (id == null || id.isEmpty()) return "Error: 202 Invalid bookid";
        Map<String, Object> marks = a.marks.computeIfAbsent(id, k -> new LinkedHashMap<>());
        switch (action) {
            case "getbook":
                return books(a).containsKey(id) ? books(a).get(id) : "Error: 203 Nonexistent book";
            case "delbook":
                if (!books(a).containsKey(id)) return "Error: 203 Nonexistent book";
                a.deleted.add(id);
                return "Success";
            case "updatebookmark":
                Map<String, Object> position = new LinkedHashMap<>();
                position.put("location", f.get("location"));
                position.put("locid", f.get("locid"));
                position.put("tm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                a.positions.put(id, position);
                return "Success";
            case "getbookmark":
                if (!a.positions.containsKey(id)) return "Error: 203 No reading position for this book";
                Map<String, Object> bookmark = new LinkedHashMap<>(a.positions.get(id));
                bookmark.remove("location");
                bookmark.put("bookid", id);
                return "Bookmark " + json(bookmark);
            case "updatemark":
                for (Object mark : (List<?>) ((Map<?, ?>) new Json(f.get("marks")).value()).get("marks")) {
                    marks.put((String) ((Map<?, ?>) mark).get("markid"), mark);
                }
                return "Success";
            case "deletemark":
                marks.remove(f.get("markid"));
                return "Success";
            case "getmark":
                return "{" + json("marks") + ":" + json(new ArrayList<>(marks.values())) + "}";
            default:
                return "Error: 202 Unknown action " + action;
        }
    }

    /** The account's books (all when a is null): dc:identifier -> EPUB file, by file name. */
    public Map<String, File> books(Account a) {
        Map<String, File> books = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".epub"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            String id = dcIdentifier(file);
            if (id != null && (a == null || !a.deleted.contains(id))) books.put(id, file);
        }
        return books;
    }

    /** The EPUB's package document. */
    private static Document opf(ZipFile zip) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document container = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("META-INF/container.xml")));
        String opfPath = ((Element) container.getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path");
        return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(opfPath)));
    }

    /**
     * The EPUB's dcterms:modified as a DATETIME ("2020-01-01T00:00:00Z" gives "2020-01-01 00:00:00"),
     * or the zero date, which the app matches to a book without one.
     */
    static String modTime(File epub) {
        try (ZipFile zip = new ZipFile(epub)) {
            NodeList metas = opf(zip).getElementsByTagNameNS("*", "meta");
            for (int i = 0; i < metas.getLength(); i++) {
                String modified = metas.item(i).getTextContent().trim();
                if (((Element) metas.item(i)).getAttribute("property").equals("dcterms:modified") && modified.length() >= 19) {
                    return modified.substring(0, 10) + " " + modified.substring(11, 19);
                }
            }
        } catch (Exception e) {
            System.out.println("cloud server: no dcterms:modified in " + epub + ": " + e);
        }
        return "0000-00-00 00:00:00";
    }

    /** The dc:identifier named by the package's unique-identifier (or the only one), as the app reads it. */
    static String dcIdentifier(File epub) {
        try (ZipFile zip = new ZipFile(epub)) {
            Document opf = opf(zip);
            String unique = opf.getDocumentElement().getAttribute("unique-identifier");
            NodeList ids = opf.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "identifier");
            for (int i = 0; i < ids.getLength(); i++) {
                if (ids.getLength() == 1 || ((Element) ids.item(i)).getAttribute("id").equals(unique)) return ids.item(i).getTextContent();
            }
        } catch (Exception e) {
            System.out.println("cloud server: skipping " + epub + ": " + e);
        }
        return null;
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        while (token.length() < 32) token.append(Integer.toHexString(random.nextInt(16)));
        return token.toString();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes strings, numbers, booleans, null, lists and maps as JSON. */
    static String json(Object v) {
        if (v instanceof Map) {
            List<String> members = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) members.add(json(e.getKey()) + ":" + json(e.getValue()));
            return "{" + String.join(",", members) + "}";
        }
        if (v instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) v) items.add(json(item));
            return "[" + String.join(",", items) + "]";
        }
        if (!(v instanceof String)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Reads JSON into maps, lists, strings, numbers (kept as their text), booleans and null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                while (Character.isWhitespace(s.charAt(i))) i++;
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') list.add(value());
                    else {
                        String key = (String) value();
                        while (s.charAt(i++) != ':') { }
                        map.put(key, value());
                    }
                    while (Character.isWhitespace(s.charAt(i))) i++;
                } while (s.charAt(i++) == ',');
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') b.append(c);
                    else if ((c = s.charAt(i++)) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String literal = s.substring(start, i);
            return literal.equals("null") ? null : literal.equals("true") || literal.equals("false") ? (Object) Boolean.valueOf(literal)
                    : new Object() { public String toString() { return literal; } };
        }
    }
}

/*
 * Stand-in for the school library's server, which cannot be had here: a small working replacement
 * of the HTTP API that BorrowersApp calls (ApiService), for trying the app and for its tests. It
 * keeps everything in memory, seeded from seed.json beside this file, and does the real work:
 * accounts and bearer-token sessions, the enrolment master list and e-mailed one-time codes (the
 * mail stand-in prints each code and keeps the last one per address), catalogue paging and search,
 * availability, the reservation cart, reservations, loans and fines computed from their dates,
 * lost / damage reports, the forum's review queue and replies, e-book uploads and notifications.
 *
 * Start: mvn -B -ntp test-compile exec:java -Dexec.mainClass=librarystub.LibraryServer
 *            -Dexec.classpathScope=test            (listens on 127.0.0.1:8000; a port may be given)
 */
package librarystub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LibraryServer {

    static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final String base;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private Seed data;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> registrationCodes = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final List<Integer> verifiedMasterList = new ArrayList<>();
    private final Map<Integer, byte[]> pdfs = new HashMap<>();

    public static void main(String[] args) throws IOException {
        LibraryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Library stub server on " + server.base + "/api/ (seeded sign-in: maria.santos@campus.example / library123)");
    }

    public static LibraryServer start(int port) throws IOException {
        LibraryServer server = new LibraryServer(port);
        server.http.start();
        return server;
    }

    private LibraryServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        reset();
    }

    /** Back to the seed: every change since start is forgotten. */
    public synchronized void reset() {
        try (InputStream in = LibraryServer.class.getResourceAsStream("seed.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
        registrationCodes.clear();
        resetCodes.clear();
        mailbox.clear();
        verifiedMasterList.clear();
        pdfs.clear();
        for (EBook e : data.ebooks) pdfs.put(e.id, pdf(e.title));
    }

    /** The mail stand-in: the last code sent to this address, or null. */
    public synchronized String lastCodeSentTo(String email) { return mailbox.get(email); }

    /** Copies of the book on no loan and no active reservation. */
    public synchronized int availableCopies(String isbn) { return available(book(isbn)); }

    // ───────────────────────── routing ─────────────────────────

    private interface Route { Reply run(Request r) throws Exception; }

    private static final class Request {
        String method, path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String contentType;
        Borrower borrower;
        String[] params;
        JsonObject json() { return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        int id(int i) { return Integer.parseInt(params[i]); }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final List<Object[]> routes = List.of(
            route("POST", "/api/login", false, this::login),
            route("POST", "/api/register/send-otp", false, this::sendRegistrationOtp),
            route("POST", "/api/register/verify-otp", false, this::verifyRegistrationOtp),
            route("POST", "/api/register/create-account", false, this::createAccount),
            route("POST", "/api/password/send-code", false, this::sendResetCode),
            route("POST", "/api/password/reset", false, this::resetPassword),
            route("GET", "/api/books", true, this::books),
            route("GET", "/api/borrowing-policy", true, r -> ok(map("success", true, "MaximumBooks", data.policy.maximumBooks, "MaximumBorrowDays", data.policy.maximumBorrowDays))),
            route("GET", "/api/borrowed-books", true, this::borrowedBooks),
            route("GET", "/api/reservations/(\\d+)", true, this::reservations),
            route("GET", "/api/borrowing-history/(\\d+)", true, this::history),
            route("POST", "/api/reservations", true, this::reserve),
            route("POST", "/api/reservations/(\\d+)/cancel", true, this::cancelReservation),
            route("GET", "/api/cart", true, this::cart),
            route("POST", "/api/cart", true, this::addToCart),
            route("PUT", "/api/cart/(\\d+)", true, this::updateCart),
            route("DELETE", "/api/cart/(\\d+)", true, this::removeFromCart),
            route("GET", "/api/fines/(\\d+)", true, this::fines),
            route("GET", "/api/notifications/(\\d+)", true, this::notifications),
            route("POST", "/api/notifications/(\\d+)/read", true, this::markRead),
            route("POST", "/api/notifications/read-all", true, this::markAllRead),
            route("GET", "/api/incident-reports/(\\d+)", true, this::reports),
            route("POST", "/api/incident-reports", true, this::submitReport),
            route("GET", "/api/forum/posts", true, this::forumPosts),
            route("POST", "/api/forum/posts", true, this::submitPost),
            route("POST", "/api/forum/posts/(\\d+)/comments", true, this::submitComment),
            route("GET", "/api/ebooks", true, r -> ok(map("success", true, "ebooks", ebooks(e -> "Approved".equals(e.status))))),
            route("GET", "/api/ebooks/my-uploads", true, r -> ok(map("success", true, "uploads", ebooks(e -> e.uploaderId == r.borrower.id)))),
            route("POST", "/api/ebooks", true, this::uploadEBook),
            route("GET", "/files/ebooks/(\\d+)\\.pdf", false, this::ebookFile),
            route("GET", "/covers/([0-9X-]+)\\.png", false, this::cover));

    private static Object[] route(String method, String path, boolean auth, Route handler) {
        return new Object[] {method, Pattern.compile(path), auth, handler};
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = dispatch(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(reply.body); }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                r.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = exchange.getRequestBody()) { r.body = in.readAllBytes(); }

        boolean pathKnown = false;
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route[0].equals(r.method)) continue;
            if ((Boolean) route[2]) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Integer id = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
                if (id == null) return error(401, "Unauthenticated.");
                r.borrower = borrower(id);
            }
            r.params = new String[m.groupCount()];
            for (int i = 0; i < r.params.length; i++) r.params[i] = m.group(i + 1);
            return ((Route) route[3]).run(r);
        }
        return pathKnown ? error(405, "Method not allowed.") : error(404, "Not found.");
    }

    // ───────────────────────── accounts ─────────────────────────

    private Reply login(Request r) {
        JsonObject in = r.json();
        String user = str(in, "username"), password = str(in, "password");
        for (Borrower b : data.borrowers) {
            if ((b.email.equalsIgnoreCase(user) || b.uniqueId.equals(user)) && b.password.equals(password)) {
                String token = token();
                sessions.put(token, b.id);
                return ok(map("success", true, "message", "Login successful.", "token", token, "borrower", map(
                        "BorrowerID", b.id, "BorrowerRoleID", b.roleId, "UniqueID", b.uniqueId, "FirstName", b.firstName,
                        "LastName", b.lastName, "Email", b.email, "Program", b.program)));
            }
        }
        // The app shows the message of a refused sign-in from a 200 reply.
        return ok(map("success", false, "message", "Invalid username or password."));
    }

    private Reply sendRegistrationOtp(Request r) {
        String email = str(r.json(), "email");
        Enrolled enrolled = enrolled(email);
        if (enrolled == null) return error(404, "This e-mail is not on the school's enrolment list.");
        if (account(email) != null) return error(409, "This e-mail already has an account. Please sign in.");
        registrationCodes.put(enrolled.email, mail(enrolled.email, "registration"));
        verifiedMasterList.remove(Integer.valueOf(enrolled.id));
        return ok(map("success", true, "message", "A verification code was sent to " + enrolled.email + ".", "master_list_id", enrolled.id));
    }

    private Reply verifyRegistrationOtp(Request r) {
        JsonObject in = r.json();
        Enrolled enrolled = enrolledById(in.has("master_list_id") ? in.get("master_list_id").getAsInt() : 0);
        if (enrolled == null) return error(404, "Unknown enrolment record.");
        String code = registrationCodes.get(enrolled.email);
        if (code == null || !code.equals(str(in, "otp"))) return error(422, "Invalid or expired code.");
        registrationCodes.remove(enrolled.email);
        verifiedMasterList.add(enrolled.id);
        return ok(map("success", true, "message", "E-mail verified."));
    }

    private Reply createAccount(Request r) {
        JsonObject in = r.json();
        Enrolled enrolled = enrolledById(in.has("master_list_id") ? in.get("master_list_id").getAsInt() : 0);
        if (enrolled == null || !verifiedMasterList.contains(enrolled.id)) return error(403, "Please verify your e-mail first.");
        if (account(enrolled.email) != null) return error(409, "This e-mail already has an account. Please sign in.");
        String password = str(in, "password");
        if (password.length() < 8) return error(422, "The password must be at least 8 characters.");
        if (!password.equals(str(in, "password_confirmation"))) return error(422, "The password confirmation does not match.");
        Borrower b = new Borrower();
        b.id = data.borrowers.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        b.email = enrolled.email; b.password = password; b.firstName = enrolled.firstName; b.lastName = enrolled.lastName;
        b.uniqueId = enrolled.uniqueId; b.program = enrolled.program; b.roleId = enrolled.roleId;
        data.borrowers.add(b);
        verifiedMasterList.remove(Integer.valueOf(enrolled.id));
        notify(b.id, "Account", "Welcome", "Your library account is ready. Welcome, " + b.firstName + "!");
        return ok(map("success", true, "message", "Account created. You can now sign in."));
    }

    private Reply sendResetCode(Request r) {
        Borrower b = account(str(r.json(), "email"));
        if (b == null) return error(404, "No account uses this e-mail.");
        resetCodes.put(b.email, mail(b.email, "password reset"));
        return ok(map("success", true, "message", "A reset code was sent to " + b.email + "."));
    }

    private Reply resetPassword(Request r) {
        JsonObject in = r.json();
        Borrower b = account(str(in, "email"));
        String code = b == null ? null : resetCodes.get(b.email);
        if (code == null || !code.equals(str(in, "code"))) return error(422, "Invalid or expired code.");
        String password = str(in, "password");
        if (password.length() < 8) return error(422, "The password must be at least 8 characters.");
        b.password = password;
        resetCodes.remove(b.email);
        sessions.values().removeIf(id -> id == b.id);
        return ok(map("success", true, "message", "Password updated."));
    }

    private String mail(String email, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mailbox.put(email, code);
        System.out.println("[mail to " + email + "] Your " + purpose + " code is " + code);
        return code;
    }

    // ───────────────────────── catalogue ─────────────────────────

    private Reply books(Request r) {
        String search = r.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Book> found = new ArrayList<>();
        for (Book b : data.books) {
            if (search.isEmpty() || b.title.toLowerCase(Locale.ROOT).contains(search)
                    || b.author.toLowerCase(Locale.ROOT).contains(search) || b.isbn.toLowerCase(Locale.ROOT).contains(search)) {
                found.add(b);
            }
        }
        int lastPage = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, r.query.containsKey("page") ? Integer.parseInt(r.query.get("page")) : 1), lastPage);
        List<Object> rows = new ArrayList<>();
        for (Book b : found.subList(Math.min((page - 1) * PAGE_SIZE, found.size()), Math.min(page * PAGE_SIZE, found.size()))) {
            rows.add(bookJson(b));
        }
        return ok(map("success", true, "books", map("data", rows, "current_page", page, "last_page", lastPage)));
    }

    private Map<String, Object> bookJson(Book b) {
        int available = available(b);
        return map("BookID", b.id, "Title", b.title, "Author", b.author, "Description", b.description, "ISBN", b.isbn,
                "Publisher", b.publisher, "PublicationYear", b.year, "Edition", b.edition, "AccessionDate", b.accessionDate,
                "CallNumber", b.callNumber, "ShelfLocation", b.shelf, "DDC", b.ddc,
                "ddc", map("Category", b.category, "Subject", b.subject),
                "status", map("StatusName", available > 0 ? "Available" : "Unavailable"),
                "Copy", available, "CoverURL", b.cover ? base + "/covers/" + b.isbn + ".png" : null);
    }

    private int available(Book b) {
        int taken = 0;
        for (Loan l : data.loans) if (l.isbn.equals(b.isbn) && l.returned == null) taken++;
        for (Reservation res : data.reservations) if (res.isbn.equals(b.isbn) && res.isActive()) taken += res.quantity;
        return Math.max(0, b.copies - taken);
    }

    private Reply cover(Request r) throws IOException {
        Book b = book(r.params[0]);
        if (b == null || !b.cover) return error(404, "No cover.");
        // A plain placeholder: one solid colour a book.
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 90; y++) image.setRGB(x, y, (0x1D4ED8 + b.id * 0x0A0F00) & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ───────────────────────── loans and reservations ─────────────────────────

    private Reply borrowedBooks(Request r) {
        List<Object> rows = new ArrayList<>();
        for (Loan l : data.loans) if (l.borrowerId == r.borrower.id && l.returned == null) rows.add(loanJson(l));
        return ok(map("success", true, "borrowedBooks", rows));
    }

    private Reply history(Request r) {
        Reply denied = ownOnly(r, r.id(0));
        if (denied != null) return denied;
        List<Object> rows = new ArrayList<>();
        for (Loan l : data.loans) if (l.borrowerId == r.borrower.id && l.returned != null) rows.add(loanJson(l));
        return ok(rows);
    }

    private Map<String, Object> loanJson(Loan l) {
        boolean overdue = l.returned == null && today().isAfter(date(l.due));
        Reservation from = reservation(l.fromReservation);
        return map("TransactionID", l.id, "ISBN", l.isbn, "BorrowDate", day(l.borrowed), "DueDate", day(l.due),
                "ReturnDate", l.returned == null ? null : day(l.returned),
                "StatusText", l.returned != null ? "Returned" : overdue ? "Overdue" : "Borrowed",
                "book", bookRef(l.isbn), "reservation", from == null ? null : map("Status", from.status));
    }

    private Reply reservations(Request r) {
        Reply denied = ownOnly(r, r.id(0));
        if (denied != null) return denied;
        List<Object> rows = new ArrayList<>();
        for (Reservation res : data.reservations) {
            // A completed reservation has become a loan and is listed with the loans.
            if (res.borrowerId != r.borrower.id || "Completed".equals(res.status)) continue;
            rows.add(map("TransactionID", res.id, "ISBN", res.isbn, "BorrowDate", day(res.reservedOn),
                    "DueDate", date(res.pickup).plusDays(data.policy.maximumBorrowDays).toString(), "StatusText", res.status,
                    "Quantity", res.quantity, "ExtraInfo", "Pickup " + date(res.pickup) + " " + res.pickupTime,
                    "RejectionReason", res.rejectionReason, "book", bookRef(res.isbn)));
        }
        return ok(rows);
    }

    private Reply reserve(Request r) {
        JsonObject in = r.json();
        Book b = book(str(in, "ISBN"));
        if (b == null) return error(404, "Book not found.");
        int quantity = in.has("Quantity") ? in.get("Quantity").getAsInt() : 0;
        if (quantity < 1) return error(422, "The quantity must be at least 1.");
        LocalDate pickup;
        LocalTime time;
        try {
            pickup = LocalDate.parse(str(in, "PickupDate"));
            time = LocalTime.parse(str(in, "PickupTime"));
        } catch (Exception e) {
            return error(422, "Please give a pickup date (yyyy-MM-dd) and time (HH:mm).");
        }
        if (pickup.isBefore(today())) return error(422, "The pickup date cannot be in the past.");
        if (pickup.getDayOfWeek() == DayOfWeek.SUNDAY) return error(422, "The library is closed on Sundays. Please choose another pickup date.");
        if (time.getHour() == 12) {
            return error(422, "The library is closed for lunch break (12:00 PM - 1:00 PM). Please choose another pickup time.");
        }
        int available = available(b);
        if (quantity > available) return error(422, available == 0 ? "No copies of \"" + b.title + "\" are available." : "Only " + available + " copies of \"" + b.title + "\" are available.");
        int held = 0;
        for (Loan l : data.loans) if (l.borrowerId == r.borrower.id && l.returned == null) held++;
        for (Reservation res : data.reservations) if (res.borrowerId == r.borrower.id && res.isActive()) held += res.quantity;
        if (held + quantity > data.policy.maximumBooks) {
            return error(422, "You have reached your limit of " + data.policy.maximumBooks + " books on loan or reserved.");
        }
        CartRow cartRow = null;
        if (in.has("ReservationCartID") && !in.get("ReservationCartID").isJsonNull()) {
            cartRow = cartRow(in.get("ReservationCartID").getAsInt(), r.borrower.id);
            if (cartRow == null) return error(404, "That cart item was not found.");
        }
        Reservation res = new Reservation();
        res.id = nextTransactionId();
        res.borrowerId = r.borrower.id; res.isbn = b.isbn; res.quantity = quantity; res.status = "Reserve Pending";
        res.reservedOn = 0; res.pickup = (int) ChronoUnit.DAYS.between(today(), pickup); res.pickupTime = time.toString();
        data.reservations.add(res);
        if (cartRow != null) data.cart.remove(cartRow);
        notify(r.borrower.id, "Reservation", "", "Your reservation for \"" + b.title + "\" was received and awaits approval.");
        return ok(map("success", true, "message", "Reservation submitted.", "TransactionID", res.id));
    }

    private Reply cancelReservation(Request r) {
        Reservation res = reservation(r.id(0));
        if (res == null || res.borrowerId != r.borrower.id) return error(404, "Reservation not found.");
        if (!"Reserve Pending".equals(res.status)) return error(422, "Only pending reservations can be cancelled.");
        res.status = "Cancelled";
        return ok(map("success", true, "message", "Reservation cancelled."));
    }

    // ───────────────────────── cart ─────────────────────────

    private Reply cart(Request r) {
        List<Object> rows = new ArrayList<>();
        for (CartRow c : data.cart) {
            if (c.borrowerId == r.borrower.id) rows.add(map("ReservationCartID", c.id, "Quantity", c.quantity, "Book", bookJson(book(c.isbn))));
        }
        return ok(map("success", true, "items", rows));
    }

    private Reply addToCart(Request r) {
        JsonObject in = r.json();
        Book b = book(str(in, "ISBN"));
        if (b == null) return error(404, "Book not found.");
        for (CartRow c : data.cart) {
            if (c.borrowerId == r.borrower.id && c.isbn.equals(b.isbn)) return error(422, "\"" + b.title + "\" is already in your reservation cart.");
        }
        CartRow c = new CartRow();
        c.id = data.cart.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        c.borrowerId = r.borrower.id; c.isbn = b.isbn; c.quantity = Math.max(1, in.has("Quantity") ? in.get("Quantity").getAsInt() : 1);
        data.cart.add(c);
        return ok(map("success", true, "message", "\"" + b.title + "\" was added to your reservation cart."));
    }

    private Reply updateCart(Request r) {
        CartRow c = cartRow(r.id(0), r.borrower.id);
        if (c == null) return error(404, "That cart item was not found.");
        JsonObject in = r.json();
        int quantity = in.has("Quantity") ? in.get("Quantity").getAsInt() : 0;
        int available = available(book(c.isbn));
        if (quantity < 1) return error(422, "The quantity must be at least 1.");
        if (quantity > available) return error(422, "Only " + available + " copies are available.");
        c.quantity = quantity;
        return ok(map("success", true, "message", "Quantity updated."));
    }

    private Reply removeFromCart(Request r) {
        CartRow c = cartRow(r.id(0), r.borrower.id);
        if (c == null) return error(404, "That cart item was not found.");
        data.cart.remove(c);
        return ok(map("success", true, "message", "Removed from your cart."));
    }

    // ───────────────────────── fines ─────────────────────────

    private Reply fines(Request r) {
        Reply denied = ownOnly(r, r.id(0));
        if (denied != null) return denied;
        double outstanding = 0, paid = 0;
        List<Object> overdue = new ArrayList<>(), payments = new ArrayList<>();
        for (Loan l : data.loans) {
            if (l.borrowerId != r.borrower.id) continue;
            LocalDate end = l.returned == null ? today() : date(l.returned);
            long daysLate = Math.max(0, ChronoUnit.DAYS.between(date(l.due), end));
            double fine = daysLate * data.policy.finePerDay;
            if (l.returned == null) {
                if (daysLate == 0) continue;
                outstanding += fine;
                overdue.add(map("TransactionID", l.id, "book", bookRef(l.isbn), "DueDate", day(l.due), "DaysOverdue", daysLate, "FineAmount", fine));
            } else if (fine > 0) {
                if (l.finePaid) paid += fine; else outstanding += fine;
                payments.add(map("TransactionID", l.id, "book", bookRef(l.isbn), "DueDate", day(l.due), "ReturnDate", day(l.returned),
                        "FineAmount", fine, "AmountPaid", l.finePaid ? fine : 0.0, "PenaltyType", "Overdue", "WasOverdue", true, "IsPaid", l.finePaid));
            }
        }
        return ok(map("success", true, "totalOutstanding", outstanding, "totalPaid", paid, "overdueBooks", overdue, "paymentHistory", payments));
    }

    // ───────────────────────── notifications ─────────────────────────

    private Reply notifications(Request r) {
        Reply denied = ownOnly(r, r.id(0));
        if (denied != null) return denied;
        List<Object> rows = new ArrayList<>();
        for (int i = data.notifications.size() - 1; i >= 0; i--) {
            Notice n = data.notifications.get(i);
            if (n.borrowerId == r.borrower.id) {
                rows.add(map("NotificationID", n.id, "Type", n.type, "Title", n.title, "Message", n.message, "IsRead", n.read, "CreatedAt", createdAt(n.minutesAgo)));
            }
        }
        return ok(map("success", true, "notifications", rows));
    }

    private Reply markRead(Request r) {
        for (Notice n : data.notifications) {
            if (n.id == r.id(0) && n.borrowerId == r.borrower.id) {
                n.read = true;
                return ok(map("success", true, "message", "Marked as read."));
            }
        }
        return error(404, "Notification not found.");
    }

    private Reply markAllRead(Request r) {
        for (Notice n : data.notifications) if (n.borrowerId == r.borrower.id) n.read = true;
        return ok(map("success", true, "message", "All notifications marked as read."));
    }

    private void notify(int borrowerId, String type, String title, String message) {
        Notice n = new Notice();
        n.id = data.notifications.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        n.borrowerId = borrowerId; n.type = type; n.title = title; n.message = message;
        data.notifications.add(n);
    }

    // ───────────────────────── lost / damage reports ─────────────────────────

    private Reply reports(Request r) {
        Reply denied = ownOnly(r, r.id(0));
        if (denied != null) return denied;
        List<Object> rows = new ArrayList<>();
        for (Incident i : data.reports) {
            if (i.borrowerId != r.borrower.id) continue;
            Loan l = loan(i.transactionId);
            rows.add(map("IncidentID", i.id, "TransactionID", i.transactionId, "Type", i.type, "Description", i.description,
                    "DateReported", day(i.reported), "Status", i.status, "Remarks", i.remarks,
                    "DueDate", l == null ? null : day(l.due), "book", l == null ? null : bookRef(l.isbn)));
        }
        return ok(rows);
    }

    private Reply submitReport(Request r) {
        JsonObject in = r.json();
        int transactionId = in.has("TransactionID") ? in.get("TransactionID").getAsInt() : 0;
        Loan l = loan(transactionId);
        if (l == null || l.borrowerId != r.borrower.id || l.returned != null) return error(404, "This transaction is no longer active.");
        for (Incident i : data.reports) {
            if (i.transactionId == transactionId && "Pending".equals(i.status)) return error(422, "A report for this book is already pending.");
        }
        String type = str(in, "Type"), description = str(in, "Description").trim();
        if (!type.equals("Lost") && !type.equals("Damaged")) return error(422, "The type must be Lost or Damaged.");
        if (description.isEmpty()) return error(422, "Please describe what happened.");
        Incident i = new Incident();
        i.id = data.reports.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        i.borrowerId = r.borrower.id; i.transactionId = transactionId; i.type = type; i.description = description; i.status = "Pending";
        data.reports.add(i);
        notify(r.borrower.id, "IncidentReport", "", "Your " + type.toLowerCase(Locale.ROOT) + " report for \"" + book(l.isbn).title + "\" was received.");
        return new Reply(201, "application/json", gson.toJson(map("success", true, "message", "Report submitted.")).getBytes(StandardCharsets.UTF_8));
    }

    // ───────────────────────── forum ─────────────────────────

    private Reply forumPosts(Request r) {
        List<Object> rows = new ArrayList<>();
        for (int i = data.posts.size() - 1; i >= 0; i--) {
            Post p = data.posts.get(i);
            if (!"Approved".equals(p.status)) continue;
            List<Object> comments = new ArrayList<>();
            for (Comment c : p.comments) comments.add(commentJson(c));
            rows.add(map("ForumPostID", p.id, "Title", p.title, "Body", p.body, "ResourceUrl", p.resourceUrl,
                    "AuthorName", name(p.authorId), "CreatedAt", createdAt(p.minutesAgo), "Comments", comments));
        }
        return ok(map("success", true, "posts", rows));
    }

    private Map<String, Object> commentJson(Comment c) {
        return map("ForumCommentID", c.id, "Body", c.body, "AuthorName", name(c.authorId), "CreatedAt", createdAt(c.minutesAgo));
    }

    private Reply submitPost(Request r) {
        JsonObject in = r.json();
        String title = str(in, "Title").trim(), body = str(in, "Body").trim();
        if (title.isEmpty() || body.isEmpty()) return error(422, "The title and the message are required.");
        Post p = new Post();
        p.id = data.posts.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        p.title = title; p.body = body; p.authorId = r.borrower.id; p.status = "Pending";
        p.resourceUrl = in.has("ResourceUrl") && !in.get("ResourceUrl").isJsonNull() ? in.get("ResourceUrl").getAsString() : null;
        data.posts.add(p);
        return ok(map("success", true, "message", "Your post was submitted for librarian review."));
    }

    private Reply submitComment(Request r) {
        Post p = null;
        for (Post x : data.posts) if (x.id == r.id(0) && "Approved".equals(x.status)) p = x;
        if (p == null) return error(404, "Discussion not found.");
        String body = str(r.json(), "Body").trim();
        if (body.isEmpty()) return error(422, "The reply cannot be empty.");
        Comment c = new Comment();
        c.id = data.posts.stream().flatMap(x -> x.comments.stream()).mapToInt(x -> x.id).max().orElse(0) + 1;
        c.body = body; c.authorId = r.borrower.id;
        p.comments.add(c);
        if (p.authorId != r.borrower.id) {
            notify(p.authorId, "Forum", "", name(r.borrower.id) + " replied to your post \"" + p.title + "\".");
        }
        return ok(map("success", true, "message", "Reply posted.", "comment", commentJson(c)));
    }

    // ───────────────────────── e-books ─────────────────────────

    private List<Object> ebooks(java.util.function.Predicate<EBook> which) {
        List<Object> rows = new ArrayList<>();
        for (EBook e : data.ebooks) {
            if (which.test(e)) {
                rows.add(map("EBookID", e.id, "Title", e.title, "Author", e.author, "Description", e.description,
                        "PDFUrl", base + "/files/ebooks/" + e.id + ".pdf", "Status", e.status, "AccessLevel", e.accessLevel,
                        "AllowDownload", e.allowDownload, "UploadedDate", day(e.uploaded)));
            }
        }
        return rows;
    }

    private Reply uploadEBook(Request r) {
        Map<String, byte[]> parts = multipart(r);
        if (parts == null) return error(400, "Expected a multipart form.");
        String title = text(parts.get("Title")), author = text(parts.get("Author"));
        byte[] pdf = parts.get("PDF");
        if (title.isEmpty() || author.isEmpty()) return error(422, "The title and the author are required.");
        if (pdf == null || pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            return error(422, "Please attach a PDF file.");
        }
        EBook e = new EBook();
        e.id = data.ebooks.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        e.title = title; e.author = author; e.description = text(parts.get("Description"));
        e.status = "Pending"; e.accessLevel = "Students"; e.uploaderId = r.borrower.id;
        data.ebooks.add(e);
        pdfs.put(e.id, pdf);
        return new Reply(201, "application/json", gson.toJson(map("success", true, "message", "E-book submitted for review.")).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ebookFile(Request r) {
        byte[] pdf = pdfs.get(r.id(0));
        return pdf == null ? error(404, "File not found.") : new Reply(200, "application/pdf", pdf);
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(Request r) {
        if (r.contentType == null || !r.contentType.startsWith("multipart/form-data")) return null;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) return null;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(r.body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > r.body.length || (r.body[start] == '-' && r.body[start + 1] == '-')) break;
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(r.body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(r.body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(r.body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A one-page PDF with the title on it, for the seeded e-books. */
    private static byte[] pdf(String title) {
        String text = title.replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ───────────────────────── helpers ─────────────────────────

    private Reply ownOnly(Request r, int borrowerId) {
        return borrowerId == r.borrower.id ? null : error(403, "You can only see your own records.");
    }

    private Reply ok(Object body) {
        return new Reply(200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        return new Reply(status, "application/json", gson.toJson(map("success", false, "message", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8).trim();
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Seed dates are whole days from today (negative: past). */
    private static LocalDate date(int offset) { return today().plusDays(offset); }
    private static String day(int offset) { return date(offset).toString(); }
    private static LocalDate today() { return LocalDate.now(); }

    private static String createdAt(int minutesAgo) {
        return OffsetDateTime.now().minusMinutes(minutesAgo).format(CREATED_AT);
    }

    private int nextTransactionId() {
        int max = 0;
        for (Loan l : data.loans) max = Math.max(max, l.id);
        for (Reservation res : data.reservations) max = Math.max(max, res.id);
        return max + 1;
    }

    private Map<String, Object> bookRef(String isbn) {
        Book b = book(isbn);
        return map("ISBN", b.isbn, "Title", b.title, "Author", b.author);
    }

    private Book book(String isbn) {
        for (Book b : data.books) if (b.isbn.equalsIgnoreCase(isbn)) return b;
        return null;
    }

    private Borrower borrower(int id) {
        for (Borrower b : data.borrowers) if (b.id == id) return b;
        return null;
    }

    private String name(int borrowerId) {
        Borrower b = borrower(borrowerId);
        return b == null ? "Library" : b.firstName + " " + b.lastName;
    }

    private Borrower account(String email) {
        for (Borrower b : data.borrowers) if (b.email.equalsIgnoreCase(email.trim())) return b;
        return null;
    }

    private Enrolled enrolled(String email) {
        for (Enrolled e : data.masterList) if (e.email.equalsIgnoreCase(email.trim())) return e;
        return null;
    }

    private Enrolled enrolledById(int id) {
        for (Enrolled e : data.masterList) if (e.id == id) return e;
        return null;
    }

    private Loan loan(int id) {
        for (Loan l : data.loans) if (l.id == id) return l;
        return null;
    }

    private Reservation reservation(Integer id) {
        if (id == null) return null;
        for (Reservation res : data.reservations) if (res.id == id) return res;
        return null;
    }

    private CartRow cartRow(int id, int borrowerId) {
        for (CartRow c : data.cart) if (c.id == id && c.borrowerId == borrowerId) return c;
        return null;
    }

    // ───────────────────────── the data (seed.json) ─────────────────────────

    static final class Seed {
        Policy policy;
        List<Enrolled> masterList;
        List<Borrower> borrowers;
        List<Book> books;
        List<Loan> loans;
        List<Reservation> reservations;
        List<CartRow> cart = new ArrayList<>();
        List<Incident> reports;
        List<Post> posts;
        List<EBook> ebooks;
        List<Notice> notifications;
    }

    static final class Policy { int maximumBooks, maximumBorrowDays; double finePerDay; }

    static final class Enrolled { int id, roleId; String email, firstName, lastName, uniqueId, program; }

    static final class Borrower { int id, roleId; String email, password, firstName, lastName, uniqueId, program; }

    static final class Book {
        int id, copies;
        boolean cover;
        String isbn, title, author, description, publisher, year, edition, accessionDate, callNumber, shelf, ddc, category, subject;
    }

    static final class Loan { int id, borrowerId, borrowed, due; Integer returned, fromReservation; boolean finePaid; String isbn; }

    static final class Reservation {
        int id, borrowerId, quantity, reservedOn, pickup;
        String isbn, status, pickupTime, rejectionReason;
        boolean isActive() { return "Reserve Pending".equals(status) || "Reserved".equals(status); }
    }

    static final class CartRow { int id, borrowerId, quantity; String isbn; }

    static final class Incident { int id, borrowerId, transactionId, reported; String type, description, status, remarks; }

    static final class Post { int id, authorId, minutesAgo; String title, body, resourceUrl, status; List<Comment> comments = new ArrayList<>(); }

    static final class Comment { int id, authorId, minutesAgo; String body; }

    static final class EBook { int id, uploaderId, uploaded; boolean allowDownload; String title, author, description, status, accessLevel; }

    static final class Notice { int id, borrowerId, minutesAgo; boolean read; String type, title, message; }
}

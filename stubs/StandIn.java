/*
 * StandIn: a local test stand-in for the two outside servers the console talks to,
 *   - the vendor's account service (/ralvevio/secure/StartSession.php, TerminateSession.php, ResetToken.php), and
 *   - the vendor's eBay API relay (/gateway/secure/AcceptRequest.php).
 * It is not the real service: it serves a small in-memory market read from a data file
 * (format: see the comment at the top of stubs/market.xml) over HTTPS with its own self-signed certificate.
 *
 *   java stubs/StandIn.java [--port 8443] [--user demo] [--password demo] [--data stubs/market.xml]
 *                           [--keystore stubs/standin.p12]
 *
 * The keystore is created with keytool when missing; clients trust it with
 *   -Djavax.net.ssl.trustStore=stubs/standin.p12 -Djavax.net.ssl.trustStorePassword=standin
 * JDK only. Times are yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs an HTTPS server on the loopback address with two request paths. Form-encoded session calls
 * go under /ralvevio/secure/, and XML API calls are posted to /gateway/secure/AcceptRequest.php,
 * where the X-EBAY-API-CALL-NAME header picks the call. At startup it reads a seller, listings,
 * buyers, transactions and orders from an XML data file into in-memory maps, and resolves relative
 * times such as -2d against the start instant. The handlers share those maps and the session sets
 * across a cached thread pool, so each call runs while holding the lock on this instance.
 * FetchToken only issues an HMAC-signed token for a context that ResetToken created, and every
 * other API call must carry a valid token; request problems come back as an Errors reply with HTTP
 * status 200.
 */
public class StandIn {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String NS = "urn:ebay:apis:eBLBaseComponents";
    static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- market state

    record Address(String name, String street1, String street2, String city, String state, String postalCode,
                   String country, String countryName, String phone) {
        static Address of(Element e) {
            return new Address(e.getAttribute("name"), e.getAttribute("street1"), e.getAttribute("street2"),
                    e.getAttribute("city"), e.getAttribute("state"), e.getAttribute("postalCode"),
                    e.getAttribute("country"), e.getAttribute("countryName"), e.getAttribute("phone"));
        }
    }

    record Seller(String id, String email, String site, Address address) {}

    record Listing(String id, String title, String type, BigDecimal price, String currency, Instant start,
                   int quantity, Map<String, String> attributes) {}

    record Buyer(String id, String email, int feedback, Address address) {}

    static final class Txn {
        String id, record, service, currency;
        Buyer buyer;
        Listing listing;
        int quantity;
        BigDecimal price, shipCost, shipAdditional;
        Instant created, modified, paid, shipped;
        Order order;
    }

    static final class Order {
        String id, record, service;
        BigDecimal shipCost, shipAdditional;
        Instant created;
        final List<Txn> txns = new ArrayList<>();

        boolean paid() { return txns.stream().allMatch(t -> t.paid != null); }
        Instant modified() { return txns.stream().map(t -> t.modified).max(Comparator.naturalOrder()).orElse(created); }
    }

    final Instant started = Instant.now();
    Seller seller;
    final Map<String, Listing> listings = new LinkedHashMap<>();
    final Map<String, Buyer> buyers = new LinkedHashMap<>();
    final Map<String, Txn> txns = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();

    // account service state
    final String user, password;
    final Set<String> sessions = new HashSet<>();
    final Set<String> signInContexts = new HashSet<>();
    final byte[] tokenKey;

    StandIn(String user, String password, Path data) throws Exception {
        this.user = user;
        this.password = password;
        // Tokens are signed with a key derived from the account, so a token stored by the program
        // stays valid when the stand-in restarts; anything else is rejected.
        this.tokenKey = MessageDigest.getInstance("SHA-256")
                .digest(("standin:" + user + ":" + password).getBytes(StandardCharsets.UTF_8));
        load(data);
    }

    void load(Path file) throws Exception {
        Element root = parse(Files.newInputStream(file)).getDocumentElement();
        Element s = elements(root, "seller").get(0);
        seller = new Seller(s.getAttribute("id"), s.getAttribute("email"), s.getAttribute("site"), Address.of(s));
        for (Element e : elements(root, "listing")) {
            Map<String, String> attrs = new LinkedHashMap<>();
            for (Element a : elements(e, "attribute")) attrs.put(a.getAttribute("id"), a.getTextContent().trim());
            listings.put(e.getAttribute("id"), new Listing(e.getAttribute("id"), e.getAttribute("title"),
                    e.getAttribute("type"), money(e.getAttribute("price")), e.getAttribute("currency"),
                    time(e.getAttribute("start")), Integer.parseInt(attr(e, "quantity", "1")), attrs));
        }
        for (Element e : elements(root, "buyer"))
            buyers.put(e.getAttribute("id"), new Buyer(e.getAttribute("id"), e.getAttribute("email"),
                    Integer.parseInt(attr(e, "feedback", "0")), Address.of(e)));
        for (Element e : elements(root, "transaction")) {
            Txn t = new Txn();
            t.id = e.getAttribute("id");
            t.record = e.getAttribute("record");
            t.buyer = known(buyers, e.getAttribute("buyer"), "buyer");
            t.listing = known(listings, e.getAttribute("item"), "listing");
            t.quantity = Integer.parseInt(attr(e, "quantity", "1"));
            t.price = e.hasAttribute("price") ? money(e.getAttribute("price")) : t.listing.price();
            t.currency = attr(e, "currency", t.listing.currency());
            t.service = attr(e, "service", "Standard");
            t.shipCost = money(attr(e, "shipCost", "0"));
            t.shipAdditional = money(attr(e, "shipAdditional", "0"));
            t.created = time(e.getAttribute("created"));
            t.paid = time(e.getAttribute("paid"));
            t.shipped = time(e.getAttribute("shipped"));
            t.modified = e.hasAttribute("modified") ? time(e.getAttribute("modified"))
                    : latest(t.created, t.paid, t.shipped);
            txns.put(t.id, t);
        }
        for (Element e : elements(root, "order")) {
            Order o = new Order();
            o.id = e.getAttribute("id");
            o.record = e.getAttribute("record");
            for (String id : e.getAttribute("transactions").trim().split("\\s+")) {
                Txn t = known(txns, id, "transaction");
                t.order = o;
                o.txns.add(t);
            }
            Txn first = o.txns.get(0);
            o.created = e.hasAttribute("created") ? time(e.getAttribute("created"))
                    : o.txns.stream().map(t -> t.created).max(Comparator.naturalOrder()).get();
            o.service = attr(e, "service", first.service);
            o.shipCost = e.hasAttribute("shipCost") ? money(e.getAttribute("shipCost")) : first.shipCost;
            o.shipAdditional = e.hasAttribute("shipAdditional") ? money(e.getAttribute("shipAdditional")) : first.shipAdditional;
            orders.put(o.id, o);
        }
    }

    static <T> T known(Map<String, T> map, String id, String what) {
        T value = map.get(id);
        if (value == null) throw new IllegalArgumentException("market data: unknown " + what + " '" + id + "'");
        return value;
    }

    static Instant latest(Instant... times) {
        return Arrays.stream(times).filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null);
    }

    /** Absolute time, "now", or a time relative to the start such as -2d, -3h, -1d6h, -45m. */
    Instant time(String text) {
        if (text == null || text.isBlank()) return null;
        text = text.trim();
        if (text.equals("now")) return started;
        if (text.matches("[+-](\\d+[dhms])+")) {
            Duration d = Duration.ZERO;
            Matcher m = Pattern.compile("(\\d+)([dhms])").matcher(text);
            while (m.find()) {
                long n = Long.parseLong(m.group(1));
                d = d.plus(switch (m.group(2)) {
                    case "d" -> Duration.ofDays(n);
                    case "h" -> Duration.ofHours(n);
                    case "m" -> Duration.ofMinutes(n);
                    default -> Duration.ofSeconds(n);
                });
            }
            return text.startsWith("-") ? started.minus(d) : started.plus(d);
        }
        return Instant.parse(text);
    }

    static BigDecimal money(String text) { return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP); }

    static String attr(Element e, String name, String fallback) {
        return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
    }

    // ---------------------------------------------------------------- account service

    /** Form body k=v&k=v, values URL-encoded; reply k=v&k=v. */
    String account(String call, Map<String, String> form) {
        boolean ok = user.equals(form.get("user")) && password.equals(form.get("password"));
        switch (call) {
            case "StartSession.php":
                if (!ok) return "success=false&message=Unknown user or wrong password";
                String session = "S" + hex(16);
                sessions.add(session);
                return "success=true&context=" + session;
            case "TerminateSession.php":
                return "success=" + sessions.remove(form.get("session"));
            case "ResetToken.php":
                if (!ok) return "success=false&message=Unknown user or wrong password";
                String context = "C" + hex(16);
                signInContexts.add(context);
                return "success=true&context=" + context;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- eBay relay

    /** A request problem reported as an eBay Errors reply. */
    static final class Failure extends RuntimeException {
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    String relay(String verb, Document req) {
        String name = verb == null ? "Unknown" : verb;
        try {
            if (verb == null) throw new Failure("2", "The API call name is missing (header X-EBAY-API-CALL-NAME).");
            if (req == null) throw new Failure("5", "XML Parse error: the request body is not well-formed XML.");
            if (!verb.equals("FetchToken") && !validToken(text(req, "eBayAuthToken")))
                throw new Failure("931", "Auth token is invalid. Validation of the authentication token in API request failed.");
            Xml x = start(verb);
            switch (verb) {
                case "FetchToken" -> fetchToken(x, req);
                case "GetUser" -> getUser(x);
                case "GetSellerEvents" -> getSellerEvents(x, req);
                case "GetSellerList" -> getSellerList(x, req);
                case "GetSellerTransactions" -> getSellerTransactions(x, req);
                case "GetOrders" -> getOrders(x, req);
                case "GetItem" -> getItem(x, req);
                case "CompleteSale" -> completeSale(req);
                default -> throw new Failure("2", "Unsupported API call: " + verb + ".");
            }
            return x.done();
        } catch (Failure f) {
            Xml x = new Xml().open(name + "Response", "xmlns", NS).el("Timestamp", TIME.format(Instant.now())).el("Ack", "Failure");
            x.open("Errors").el("ShortMessage", f.getMessage()).el("LongMessage", f.getMessage())
                    .el("ErrorCode", f.code).el("SeverityCode", "Error").el("ErrorClassification", "RequestError").end();
            return x.el("Version", "967").el("Build", "StandIn").done();
        }
    }

    Xml start(String verb) {
        return new Xml().open(verb + "Response", "xmlns", NS).el("Timestamp", TIME.format(Instant.now()))
                .el("Ack", "Success").el("Version", "967").el("Build", "StandIn");
    }

    String newToken() throws Exception {
        String nonce = hex(24);
        return "SI." + nonce + "." + sign(nonce);
    }

    boolean validToken(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            return parts.length == 3 && parts[0].equals("SI") && MessageDigest.isEqual(
                    sign(parts[1]).getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    String sign(String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(nonce.getBytes(StandardCharsets.US_ASCII)));
    }

    void fetchToken(Xml x, Document req) {
        String context = text(req, "SessionID");
        if (context == null || !signInContexts.contains(context))
            throw new Failure("21916017", "The SessionID is unknown or has not been issued by ResetToken.");
        try {
            x.el("eBayAuthToken", newToken());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        x.el("HardExpirationTime", TIME.format(Instant.now().plus(Duration.ofDays(540))));
    }

    void getUser(Xml x) {
        Address a = seller.address();
        x.open("User").el("UserID", seller.id()).el("Email", seller.email()).el("Site", seller.site())
                .el("Status", "Confirmed").el("FeedbackScore", "250").el("eBayGoodStanding", "true");
        x.open("RegistrationAddress").el("Street", a.street1());
        address(x, a);
        x.end().open("SellerInfo").open("SellerPaymentAddress");
        address(x, a);
        x.end().el("SellerLevel", "None").end().end();
    }

    /** Listings started or sold (transaction modified) in ModTimeFrom..ModTimeTo. */
    void getSellerEvents(Xml x, Document req) {
        Predicate<Instant> in = window(req, "ModTimeFrom", "ModTimeTo");
        x.el("TimeTo", TIME.format(Instant.now())).open("ItemArray");
        for (Listing l : listings.values())
            if (in.test(l.start()) || txns.values().stream().anyMatch(t -> t.listing == l && in.test(t.modified)))
                item(x, l, false);
        x.end();
    }

    /** Listings started in StartTimeFrom..StartTimeTo, paged. The code pages on HasMoreTransactions. */
    void getSellerList(Xml x, Document req) {
        Predicate<Instant> in = window(req, "StartTimeFrom", "StartTimeTo");
        Page<Listing> page = new Page<>(listings.values().stream().filter(l -> in.test(l.start())).toList(), req);
        x.el("HasMoreItems", page.more).el("HasMoreTransactions", page.more)
                .el("ItemsPerPage", page.size).el("PageNumber", page.number).el("ReturnedItemCountActual", page.items.size());
        page.result(x).open("ItemArray");
        for (Listing l : page.items) item(x, l, false);
        x.end();
    }

    /** Transactions modified in ModTimeFrom..ModTimeTo, oldest first, paged. */
    void getSellerTransactions(Xml x, Document req) {
        Predicate<Instant> in = window(req, "ModTimeFrom", "ModTimeTo");
        List<Txn> found = txns.values().stream().filter(t -> in.test(t.modified))
                .sorted(Comparator.comparing((Txn t) -> t.modified).thenComparing(t -> t.record)).toList();
        Page<Txn> page = new Page<>(found, req);
        x.el("HasMoreTransactions", page.more).el("TransactionsPerPage", page.size).el("PageNumber", page.number)
                .el("ReturnedTransactionCountActual", page.items.size());
        page.result(x);
        x.open("Seller").el("UserID", seller.id()).el("Email", seller.email()).end();
        x.open("TransactionArray");
        for (Txn t : page.items) transaction(x, t);
        x.end();
    }

    /** Orders created in CreateTimeFrom..CreateTimeTo; OrderStatus Active = unpaid, Completed = paid, else all. */
    void getOrders(Xml x, Document req) {
        Predicate<Instant> in = window(req, "CreateTimeFrom", "CreateTimeTo");
        String status = Objects.requireNonNullElse(text(req, "OrderStatus"), "All");
        List<Order> found = orders.values().stream().filter(o -> in.test(o.created))
                .filter(o -> status.equals("Active") ? !o.paid() : !status.equals("Completed") || o.paid()).toList();
        // Pagination in the request is ignored here, and every matching order is returned as page
        // 1 of 1, whereas eBay's GetOrders pages its results by EntriesPerPage and PageNumber.
        x.el("HasMoreOrders", "false").el("OrdersPerPage", found.size()).el("PageNumber", "1")
                .el("ReturnedOrderCountActual", found.size());
        x.open("PaginationResult").el("TotalNumberOfPages", 1).el("TotalNumberOfEntries", found.size()).end();
        x.open("OrderArray");
        for (Order o : found) order(x, o);
        x.end();
    }

    void getItem(Xml x, Document req) {
        String id = text(req, "ItemID");
        Listing l = listings.get(id);
        if (l == null) throw new Failure("17", "Item " + id + " is invalid, not activated, or no longer in our database.");
        item(x, l, true);
    }

    /** ItemID+TransactionID, or OrderID: Shipped true sets ShippedTime, false clears it; modified = now. */
    void completeSale(Document req) {
        List<Txn> targets;
        String orderId = text(req, "OrderID");
        if (orderId != null) {
            Order o = orders.get(orderId);
            if (o == null) throw new Failure("21916245", "Order " + orderId + " is invalid or not found.");
            targets = o.txns;
        } else {
            String itemId = text(req, "ItemID"), txnId = text(req, "TransactionID");
            Txn t = txns.get(txnId);
            if (t == null || !t.listing.id().equals(itemId))
                throw new Failure("20822", "Invalid ItemID or TransactionID (" + itemId + ", " + txnId + ").");
            targets = List.of(t);
        }
        String shipped = text(req, "Shipped");
        Instant now = Instant.now();
        for (Txn t : targets) {
            if ("true".equalsIgnoreCase(shipped)) t.shipped = now;
            else if ("false".equalsIgnoreCase(shipped)) t.shipped = null;
            // Only the Shipped flag and the modified time change here; other CompleteSale inputs
            // such as Paid or feedback are ignored, whereas eBay's call also acts on them.
            t.modified = now;
        }
    }

    // ---------------------------------------------------------------- response pieces

    void item(Xml x, Listing l, boolean detail) {
        long sold = txns.values().stream().filter(t -> t.listing == l).mapToLong(t -> t.quantity).sum();
        x.open("Item").el("ItemID", l.id()).el("Title", l.title()).el("ListingType", l.type())
                .el("Currency", l.currency()).el("Quantity", l.quantity()).el("Site", seller.site());
        x.open("ListingDetails").el("StartTime", TIME.format(l.start())).end();
        x.open("SellingStatus").el("CurrentPrice", l.price(), "currencyID", l.currency()).el("QuantitySold", sold).end();
        if (detail) {
            x.open("Seller").el("UserID", seller.id()).end();
            x.open("AttributeSetArray").open("AttributeSet", "attributeSetID", "1");
            for (Map.Entry<String, String> a : l.attributes().entrySet())
                x.open("Attribute", "attributeID", a.getKey()).open("Value").el("ValueLiteral", a.getValue()).end().end();
            x.end().end();
            x.open("ItemSpecifics");
            for (Map.Entry<String, String> a : l.attributes().entrySet())
                x.open("NameValueList").el("Name", a.getKey()).el("Value", a.getValue()).end();
            x.end();
        }
        x.end();
    }

    void transaction(Xml x, Txn t) {
        Buyer b = t.buyer;
        BigDecimal shipping = t.shipCost.add(t.shipAdditional.multiply(BigDecimal.valueOf(t.quantity - 1)));
        BigDecimal total = t.price.multiply(BigDecimal.valueOf(t.quantity)).add(shipping);
        x.open("Transaction").el("TransactionID", t.id).el("CreatedDate", TIME.format(t.created))
                .el("Platform", "eBay").el("TransactionSiteID", seller.site()).el("QuantityPurchased", t.quantity);
        x.open("Buyer").el("UserID", b.id()).el("Email", b.email()).el("eBayGoodStanding", "true")
                .el("FeedbackScore", b.feedback()).el("FeedbackRatingStar", b.feedback() >= 10 ? "Yellow" : "None")
                .el("IDVerified", "false").el("PositiveFeedbackPercent", "100.0").el("Site", site(b.address().country()))
                .el("Status", "Confirmed").open("BuyerInfo").open("ShippingAddress");
        address(x, b.address());
        x.end().end().end();
        x.open("Item").el("ItemID", t.listing.id()).el("Title", t.listing.title()).el("ListingType", t.listing.type())
                .open("SellingStatus").el("CurrentPrice", t.listing.price(), "currencyID", t.listing.currency()).end().end();
        x.el("TransactionPrice", t.price, "currencyID", t.currency)
                .el("AmountPaid", t.paid == null ? BigDecimal.ZERO.setScale(2) : total, "currencyID", t.currency);
        shippingDetails(x, t.record, t.currency);
        x.open("ShippingServiceSelected").el("ShippingService", t.service)
                .el("ShippingServiceCost", t.shipCost, "currencyID", t.currency)
                .el("ShippingServiceAdditionalCost", t.shipAdditional, "currencyID", t.currency)
                .el("ShippingSurcharge", "0.00", "currencyID", t.currency).end();
        // eBayPaymentStatus is always NoPaymentFailure and PaymentMethodUsed is always PayPal
        // here, for paid and unpaid transactions alike, whereas eBay reports the real payment
        // state and method.
        x.open("Status").el("eBayPaymentStatus", "NoPaymentFailure")
                .el("CheckoutStatus", t.paid != null ? "CheckoutComplete" : "CheckoutIncomplete")
                .el("CompleteStatus", t.paid != null ? "Complete" : "Incomplete")
                .el("LastTimeModified", TIME.format(t.modified)).el("PaymentMethodUsed", "PayPal").end();
        if (t.paid != null) x.el("PaidTime", TIME.format(t.paid));
        if (t.shipped != null) x.el("ShippedTime", TIME.format(t.shipped));
        if (t.order != null) x.open("ContainingOrder").el("OrderID", t.order.id).end();
        x.end();
    }

    void order(Xml x, Order o) {
        Txn first = o.txns.get(0);
        String ccy = first.currency;
        int qty = o.txns.stream().mapToInt(t -> t.quantity).sum();
        BigDecimal subtotal = o.txns.stream().map(t -> t.price.multiply(BigDecimal.valueOf(t.quantity)))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal shipping = o.shipCost.add(o.shipAdditional.multiply(BigDecimal.valueOf(qty - 1)));
        Instant paid = o.paid() ? latest(o.txns.stream().map(t -> t.paid).toArray(Instant[]::new)) : null;
        boolean shipped = o.txns.stream().allMatch(t -> t.shipped != null);
        x.open("Order").el("OrderID", o.id).el("OrderStatus", o.paid() ? "Completed" : "Active")
                .el("CreatedTime", TIME.format(o.created)).el("BuyerUserID", first.buyer.id())
                .el("SellerUserID", seller.id()).el("SellerEmail", seller.email());
        x.open("CheckoutStatus").el("eBayPaymentStatus", "NoPaymentFailure")
                .el("Status", o.paid() ? "Complete" : "Incomplete")
                .el("LastModifiedTime", TIME.format(o.modified())).el("PaymentMethod", "PayPal").end();
        x.open("ShippingAddress");
        address(x, first.buyer.address());
        x.end();
        shippingDetails(x, o.record, ccy);
        x.open("ShippingServiceSelected").el("ShippingService", o.service)
                .el("ShippingServiceCost", o.shipCost, "currencyID", ccy)
                .el("ShippingServiceAdditionalCost", o.shipAdditional, "currencyID", ccy).end();
        x.el("Subtotal", subtotal, "currencyID", ccy).el("Total", subtotal.add(shipping), "currencyID", ccy)
                .el("AmountPaid", paid == null ? BigDecimal.ZERO.setScale(2) : subtotal.add(shipping), "currencyID", ccy);
        if (paid != null) x.el("PaidTime", TIME.format(paid));
        if (shipped) x.el("ShippedTime", TIME.format(latest(o.txns.stream().map(t -> t.shipped).toArray(Instant[]::new))));
        x.open("TransactionArray");
        for (Txn t : o.txns) transaction(x, t);
        x.end().end();
    }

    static void shippingDetails(Xml x, String record, String ccy) {
        // Insurance, cash-on-delivery cost and sales tax are always zero here, so totals include
        // only price and shipping, whereas eBay reports the charges that actually apply.
        x.open("ShippingDetails").el("SellingManagerSalesRecordNumber", record)
                .el("InsuranceFee", "0.00", "currencyID", ccy).el("CODCost", "0.00", "currencyID", ccy)
                .open("SalesTax").el("SalesTaxPercent", "0.0").el("SalesTaxAmount", "0.00", "currencyID", ccy).end().end();
    }

    static void address(Xml x, Address a) {
        x.el("Name", a.name()).el("Street1", a.street1()).el("Street2", a.street2()).el("CityName", a.city())
                .el("StateOrProvince", a.state()).el("PostalCode", a.postalCode()).el("Country", a.country())
                .el("CountryName", a.countryName()).el("Phone", a.phone());
    }

    static String site(String country) { return country.equals("GB") ? "UK" : country; }

    /** From..To inclusive; a missing bound is open, an unreadable one is an error. */
    Predicate<Instant> window(Document req, String fromTag, String toTag) {
        Instant from = requestTime(req, fromTag), to = requestTime(req, toTag);
        return t -> t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to));
    }

    static Instant requestTime(Document req, String tag) {
        String text = text(req, tag);
        if (text == null) return null;
        try {
            return Instant.from(TIME.parse(text));
        } catch (Exception e) {
            throw new Failure("37", "Input data for tag <" + tag + "> is invalid or missing: '" + text + "'.");
        }
    }

    /** One page of a list, from Pagination/EntriesPerPage (default 100, at most 200) and PageNumber. */
    static final class Page<T> {
        final int number, size, total, pages;
        final boolean more;
        final List<T> items;

        Page(List<T> all, Document req) {
            number = Math.max(1, number(req, "PageNumber", 1));
            size = Math.min(200, Math.max(1, number(req, "EntriesPerPage", 100)));
            total = all.size();
            pages = (total + size - 1) / size;
            int from = Math.min(total, (number - 1) * size);
            items = all.subList(from, Math.min(total, from + size));
            more = number < pages;
        }

        Xml result(Xml x) {
            return x.open("PaginationResult").el("TotalNumberOfPages", pages).el("TotalNumberOfEntries", total).end();
        }

        static int number(Document req, String tag, int fallback) {
            String text = text(req, tag);
            try {
                return text == null ? fallback : Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new Failure("37", "Input data for tag <" + tag + "> is invalid: '" + text + "'.");
            }
        }
    }

    /** Small XML writer: indented elements, escaped text and attributes. */
    static final class Xml {
        private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        private final Deque<String> open = new ArrayDeque<>();

        Xml open(String name, String... attrs) {
            tag(name, attrs);
            b.append('>');
            open.push(name);
            return this;
        }

        Xml el(String name, Object value, String... attrs) {
            tag(name, attrs);
            b.append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        Xml end() {
            String name = open.pop();
            b.append('\n').append("  ".repeat(open.size())).append("</").append(name).append('>');
            return this;
        }

        String done() {
            while (!open.isEmpty()) end();
            return b.append('\n').toString();
        }

        private void tag(String name, String[] attrs) {
            b.append('\n').append("  ".repeat(open.size())).append('<').append(name);
            for (int i = 0; i + 1 < attrs.length; i += 2)
                b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        }

        static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    // ---------------------------------------------------------------- XML and HTTP plumbing

    static Document parse(InputStream in) throws Exception {
        try (in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** Trimmed text of the first element with this tag anywhere in the request, or null. */
    static String text(Document doc, String tag) {
        NodeList nodes = doc == null ? null : doc.getElementsByTagName(tag);
        return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    void handleAccount(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            answer = account(path.substring(path.lastIndexOf('/') + 1), form(body));
        }
        log(path, answer == null ? "404" : answer.replaceAll("context=\\w+", "context=..."));
        if (answer == null) reply(ex, 404, "text/plain", "not found");
        else reply(ex, 200, "text/plain; charset=UTF-8", answer);
    }

    void handleRelay(HttpExchange ex) throws java.io.IOException {
        String verb = ex.getRequestHeaders().getFirst("X-EBAY-API-CALL-NAME");
        Document req = null;
        try {
            req = parse(ex.getRequestBody());
        } catch (Exception e) {
            // answered below as an Errors reply
        }
        String answer;
        synchronized (this) {
            answer = relay(verb, req);
        }
        Matcher ack = Pattern.compile("<Ack>(\\w+)</Ack>").matcher(answer);
        Matcher err = Pattern.compile("<LongMessage>([^<]*)</LongMessage>").matcher(answer);
        log(verb, (ack.find() ? ack.group(1) : "?") + (err.find() ? " " + err.group(1) : ""));
        reply(ex, 200, "text/xml; charset=UTF-8", answer);
    }

    static void log(String what, String result) {
        System.err.println(TIME.format(Instant.now()) + " " + what + " -> " + result);
    }

    static SSLContext ssl(Path keystore) throws Exception {
        char[] pass = "standin".toCharArray();
        if (!Files.exists(keystore)) {
            if (keystore.getParent() != null) Files.createDirectories(keystore.getParent());
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed to create " + keystore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>(Map.of("port", "8443", "user", "demo", "password", "demo",
                "data", "stubs/market.xml", "keystore", "stubs/standin.p12"));
        for (int i = 0; i < args.length; i += 2) {
            String key = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (!opt.containsKey(key) || i + 1 >= args.length) {
                System.err.println("usage: java stubs/StandIn.java [--port 8443] [--user demo] [--password demo]"
                        + " [--data stubs/market.xml] [--keystore stubs/standin.p12]");
                System.exit(2);
            }
            opt.put(key, args[i + 1]);
        }
        StandIn standIn = new StandIn(opt.get("user"), opt.get("password"), Path.of(opt.get("data")));
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opt.get("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl(Path.of(opt.get("keystore")))));
        server.createContext("/ralvevio/secure/", ex -> guard(ex, () -> standIn.handleAccount(ex)));
        server.createContext("/gateway/secure/AcceptRequest.php", ex -> guard(ex, () -> standIn.handleRelay(ex)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandIn ready on https://localhost:" + server.getAddress().getPort());
    }

    interface IoAction { void run() throws Exception; }

    static void guard(HttpExchange ex, IoAction action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }
}

/*
 * Stand-in part: the mooring paths of the app's own web server (see Backend.java): cities, boat
 * sizes, buoys free on a day, the products (slots of a buoy for a size), orders, cancelling,
 * payment and the buoy's lock, as DOMooring* and DOMapBoxFragment read them. Dates are
 * "yyyy-MM-dd HH:mm:ss". A card payment needs a payment provider, which can't be had: the payment
 * page sends the browser back to /payment/cancel and the order stays unpaid; only a test's own
 * markPaid stands for a provider that took the money.
 */
package fr.quamevik.backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mooring {

    /** Order states, as DOReservation numbers them. */
    public static final int AWAITING_PAYMENT = 0, PAID = 1, ENDED = 2, CANCELLED = 3;
    /** Product states, as DOCreneau numbers them. */
    static final int FREE = 0, RESERVED = 2;

    public static class Buoy {
        public final int id;
        public final String city, title;
        public final double lat, lon;
        public String subtitle = "", description = "", windSector = "";
        public double depth;
        public boolean wasteCollection, mooringAssistance;
        /** Photo paths under the image host (kUrlImageMooring). */
        public final List<String> medias = new ArrayList<>();
        /** The lock: true while the buoy is open. */
        public boolean open;

        Buoy(int id, String city, String title, double lat, double lon) {
            this.id = id;
            this.city = city;
            this.title = title;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** One slot of one buoy for one boat size. */
    static class Product {
        final int id, slot, size;
        final Buoy buoy;
        final Date start, end;
        final double priceHT;

        Product(int id, int slot, Buoy buoy, int size, Date start, Date end, double priceHT) {
            this.id = id;
            this.slot = slot;
            this.buoy = buoy;
            this.size = size;
            this.start = start;
            this.end = end;
            this.priceHT = priceHT;
        }
    }

    public static class Order {
        public final int id;
        public final User user;
        public final Buoy buoy;
        /** The products, earliest first. */
        public final List<Integer> products = new ArrayList<>();
        public final String firstname, lastname, boatName;
        public final boolean wasteCollection, mooringAssistance;
        public final Date from, to;
        public final double totalHT, totalTTC;
        int status = AWAITING_PAYMENT;

        Order(int id, User user, List<Product> products, Backend.Request r) {
            this.id = id;
            this.user = user;
            this.buoy = products.get(0).buoy;
            for (Product product : products) this.products.add(product.id);
            firstname = r.form("firstname");
            lastname = r.form("lastname");
            boatName = r.form("boat_name");
            wasteCollection = "1".equals(r.form("waste_collection"));
            mooringAssistance = "1".equals(r.form("mooring_assistance"));
            from = products.get(0).start;
            to = products.get(products.size() - 1).end;
            // The first slot at full price, each further one at 80 %.
            double ht = 0;
            for (int i = 0; i < products.size(); i++) ht += products.get(i).priceHT * (i == 0 ? 1 : 0.8);
            totalHT = cents(ht);
            totalTTC = cents(ht * 1.2);
        }

        /** A paid order whose last slot is over has ended. */
        public int status() {
            return status == PAID && to.before(new Date()) ? ENDED : status;
        }

        boolean holds() {
            return status == AWAITING_PAYMENT || status == PAID;
        }
    }

    private final Backend backend;
    private final Map<Integer, String> sizes = new LinkedHashMap<>();
    private final Map<Integer, Buoy> buoys = new LinkedHashMap<>();
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    private int nextSize = 1, nextBuoy = 1, nextSlot = 1, nextProduct = 1, nextOrder = 1;

    Mooring(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/api/cities", r -> new ArrayList<>(cities()));
        backend.route("GET", "/api/sizes", this::sizes);
        backend.route("GET", "/api/buoys/search/{date}", this::search);
        backend.route("GET", "/api/buoys/search/{date}/{size}", this::search);
        backend.route("GET", "/api/buoy/products/{id}/{size}", this::products);
        backend.route("POST", "/api/order/creatediscount", this::create);
        backend.route("GET", "/api/orders", this::list);
        backend.route("GET", "/api/order/{id}", this::order);
        backend.route("PATCH", "/api/initiate-payment", this::initiatePayment);
        backend.route("GET", "/payment", this::paymentPage);
        backend.route("PATCH", "/api/order/paid", this::paid);
        backend.route("PATCH", "/api/buoy-action", this::buoyAction);
        backend.route("PATCH", "/api/cancel-order", this::cancel);
    }

    /** A boat size (tests); its id. */
    public int addSize(String title) {
        synchronized (backend) {
            sizes.put(nextSize, title);
            return nextSize++;
        }
    }

    /** A buoy (tests); its other fields may be set on the result. */
    public Buoy addBuoy(String city, String title, double lat, double lon) {
        synchronized (backend) {
            Buoy buoy = new Buoy(nextBuoy++, city, title, lat, lon);
            buoys.put(buoy.id, buoy);
            return buoy;
        }
    }

    /** The buoy offered to boats of a size from start to end, at a price before tax (tests); its id. */
    public int addProduct(Buoy buoy, int size, Date start, Date end, double priceHT) {
        synchronized (backend) {
            int slot = 0;
            for (Product product : products.values()) {
                if (product.buoy == buoy && product.start.equals(start) && product.end.equals(end)) slot = product.slot;
            }
            Product product = new Product(nextProduct++, slot != 0 ? slot : nextSlot++, buoy, size, start, end, priceHT);
            products.put(product.id, product);
            return product.id;
        }
    }

    /** The payment provider took the money for the order (tests only). */
    public void markPaid(int orderId) {
        synchronized (backend) {
            for (Order order : orders) {
                if (order.id == orderId && order.status == AWAITING_PAYMENT) order.status = PAID;
            }
        }
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private Set<String> cities() {
        Set<String> cities = new LinkedHashSet<>();
        for (Buoy buoy : buoys.values()) cities.add(buoy.city);
        return cities;
    }

    private Object sizes(Backend.Request r) {
        List<Object> data = new ArrayList<>();
        for (Map.Entry<Integer, String> size : sizes.entrySet()) data.add(Json.obj("id", size.getKey(), "title", size.getValue()));
        return data;
    }

    /** Held by an order that is waiting for its payment or paid. */
    private boolean reserved(Product product) {
        for (Order order : orders) {
            if (!order.holds() || !order.buoy.equals(product.buoy)) continue;
            for (int id : order.products) {
                if (products.get(id).slot == product.slot) return true;
            }
        }
        return false;
    }

    private boolean bookable(Product product) {
        return !reserved(product) && product.end.after(new Date());
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The buoys (of the size, when given, only those offered to it) with the number of their
     * slots starting that day that can still be booked.
     */
    private Object search(Backend.Request r) {
        String day = r.params.get("date");
        int size = number(r.params.get("size"));
        List<Object> data = new ArrayList<>();
        for (Buoy buoy : buoys.values()) {
            boolean offered = false;
            int available = 0;
            for (Product product : products.values()) {
                if (product.buoy != buoy || (size > 0 && product.size != size)) continue;
                offered = true;
                if (format(product.start).startsWith(day) && bookable(product)) available++;
            }
            if (size > 0 && !offered) continue;
            List<Object> medias = new ArrayList<>();
            for (String path : buoy.medias) medias.add(Json.obj("path", path));
            data.add(Json.obj("id", buoy.id, "lat", buoy.lat, "lon", buoy.lon, "title", buoy.title, "subtitle", buoy.subtitle,
                    "description", buoy.description, "city", buoy.city, "depth", buoy.depth, "wind_sector", buoy.windSector,
                    "nbAvailableProducts", available, "waste_collection", buoy.wasteCollection ? 1 : 0,
                    "mooring_assistance", buoy.mooringAssistance ? 1 : 0, "medias", medias));
        }
        return data;
    }

    private Object products(Backend.Request r) {
        int buoy = number(r.params.get("id")), size = number(r.params.get("size"));
        List<Product> found = new ArrayList<>();
        for (Product product : products.values()) {
            if (product.buoy.id == buoy && product.size == size) found.add(product);
        }
        found.sort((a, b) -> a.start.compareTo(b.start));
        List<Object> data = new ArrayList<>();
        for (Product product : found) {
            data.add(Json.obj("id", product.id, "slot_id", product.slot, "start_at", format(product.start), "ended_at", format(product.end),
                    "price_ht", product.priceHT, "price_ttc", cents(product.priceHT * 1.2), "status", reserved(product) ? RESERVED : FREE));
        }
        return data;
    }

    /** products_id[0], products_id[1] ...: slots of one buoy that are all still free. */
    private Object create(Backend.Request r) {
        User me = r.me();
        List<Product> chosen = new ArrayList<>();
        for (int i = 0; r.form("products_id[" + i + "]") != null; i++) {
            Product product = products.get(number(r.form("products_id[" + i + "]")));
            if (product == null) return Json.obj("success", false, "message", "Ce créneau n'existe pas.");
            chosen.add(product);
        }
        if (chosen.isEmpty()) return Json.obj("success", false, "message", "Aucun créneau choisi.");
        chosen.sort((a, b) -> a.start.compareTo(b.start));
        for (Product product : chosen) {
            if (product.buoy != chosen.get(0).buoy) return Json.obj("success", false, "message", "Les créneaux doivent être ceux d'une seule bouée.");
            if (!bookable(product)) return Json.obj("success", false, "message", "Un des créneaux choisis n'est plus disponible.");
        }
        Order order = new Order(nextOrder++, me, chosen, r);
        orders.add(order);
        return Json.obj("success", true, "message", "Votre réservation est enregistrée. Elle sera confirmée à son paiement.",
                "order", Json.obj("id", order.id, "status", order.status(), "total_ttc", order.totalTTC));
    }

    private Order mine(Backend.Request r, String id) {
        User me = r.me();
        for (Order order : orders) {
            if (String.valueOf(order.id).equals(id) && order.user == me) return order;
        }
        return null;
    }

    private static Map<String, Object> unknown() {
        return Json.obj("success", false, "message", "Réservation introuvable.");
    }

    private Object list(Backend.Request r) {
        User me = r.me();
        List<Order> mine = new ArrayList<>();
        for (Order order : orders) {
            if (order.user == me) mine.add(order);
        }
        Collections.reverse(mine);
        List<Object> data = new ArrayList<>();
        for (Order order : mine) {
            Buoy buoy = order.buoy;
            data.add(Json.obj("id", order.id, "boat_name", order.boatName, "firstname", order.firstname, "lastname", order.lastname,
                    "status", order.status(), "from", format(order.from), "to", format(order.to), "total_ttc", order.totalTTC,
                    "buoy", Json.obj("id", buoy.id, "lat", buoy.lat, "lon", buoy.lon, "depth", buoy.depth, "status", buoy.open ? 1 : 0,
                            "locales", Json.obj("title", buoy.title, "subtitle", buoy.subtitle, "description", buoy.description,
                                    "city", buoy.city, "wind_sector", buoy.windSector))));
        }
        return Json.obj("success", true, "data", data);
    }

    /** DOMooringDetailReservationFragment reads "status" as the state of the buoy's lock. */
    private Object order(Backend.Request r) {
        Order order = mine(r, r.params.get("id"));
        if (order == null) return unknown();
        return Json.obj("success", true, "id", order.id, "status", order.buoy.open ? 1 : 0);
    }

    private Object initiatePayment(Backend.Request r) {
        Order order = mine(r, r.form("order_id"));
        if (order == null) return unknown();
        if (order.status() != AWAITING_PAYMENT) return Json.obj("success", false, "message", "Cette réservation n'attend pas de paiement.");
        return Json.obj("success", true, "order_id", order.id, "amount", Math.round(order.totalTTC * 100));
    }

    /**
     * The card payment page (DOMooringWebViewFragment loads it). No provider takes the money here:
     * the page sends the browser to the cancel address, unless markPaid said the order's amount
     * was paid.
     */
    private Object paymentPage(Backend.Request r) {
        Order order = null;
        for (Order o : orders) {
            if (String.valueOf(o.id).equals(r.query.get("order_id"))) order = o;
        }
        boolean paid = order != null && order.status() == PAID && String.valueOf(Math.round(order.totalTTC * 100)).equals(r.query.get("amount"));
        String next = backend.getBaseUrl() + (paid ? "/payment/success" : "/payment/cancel") + "?order_id=" + r.query.get("order_id");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head>"
                + "<body><p>" + (paid ? "Paiement accepté." : "Le paiement n'a pas pu être effectué.") + "</p></body></html>";
        return new Backend.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The app reports the provider's return: only a payment the provider took counts. */
    private Object paid(Backend.Request r) {
        Order order = mine(r, r.form("order_id"));
        if (order == null) return unknown();
        if (order.status() != PAID) return Json.obj("success", false, "message", "Aucun paiement n'a été reçu pour cette réservation.");
        return Json.obj("success", true, "message", "Votre paiement est enregistré, votre réservation est confirmée.");
    }

    /** action 1 opens the lock during a paid reservation; 0 closes it. */
    private Object buoyAction(Backend.Request r) {
        Order order = mine(r, r.form("order_id"));
        if (order == null) return unknown();
        Date now = new Date();
        if (r.formInt("action", -1) == 1) {
            if (order.status() != PAID || now.before(order.from) || now.after(order.to)) {
                return Json.obj("success", false, "message", "La bouée ne peut être ouverte que pendant une réservation payée.");
            }
            order.buoy.open = true;
            return Json.obj("success", true, "message", "La bouée est ouverte.");
        }
        if (r.formInt("action", -1) == 0) {
            if ((order.status() != PAID && order.status() != ENDED) || !order.buoy.open) {
                return Json.obj("success", false, "message", "La bouée n'est pas ouverte.");
            }
            order.buoy.open = false;
            return Json.obj("success", true, "message", "La bouée est fermée.");
        }
        return Json.obj("success", false, "message", "Action inconnue.");
    }

    /** A reservation not yet begun can be cancelled; its slots are free again. */
    private Object cancel(Backend.Request r) {
        Order order = mine(r, r.form("order_id"));
        if (order == null) return unknown();
        if (!order.holds() || !order.from.after(new Date())) {
            return Json.obj("success", false, "message", "Cette réservation ne peut plus être annulée.");
        }
        order.status = CANCELLED;
        return Json.obj("success", true, "message", "Votre réservation est annulée.");
    }
}

/*
 * A small working replacement of the shop's backend server, for the tests and the start command.
 * The real server cannot be had; this one answers the .php endpoints the app calls under
 * R.string.API_URL (JDK com.sun.net.httpserver, in-process), from state it keeps and reloads from
 * seed.json on reset(): users and OTPs, addresses, stores, a catalogue per store, carts,
 * plan-to-buy, orders and feedback. It also serves placeholder images and the policy pages.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

	private static final String CURRENCY = "Rs.";
	private static String base = "http://localhost:8089/", basePath = "/";
	private static JSONObject seed;
	private static List<JSONObject> users, addresses, stores, products, orders;
	// item key ("sku|multi_value" for M items, "sku|" otherwise) -> {product, item}
	private static Map<String, JSONObject[]> items;
	private static Map<String, JSONObject> subCats;
	private static Map<String, Map<String, Integer>> carts;
	private static Map<String, Map<String, JSONObject>> plans;
	private static Map<String, String> otps;
	private static int nextAddress, nextOrder;
	private static final Random random = new Random();

	/**
	 * Serves every endpoint under apiUrl. Idempotent. The listening server is kept in the system
	 * properties, so a second copy of this class (another Robolectric sandbox) takes over the
	 * requests instead of binding the port twice.
	 */
	public static synchronized void start(String apiUrl) {
		try {
			base = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
			URI uri = URI.create(base);
			basePath = uri.getPath().isEmpty() ? "/" : uri.getPath();
			if (seed == null)
				reset();
			Properties global = System.getProperties();
			synchronized (global) {
				global.put("backend.handler", (HttpHandler) BackendServer::serve);
				if (global.get("backend.server") != null)
					return;
				final HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
				server.createContext("/", ex -> ((HttpHandler) System.getProperties().get("backend.handler")).handle(ex));
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				}));
				// Started from a daemon thread, so the dispatcher thread is a daemon too and
				// never keeps the JVM alive.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				global.put("backend.server", server);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the backend at " + apiUrl, e);
		}
	}

	/** Throws away all state and reloads the seed file. */
	public static synchronized void reset() {
		try {
			InputStream in = BackendServer.class.getResourceAsStream("seed.json");
			byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/backend/seed.json"));
			seed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			users = list(seed.getJSONArray("users"));
			addresses = list(seed.getJSONArray("addresses"));
			stores = list(seed.getJSONArray("stores"));
			products = list(seed.getJSONArray("products"));
			orders = new ArrayList<>();
			carts = new HashMap<>();
			plans = new HashMap<>();
			otps = new HashMap<>();
			subCats = new HashMap<>();
			items = new LinkedHashMap<>();
			for (JSONObject m : list(seed.getJSONArray("maj_categories")))
				for (JSONObject c : list(m.getJSONArray("categories")))
					for (JSONObject s : list(c.getJSONArray("subs")))
						subCats.put(s.getString("sub_cat_code"), o("maj", m.getString("maj_cat_code"), "cat_code", c.getString("cat_code"), "cat_name", c.getString("cat_name")));
			for (JSONObject p : products) {
				JSONArray variants = p.optJSONArray("gram");
				if (variants == null)
					variants = new JSONArray().put(p);
				p.put("items", variants);
				boolean multi = p.optString("UNIQUE_MULTI", "N").equals("M");
				for (JSONObject it : list(variants)) {
					for (String k : new String[] { "offer_text", "multi_value", "multi_uom_name" })
						if (!it.has(k))
							it.put(k, p.optString(k));
					String key = it.getString("sku_code") + "|" + (multi ? it.getString("multi_value") : "");
					it.put("k", key);
					items.put(key, new JSONObject[] { p, it });
					if (!items.containsKey(it.getString("sku_code") + "|"))
						items.put(it.getString("sku_code") + "|", new JSONObject[] { p, it });
				}
			}
			for (JSONObject pl : list(seed.getJSONArray("plans"))) {
				JSONObject[] pi = find(pl.getString("sku_code"), pl.getString("um"));
				plans(pl.getString("user_id")).put(pi[1].getString("k"), o("plan", pl.getString("plan"), "qty", pl.getInt("qty")));
			}
			nextAddress = 1;
			for (JSONObject a : addresses)
				nextAddress = Math.max(nextAddress, Integer.parseInt(a.getString("id")) + 1);
			nextOrder = 1;
			for (JSONObject so : list(seed.getJSONArray("orders"))) {
				Map<String, Integer> lines = new LinkedHashMap<>();
				for (int i = 0; i < so.getJSONArray("items").length(); i++) {
					JSONArray l = so.getJSONArray("items").getJSONArray(i);
					lines.put(find(l.getString(0), l.getString(1))[1].getString("k"), l.getInt(2));
				}
				so.remove("items");
				orders.add(fillOrder(so, lines));
				nextOrder = Math.max(nextOrder, Integer.parseInt(so.getString("id")) + 1);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the backend seed", e);
		}
	}

	/** The OTP last issued for the user with this email or mobile (stands for the SMS). */
	public static synchronized String otpFor(String username) {
		JSONObject u = userByName(username);
		return u == null ? null : otps.get(u.optString("user_id"));
	}

	private static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.startsWith(basePath) ? path.substring(basePath.length()) : path;
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			Map<String, List<String>> p = params(Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (BackendServer.class) {
				if (name.startsWith("images/")) {
					body = png(name);
					type = "image/png";
				} else if (name.startsWith("policy/")) {
					JSONObject pol = first(list(seed.getJSONArray("policies")), "policy_file", name.substring(7));
					code = pol == null ? 404 : 200;
					body = ("<html><body>" + (pol == null ? "<p>Page not found</p>" : pol.getString("html")) + "</body></html>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				} else {
					JSONObject r = answer(name, p);
					if (r == null) {
						code = 404;
						r = fail("Unknown endpoint " + name);
					}
					body = r.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			code = 500;
			body = ("{\"status\":0,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The reply of one .php endpoint, or null for an unknown one. */
	private static JSONObject answer(String name, Map<String, List<String>> p) throws JSONException {
		String uid = get(p, "user_id"), store = get(p, "store_code");
		JSONObject user = user(uid);
		switch (name) {
		// ---- users, login, OTP
		case "login.php": {
			JSONObject u = userByName(get(p, "username"));
			if (u == null || !u.getString("password").equals(get(p, "password")))
				return fail("Invalid username or password");
			JSONObject a = defaultAddress(u.getString("user_id"));
			return o("status", 1, "message", "Welcome " + u.getString("full_name"), "user_id", u.getString("user_id"), "full_name", u.getString("full_name"),
					"store_code", a == null ? "" : a.optString("store_code"));
		}
		case "get_user_profile.php":
			if (user == null)
				return fail("User not found");
			return o("status", 1, "message", "", "user_id", uid, "full_name", user.getString("full_name"), "email", user.getString("email"), "mobile", user.getString("mobile"));
		case "forgot_password.php": {
			JSONObject u = userByName(get(p, "username"));
			if (u == null)
				return fail("No account found for " + get(p, "username"));
			otps.put(u.getString("user_id"), String.format(Locale.US, "%06d", random.nextInt(1000000)));
			return o("status", 1, "message", "An OTP has been sent to your registered mobile number");
		}
		case "change_password_with_otp.php": {
			JSONObject u = userByName(get(p, "username"));
			if (u == null)
				return fail("No account found for " + get(p, "username"));
			String otp = otps.get(u.getString("user_id"));
			if (otp == null || !otp.equals(get(p, "otp")))
				return fail("Invalid OTP");
			if (get(p, "new_password").isEmpty())
				return fail("Please enter a new password");
			u.put("password", get(p, "new_password"));
			otps.remove(u.getString("user_id"));
			return o("status", 1, "message", "Your password has been changed, please log in");
		}
		// ---- addresses and stores
		case "get_new_address_strings.php":
			return o("status", 1, "message", "", "state", itemRows(seed.getJSONArray("states")), "city", itemRows(seed.getJSONArray("cities")));
		case "add_new_address.php":
		case "update_address.php": {
			boolean add = name.startsWith("add");
			JSONObject a = add ? null : address(get(p, "id"));
			String owner = add ? get(p, "userid") : a == null ? "" : a.getString("userid");
			if (user(owner) == null)
				return fail(add ? "Please log in to add an address" : "Address not found");
			if (get(p, "add1").isEmpty() || get(p, "pin").isEmpty() || get(p, "city").isEmpty() || get(p, "state").isEmpty())
				return fail("Please fill in the address, city, state and pin");
			if (add) {
				a = o("id", String.valueOf(nextAddress++), "userid", owner, "dft", "0", "store_code", "", "store_line_no", "");
				addresses.add(a);
			} else if (!a.getString("pin").equals(get(p, "pin"))) {
				a.put("store_code", "").put("store_line_no", "");
			}
			a.put("label", get(p, "label")).put("line1", get(p, "add1")).put("line2", get(p, "add2")).put("city", get(p, "city")).put("state", get(p, "state")).put("pin", get(p, "pin"));
			if (get(p, "default").equals("1") || defaultAddress(owner) == null)
				setDefault(a);
			return o("status", 1, "message", add ? "Address added" : "Address updated", "address_id", a.getString("id"));
		}
		case "get_single_address.php": {
			JSONObject a = address(get(p, "id"));
			if (a == null)
				return fail("Address not found");
			return o("status", 1, "message", "", "label", a.getString("label"), "line1", a.getString("line1"), "line2", a.getString("line2"), "city", a.getString("city"),
					"state", a.getString("state"), "pin", a.getString("pin"), "dft", a.getString("dft"));
		}
		case "get_address_list.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject a : addresses)
				if (a.getString("userid").equals(uid)) {
					JSONObject s = store(a.getString("store_code"));
					String text = "";
					for (String part : new String[] { a.getString("line1"), a.getString("line2"), s == null ? "" : s.getString("area_landmark"), a.getString("city"), a.getString("state") })
						text += part.isEmpty() ? "" : (text.isEmpty() ? "" : ", ") + part;
					rows.put(o("id", a.getString("id"), "address", text, "store_code", dash(a.getString("store_code")),
							"store_line_no", dash(a.getString("store_line_no")), "pin", a.getString("pin"), "dft", a.getString("dft"), "userid", uid));
				}
			return o("status", rows.length() > 0 ? 1 : 0, "message", rows.length() > 0 ? "" : "No address found", "products", rows);
		}
		case "set_selected_address_dft.php": {
			JSONObject a = address(get(p, "id"));
			if (a == null || !a.getString("userid").equals(get(p, "userid")))
				return fail("Address not found");
			setDefault(a);
			return o("status", 1, "message", "Default address changed");
		}
		case "delete_selected_address.php": {
			JSONObject a = address(get(p, "id"));
			if (a == null)
				return fail("Address not found");
			addresses.remove(a);
			if (a.getString("dft").equals("1"))
				for (JSONObject b : addresses)
					if (b.getString("userid").equals(a.getString("userid"))) {
						setDefault(b);
						break;
					}
			return o("status", 1, "message", "Address deleted");
		}
		case "get_store_for_pin.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject s : stores)
				if (s.getString("pin").equals(get(p, "pin")))
					rows.put(o("store_code", s.getString("store_code"), "service_line_no", s.getString("service_line_no"), "area_landmark", s.getString("area_landmark"),
							"area_name", s.getString("area_name"), "active_ind", s.getString("active_ind")));
			return o("status", rows.length() > 0 ? 1 : 0, "count", rows.length(), "message", rows.length() > 0 ? "" : "Sorry, we do not deliver to pin " + get(p, "pin") + " yet",
					"products", rows);
		}
		case "update_store_to_address.php": {
			JSONObject a = address(get(p, "address_id")), s = store(store);
			int code = store.matches("\\d{1,9}") ? Integer.parseInt(store) : 0;
			if (a == null || s == null)
				return fail(a == null ? "Address not found" : "Store not found").put("store_code", code);
			if (!s.getString("active_ind").equals("Y"))
				return fail("Service not available in the selected landmark").put("store_code", code);
			a.put("store_code", store).put("store_line_no", get(p, "service_line_no"));
			return o("status", 1, "store_code", code, "message", "Your store is " + s.getString("store_name"));
		}
		case "get_all_stores.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject s : stores) {
				JSONObject r = new JSONObject();
				for (String k : new String[] { "store_code", "store_name", "address_line1", "address_line2", "city", "state", "country", "pin", "landmark", "landline", "mobile", "lat", "lang" })
					r.put(k, s.getString(k));
				rows.put(r);
			}
			return o("status", 1, "message", "", "products", rows);
		}
		case "get_delivery_slots.php": {
			JSONArray rows = new JSONArray();
			if (store(store) != null)
				for (int i = 0; i < seed.getJSONArray("slots").length(); i++)
					rows.put(o("slot", seed.getJSONArray("slots").getString(i)));
			return o("status", rows.length() > 0 ? 1 : 0, "message", rows.length() > 0 ? "" : "Please select a store first", "products", rows);
		}
		// ---- catalogue navigation
		case "get_maj_category_alone.php":
		case "get_category.php":
		case "get_sub_category.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject m : list(seed.getJSONArray("maj_categories"))) {
				if (name.startsWith("get_maj") && sells(store, m.getString("maj_cat_code")))
					rows.put(o("maj_cat_code", m.getString("maj_cat_code"), "maj_cat_name", m.getString("maj_cat_name"), "image", m.getString("image")));
				for (JSONObject c : list(m.getJSONArray("categories"))) {
					if (name.startsWith("get_cat") && m.getString("maj_cat_code").equals(get(p, "maj_cat_code")) && sells(store, c.getString("cat_code")))
						rows.put(o("cat_code", c.getString("cat_code"), "cat_name", c.getString("cat_name")));
					for (JSONObject s : list(c.getJSONArray("subs")))
						if (name.startsWith("get_sub") && c.getString("cat_code").equals(get(p, "cat_code")) && sells(store, s.getString("sub_cat_code")))
							rows.put(s);
				}
			}
			return o("status", rows.length() > 0 ? 1 : 0, "message", rows.length() > 0 ? "" : "No categories found", "image_path", base + "images/", "products", rows);
		}
		case "get_offer_type.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject t : list(seed.getJSONArray("offer_types")))
				rows.put(o("offer_type_id", t.getString("offer_type_id"), "offer_type", t.getString("offer_type"), "offer_type_desc", t.getString("offer_type_desc")));
			return o("status", 1, "message", "", "products", rows);
		}
		case "get_offer_MM.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject c : list(seed.getJSONArray("campaigns")))
				if (c.getString("offer_type_id").equals(get(p, "offer_type_id")))
					rows.put(o("camp_code", c.getString("camp_code"), "camp_det_desc", c.getString("camp_det_desc"), "offer_text", c.getString("offer_text")));
			return o("status", rows.length() > 0 ? 1 : 0, "message", rows.length() > 0 ? "" : "No offers at the moment", "products", rows);
		}
		case "get_quick_cart_type.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject q : list(seed.getJSONArray("quick_carts")))
				rows.put(o("quick_cart_id", q.getString("quick_cart_id"), "quick_cart_name", q.getString("quick_cart_name")));
			return o("status", 1, "message", "", "products", rows);
		}
		// ---- product lists (all report the user's cart and plan-to-buy)
		case "get_products1.php":
		case "get_brand_products.php":
		case "get_top_sellers.php":
		case "get_search_products1.php":
		case "get_search_products.php": {
			List<JSONObject[]> rows = new ArrayList<>();
			String[] words = get(p, "search_string").toLowerCase(Locale.US).split("\\s+");
			for (JSONObject g : name.equals("get_top_sellers.php") ? byCodes(seed.getJSONArray("top_sellers")) : products) {
				String text = g.optString("brand").toLowerCase(Locale.US);
				for (JSONObject it : list(g.getJSONArray("items")))
					text += " " + it.getString("sku_name").toLowerCase(Locale.US);
				boolean match = true;
				for (String w : words)
					match &= text.contains(w);
				if (sold(g, store) && (name.startsWith("get_products") ? g.getString("sub_cat_code").equals(get(p, "sub_cat_code"))
						: name.startsWith("get_brand") ? g.getString("brand_code").equals(get(p, "brand_code"))
						: name.startsWith("get_top") || get(p, "search_string").trim().length() >= 3 && match))
					rows.add(new JSONObject[] { g, g.getJSONArray("items").getJSONObject(0) });
			}
			if (name.startsWith("get_top"))
				rows.sort(Comparator.comparing(r -> subCats.get(r[0].optString("sub_cat_code")).optString("cat_code")));
			return productList(rows, uid, "No products found", null);
		}
		case "get_offers2.php":
		case "get_quick_cart_products.php":
		case "get_offers_camp_OA.php": {
			String[] key = name.startsWith("get_offers2") ? new String[] { "offer_types", "offer_type_id", "offer_type_id" }
					: name.startsWith("get_quick") ? new String[] { "quick_carts", "quick_cart_id", "quick_cart_type" } : new String[] { "campaigns", "camp_code", "camp_code" };
			List<JSONObject[]> rows = new ArrayList<>();
			for (JSONObject set : list(seed.getJSONArray(key[0])))
				if (set.getString(key[1]).equals(get(p, key[2])) && set.has("skus") && !set.has("qty"))
					for (JSONObject g : byCodes(set.getJSONArray("skus")))
						if (sold(g, store))
							rows.add(new JSONObject[] { g, g.getJSONArray("items").getJSONObject(0) });
			return productList(rows, uid, "No products in this offer", null);
		}
		case "get_offer_MM_products.php": {
			List<JSONObject[]> rows = new ArrayList<>();
			List<Integer> qty = new ArrayList<>();
			for (JSONObject c : list(seed.getJSONArray("campaigns")))
				if (c.getString("camp_code").equals(get(p, "camp_code")) && c.has("qty"))
					for (int i = 0; i < c.getJSONArray("skus").length(); i++) {
						JSONObject[] gi = find(c.getJSONArray("skus").getString(i), c.getJSONArray("ums").getString(i));
						if (sold(gi[0], store)) {
							rows.add(gi);
							qty.add(c.getJSONArray("qty").getInt(i));
						}
					}
			return productList(rows, uid, "No products in this offer", qty);
		}
		case "get_single_product2.php": {
			JSONObject[] gi = find(get(p, "sku_code"), "");
			List<JSONObject[]> rows = new ArrayList<>();
			if (gi != null && sold(gi[0], store))
				rows.add(gi);
			return productList(rows, uid, "Product not found", null);
		}
		case "get_plan_to_buy_products.php": {
			List<JSONObject[]> rows = new ArrayList<>();
			for (JSONObject m : list(seed.getJSONArray("ptb_master")))
				for (Map.Entry<String, JSONObject> e : plans(uid).entrySet())
					if (e.getValue().getString("plan").equals(m.getString("detail_description")))
						rows.add(items.get(e.getKey()));
			return productList(rows, uid, "Your plan to buy list is empty", null);
		}
		// ---- plan-to-buy
		case "add_plan_to_buy.php": {
			JSONObject[] gi = find(get(p, "sku_code"), get(p, "UM_Text"));
			if (user == null || gi == null)
				return fail(user == null ? "Please log in to plan your purchases" : "Product not found");
			boolean known = false;
			for (JSONObject m : list(seed.getJSONArray("ptb_master")))
				known |= m.getString("detail_description").equals(get(p, "plan_to_buy"));
			if (!known)
				return fail("Please choose Daily, Weekly or Monthly");
			JSONObject old = plans(uid).get(gi[1].getString("k"));
			plans(uid).put(gi[1].getString("k"), o("plan", get(p, "plan_to_buy"), "qty", old == null ? 1 : old.getInt("qty")));
			return o("status", 1, "message", gi[1].getString("sku_name") + " added to your " + get(p, "plan_to_buy") + " plan");
		}
		case "update_ptb_item_in_cart.php": {
			JSONObject[] gi = find(get(p, "sku_code"), get(p, "UM_Text"));
			JSONObject plan = gi == null ? null : plans(uid).get(gi[1].getString("k"));
			if (plan == null)
				return fail("This item is not in your plan");
			int q = Math.min(toInt(get(p, "qty")), 999);
			if (q <= 0)
				plans(uid).remove(gi[1].getString("k"));
			else
				plan.put("qty", q);
			return o("status", 1, "message", q <= 0 ? "Removed from your plan" : "Plan quantity updated");
		}
		// ---- cart
		case "add_item_to_cart1.php":
		case "update_item_in_cart2.php": {
			JSONObject[] gi = find(get(p, "sku_code"), get(p, "UM_Text"));
			if (user == null || gi == null)
				return fail(user == null ? "Please log in to use the cart" : "Product not found");
			String k = gi[1].getString("k");
			int q = Math.min(toInt(get(p, "qty")) + (name.startsWith("add") ? cart(uid).getOrDefault(k, 0) : 0), 999);
			if (q > 0 && !sold(gi[0], store))
				return fail("This item is not sold in your store");
			if (q > 0 && num(gi[1].getString("availability")) <= 0)
				return fail("Sorry, " + gi[1].getString("sku_name") + " is out of stock");
			if (q <= 0)
				cart(uid).remove(k);
			else
				cart(uid).put(k, q);
			return totals(uid, q <= 0 ? "Item removed from your cart" : name.startsWith("add") ? gi[1].getString("sku_name") + " added to your cart" : "Cart updated")
					.put("gram", gram(gi[0], uid));
		}
		case "add_mm_offer_products_to_cart.php": {
			if (user == null)
				return fail("Please log in to use the cart").put("count", 0);
			List<String> skus = all(p, "sku_code[]"), qtys = all(p, "qty[]"), ums = all(p, "UM_Text[]");
			int added = 0;
			for (int i = 0; i < skus.size(); i++) {
				JSONObject[] gi = find(skus.get(i), i < ums.size() ? ums.get(i) : "");
				int q = i < qtys.size() ? toInt(qtys.get(i)) : 0;
				if (gi != null && q > 0 && sold(gi[0], store) && num(gi[1].getString("availability")) > 0) {
					cart(uid).merge(gi[1].getString("k"), q, (a, b) -> Math.min(a + b, 999));
					added++;
				}
			}
			if (added == 0)
				return fail("None of the offer items could be added").put("count", cart(uid).size());
			return totals(uid, "Offer added to your cart");
		}
		case "get_cart_products.php": {
			JSONArray rows = new JSONArray();
			for (Map.Entry<String, Integer> e : cart(uid).entrySet()) {
				JSONObject[] gi = items.get(e.getKey());
				JSONObject it = gi[1];
				rows.put(o("sku_code", it.getString("sku_code"), "sku_name", it.getString("sku_name"), "mrp", it.getString("mrp"), "offer_price", it.getString("offer_price"),
						"qty", String.valueOf(e.getValue()), "brand", gi[0].getString("brand"), "image", gi[0].getString("image"), "price", money(price(it)),
						"amount", money(price(it) * e.getValue()), "multi_code", gi[0].optString("UNIQUE_MULTI").equals("M") ? it.getString("multi_value") : "",
						"availability", it.getString("availability")));
			}
			JSONObject r = totals(uid, rows.length() > 0 ? "" : "Your cart is empty");
			if (rows.length() == 0)
				r.put("status", 0).put("total_cart_amount", "0").put("sub_total", "0").put("del_charges", "0").put("grand_total", "0");
			return r.put("mrp_label", "MRP").put("offer_price_label", "Offer Price").put("image_path", base + "images/").put("currency", CURRENCY).put("products", rows);
		}
		// ---- checkout and orders
		case "get_confirmation_info.php": {
			JSONObject t = totals(uid, "");
			JSONObject r = o("status", t.getInt("count") > 0 ? 1 : 0, "message", t.getInt("count") > 0 ? "" : "Your cart is empty", "coupon_label", "Coupon discount",
					"coupon_val", "0", "coupon_status", "0", "coupon_status_msg", "", "final_order_val", t.getString("grand_total"), "coupon_text", "");
			return r.put("count", String.valueOf(t.getInt("count"))).put("sub_total", t.getString("sub_total")).put("del_charges", t.getString("del_charges"))
					.put("total", t.getString("grand_total"));
		}
		case "place_order_cash_on_delivery1.php":
		case "place_order_payment_gateway1.php": {
			boolean cod = name.contains("cash");
			if (user == null || cart(uid).isEmpty() || store(get(p, "store_id")) == null)
				return fail(user == null ? "Please log in to place an order" : cart(uid).isEmpty() ? "Your cart is empty" : "Please select a store first");
			JSONObject ord = fillOrder(o("id", String.valueOf(nextOrder++), "user_id", uid, "store_code", get(p, "store_id"), "slot", get(p, "delivery_slot"),
					"order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()), "payment_type", cod ? "COD" : "PG",
					"order_status", cod ? "Placed" : "Payment Pending", "feedback", "0"), cart(uid));
			orders.add(ord);
			if (cod) {
				cart(uid).clear();
				return bill(ord);
			}
			return o("status", 1, "message", "", "order_id", ord.getString("id"), "total", ord.getString("total"), "total_text", CURRENCY + " " + ord.getString("total"),
					"email", user.getString("email"), "mobile", user.getString("mobile"));
		}
		case "setPaymentSuccess1.php": {
			JSONObject ord = order(get(p, "order_id"));
			if (ord == null || !ord.getString("user_id").equals(uid))
				return fail("Order not found");
			if (ord.getString("order_status").equals("Payment Pending")) {
				ord.put("order_status", "Paid");
				cart(uid).clear();
			}
			return bill(ord);
		}
		case "get_recent_orders.php": {
			JSONArray rows = new JSONArray();
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject ord = orders.get(i);
				if (ord.getString("user_id").equals(uid))
					rows.put(o("id", ord.getString("id"), "order_number", ord.getString("order_number"), "order_date", ord.getString("order_date"),
							"order_value", CURRENCY + " " + ord.getString("total"), "order_type", ord.getString("payment_type").equals("COD") ? "Cash on Delivery" : "Wallet",
							"order_status", ord.getString("order_status")));
			}
			return o("status", rows.length() > 0 ? 1 : 0, "message", rows.length() > 0 ? "" : "You have no orders yet", "products", rows);
		}
		case "get_order_details1.php": {
			JSONObject ord = order(get(p, "order_id"));
			return ord == null ? fail("Order not found") : bill(ord);
		}
		case "reorder_items.php": {
			JSONObject ord = order(get(p, "order_id"));
			if (ord == null || !ord.getString("user_id").equals(uid))
				return fail("Order not found");
			int added = 0;
			for (JSONObject l : list(ord.getJSONArray("products"))) {
				JSONObject[] gi = items.get(l.getString("k"));
				if (gi != null && sold(gi[0], store) && num(gi[1].getString("availability")) > 0) {
					cart(uid).merge(l.getString("k"), l.getInt("qty"), (a, b) -> Math.min(a + b, 999));
					added++;
				}
			}
			if (added == 0)
				return fail("None of the items of this order are available now");
			return totals(uid, added + " items of order " + ord.getString("order_number") + " added to your cart");
		}
		// ---- feedback and content
		case "get_feedback.php": {
			JSONObject ord = null;
			for (JSONObject x : orders)
				if (x.getString("user_id").equals(uid) && x.getString("feedback").equals("0") && !x.getString("order_status").equals("Payment Pending"))
					ord = x;
			if (ord == null)
				return fail("No orders awaiting your feedback");
			return o("status", 1, "message", "", "image_path", base + "images/", "order_id", ord.getString("id"), "products", seed.getJSONArray("feedback_questions"));
		}
		case "save_feedback.php": {
			JSONObject ord = order(get(p, "order_id"));
			if (ord == null || !ord.getString("user_id").equals(uid) || !ord.getString("feedback").equals("0"))
				return fail("Unable to store this time, please try later");
			JSONArray answers = new JSONArray();
			for (String a : get(p, "answers").split("_"))
				if (a.split(",").length == 3)
					answers.put(a);
			if (answers.length() == 0)
				return fail("Please answer the questions");
			ord.put("feedback", "1").put("answers", answers);
			return o("status", 1, "msg", "Thank you for your feedback", "message", "Thank you for your feedback");
		}
		case "get_page.php": {
			JSONArray rows = seed.getJSONObject("pages").optJSONArray(get(p, "page_name"));
			return rows == null ? fail("Page not found") : o("status", 1, "message", "", "image_path", base + "images/", "products", rows);
		}
		case "get_policy_list.php": {
			JSONArray rows = new JSONArray();
			for (JSONObject x : list(seed.getJSONArray("policies")))
				rows.put(o("policy_id", x.getString("policy_id"), "policy_name", x.getString("policy_name"), "policy_file", x.getString("policy_file")));
			return o("status", 1, "message", "", "products", rows);
		}
		default:
			return null;
		}
	}

	// ---- replies

	private static JSONObject productList(List<JSONObject[]> rows, String uid, String empty, List<Integer> offerQty) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject g = rows.get(i)[0], it = rows.get(i)[1];
			String k = it.getString("k"), type = g.optString("UNIQUE_MULTI", "N");
			Integer q = cart(uid).get(k);
			JSONObject plan = plans(uid).get(k);
			JSONObject sub = subCats.get(g.getString("sub_cat_code"));
			out.put(o("sku_code", it.getString("sku_code"), "sku_name", it.getString("sku_name"), "mrp", it.getString("mrp"), "offer_price", it.getString("offer_price"),
					"availability", it.getString("availability"), "image", g.getString("image"), "incart", q == null ? "N" : "Y", "UNIQUE_MULTI", type,
					"incartQty", String.valueOf(offerQty != null ? offerQty.get(i) : q == null ? 1 : q), "plan_to_buy", plan == null ? "" : plan.getString("plan"),
					"plan_to_buy_qty", plan == null ? "0" : plan.getString("qty"), "brand", g.getString("brand"), "multi_value", it.getString("multi_value"),
					"cat_code", sub.getString("cat_code"), "cat_name", sub.getString("cat_name"), "gram", gram(g, uid), "multi_uom_name", it.getString("multi_uom_name"),
					"offer_text_exist", it.getString("offer_text").isEmpty() ? "0" : "1", "offer_text", it.getString("offer_text")));
		}
		return o("status", out.length() > 0 ? 1 : 0, "count", out.length(), "mrp_label", "MRP", "offer_price_label", "Offer Price", "currency", CURRENCY,
				"image_path", base + "images/", "message", out.length() > 0 ? "" : empty, "master_ptb_json", seed.getJSONArray("ptb_master"), "products", out);
	}

	/** The weight variants of a product as the app reads them (its own spelling of the keys). */
	private static JSONArray gram(JSONObject g, String uid) throws JSONException {
		JSONArray out = new JSONArray();
		if (!g.optString("UNIQUE_MULTI", "N").equals("N"))
			for (JSONObject it : list(g.getJSONArray("items"))) {
				Integer q = cart(uid).get(it.getString("k"));
				out.put(o("multi_uom_name", it.getString("multi_uom_name"), "mrp", it.getString("mrp"), "offer_mrp", it.getString("offer_price"), "sku_code", it.getString("sku_code"),
						"sku_name", it.getString("sku_name"), "availablity", it.getString("availability"), "incart", q == null ? "N" : "Y", "incartqty", String.valueOf(q == null ? 1 : q),
						"multi_value", it.getString("multi_value"), "offer_text_exist", it.getString("offer_text").isEmpty() ? "0" : "1", "offer_text", it.getString("offer_text")));
			}
		return out;
	}

	/** Status 1, the message, the number of cart lines and the cart's totals. */
	private static JSONObject totals(String uid, String message) throws JSONException {
		double atMrp = 0, sub = 0;
		for (Map.Entry<String, Integer> e : cart(uid).entrySet()) {
			JSONObject it = items.get(e.getKey())[1];
			atMrp += num(it.getString("mrp")) * e.getValue();
			sub += price(it) * e.getValue();
		}
		double del = delivery(sub);
		return o("status", 1, "message", message, "count", cart(uid).size(), "total_cart_amount", money(atMrp), "sub_total", money(sub), "del_charges", money(del),
				"grand_total", money(sub + del));
	}

	/** The delivery charge on a sub total: none on an empty cart or from the free-delivery limit up. */
	private static double delivery(double sub) throws JSONException {
		JSONObject d = seed.getJSONObject("delivery");
		return sub == 0 || sub >= d.getDouble("free_above") ? 0 : d.getDouble("charge");
	}

	/** Writes the cart lines, totals and order number into an order. */
	private static JSONObject fillOrder(JSONObject ord, Map<String, Integer> lines) throws JSONException {
		JSONArray rows = new JSONArray();
		double sub = 0;
		for (Map.Entry<String, Integer> e : lines.entrySet()) {
			JSONObject it = items.get(e.getKey())[1];
			sub += price(it) * e.getValue();
			rows.put(o("s_no", String.valueOf(rows.length() + 1), "sku_code", it.getString("sku_code"), "sku_name", it.getString("sku_name") + (e.getKey().endsWith("|") ? "" : " " + it.getString("multi_uom_name")),
					"price", money(price(it)), "qty", String.valueOf(e.getValue()), "amount", money(price(it) * e.getValue()), "k", e.getKey()));
		}
		double del = delivery(sub);
		return ord.put("order_number", "FWX" + ord.getString("id")).put("products", rows).put("sub_total", money(sub)).put("shipping_charges", money(del))
				.put("total", money(sub + del));
	}

	private static JSONObject bill(JSONObject ord) throws JSONException {
		return o("status", 1, "message", "", "order_id", ord.getString("id"), "sub_total", ord.getString("sub_total"), "shipping_charges", ord.getString("shipping_charges"),
				"total", ord.getString("total"), "order_desc", "Order " + ord.getString("order_number") + " of " + ord.getString("order_date") + ", "
						+ (ord.getString("payment_type").equals("COD") ? "cash on delivery" : "paid by wallet") + ", delivery " + ord.getString("slot") + ", " + ord.getString("order_status"),
				"discount", "0", "discount_label", "", "products", ord.getJSONArray("products"));
	}

	// ---- state lookups

	private static JSONObject user(String id) {
		return first(users, "user_id", id);
	}

	private static JSONObject userByName(String name) {
		for (JSONObject u : users)
			if (!name.isEmpty() && (u.optString("email").equalsIgnoreCase(name.trim()) || u.optString("mobile").equals(name.trim())))
				return u;
		return null;
	}

	private static JSONObject address(String id) {
		return first(addresses, "id", id);
	}

	private static JSONObject defaultAddress(String uid) {
		for (JSONObject a : addresses)
			if (a.optString("userid").equals(uid) && a.optString("dft").equals("1"))
				return a;
		return null;
	}

	private static void setDefault(JSONObject a) throws JSONException {
		for (JSONObject b : addresses)
			if (b.getString("userid").equals(a.getString("userid")))
				b.put("dft", b == a ? "1" : "0");
	}

	private static JSONObject store(String code) {
		return first(stores, "store_code", code);
	}

	private static JSONObject order(String id) {
		return first(orders, "id", id);
	}

	/** The first of the list whose key holds this value, or null. */
	private static JSONObject first(List<JSONObject> list, String key, String value) {
		for (JSONObject x : list)
			if (x.optString(key).equals(value))
				return x;
		return null;
	}

	/** A product (group) sold in the store: every known store, unless it lists its stores. */
	private static boolean sold(JSONObject g, String store) {
		return store(store) != null && (!g.has("stores") || g.optJSONArray("stores").toString().contains("\"" + store + "\""));
	}

	/** Whether the store sells any product under this major, category or sub-category code. */
	private static boolean sells(String store, String code) throws JSONException {
		for (JSONObject g : products) {
			JSONObject sub = subCats.get(g.getString("sub_cat_code"));
			if (sold(g, store) && (g.getString("sub_cat_code").equals(code) || sub.getString("cat_code").equals(code) || sub.getString("maj").equals(code)))
				return true;
		}
		return false;
	}

	/** The product and item of a sku (an M item by its multi_value, else its first item). */
	private static JSONObject[] find(String sku, String um) {
		JSONObject[] r = items.get(sku + "|" + um);
		return r != null ? r : items.get(sku + "|");
	}

	private static List<JSONObject> byCodes(JSONArray skus) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < skus.length(); i++)
			if (find(skus.getString(i), "") != null)
				out.add(find(skus.getString(i), "")[0]);
		return out;
	}

	private static Map<String, Integer> cart(String uid) {
		return carts.computeIfAbsent(uid, x -> new LinkedHashMap<>());
	}

	private static Map<String, JSONObject> plans(String uid) {
		return plans.computeIfAbsent(uid, x -> new LinkedHashMap<>());
	}

	// ---- small helpers

	private static JSONObject o(Object... kv) throws JSONException {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			j.put((String) kv[i], kv[i + 1]);
		return j;
	}

	private static JSONObject fail(String message) throws JSONException {
		return o("status", 0, "message", message, "products", new JSONArray());
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}

	private static JSONArray itemRows(JSONArray names) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < names.length(); i++)
			out.put(o("item", names.getString(i)));
		return out;
	}

	private static String dash(String s) {
		return s.isEmpty() ? "-" : s;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int toInt(String s) {
		return (int) num(s);
	}

	private static double price(JSONObject it) throws JSONException {
		return num(it.getString("offer_price")) > 0 ? num(it.getString("offer_price")) : num(it.getString("mrp"));
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String get(Map<String, List<String>> p, String name) {
		List<String> v = p.get(name);
		return v == null ? "" : v.get(0).trim();
	}

	private static List<String> all(Map<String, List<String>> p, String name) {
		return p.getOrDefault(name, new ArrayList<>());
	}

	/** Query and form parameters; repeated names keep every value; a stray trailing '?' is dropped. */
	private static Map<String, List<String>> params(String query) {
		Map<String, List<String>> out = new HashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			out.computeIfAbsent(k, x -> new ArrayList<>()).add(v.endsWith("?") ? v.substring(0, v.length() - 1) : v);
		}
		return out;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A small solid-colour PNG, its colour taken from the name. */
	private static byte[] png(String name) throws java.io.IOException {
		int colour = java.awt.Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f), size = 48;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + size * 3);
			raw[i] = x == 0 ? 0 : (byte) (colour >> (16 - 8 * ((x - 1) % 3)));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}

// Server replacement: the site API's state (users, sessions, pictures, likes, visits, blocks, messages) and routes.
package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Everything lives in memory and starts from the seed. Users are found by the session token that
 * the client sends as query parameter "token"; an unknown token answers 404, as wrong credentials
 * do, and every other refusal answers 400.
 */
final class Site {
	/** An error answer: the status and the JSON body sent with it. */
	static final class Fail extends RuntimeException {
		final int code;
		final Object body;

		Fail(int code, String message) {
			this(code, map("message", message));
		}

		Fail(int code, Object body) {
			super(String.valueOf(body));
			this.code = code;
			this.body = body;
		}
	}

	static final class User {
		String id, username, email, password, facebookId, gender, genderSearch, birthdate, introduction, town,
				country, profilePic;
		int size, weight;
		List<Integer> chars = new ArrayList<>();
		Double lat, lon;
		boolean premium, debug;
		List<String> pics = new ArrayList<>();
		List<String> deviceTokens = new ArrayList<>();
		long lastActive;
	}

	static final class Pic {
		String id, owner, file;
	}

	/** A like (value 1 or -1), visit or block from one user to another. */
	static final class Mark {
		int value;
		long time;
		boolean unseen;

		Mark(int value, long time, boolean unseen) {
			this.value = value;
			this.time = time;
			this.unseen = unseen;
		}
	}

	static final class Msg {
		String sender, receiver, text;
		long time;
		boolean read, hiddenForSender, hiddenForReceiver;
	}

	static final long ONLINE_MS = 10 * 60 * 1000L;

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final Map<String, Pic> pics = new HashMap<>();
	/** Picture files served under /pics/, by file name. */
	final Map<String, byte[]> files = new HashMap<>();
	/** Keyed "from>to". */
	final Map<String, Mark> likes = new HashMap<>(), visits = new HashMap<>(), blocks = new HashMap<>();
	/** "user>partner": user has not yet seen the match with partner. */
	final Set<String> unseenMatches = new HashSet<>();
	final List<Msg> messages = new ArrayList<>();
	final List<Map<String, String>> reports = new ArrayList<>(), passwordResets = new ArrayList<>();
	/** Stats API records. */
	final Map<String, Map<String, Object>> devices = new HashMap<>(), statsUsers = new HashMap<>();
	final List<Map<String, String>> processes = new ArrayList<>(), feedback = new ArrayList<>();

	final String version;
	final Map<String, Object> characteristics, texts;
	final List<Map<String, Object>> towns, facebook;
	private int nextUser = 1, nextPic = 101;
	/** "http://host:port" of the request being served, for picture URLs. */
	String base = "";

	@SuppressWarnings("unchecked")
	Site(Map<String, Object> seed, Path picDir) throws Exception {
		version = (String) seed.get("version");
		characteristics = (Map<String, Object>) seed.get("characteristics");
		texts = (Map<String, Object>) seed.get("texts");
		towns = (List<Map<String, Object>>) seed.get("towns");
		facebook = (List<Map<String, Object>>) seed.get("facebook");
		try (java.util.stream.Stream<Path> list = Files.list(picDir)) {
			for (Path p : (Iterable<Path>) list::iterator) files.put(p.getFileName().toString(), Files.readAllBytes(p));
		}
		long now = System.currentTimeMillis();
		for (Map<String, Object> s : (List<Map<String, Object>>) seed.get("users")) {
			User u = new User();
			u.id = (String) s.get("id");
			nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
			u.username = (String) s.get("username");
			u.email = (String) s.get("email");
			u.password = (String) s.get("password");
			u.facebookId = (String) s.get("facebook_id");
			u.gender = (String) s.get("gender");
			u.genderSearch = (String) s.get("gender_search");
			u.birthdate = (String) s.get("birthdate");
			u.introduction = (String) s.get("introduction");
			u.town = (String) s.get("town");
			u.country = (String) s.get("country");
			u.size = (Integer) s.get("size");
			u.weight = (Integer) s.get("weight");
			u.chars.addAll((List<Integer>) s.get("characteristics"));
			List<Number> loc = (List<Number>) s.get("location");
			u.lat = loc.get(0).doubleValue();
			u.lon = loc.get(1).doubleValue();
			u.premium = Boolean.TRUE.equals(s.get("premium"));
			u.lastActive = now - ((Integer) s.get("active_minutes_ago")) * 60000L;
			users.put(u.id, u);
			for (Object file : (List<Object>) s.get("pictures")) addPic(u, (String) file);
		}
		int n = 0;
		for (List<Object> l : (List<List<Object>>) seed.get("likes"))
			likes.put(l.get(0) + ">" + l.get(1), new Mark((Integer) l.get(2), now - 3600000L + n++ * 60000L, true));
		for (List<Object> v : (List<List<Object>>) seed.get("visits"))
			visits.put(v.get(0) + ">" + v.get(1), new Mark(1, now - 3600000L + n++ * 60000L, true));
		for (List<Object> m : (List<List<Object>>) seed.get("messages")) {
			Msg msg = message((String) m.get(0), (String) m.get(1), (String) m.get(2), now - 3600000L + n++ * 60000L);
			msg.read = Boolean.TRUE.equals(m.get(3));
		}
	}

	private Pic addPic(User u, String file) {
		Pic p = new Pic();
		p.id = String.valueOf(nextPic++);
		p.owner = u.id;
		p.file = file;
		pics.put(p.id, p);
		u.pics.add(p.id);
		if (u.profilePic == null) u.profilePic = p.id;
		return p;
	}

	private Msg message(String sender, String receiver, String text, long time) {
		Msg m = new Msg();
		m.sender = sender;
		m.receiver = receiver;
		m.text = text;
		m.time = time;
		messages.add(m);
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** SITE_DATE_TIME: the client reads it in UTC. */
	static String dateTime(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static String key(User a, User b) {
		return a.id + ">" + b.id;
	}

	private int like(User from, User to) {
		Mark m = likes.get(key(from, to));
		return m == null ? 0 : m.value;
	}

	private boolean match(User a, User b) {
		return like(a, b) == 1 && like(b, a) == 1;
	}

	private boolean blockedEither(User a, User b) {
		return blocks.containsKey(key(a, b)) || blocks.containsKey(key(b, a));
	}

	private boolean visible(Msg m, User me) {
		return m.sender.equals(me.id) ? !m.hiddenForSender : m.receiver.equals(me.id) && !m.hiddenForReceiver;
	}

	private int unread(User from, User to) {
		int n = 0;
		for (Msg m : messages)
			if (m.sender.equals(from.id) && m.receiver.equals(to.id) && !m.read && visible(m, to)) n++;
		return n;
	}

	private static int age(String birthdate) {
		return Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private User user(String id) {
		User u = id == null ? null : users.get(id);
		if (u == null) throw new Fail(400, "unknown user");
		return u;
	}

	private User partner(User me, String id) {
		User p = user(id);
		if (p == me || blockedEither(me, p)) throw new Fail(400, "user not available");
		return p;
	}

	Map<String, Object> facebookByToken(String token) {
		// Facebook tokens are matched only against the seeded list, and no request goes to
		// Facebook. A token counts as valid here only if it appears in the seed.
		for (Map<String, Object> fb : facebook)
			if (fb.get("token").equals(token)) return fb;
		return null;
	}

	private Map<String, Object> picJson(String id) {
		Pic p = pics.get(id);
		// Every picture is reported as confirmed, with a fixed 1, in this stub.
		return map("id", p.id, "url", base + "/pics/" + p.file, "confirmed", 1);
	}

	/** The own profile (§5.3 + §5.4) or a partner as the caller sees it (§5.3 + §5.5). */
	Map<String, Object> person(User u, User me) {
		List<Object> others = new ArrayList<>();
		for (String id : u.pics)
			if (!id.equals(u.profilePic)) others.add(picJson(id));
		Map<String, Object> m = map("id", u.id, "username", u.username, "age", age(u.birthdate),
				"birthdate", u.birthdate, "email", u == me ? u.email : null, "gender", u.gender,
				"gender_search", u.genderSearch, "introduction", u.introduction, "town", u.town, "country", u.country,
				"size", u.size, "weight", u.weight, "characteristics", u.chars,
				"location_lat", u.lat == null ? 0.0 : u.lat, "location_lon", u.lon == null ? 0.0 : u.lon,
				"profile_picture", u.profilePic == null ? null : picJson(u.profilePic), "pictures", others);
		if (u == me) {
			int unread = 0;
			for (User p : users.values())
				if (p != me) unread += unread(p, me);
			// The Apple and Android premium flags are fixed to false here, whatever the user has
			// bought.
			m.putAll(map("premium", u.premium, "premium_apple", false, "premium_android", false,
					"unread_messages", unread, "device_tokens_android", u.deviceTokens, "facebook_id", u.facebookId));
		} else {
			Mark visit = visits.get(key(u, me)), liked = likes.get(key(u, me));
			m.putAll(map("last_active", dateTime(u.lastActive),
					"online", System.currentTimeMillis() - u.lastActive < ONLINE_MS,
					"likes_current", like(u, me), "liked_by_current", like(me, u), "unread_messages", unread(u, me),
					"has_unseen_visit", visit != null && visit.unseen,
					"has_unseen_like", liked != null && liked.value == 1 && liked.unseen,
					"has_unseen_match", match(me, u) && unseenMatches.contains(key(me, u))));
		}
		return m;
	}

	private Map<String, Object> counts(User me) {
		int v = 0, l = 0, mt = 0;
		for (User p : users.values()) {
			if (p == me || blockedEither(me, p)) continue;
			Mark visit = visits.get(key(p, me)), liked = likes.get(key(p, me));
			if (visit != null && visit.unseen) v++;
			if (liked != null && liked.value == 1 && liked.unseen && like(me, p) != 1) l++;
			if (match(me, p) && unseenMatches.contains(key(me, p))) mt++;
		}
		return map("visits", v, "likes", l, "matches", mt);
	}

	private String session(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.id);
		u.lastActive = System.currentTimeMillis();
		return token;
	}

	Object handle(String method, List<String> p, Map<String, String> q, Map<String, String> f) {
		String route = method + " " + String.join("/", p);
		switch (route) {
			case "GET availability": return availability(q);
			case "POST registration": return register(f);
			case "POST login": return login(f);
			case "POST password": return recover(f);
		}
		if (route.startsWith("GET translations/") && p.size() == 2) {
			Object text = texts.get(p.get(1));
			if (text == null) throw new Fail(400, "no such text");
			return map("text", text);
		}
		User me = users.get(sessions.get(q.get("token")));
		if (me == null) throw new Fail(404, "unknown token");
		me.lastActive = System.currentTimeMillis();
		switch (route) {
			case "GET characteristics-alt":
				return characteristics.containsKey(q.get("lang")) ? characteristics.get(q.get("lang"))
						: characteristics.get("en");
			case "PUT fbconnect": return connectFacebook(me, f);
			case "PUT users": return update(me, f);
			case "POST payments_android": case "PUT payments_android":
				// Every purchase is refused with 400 in this stub, whatever receipt is sent.
				// Premium can therefore come only from the seed or from registering with gender
				// "f".
				throw new Fail(400, "the purchase could not be verified");
			case "DELETE payments_android": return map();
			case "POST pictures": return upload(me, f);
			case "GET search": case "GET visits/in": case "GET likes/in": case "GET likes/out":
			case "GET likes/match": case "GET blocks":
				return search(me, p, q);
			case "GET itemscount": return counts(me);
			case "PUT visits": return visit(me, f);
			case "PUT likes": return setLike(me, f);
			case "PUT blocks": return setBlock(me, f);
			case "GET messages": return chat(me, q);
			case "POST messages":
				partner(me, f.get("receiver"));
				message(me.id, f.get("receiver"), f.get("message"), System.currentTimeMillis());
				return map();
			case "POST reports":
				user(f.get("user"));
				reports.add(new HashMap<>(f));
				reports.get(reports.size() - 1).put("reporter", me.id);
				return map();
			case "PUT debug":
				me.debug = true;
				return map();
		}
		if (p.size() == 3 && route.startsWith("GET payments_android/check/"))
			return map("message", "the order could not be verified");
		if (p.size() == 2) {
			switch (method + " " + p.get(0)) {
				case "GET users":
					User u = user(p.get(1));
					if (u != me && blocks.containsKey(key(u, me))) throw new Fail(400, "user not available");
					return person(u, me);
				case "DELETE users":
					if (!p.get(1).equals(me.id)) throw new Fail(400, "not your account");
					deleteAccount(me);
					return map();
				case "DELETE pictures":
					Pic pic = pics.get(p.get(1));
					if (pic == null || !pic.owner.equals(me.id)) throw new Fail(400, "not your picture");
					pics.remove(pic.id);
					files.remove(pic.file);
					me.pics.remove(pic.id);
					if (pic.id.equals(me.profilePic)) me.profilePic = me.pics.isEmpty() ? null : me.pics.get(0);
					return map();
				case "DELETE messages":
					User other = user(p.get(1));
					for (Msg m : messages) {
						if (m.sender.equals(me.id) && m.receiver.equals(other.id)) m.hiddenForSender = true;
						if (m.sender.equals(other.id) && m.receiver.equals(me.id)) m.hiddenForReceiver = m.read = true;
					}
					return map();
			}
		}
		throw new Fail(400, "no such route: " + route);
	}

	private static boolean validUsername(String s) {
		return s != null && s.matches("[A-Za-z0-9]{1,255}");
	}

	private static boolean validEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private User byName(String name) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) return u;
		return null;
	}

	/** Each given field VALID or why not; "result" the first refusal in the order the client checks them. */
	private Object availability(Map<String, String> q) {
		User me = users.get(sessions.get(q.get("token")));
		String email = q.get("email"), username = q.get("username"), e = null, n = null;
		if (email != null) {
			User owner = byName(email);
			e = !validEmail(email) ? "EMAIL_INVALID" : owner != null && owner != me ? "EMAIL_IN_USE" : "VALID";
		}
		if (username != null) {
			n = !validUsername(username) ? "USER_INVALID" : byName(username) != null ? "USER_IN_USE" : "VALID";
		}
		String result = e != null && !e.equals("VALID") ? e : n != null && !n.equals("VALID") ? n : "VALID";
		return map("result", result, "username", n, "email", e);
	}

	private Object register(Map<String, String> f) {
		String username = f.get("username"), email = f.get("email"), fbId = f.get("facebook_id");
		if (!validUsername(username) || byName(username) != null) throw new Fail(400, "username not available");
		if (!validEmail(email) || byName(email) != null) throw new Fail(400, "email not available");
		if (!"m".equals(f.get("gender")) && !"f".equals(f.get("gender"))) throw new Fail(400, "gender missing");
		if (age(f.get("birthdate")) < 18) throw new Fail(400, "too young");
		if (fbId != null) {
			Map<String, Object> fb = facebookByToken(f.get("access_token"));
			if (fb == null || !fb.get("id").equals(fbId)) throw new Fail(400, "Facebook token invalid");
			for (User u : users.values())
				if (fbId.equals(u.facebookId)) throw new Fail(400, "Facebook account already registered");
		} else if (f.get("password") == null || f.get("password").isEmpty()) {
			throw new Fail(400, "password missing");
		}
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.username = username;
		u.email = email;
		u.password = f.get("password");
		u.facebookId = fbId;
		u.gender = f.get("gender");
		u.genderSearch = f.containsKey("gender_search") ? f.get("gender_search") : u.gender.equals("m") ? "f" : "m";
		u.birthdate = f.get("birthdate");
		// Women are VIP on the website for free.
		u.premium = u.gender.equals("f");
		users.put(u.id, u);
		return map("id", u.id, "token", session(u));
	}

	private Object login(Map<String, String> f) {
		User found = null;
		if (f.get("facebook_id") != null) {
			Map<String, Object> fb = facebookByToken(f.get("access_token"));
			if (fb != null && fb.get("id").equals(f.get("facebook_id")))
				for (User u : users.values())
					if (fb.get("id").equals(u.facebookId)) found = u;
		} else {
			User u = byName(String.valueOf(f.get("st_eml")));
			if (u != null && u.password != null && u.password.equals(f.get("st_pwd"))) found = u;
		}
		if (found == null) throw new Fail(404, "wrong credentials");
		return map("id", found.id, "token", session(found));
	}

	private Object recover(Map<String, String> f) {
		User u = byName(String.valueOf(f.get("st_eml")));
		if (u == null) throw new Fail(404, "no such account");
		// Recovery here only records the account's email in passwordResets. The stored password is
		// not changed, and nothing is sent.
		passwordResets.add(new HashMap<>(Collections.singletonMap("email", u.email)));
		return map();
	}

	private Object connectFacebook(User me, Map<String, String> f) {
		Map<String, Object> fb = facebookByToken(f.get("access_token"));
		if (fb == null || !fb.get("id").equals(f.get("facebook_id"))) throw new Fail(400, "Facebook token invalid");
		for (User u : users.values())
			if (u != me && fb.get("id").equals(u.facebookId)) throw new Fail(404, "Facebook account belongs to another user");
		me.facebookId = (String) fb.get("id");
		return map();
	}

	/** PUT users: only the fields sent change; a bare key clears its field. */
	private Object update(User me, Map<String, String> f) {
		if (f.containsKey("email")) {
			User owner = byName(f.get("email"));
			if (!validEmail(f.get("email")) || owner != null && owner != me) throw new Fail(400, "email not available");
			me.email = f.get("email");
		}
		if (f.containsKey("profile_picture")) {
			if (!me.pics.contains(f.get("profile_picture"))) throw new Fail(400, "not your picture");
			me.profilePic = f.get("profile_picture");
		}
		if (f.containsKey("birthdate")) {
			age(f.get("birthdate"));
			me.birthdate = f.get("birthdate");
		}
		if (f.containsKey("location_lat")) me.lat = Double.valueOf(f.get("location_lat"));
		if (f.containsKey("location_lon")) me.lon = Double.valueOf(f.get("location_lon"));
		if (f.containsKey("size")) me.size = Integer.parseInt(f.get("size"));
		if (f.containsKey("weight")) me.weight = Integer.parseInt(f.get("weight"));
		if (f.containsKey("introduction")) me.introduction = f.get("introduction");
		if (f.containsKey("town")) me.town = f.get("town");
		if (f.containsKey("country")) me.country = f.get("country");
		if (f.containsKey("gender_search")) me.genderSearch = f.get("gender_search");
		if (f.containsKey("new_password")) me.password = f.get("new_password");
		if (f.containsKey("characteristics")) {
			me.chars.clear();
			for (String id : split(f.get("characteristics"))) me.chars.add(Integer.valueOf(id));
		}
		if (f.containsKey("device_tokens_android")) me.deviceTokens = split(f.get("device_tokens_android"));
		return map();
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		for (String s : list.split(","))
			if (!s.trim().isEmpty()) out.add(s.trim());
		return out;
	}

	private Object upload(User me, Map<String, String> f) {
		byte[] data = Base64.getMimeDecoder().decode(String.valueOf(f.get("data")));
		boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		if (!png && (data.length < 2 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8))
			throw new Fail(400, "not a JPEG or PNG picture");
		Pic p = addPic(me, "");
		p.file = p.id + (png ? ".png" : ".jpg");
		files.put(p.file, data);
		return picJson(p.id);
	}

	private void deleteAccount(User me) {
		users.remove(me.id);
		sessions.values().removeIf(me.id::equals);
		for (String id : me.pics) files.remove(pics.remove(id).file);
		String from = me.id + ">", to = ">" + me.id;
		for (Map<String, Mark> marks : Arrays.asList(likes, visits, blocks))
			marks.keySet().removeIf(k -> k.startsWith(from) || k.endsWith(to));
		unseenMatches.removeIf(k -> k.startsWith(from) || k.endsWith(to));
		messages.removeIf(m -> m.sender.equals(me.id) || m.receiver.equals(me.id));
	}

	private Object visit(User me, Map<String, String> f) {
		User p = user(f.get("id"));
		if (blocks.containsKey(key(p, me))) throw new Fail(400, "user not available");
		if (p != me) {
			visits.put(key(me, p), new Mark(1, System.currentTimeMillis(), true));
			// Opening the profile shows me everything new from that partner.
			Mark v = visits.get(key(p, me)), l = likes.get(key(p, me));
			if (v != null) v.unseen = false;
			if (l != null) l.unseen = false;
			unseenMatches.remove(key(me, p));
		}
		return counts(me);
	}

	private Object setLike(User me, Map<String, String> f) {
		User p = partner(me, f.get("id"));
		int mark = Integer.parseInt(f.get("mark")) > 0 ? 1 : -1;
		boolean wasMatch = match(me, p);
		likes.put(key(me, p), new Mark(mark, System.currentTimeMillis(), mark == 1));
		// The one whose like completes a match sees it at once; the other has it as new.
		if (!wasMatch && match(me, p)) unseenMatches.add(key(p, me));
		if (mark < 0) {
			unseenMatches.remove(key(p, me));
			unseenMatches.remove(key(me, p));
		}
		return map();
	}

	private Object setBlock(User me, Map<String, String> f) {
		User p = user(f.get("id"));
		if (Integer.parseInt(f.get("mark")) > 0) blocks.put(key(me, p), new Mark(1, System.currentTimeMillis(), false));
		else blocks.remove(key(me, p));
		return map();
	}

	private Object chat(User me, Map<String, String> q) {
		User p = partner(me, q.get("user"));
		List<Object> out = new ArrayList<>();
		for (Msg m : messages) {
			boolean between = m.sender.equals(me.id) && m.receiver.equals(p.id)
					|| m.sender.equals(p.id) && m.receiver.equals(me.id);
			if (!between || !visible(m, me)) continue;
			if (m.receiver.equals(me.id)) m.read = true;
			out.add(map("sender", m.sender, "receiver", m.receiver, "message", m.text, "datetime", dateTime(m.time)));
		}
		int perPage = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 50;
		return out.subList(Math.max(0, out.size() - perPage), out.size());
	}

	/** GET search and the listings: filters, then order_by ("field|DIR,…"), then paging. */
	private Object search(User me, List<String> p, Map<String, String> q) {
		String kind = String.join("/", p);
		Double cLat = me.lat, cLon = me.lon;
		double maxDist = q.containsKey("max_dist") ? Double.parseDouble(q.get("max_dist")) : -1;
		if (q.containsKey("town")) {
			Map<String, Object> town = town(q.get("town"));
			cLat = town == null ? null : ((Number) town.get("lat")).doubleValue();
			cLon = town == null ? null : ((Number) town.get("lon")).doubleValue();
			maxDist = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 0;
		}
		final Map<String, Long> times = new HashMap<>();
		final Map<String, Double> dist = new HashMap<>();
		List<User> found = new ArrayList<>();
		for (User u : users.values()) {
			if (u == me || !kind.equals("blocks") && blockedEither(me, u)) continue;
			Mark mine = likes.get(key(me, u)), theirs = likes.get(key(u, me));
			Long time = null;
			switch (kind) {
				case "visits/in":
					Mark v = visits.get(key(u, me));
					time = v == null ? null : v.time;
					break;
				case "likes/in":
					if (like(u, me) == 1 && !(q.containsKey("no_mutual_likes") && like(me, u) == 1)) time = theirs.time;
					break;
				case "likes/out":
					if (like(me, u) == 1 && !(q.containsKey("no_mutual_likes") && like(u, me) == 1)) time = mine.time;
					break;
				case "likes/match":
					if (match(me, u)) time = Math.max(mine.time, theirs.time);
					break;
				case "blocks":
					Mark b = blocks.get(key(me, u));
					time = b == null ? null : b.time;
					break;
				default:
					time = 0L;
					for (Msg m : messages)
						if (visible(m, me) && (m.sender.equals(u.id) && m.receiver.equals(me.id)
								|| m.sender.equals(me.id) && m.receiver.equals(u.id))) time = Math.max(time, m.time);
			}
			if (time == null) continue;
			if (q.containsKey("chat_only") && time == 0) continue;
			if (q.containsKey("unread_messages_only") && unread(u, me) == 0) continue;
			String name = q.get("username_like");
			if (name != null && !u.username.toLowerCase().contains(name.toLowerCase())) continue;
			int age = age(u.birthdate);
			if (q.containsKey("min_age") && age < Integer.parseInt(q.get("min_age"))) continue;
			if (q.containsKey("max_age") && age > Integer.parseInt(q.get("max_age"))) continue;
			if (q.containsKey("gender") && !q.get("gender").equals(u.gender)) continue;
			if (q.containsKey("country") && !q.get("country").equals(u.country)) continue;
			if (q.containsKey("picture_only") && u.profilePic == null) continue;
			if (q.containsKey("no_likes") && like(me, u) == 1) continue;
			if (q.containsKey("no_dislikes") && like(me, u) == -1) continue;
			double d = cLat == null || u.lat == null ? Double.MAX_VALUE : distanceKm(cLat, cLon, u.lat, u.lon);
			if (maxDist >= 0 && d > maxDist) continue;
			times.put(u.id, time);
			dist.put(u.id, d);
			found.add(u);
		}
		Comparator<User> order = (a, b) -> 0;
		String orderBy = q.containsKey("order_by") ? q.get("order_by") : "time|DESC";
		for (String part : orderBy.split(",")) {
			final String field = part.split("\\|")[0];
			Comparator<User> c = Comparator.comparingDouble(u -> field.equals("distance") ? dist.get(u.id)
					: field.equals("online") ? (System.currentTimeMillis() - u.lastActive < ONLINE_MS ? 1 : 0)
					: field.equals("active_distance") ? u.lastActive : times.get(u.id));
			order = order.thenComparing(part.endsWith("|DESC") ? c.reversed() : c);
		}
		Collections.sort(found, order.thenComparing(u -> dist.get(u.id)));
		int perPage = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100;
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
		List<Object> out = new ArrayList<>();
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) out.add(person(found.get(i), me));
		return out;
	}

	Map<String, Object> town(String name) {
		for (Map<String, Object> t : towns)
			if (((String) t.get("name")).equalsIgnoreCase(name)) return t;
		return null;
	}
}

// Stands in for the school services on 127.0.0.1, with the data of stubs/school.txt: the balance and recharge cards (live), students joined by invitation code (ClientPublic), children bound by ID number (bonding), the school fee orders with their fee rates and payment (billing), the apps list, and the payment centre's notices of the unpaid orders, stored as its IM messages to the parents when the server starts (as the orders are issued then). No payment channel is reached: a trade is never paid unless a test sets tradesPaid.
package stubserver;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LocalConfig;

public class SchoolStub {

	public static final File DATA = new File("stubs/school.txt");

	/** The payment centre, which sends the payment notices. */
	public static final String PAY_CENTRE = "edu#pay@chatapp.example";

	/** The children one parent may bind; bindChildStatus answers 2 from then on. */
	public static final int MAX_CHILDREN = 3;

	/** Order rows per page of the order lists. */
	public static final int PAGE_SIZE = 10;

	static final int UNPAID = 1, PAID = 2, REFUNDED = 3;

	/** The roles of the relations 0, 1 and 2, as the app shows them. */
	static final String[] ROLES = {"爸爸", "妈妈", "其他"};

	/** The one item group of an order, as detailInfoList and userPick's pickMap name it. */
	static final int DETAIL_ID = 1;

	static class Student {
		String sid, name, idNo, gender, schoolCode, schoolName, grade, classId, className, invitation;
		boolean invitationUsed;
	}

	/** A parent's tie to a student: relation 0 father, 1 mother, 2 other; the role and name the parent gives; the code that ends it. */
	static class Link {
		Student student;
		StubState.Account parent;
		int relation;
		String role, alias, regCode;
	}

	/** A fee item: the price in thousandths of a yuan (the app's unitPrice); mode 0 required, 1 optional, 2 a count from min to max. */
	static class Item {
		String name;
		long price;
		int mode, min = 1, max = 1, quantity = 1;
		boolean selected;
	}

	static class Order {
		String id, orderNo, feeName, cts, endTime, notes;
		Student student;
		int state;
		/** The pay gate (eAccountType) of the latest trade, -1 before any. */
		int gate = -1;
		String tradeId = "", locker = "";
		long payTime, uts;
		boolean picked;
		List<Item> items = new ArrayList<>();

		boolean multiChoice() {
			for (Item i : items) {
				if (i.mode != 0) {
					return true;
				}
			}
			return false;
		}

		boolean needsPick() {
			return multiChoice() && !picked;
		}

		/** In thousandths of a yuan. */
		long total() {
			long total = 0;
			for (Item i : items) {
				total += i.mode == 1 ? (i.selected ? i.price : 0) : i.price * i.quantity;
			}
			return total;
		}
	}

	static class App {
		String category, name, title, view, url, weexUrl;
		boolean common;
		/** The place it is offered at, as a circle; km -1 for everywhere. */
		double lat, lng, km = -1;
	}

	/** For tests: whether the payment channels report a trade paid (never, until a test sets it). */
	public volatile boolean tradesPaid;

	private final StubState state;
	private final Map<String, Student> students = new LinkedHashMap<>();
	private final List<Link> links = new ArrayList<>();
	/** By orderNo, in the file's order. */
	private final Map<String, Order> orders = new LinkedHashMap<>();
	/** Recharge card amounts in yuan by code, until used. */
	private final Map<String, Double> cards = new HashMap<>();
	private final Set<String> usedCards = new HashSet<>();
	private final Map<String, Double> balances = new HashMap<>();
	/** Each account's recharges, newest first, as myRechargeHistory lists them. */
	private final Map<String, List<JSONObject>> recharges = new HashMap<>();
	private final Map<String, Double> rates = new LinkedHashMap<>();
	private final List<App> apps = new ArrayList<>();
	private long trades;

	/** Reads the data file and stores the payment centre's notice of each unpaid order for each parent. */
	public SchoolStub(StubState state) throws IOException {
		this.state = state;
		try {
			for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					read(line.split("\t", -1));
				}
			}
			for (Order o : orders.values()) {
				for (Link l : links) {
					if (o.state == UNPAID && l.student == o.student) {
						state.storePacket(state.account(PAY_CENTRE), l.parent, notice(o));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void read(String[] f) {
		switch (f[0]) {
			case "student":
				Student s = new Student();
				s.sid = f[1];
				s.name = f[2];
				s.idNo = f[3];
				s.gender = f[4];
				s.schoolCode = f[5];
				s.schoolName = f[6];
				s.grade = f[7];
				s.classId = f[8];
				s.className = f[9];
				s.invitation = f[10];
				students.put(s.sid, s);
				for (String parent : f[11].split(",")) {
					if (!parent.isEmpty()) {
						String[] p = parent.split(":");
						link(s, state.account(p[0]), Integer.parseInt(p[1]), s.name);
					}
				}
				break;
			case "order":
				Order o = new Order();
				o.id = f[1];
				o.student = students.get(f[2]);
				o.orderNo = f[3];
				o.feeName = f[4];
				o.cts = f[5];
				o.endTime = f[6];
				String[] st = f[7].split(":");
				o.state = st[0].equals("paid") ? PAID : st[0].equals("refunded") ? REFUNDED : UNPAID;
				if (o.state != UNPAID) {
					o.gate = Integer.parseInt(st[1]);
					o.tradeId = newTradeId();
					o.payTime = LocalDate.parse(o.cts).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
					o.picked = true;
				}
				o.notes = f[8];
				for (String spec : f[9].split(",")) {
					String[] i = spec.split(":");
					Item item = new Item();
					item.name = i[0];
					item.price = Math.round(Double.parseDouble(i[1]) * 1000);
					item.mode = i.length > 2 ? Integer.parseInt(i[2]) : 0;
					if (i.length > 3) {
						item.min = Integer.parseInt(i[3].split("-")[0]);
						item.max = Integer.parseInt(i[3].split("-")[1]);
						item.quantity = item.min;
					}
					o.items.add(item);
				}
				orders.put(o.orderNo, o);
				break;
			case "recharge":
				cards.put(f[1], Double.parseDouble(f[2]));
				break;
			case "rate":
				rates.put(f[1], Double.parseDouble(f[2]));
				break;
			case "app":
				App a = new App();
				a.category = f[1];
				a.name = f[2];
				a.title = f[3];
				a.view = f[4];
				a.url = f[5];
				a.weexUrl = f[6];
				a.common = Boolean.parseBoolean(f[7]);
				if (!f[8].isEmpty()) {
					String[] place = f[8].split(",");
					a.lat = Double.parseDouble(place[0]);
					a.lng = Double.parseDouble(place[1]);
					a.km = Double.parseDouble(place[2]);
				}
				apps.add(a);
				break;
		}
	}

	/** The answer to a path of these services, or null when the path is none of them. */
	public synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		StubState.Session session = state.sessionByXsid(p.containsKey("xsid") ? p.get("xsid") : p.get("Xsid"));
		StubState.Account a = session == null ? null : session.account;
		switch (path) {
			case "/live/userAccount.do":
			case "/live/recharge.do":
			case "/live/myRechargeHistory.do":
				return live(path, a, p);
			case "/api/ClientPublic/getSuInfo":
				return a == null ? error(401, "登录已失效") : ok(new JSONObject().put("students", students(a)));
			case "/api/ClientPublic/setSuInfo":
				return setStudent(a, p);
			case "/api/Register/testInvitation":
				return invitation(p.get("invitation"), "invalid invitation", null);
			case "/api/ClientPublic/addStudentOccupant":
				return addStudent(a, p);
			case "/api/Danger/rewind":
				return rewind(a, p.get("regcode"));
			case "/register/getMyChilds":
				return a == null ? error(401, "登录已失效") : ok(children(a));
			case "/register/bindChildStatus":
				return a == null ? error(401, "登录已失效") : ok(new JSONObject().put("status", bindStatus(a)));
			case "/register/checkChildInfo":
				return checkChild(a, p);
			case "/register/bindChild":
				return bindChild(a, p);
			case "/register/unbindChild":
			case "/register/modifyRelation":
				return changeChild(path, a, p);
			case "/studentOrder/getAllStudentOrders":
				return orderList(a, p, false);
			case "/studentOrder/getRefundList":
				return orderList(a, p, true);
			case "/studentOrder/getStudentOrderInfo":
			case "/studentOrder/getOrderStatus":
			case "/studentOrder/userPick":
			case "/studentOrder/userUnlockOrder":
			case "/studentOrder/clearTradeid":
			case "/studentOrder/paymentStudentOrder":
			case "/app/feeRate.php":
				return orderAction(path, a, p);
			case "/app/appList.php":
				return apps(a, p);
			default:
				return null;
		}
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorMessage", message);
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("data", data);
	}

	private Link link(Student s, StubState.Account parent, int relation, String alias) {
		Link l = new Link();
		l.student = s;
		l.parent = parent;
		l.relation = relation;
		l.role = ROLES[relation];
		l.alias = alias;
		l.regCode = s.sid + "-" + parent.bareJid();
		links.add(l);
		return l;
	}

	private List<Link> linksOf(StubState.Account a) {
		List<Link> list = new ArrayList<>();
		for (Link l : links) {
			if (l.parent == a) {
				list.add(l);
			}
		}
		return list;
	}

	private Link linkOf(StubState.Account a, String sid) {
		for (Link l : linksOf(a)) {
			if (l.student.sid.equals(sid)) {
				return l;
			}
		}
		return null;
	}

	/** Balance, recharge and history answer in code 200 and data, anything else in code and message. */
	private JSONObject live(String path, StubState.Account a, Map<String, String> p) throws JSONException {
		if (a == null) {
			return new JSONObject().put("code", 401).put("message", "登录已失效");
		}
		double balance = balances.getOrDefault(a.bareJid(), 0.0);
		List<JSONObject> history = recharges.computeIfAbsent(a.bareJid(), k -> new ArrayList<>());
		JSONObject data = new JSONObject();
		if (path.equals("/live/userAccount.do")) {
			data.put("account", new JSONObject().put("balance", balance));
		} else if (path.equals("/live/recharge.do")) {
			String code = p.get("code") == null ? "" : p.get("code");
			Double amount = cards.remove(code);
			if (amount == null) {
				return new JSONObject().put("code", usedCards.contains(code) ? 409 : 404)
						.put("message", usedCards.contains(code) ? "此充值卡已使用" : "充值卡号不存在");
			}
			usedCards.add(code);
			balance += amount;
			balances.put(a.bareJid(), balance);
			history.add(0, new JSONObject().put("description", "充值卡 " + code.substring(Math.max(0, code.length() - 4)))
					.put("amount", amount).put("changedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			data.put("balance", balance);
		} else {
			data.put("rechargeList", new JSONArray(history));
		}
		return new JSONObject().put("code", 200).put("data", data);
	}

	private JSONArray students(StubState.Account a) throws JSONException {
		JSONArray list = new JSONArray();
		for (Link l : linksOf(a)) {
			Student s = l.student;
			list.put(new JSONObject().put("student_id", s.sid).put("alias", l.alias).put("role", l.role)
					.put("school_code", s.schoolCode).put("school_name", s.schoolName).put("grade_name", s.grade)
					.put("class_name", s.className).put("ime_reg_code", l.regCode));
		}
		return list;
	}

	/** The name and role the parent gives the student. */
	private JSONObject setStudent(StubState.Account a, Map<String, String> p) throws JSONException {
		Link l = a == null ? null : linkOf(a, p.get("student_id"));
		if (l == null) {
			return error(404, "没有此学生");
		}
		l.alias = p.get("alias");
		l.role = p.get("role");
		l.relation = relation(l.role);
		return ok(new JSONObject());
	}

	private static int relation(String role) {
		return ROLES[0].equals(role) ? 0 : ROLES[1].equals(role) ? 1 : 2;
	}

	/**
	 * The student of an unused invitation code, or the refusal in "error" with errorCode 2 (no
	 * such code) or 3 (used): an empty "error" and no data for a good code.
	 */
	private JSONObject invitation(String code, String refusal, Student[] found) throws JSONException {
		for (Student s : students.values()) {
			if (s.invitation.equals(code)) {
				if (s.invitationUsed) {
					return new JSONObject().put("error", refusal).put("errorCode", 3);
				}
				if (found != null) {
					found[0] = s;
				}
				return new JSONObject().put("error", "");
			}
		}
		return new JSONObject().put("error", refusal).put("errorCode", 2);
	}

	/** Joins the parent to the invitation code's student under the name and role given; the code is used up. */
	private JSONObject addStudent(StubState.Account a, Map<String, String> p) throws JSONException {
		if (a == null) {
			return new JSONObject().put("error", "invalid xsid");
		}
		Student[] found = new Student[1];
		// The app reads this path's refusal as "invaild invitation".
		JSONObject answer = invitation(p.get("invitation"), "invaild invitation", found);
		if (found[0] != null) {
			found[0].invitationUsed = true;
			if (linkOf(a, found[0].sid) == null) {
				link(found[0], a, relation(p.get("role")), p.get("studentName")).role = p.get("role");
			}
		}
		return answer;
	}

	private JSONObject rewind(StubState.Account a, String regCode) throws JSONException {
		for (Link l : linksOf(a)) {
			if (l.regCode.equals(regCode)) {
				links.remove(l);
				return ok(new JSONObject());
			}
		}
		return error(404, "没有此学生");
	}

	private JSONArray children(StubState.Account a) throws JSONException {
		JSONArray list = new JSONArray();
		for (Link l : linksOf(a)) {
			Student s = l.student;
			list.put(new JSONObject().put("sid", s.sid).put("idNo", s.idNo).put("studentName", s.name)
					.put("schoolName", s.schoolName).put("className", s.className)
					.put("relation", l.relation).put("gender", Integer.parseInt(s.gender)));
		}
		return list;
	}

	/** 0 no child bound, 1 more may be bound, 2 no more. */
	private int bindStatus(StubState.Account a) {
		int n = linksOf(a).size();
		return n == 0 ? 0 : n < MAX_CHILDREN ? 1 : 2;
	}

	private Student student(Map<String, String> p) {
		for (Student s : students.values()) {
			if (s.idNo.equalsIgnoreCase(String.valueOf(p.get("idNo"))) && s.name.equals(p.get("name"))) {
				return s;
			}
		}
		return null;
	}

	/** The school of the child with this ID number and name, and that school's classes. */
	private JSONObject checkChild(StubState.Account a, Map<String, String> p) throws JSONException {
		Student child = a == null ? null : student(p);
		if (child == null) {
			return error(1, a == null ? "登录已失效" : "身份证号与姓名不符，请核对后重新输入");
		}
		JSONArray classes = new JSONArray();
		Set<String> seen = new HashSet<>();
		for (Student s : students.values()) {
			if (s.schoolCode.equals(child.schoolCode) && seen.add(s.classId)) {
				classes.put(new JSONObject().put("classId", s.classId).put("className", s.className).put("gradeName", s.grade));
			}
		}
		JSONArray school = new JSONArray().put(new JSONObject().put("orgCode", child.schoolCode).put("orgName", child.schoolName));
		return ok(new JSONObject().put("school", school).put("class", classes));
	}

	private JSONObject bindChild(StubState.Account a, Map<String, String> p) throws JSONException {
		Student child = a == null ? null : student(p);
		if (child == null) {
			return error(1, a == null ? "登录已失效" : "身份证号与姓名不符，请核对后重新输入");
		}
		if (!child.schoolCode.equals(p.get("orgCode")) || !child.classId.equals(p.get("classId"))) {
			return error(2, "学校或班级与孩子的不符");
		}
		if (linkOf(a, child.sid) != null) {
			return error(3, "已绑定此孩子");
		}
		if (bindStatus(a) == 2) {
			return error(4, "最多绑定" + MAX_CHILDREN + "个孩子");
		}
		link(child, a, 0, child.name);
		return ok(new JSONObject());
	}

	private JSONObject changeChild(String path, StubState.Account a, Map<String, String> p) throws JSONException {
		Link l = a == null ? null : linkOf(a, p.get("sid"));
		if (l == null) {
			return error(404, "没有此孩子");
		}
		if (path.equals("/register/unbindChild")) {
			links.remove(l);
		} else {
			l.relation = Math.max(0, Math.min(2, Integer.parseInt(p.get("relation"))));
			l.role = ROLES[l.relation];
		}
		return ok(new JSONObject());
	}

	/** A trade's channel reports it paid only when a test set tradesPaid. */
	private void settle(Order o) {
		if (o.state == UNPAID && !o.tradeId.isEmpty() && tradesPaid) {
			o.state = PAID;
			o.payTime = o.uts = System.currentTimeMillis();
			o.locker = "";
		}
	}

	/** 200 paid, 150 held by a paying parent (lastOperator), 0 free. */
	private static int orderStatus(Order o) {
		return o.state != UNPAID ? 200 : o.locker.isEmpty() ? 0 : 150;
	}

	/** 200 paid, 101 a trade its channel reports unpaid, 0 no trade. */
	private static int payStatus(Order o) {
		return o.state != UNPAID ? 200 : o.tradeId.isEmpty() ? 0 : 101;
	}

	private static String yuan(long thousandths) {
		return BigDecimal.valueOf(thousandths, 3).stripTrailingZeros().toPlainString();
	}

	/** An order as both the lists and the detail read it. */
	private JSONObject json(Order o) throws JSONException {
		Student s = o.student;
		JSONObject json = new JSONObject().put("studentOrderId", Long.parseLong(o.id)).put("feeId", Long.parseLong(o.id))
				.put("orderNo", o.orderNo).put("feeName", o.feeName).put("cts", o.cts).put("endTime", o.endTime)
				.put("studentId", Long.parseLong(s.sid)).put("studentName", s.name).put("schoolName", s.schoolName)
				.put("orgName", s.schoolName).put("className", s.className).put("classId", s.classId)
				.put("totalAmount", o.total() / 1000.0).put("status", o.state == UNPAID ? 1 : 2).put("notes", o.notes)
				.put("editable", o.multiChoice()).put("tradeid", o.tradeId)
				.put("paymentType", LocalDate.parse(o.endTime).isBefore(LocalDate.now()) ? 0 : 1)
				.put("orderStatus", orderStatus(o)).put("payStatus", payStatus(o)).put("lastOperator", o.locker);
		if (o.gate >= 0) {
			json.put("payGateType", o.gate).put("refundType", o.gate == 300 ? "支付宝" : o.gate == 200 ? "微信支付" : "银联");
		}
		if (o.payTime > 0) {
			json.put("payTime", o.payTime).put("payOrderNo", Long.parseLong(o.tradeId));
		}
		if (o.needsPick()) {
			json.put("unsealed", true);
		}
		if (o.multiChoice()) {
			JSONArray items = new JSONArray();
			for (Item i : o.items) {
				JSONObject option = new JSONObject().put("mode", i.mode);
				if (i.mode == 2) {
					option.put("range", new JSONObject().put("min", i.min).put("max", i.max));
				}
				items.put(new JSONObject().put("name", i.name).put("option", option).put("unitPrice", i.price)
						.put("quantity", i.quantity).put("selected", i.mode != 1 || i.selected));
			}
			json.put("detailInfoList", new JSONArray().put(new JSONObject().put("detailId", DETAIL_ID)
					.put("userPick", new JSONObject().put("items", items))));
		} else {
			JSONObject detail = new JSONObject();
			for (Item i : o.items) {
				detail.put(i.name, i.price * i.quantity / 1000.0);
			}
			json.put("detailInfo", detail);
		}
		return json;
	}

	/** A page of the parent's orders, newest first: unpaid and paid ones (status 1 or 2 only, if given) or the refunded ones. */
	private JSONObject orderList(StubState.Account a, Map<String, String> p, boolean refunds) throws JSONException {
		if (a == null) {
			return error(401, "登录已失效");
		}
		List<Order> list = new ArrayList<>(orders.values());
		list.sort((x, y) -> y.cts.compareTo(x.cts));
		String status = refunds ? null : p.get("status");
		String child = p.get("currentChildType");
		int skip = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
		JSONArray rows = new JSONArray();
		for (Order o : list) {
			settle(o);
			if (linkOf(a, o.student.sid) == null || child != null && !child.equals(o.student.sid)
					|| refunds != (o.state == REFUNDED) || status != null && !status.equals(String.valueOf(o.state))
					|| skip-- > 0 || rows.length() == PAGE_SIZE) {
				continue;
			}
			JSONObject row = json(o);
			if (refunds) {
				row.remove("status");
			}
			rows.put(row);
		}
		return ok(new JSONObject().put("list", rows));
	}

	/** What is done to one order of a child of the parent's, named by orderNo. */
	private JSONObject orderAction(String path, StubState.Account a, Map<String, String> p) throws JSONException {
		Order o = a == null ? null : orders.get(p.get("orderNo"));
		if (o == null || linkOf(a, o.student.sid) == null) {
			return error(a == null ? 401 : 404, a == null ? "登录已失效" : "没有此订单");
		}
		settle(o);
		boolean heldByOther = !o.locker.isEmpty() && !o.locker.equals(a.jid);
		switch (path) {
			case "/studentOrder/getStudentOrderInfo":
				return ok(json(o));
			case "/studentOrder/getOrderStatus":
				return ok(new JSONObject().put("orderStatus", orderStatus(o)).put("payStatus", payStatus(o))
						.put("uts", o.uts).put("lastoperator", o.locker));
			case "/studentOrder/userPick":
				return pick(o, heldByOther, p.get("items"));
			case "/studentOrder/userUnlockOrder":
				o.locker = "";
				return ok(new JSONObject());
			case "/studentOrder/clearTradeid":
				if (heldByOther) {
					return error(500001, "另一位家长正在支付此订单");
				}
				o.tradeId = "";
				o.locker = "";
				return ok(new JSONObject());
			case "/studentOrder/paymentStudentOrder":
				return pay(o, a, heldByOther, p);
			default:
				JSONObject fees = new JSONObject();
				for (Map.Entry<String, Double> rate : rates.entrySet()) {
					double total = Math.round(o.total() / 10.0 * (1 + rate.getValue())) / 100.0;
					fees.put(rate.getKey(), new JSONObject().put("rate", rate.getValue()).put("amount", total));
				}
				return ok(fees);
		}
	}

	/** The parent's picks of the optional and counted items (userPick's pickMap); the order's trade, if any, is dropped. */
	private JSONObject pick(Order o, boolean heldByOther, String items) throws JSONException {
		if (o.state != UNPAID || !o.multiChoice()) {
			return error(702, "此订单不能再选择缴费项");
		}
		if (heldByOther) {
			return error(701, "该订单已被其他用户提交");
		}
		JSONArray picks = new JSONObject(items).getJSONObject("pickMap").optJSONArray(String.valueOf(DETAIL_ID));
		for (int n = 0; picks != null && n < picks.length(); n++) {
			JSONObject pick = picks.getJSONObject(n);
			for (Item i : o.items) {
				if (i.name.equals(pick.optString("name")) && i.mode == 2) {
					if (pick.optInt("quantity") < i.min || pick.optInt("quantity") > i.max) {
						return error(3, i.name + "的数量应在" + i.min + "到" + i.max + "之间");
					}
					i.quantity = pick.optInt("quantity");
				} else if (i.name.equals(pick.optString("name")) && i.mode == 1) {
					i.selected = pick.optBoolean("selected");
				}
			}
		}
		o.picked = true;
		o.tradeId = "";
		o.uts = System.currentTimeMillis();
		return new JSONObject().put("errorCode", 0).put("errorMessage", "提交成功").put("data", o.orderNo);
	}

	/**
	 * A new trade for the order, held by the paying parent, with what the app hands the channel in
	 * html: Alipay's order string (paytype 2), WeChat Pay's request (22), a bank form (30), else the
	 * page of Alipay's school payment (7). The trade stays unpaid: no channel is reached.
	 */
	private JSONObject pay(Order o, StubState.Account a, boolean heldByOther, Map<String, String> p) throws JSONException {
		if (o.state != UNPAID) {
			return error(200, "此订单已被支付成功，请勿重复支付");
		}
		if (heldByOther) {
			return error(500001, "另一位家长正在支付此订单");
		}
		o.locker = a.jid;
		o.tradeId = newTradeId();
		o.gate = Integer.parseInt(p.getOrDefault("eAccountType", "-1"));
		o.uts = System.currentTimeMillis();
		String amount = BigDecimal.valueOf(o.total(), 3).setScale(2, RoundingMode.HALF_UP).toPlainString();
		String html;
		switch (p.getOrDefault("paytype", "")) {
			case "2":
				// Alipay's app order string is a signed set of parameters that carries app_id,
				// method, sign_type, sign and a biz_content JSON holding out_trade_no,
				// total_amount and subject. This string puts those three at the top level and is
				// unsigned, so only code that reads these three fields can use it, not Alipay's
				// SDK.
				html = "out_trade_no=" + o.tradeId + "&total_amount=" + amount + "&subject=" + o.feeName;
				break;
			case "22":
				// WeChat Pay's app payment request also needs partnerid and a sign over all of its
				// fields. This one has neither, and its prepayid is the stub's own trade id, so
				// the WeChat SDK cannot open a payment with it. Only the field names and the
				// seconds timestamp match the real request.
				html = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("prepayid", o.tradeId)
						.put("package", "Sign=WXPay").put("noncestr", state.randomHex(8)).put("timestamp", o.uts / 1000).toString();
				break;
			case "30":
				html = "<form action='" + LocalConfig.BASE_URL + "/gateway/bank' method='post'><input type='hidden' name='tradeid' value='"
						+ o.tradeId + "'/><input type='submit' value='去银行支付 ¥" + amount + "'/></form>";
				break;
			default:
				html = LocalConfig.BASE_URL + "/gateway/alipay?tradeid=" + o.tradeId;
		}
		return ok(new JSONObject().put("tradeid", o.tradeId).put("html", html));
	}

	private String newTradeId() {
		return String.format("%d%03d", System.currentTimeMillis(), ++trades % 1000);
	}

	/** The payment centre's notice of an unpaid order (body type 15), as the home tab and the chat read it. */
	private PIMEMessage.Packet notice(Order o) throws JSONException {
		String link = new LocalConfig().getPayUrl() + "studentId=" + o.student.sid + "&orderNo=" + o.orderNo + "&studentOrderId=" + o.id;
		JSONArray items = new JSONArray()
				.put(new JSONObject().put("title", "学生姓名").put("content", o.student.name))
				.put(new JSONObject().put("title", "缴费项目").put("content", o.feeName))
				.put(new JSONObject().put("title", "金\u3000\u3000额").put("content", o.multiChoice() ? "家长可自行选择缴费项" : yuan(o.total())))
				.put(new JSONObject().put("title", "截止日期").put("content", o.endTime))
				.put(new JSONObject().put("title", "link").put("content", link));
		PIMEMessage.BodyPaymentNotice body = PIMEMessage.BodyPaymentNotice.newBuilder().setTitle("缴费通知")
				.setBottomTitle("查看详情").setTime(o.cts).setPayload(new JSONObject().put("items", items).toString()).build();
		return PIMEMessage.Packet.newBuilder().setBodytype(15).setBody(body.toByteString()).build();
	}

	/**
	 * The apps list, for a request signed as the app signs it: the home toolbar's apps
	 * (isCommonApp true), else the Apps tab's categories with the apps offered at lat, lng.
	 */
	private JSONObject apps(StubState.Account a, Map<String, String> p) throws JSONException {
		String sign = "iq_appInfo";
		for (String name : new String[] {"tapp", "tapps", "tappv", "tos", "tosv", "ttag", "tuid", "xsid"}) {
			sign += name + p.getOrDefault(name, "");
		}
		if (a == null || !PersonalStub.sha1(sign + "<app-sign-key>").equalsIgnoreCase(p.get("token"))) {
			return new JSONObject().put("code", "401").put("message", "invalid token");
		}
		boolean toolbar = "true".equals(p.get("isCommonApp"));
		double lat = Double.parseDouble(p.getOrDefault("lat", "0")), lng = Double.parseDouble(p.getOrDefault("lng", "0"));
		Map<String, JSONArray> categories = new LinkedHashMap<>();
		JSONArray list = new JSONArray();
		for (App app : apps) {
			JSONObject json = new JSONObject().put("name", app.name).put("title", app.title).put("view", app.view)
					.put("url", app.url).put("weexUrl", app.weexUrl);
			double km = 111.2 * Math.hypot(lat - app.lat, (lng - app.lng) * Math.cos(Math.toRadians(lat)));
			if (toolbar && app.common) {
				list.put(json);
			} else if (!toolbar && (app.km < 0 || p.containsKey("lat") && km <= app.km)) {
				JSONArray category = categories.computeIfAbsent(app.category, k -> new JSONArray());
				category.put(json.put("position", category.length()).put("seq", category.length()));
			}
		}
		for (Map.Entry<String, JSONArray> c : categories.entrySet()) {
			list.put(new JSONObject().put("name", c.getKey()).put("appList", c.getValue()));
		}
		return new JSONObject().put("code", "0").put("data", new JSONObject().put("List", list));
	}
}

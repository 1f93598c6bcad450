// Stand-in for the app's backend server: its state (read from data.json) and one public method
// per endpoint that the app's ApiClient calls. Each method takes the positional form values
// p0, p1, ... and returns the JSON reply text.
package backend;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
    static final String SESSION = "710101", TIMED_OUT = "710102", INPUT = "100103", AUTH = "100101", NOT_FOUND = "100104",
            CODE = "100105", STATE = "100106", FUNDS = "500610006";

    final JSONObject cfg;
    final String base;
    final long t0 = System.currentTimeMillis();
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Long> seen = new HashMap<>();
    final List<JSONObject> rooms, news, bets = new ArrayList<>(), payments = new ArrayList<>();
    final Map<String, String> codes = new HashMap<>(), emailKeys = new HashMap<>();
    final SecureRandom rnd = new SecureRandom();
    String lastCode = "", ip = "";
    boolean timedOut; // this call's session has just run out: answered with TIMED_OUT
    int seq = 1000;

    Api(String dataFile, String base) throws Exception {
        cfg = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.base = base;
        cfg.getJSONObject("version").put("DownloadURL", base + "/download").put("DownloadPage", base + "/download");
        for (JSONObject a : list(cfg, "accounts")) addAccount(a);
        rooms = list(cfg, "rooms");
        for (JSONObject r : rooms) {
            r.put("start", t0 + (long) (r.getDouble("starts_in_hours") * 3600000));
            r.put("end", t0 + (long) (r.getDouble("ends_in_hours") * 3600000));
        }
        news = list(cfg, "news");
        for (JSONObject r : list(cfg, "results")) {
            JSONObject b = new JSONObject(r.toString());
            b.put("bet_id", String.valueOf(++seq));
            b.put("room_id", "");
            b.put("time", t0 - (long) (r.getDouble("days_ago") * 86400000));
            b.put("status", r.getLong("winloss") > 0 ? "win" : "lose");
            bets.add(b);
        }
    }

    /** Runs one endpoint; p holds the form values p0..pN ("" where absent). */
    String call(String name, String[] p) throws Exception {
        Method m;
        try {
            m = Api.class.getMethod(name, String[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        settle();
        timedOut = false;
        try {
            return (String) m.invoke(this, (Object) p);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    // ---- replies, sessions, helpers

    static String ok(Object data) throws Exception {
        return reply("true", "", "", data);
    }

    static String fail(String code, String msg) throws Exception {
        return reply("false", code, msg, null);
    }

    static String reply(String status, String code, String msg, Object data) throws Exception {
        return obj("status", status, "err_id", code, "err_code", code, "err_msg", msg,
                "data", data == null ? JSONObject.NULL : data).toString();
    }

    /** An object from name, value, name, value, ... */
    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    String noSession() throws Exception {
        if (timedOut) return fail(TIMED_OUT, "Your session has timed out. Please log in again.");
        return fail(SESSION, "Your session has expired. Please log in again.");
    }

    /** The account of a live session token, or null. */
    JSONObject user(String token) {
        String id = sessions.get(token);
        if (id == null) return null;
        if (now() - seen.get(token) > cfg.optLong("session_minutes", 1440) * 60000) {
            sessions.remove(token);
            timedOut = true;
            return null;
        }
        seen.put(token, now());
        return accounts.get(id);
    }

    /** A session token, or the id of an account that has a live session (some callers send that). */
    JSONObject member(String key) {
        JSONObject u = user(key);
        if (u != null || !accounts.containsKey(key)) return u;
        for (String t : new ArrayList<>(sessions.keySet()))
            if (key.equals(sessions.get(t)) && user(t) != null) return accounts.get(key);
        return null;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String fmt(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    static String time(long ms) {
        return fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    static boolean inRange(String day, String from, String to) {
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    /** A positive whole amount ("100" or "100.00"), or -1. */
    static long amount(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim()).stripTrailingZeros();
            return b.signum() > 0 && b.scale() <= 0 ? b.longValueExact() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static boolean has(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(value)) return true;
        return false;
    }

    static String coin(String currency) {
        return "1".equals(currency) ? "gold" : "silver";
    }

    String token() {
        return new BigInteger(128, rnd).toString(36);
    }

    void addAccount(JSONObject a) throws Exception {
        String[][] defaults = {{"user_name", ""}, {"sex", ""}, {"address", ""}, {"birthday", ""}, {"tel", ""},
                {"email", ""}, {"avatar_base64", ""}, {"step", "1"}, {"user_ip", ""}, {"IsVerifyMobile", "false"},
                {"IsVerifyEmail", "false"}, {"IsVerifyRealName", "false"}, {"create_time", time(now())}};
        for (String[] d : defaults) if (!a.has(d[0])) a.put(d[0], d[1]);
        a.put("uid", String.valueOf(10001 + accounts.size()));
        if (!a.has("invite_code")) a.put("invite_code", "GG" + a.getString("uid"));
        for (String k : new String[]{"gold", "silver", "bonus", "logins"}) a.put(k, a.optLong(k));
        if (!a.has("banks")) a.put("banks", new JSONArray());
        a.put("claimed", new JSONArray());
        a.put("read_news", new JSONArray());
        JSONArray msgs = new JSONArray();
        for (JSONObject m : list(cfg, "messages")) {
            if (!m.getString("to").equals("*") && !m.getString("to").equals(a.getString("account"))) continue;
            msgs.put(obj("type", m.getString("type"), "id", m.getString("id"), "Title", m.getString("Title"),
                    "content", m.getString("content"), "start_at", seconds(m), "is_read", "0",
                    "link", base + "/message/" + a.getString("uid") + "/" + m.getString("id")));
        }
        a.put("messages", msgs);
        accounts.put(a.getString("account"), a);
    }

    /** An item's days_ago as epoch seconds. */
    String seconds(JSONObject item) throws Exception {
        return String.valueOf((t0 - (long) (item.getDouble("days_ago") * 86400000)) / 1000);
    }

    void credit(JSONObject a, String balance, long amount) throws Exception {
        a.put(balance, a.getLong(balance) + amount);
    }

    void sendCode(String account, String mobile) {
        lastCode = String.format("%04d", rnd.nextInt(10000));
        codes.put(account + "|" + mobile, lastCode);
        // The code is printed to standard output rather than sent as an SMS, as a real backend
        // would do.
        System.out.println("[backend] SMS to " + mobile + " for " + account + ": verification code " + lastCode);
    }

    boolean codeOk(String account, String mobile, String code) {
        return !code.isEmpty() && code.equals(codes.get(account + "|" + mobile));
    }

    // ---- app version, accounts and sessions

    public String fetchVersion(String[] p) {
        return cfg.optJSONObject("version").toString();
    }

    public String login(String[] p) throws Exception {
        JSONObject a = accounts.get(p[0]);
        if (a == null || !a.getString("password").equals(p[1])) return fail(AUTH, "Wrong account or password.");
        String t = token();
        sessions.put(t, p[0]);
        seen.put(t, now());
        a.put("logins", a.getLong("logins") + 1);
        a.put("user_ip", ip);
        return ok(t);
    }

    public String register(String[] p) throws Exception {
        if (!p[0].matches("[A-Za-z0-9]{6,20}") || p[1].length() < 6)
            return fail(INPUT, "The account needs 6 to 20 letters or digits and the password at least 6 characters.");
        if (accounts.containsKey(p[0])) return fail(INPUT, "This account already exists.");
        String referrer = "";
        for (JSONObject a : accounts.values()) if (a.getString("invite_code").equals(p[2])) referrer = a.getString("account");
        if (!p[2].isEmpty() && referrer.isEmpty()) return fail(INPUT, "Unknown affiliate code.");
        JSONObject a = new JSONObject(cfg.getJSONObject("signup").toString());
        a.put("account", p[0]);
        a.put("password", p[1]);
        a.put("referrer", referrer);
        addAccount(a);
        return ok(null);
    }

    public String logout(String[] p) throws Exception {
        if (user(p[0]) == null) return noSession();
        sessions.remove(p[0]);
        return ok(null);
    }

    public String addWalletLog(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        System.out.println("[backend] error log from " + u.getString("account") + ": " + p[1]);
        return ok(null);
    }

    public String fetchAccountInfo(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        JSONObject d = new JSONObject();
        for (String k : new String[]{"uid", "account", "user_name", "sex", "address", "birthday", "tel", "email",
                "invite_code", "step", "user_ip", "create_time", "IsVerifyMobile", "IsVerifyEmail", "IsVerifyRealName",
                "avatar_base64"})
            d.put(k, u.getString(k));
        d.put("avatar", u.getString("avatar_base64").isEmpty() ? "" : base + "/avatar/" + u.getString("uid"));
        d.put("isVerifiedMobile", u.getString("IsVerifyMobile"));
        d.put("isVerifiedEmail", u.getString("IsVerifyEmail"));
        d.put("isVerifiedUserName", u.getString("IsVerifyRealName"));
        JSONObject r = new JSONObject(ok(d));
        r.put("IsMaintain", cfg.getJSONObject("version").getString("IsMaintain"));
        r.put("MaintainDesc", cfg.getJSONObject("version").getString("MaintainDesc"));
        return r.toString();
    }

    public String fetchBalance(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (!Arrays.asList("gold", "silver", "bonus").contains(p[1])) return fail(INPUT, "Unknown balance type.");
        return ok(String.valueOf(u.getLong(p[1])));
    }

    // ---- password reset, profile, verification

    public String checkMemberPhone(String[] p) throws Exception {
        JSONObject a = accounts.get(p[0]);
        if (a == null || !"true".equals(a.getString("IsVerifyMobile")) || !a.getString("tel").equals(p[1]))
            return fail(NOT_FOUND, "The account and the mobile number do not match.");
        return ok(null);
    }

    public String requestPasswordReset(String[] p) throws Exception {
        String r = checkMemberPhone(new String[]{p[1], p[2]});
        if ("true".equals(new JSONObject(r).getString("status"))) sendCode(p[1], p[2]);
        return r;
    }

    public String verifySms(String[] p) throws Exception {
        return codeOk(p[0], p[1], p[2]) ? ok(null) : fail(CODE, "The verification code is wrong.");
    }

    public String confirmPasswordReset(String[] p) throws Exception {
        JSONObject a = accounts.get(p[4]);
        if (a == null || !codeOk(p[4], p[2], p[1])) return fail(CODE, "The verification code is wrong.");
        if (p[3].length() < 6) return fail(INPUT, "The password needs at least 6 characters.");
        a.put("password", p[3]);
        codes.remove(p[4] + "|" + p[2]);
        sessions.values().removeIf(p[4]::equals);
        return ok(null);
    }

    public String updatePassword(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (!u.getString("password").equals(p[1])) return fail(AUTH, "The old password is wrong.");
        if (p[2].length() < 6) return fail(INPUT, "The password needs at least 6 characters.");
        u.put("password", p[2]);
        return ok(null);
    }

    public String updateAvatar(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        try {
            if (Base64.getDecoder().decode(p[1].replaceAll("\\s", "")).length == 0) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            return fail(INPUT, "The picture could not be read.");
        }
        u.put("avatar_base64", p[1]);
        return ok(p[1]);
    }

    public String updateRealName(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (p[1].trim().isEmpty()) return fail(INPUT, "Please enter your real name.");
        u.put("user_name", p[1].trim());
        u.put("IsVerifyRealName", "true");
        return ok(u.getString("user_name"));
    }

    public String verifyEmail(String[] p) throws Exception {
        JSONObject u = member(p[0]);
        if (u == null) return noSession();
        if (!p[1].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(INPUT, "Please enter a valid e-mail address.");
        String key = token();
        emailKeys.put(key, u.getString("account") + "|" + p[1]);
        u.put("email", p[1]);
        u.put("IsVerifyEmail", "false");
        // The confirmation link is printed to standard output rather than sent by e-mail.
        System.out.println("[backend] E-mail to " + p[1] + ": confirm at " + base + "/verify-email?k=" + key);
        return ok(null);
    }

    /** The link in the verification e-mail; true when it confirmed the address. */
    boolean confirmEmail(String key) throws Exception {
        String[] v = emailKeys.getOrDefault(key, "|").split("\\|", 2);
        JSONObject a = accounts.get(v[0]);
        if (a == null || !a.getString("email").equals(v[1])) return false;
        a.put("IsVerifyEmail", "true");
        emailKeys.remove(key);
        return true;
    }

    public String verifyMobile(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (!p[1].matches("\\+?[0-9]{8,15}")) return fail(INPUT, "Please enter a valid mobile number.");
        sendCode(u.getString("account"), p[1]);
        return ok(null);
    }

    public String verifyByMobile(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (!codeOk(u.getString("account"), p[1], p[2])) return fail(CODE, "The verification code is wrong.");
        codes.remove(u.getString("account") + "|" + p[1]);
        u.put("tel", p[1]);
        u.put("IsVerifyMobile", "true");
        return ok(null);
    }

    // ---- bank accounts, deposits, withdrawals

    public String fetchWithdrawalBanks(String[] p) throws Exception {
        return user(p[0]) == null ? noSession() : ok(cfg.getJSONArray("withdrawal_banks"));
    }

    public String addWithdrawalBankAccount(String[] p) throws Exception {
        JSONObject u = user(p[0]), bank = null;
        if (u == null) return noSession();
        for (JSONObject b : list(cfg, "withdrawal_banks")) if (b.getString("Id").equals(p[3])) bank = b;
        if (bank == null) return fail(NOT_FOUND, "Unknown bank.");
        if (p[1].trim().isEmpty() || !p[2].matches("[0-9]{6,30}")) return fail(INPUT, "Please enter the holder's name and the account number.");
        JSONArray banks = u.getJSONArray("banks");
        String[] kv = {"IIDD", String.valueOf(++seq), "Code", bank.getString("Code"), "Name", bank.getString("Name"),
                "BankAccountID", bank.getString("Id"), "MemberCode", u.getString("uid"), "AccountHolderName", p[1].trim(),
                "AccountNumber", p[2], "BankName", bank.getString("Name"), "BankNameEn", bank.getString("EnglishName"),
                "BankNameLocal", bank.getString("Name"), "Province", p[12], "City", p[13], "Branch", p[14],
                "SWIFTCode", "", "BankAddress", "", "BankTelNo", "", "CurrencyCode", bank.getString("CurrencyCode"),
                "UpdateBy", u.getString("account"), "UpdateAt", fmt(now(), "yyyy-MM-dd'T'HH:mm:ss"), "NationID", "",
                "Nation", "", "IsChineseBank", "true", "IsDefault", banks.length() == 0 ? "true" : "false", "Type", "1"};
        banks.put(obj((Object[]) kv));
        return ok(null);
    }

    public String fetchWithdrawalAccountBanks(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        return u == null ? noSession() : ok(u.getJSONArray("banks"));
    }

    public String fetchWithdrawalSetting(String[] p) throws Exception {
        if (user(p[0]) == null) return noSession();
        JSONObject s = cfg.getJSONObject("withdrawal_settings").optJSONObject(p[1]);
        return s == null ? fail(INPUT, "Unknown withdrawal type.") : ok(s);
    }

    public String fetchDepositSetting(String[] p) throws Exception {
        if (user(p[0]) == null) return noSession();
        JSONObject s = cfg.getJSONObject("deposit_settings").optJSONObject(p[1]);
        return s == null ? fail(INPUT, "Unknown deposit type.") : ok(s);
    }

    public String fetchDepositAccounts(String[] p) throws Exception {
        return user(p[0]) == null ? noSession() : ok(cfg.getJSONArray("deposit_accounts"));
    }

    public String fetchDepositTransferTypes(String[] p) throws Exception {
        return user(p[0]) == null ? noSession() : ok(cfg.getJSONArray("transfer_types"));
    }

    /** "" when the amount is inside the bounds of the given setting, otherwise the message. */
    String bounds(String settings, String type, long amount) throws Exception {
        JSONObject s = cfg.getJSONObject(settings).getJSONObject(type);
        if (amount < 0) return "Please enter a whole amount.";
        if (amount < s.getLong("MinBal") || amount > s.getLong("MaxBal"))
            return "The amount must be between " + s.getLong("MinBal") + " and " + s.getLong("MaxBal") + ".";
        return "";
    }

    JSONObject payment(JSONObject u, String type, long amount, String methodId, String method) throws Exception {
        JSONObject r = obj("TransactionId", (type.equals("Deposit") ? "D" : "W") + (++seq), "TransactionType", type,
                "Amount", "" + amount, "Charges", "0", "CurrencyCode", "CNY", "PaymentMethodId", methodId,
                "PaymentMethodName", method, "Status", type.equals("Deposit") ? "Pending" : "Processing", "StatusId", "0",
                "SubmittedAt", fmt(now(), "yyyy-MM-dd'T'HH:mm:ss"), "account", u.getString("account"));
        payments.add(r);
        return r;
    }

    /** Marks a pending deposit paid and credits the gold; false when there is no such pending deposit. */
    boolean payDeposit(String id) throws Exception {
        for (JSONObject r : payments) {
            if (!r.getString("TransactionId").equals(id) || !r.getString("Status").equals("Pending")) continue;
            r.put("Status", "Success");
            r.put("StatusId", "1");
            credit(accounts.get(r.getString("account")), "gold", r.getLong("Amount"));
            return true;
        }
        return false;
    }

    public String submitLocalBankDeposit(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        long amount = amount(p[1]);
        String err = bounds("deposit_settings", "LB", amount);
        if (!err.isEmpty()) return fail(INPUT, err);
        if (p[2].trim().isEmpty()) return fail(INPUT, "Please enter the depositor's name.");
        JSONObject r = payment(u, "Deposit", amount, p[19], p[21].isEmpty() ? "Local bank" : p[21]);
        return ok(obj("Amount", "" + amount, "TransactionId", r.getString("TransactionId")));
    }

    public String submitOtherDeposit(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        int k = Arrays.asList("online_bank", "qq_pay", "cash_card", "jing_dong").indexOf(p[1]);
        String type = k < 0 ? "" : new String[]{"BC", "QQ", "CC", "BC"}[k];
        if (type.isEmpty()) return fail(INPUT, "Unknown payment type.");
        long amount = amount(p[2]);
        String err = bounds("deposit_settings", type, amount);
        if (!err.isEmpty()) return fail(INPUT, err);
        if (type.equals("CC") && (p[3].trim().isEmpty() || p[4].trim().isEmpty()))
            return fail(INPUT, "Please enter the card number and the PIN.");
        JSONObject r = payment(u, "Deposit", amount, type, new String[]{"Online banking", "QQ Pay", "Cash card", "JD Pay"}[k]);
        JSONObject d = obj("TransactionId", r.getString("TransactionId"));
        if (type.equals("CC")) {
            payDeposit(r.getString("TransactionId"));
            d.put("RedirectUrl", "");
        } else {
            String pay = base + "/pay/" + r.getString("TransactionId");
            d.put("RedirectUrl", "<html><body><p>Deposit " + r.getString("TransactionId") + ": " + amount
                    + "</p><p><a href=\"" + pay + "\">Continue to the payment page</a></p></body></html>");
        }
        return ok(d);
    }

    public String submitWithdrawal(String[] p) throws Exception {
        JSONObject u = user(p[0]), bank = null;
        if (u == null) return noSession();
        if (!"true".equals(u.getString("IsVerifyRealName")) || !"true".equals(u.getString("IsVerifyMobile")))
            return fail(STATE, "Please verify your real name and mobile number first.");
        for (JSONObject b : list(u, "banks")) if (b.getString("IIDD").equals(p[2])) bank = b;
        if (bank == null) return fail(NOT_FOUND, "Unknown bank account.");
        long amount = amount(p[1]);
        String err = bounds("withdrawal_settings", "LB", amount);
        if (!err.isEmpty()) return fail(INPUT, err);
        if (amount > u.getLong("gold")) return fail(FUNDS, "Your gold balance is too low.");
        credit(u, "gold", -amount);
        return ok(payment(u, "Withdrawal", amount, bank.getString("IIDD"), bank.getString("BankName")));
    }

    String history(String[] p, String type) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        JSONArray out = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            JSONObject r = payments.get(i);
            if (r.getString("account").equals(u.getString("account")) && r.getString("TransactionType").equals(type)
                    && inRange(r.getString("SubmittedAt").substring(0, 10), p[1], p[2])) out.put(r);
        }
        return ok(out);
    }

    public String fetchDepositHistory(String[] p) throws Exception {
        return history(p, "Deposit");
    }

    public String fetchWithdrawalHistory(String[] p) throws Exception {
        return history(p, "Withdrawal");
    }

    // ---- rooms and bets

    JSONObject room(String id) throws Exception {
        for (JSONObject r : rooms) if (r.getString("room_id").equals(id)) return r;
        return null;
    }

    /** 104 prepare, 101 open, 103 done (closed, no result yet), 105 send (settled). */
    static String roomType(JSONObject r) throws Exception {
        long t = now();
        return t < r.getLong("start") ? "104" : t < r.getLong("end") ? "101" : r.optBoolean("settled") ? "105" : "103";
    }

    /** The stakes on a room in one currency, for one option and/or account when those are given. */
    long stake(JSONObject r, String currency, String option, String account) throws Exception {
        long sum = 0;
        for (JSONObject b : bets)
            if (b.getString("room_id").equals(r.getString("room_id")) && b.getString("currency").equals(currency)
                    && (option == null || b.getString("option").equals(option))
                    && (account == null || b.getString("account").equals(account))) sum += b.getLong("amount");
        return sum;
    }

    /** Pays out every room that has ended and has an answer: each currency's pool (stakes plus the
     *  room's reward) goes to the stakes on the answer, in proportion. */
    void settle() throws Exception {
        for (JSONObject r : rooms) {
            String answer = r.optString("answer");
            if (r.optBoolean("settled") || now() < r.getLong("end") || answer.isEmpty()) continue;
            for (String c : new String[]{"1", "2"}) {
                long pool = stake(r, c, null, null) + r.getLong(c.equals("1") ? "total_reward" : "total_virtual_reward");
                long win = stake(r, c, answer, null);
                for (JSONObject b : bets) {
                    if (!b.getString("room_id").equals(r.getString("room_id")) || !b.getString("currency").equals(c)) continue;
                    long s = b.getLong("amount"), pay = b.getString("option").equals(answer) ? pool * s / win : 0;
                    b.put("winloss", pay - s);
                    b.put("status", pay > 0 ? "win" : "lose");
                    credit(accounts.get(b.getString("account")), coin(c), pay);
                }
            }
            r.put("settled", true);
        }
    }

    /** Ends a room now with the given answer and pays it out (for tests). */
    void settleRoom(String id, String answer) throws Exception {
        JSONObject r = room(id);
        r.put("answer", answer);
        r.put("end", Math.min(r.getLong("end"), now()));
        settle();
    }

    JSONObject roomJson(JSONObject r, JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"room_id", "contest", "contest_time", "contest_logo", "room_name", "room_logo",
                "option", "option_id", "description", "questions", "url"})
            o.put(k, r.optString(k));
        String acct = u == null ? "" : u.getString("account");
        long gold = stake(r, "1", null, null), silver = stake(r, "2", null, null);
        String[] kv = {"start_time", time(r.getLong("start")), "end_time", time(r.getLong("end")),
                "bottom_line", r.getString("bottom_line"), "max_bottom_line", r.getString("max_bottom_line"),
                "total_voted_point", "" + gold, "totoal_voted_point", "" + gold,
                "total_voted_virtual_point", "" + silver,
                "total_reward", r.getString("total_reward"), "totoal_point_reward", r.getString("total_reward"),
                "total_virtual_reward", r.getString("total_virtual_reward"),
                "total_virtual_point_reward", r.getString("total_virtual_reward"),
                "cash_payout", "" + (gold + r.getLong("total_reward")),
                "coin_payout", "" + (silver + r.getLong("total_virtual_reward")),
                "payout_answer", r.optBoolean("settled") ? r.getString("answer") : "",
                "amount", "" + stake(r, "1", null, acct), "virtual_amount", "" + stake(r, "2", null, acct),
                "room_type", roomType(r)};
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    /** For calls a guest may make: null for the guest (token ""), the account, or BAD for a token
     *  that is not a live session. */
    static final JSONObject BAD = new JSONObject();

    JSONObject guestOrUser(String token) {
        if (token.isEmpty()) return null;
        JSONObject u = user(token);
        return u == null ? BAD : u;
    }

    public String searchBets(String[] p) throws Exception {
        JSONObject u = guestOrUser(p[0]);
        if (u == BAD) return noSession();
        Set<String> games = new LinkedHashSet<>(Arrays.asList(p[2].split(",")));
        games.remove("");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : rooms) {
            String text = (r.getString("room_name") + " " + r.getString("option") + " " + r.getString("contest")).toLowerCase();
            if ((games.isEmpty() || games.contains(r.getString("contest"))) && text.contains(p[1].toLowerCase())) l.add(r);
        }
        final String order = p[3];
        l.sort((a, b) -> {
            try {
                if (order.equals("2")) return Long.compare(stake(b, "1", null, null), stake(a, "1", null, null));
                if (order.equals("3")) return Long.compare(stake(b, "2", null, null), stake(a, "2", null, null));
                int c = order.equals("4") ? Boolean.compare(!roomType(a).equals("103"), !roomType(b).equals("103")) : 0;
                return c != 0 ? c : Long.compare(a.getLong("end"), b.getLong("end"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject r : l) {
            JSONObject o = roomJson(r, u);
            o.put("result", r.getJSONArray("results"));
            out.put(o);
        }
        return ok(obj("img_path", base + "/img", "rooms", out));
    }

    public String fetchBetDetail(String[] p) throws Exception {
        JSONObject u = user(p[0]), r = room(p[1]);
        if (u == null) return noSession();
        if (r == null) return fail(NOT_FOUND, "This room does not exist.");
        JSONObject o = roomJson(r, u);
        JSONArray results = new JSONArray();
        JSONArray names = r.getJSONArray("results");
        for (int i = 0; i < names.length(); i++)
            results.put(obj("result", names.getString(i), "amount", "" + stake(r, "1", names.getString(i), null),
                    "virtual_amount", "" + stake(r, "2", names.getString(i), null)));
        o.put("results", results);
        return ok(obj("img_path", base + "/img", "room", o));
    }

    public String fetchBetTypes(String[] p) throws Exception {
        Set<String> games = new LinkedHashSet<>();
        for (JSONObject r : rooms) games.add(r.getString("contest"));
        return ok(obj("game_type", new JSONArray(games)));
    }

    public String placeBet(String[] p) throws Exception {
        JSONObject u = user(p[0]), r = room(p[3]);
        if (u == null) return noSession();
        if (r == null) return fail(NOT_FOUND, "This room does not exist.");
        if (!roomType(r).equals("101")) return fail(STATE, "This room is not open for bets.");
        if (!p[1].equals("1") && !p[1].equals("2")) return fail(INPUT, "Unknown coin type.");
        if (!has(r.getJSONArray("results"), p[2])) return fail(INPUT, "Please pick one of the room's options.");
        long amount = amount(p[4]);
        if (amount < r.getLong("bottom_line") || amount > r.getLong("max_bottom_line"))
            return fail(INPUT, "The amount must be between " + r.getString("bottom_line") + " and " + r.getString("max_bottom_line") + ".");
        if (amount > u.getLong(coin(p[1]))) return fail(FUNDS, "Your balance is too low for this bet.");
        credit(u, coin(p[1]), -amount);
        bets.add(obj("bet_id", "" + (++seq), "account", u.getString("account"), "kind", "1",
                "room_id", r.getString("room_id"), "room", r.getString("room_name"), "game", r.getString("contest"),
                "race", r.getString("option"), "currency", p[1], "option", p[2], "status", "pending",
                "amount", amount, "time", now()));
        return ok(null);
    }

    public String fetchInplayIframe(String[] p) throws Exception {
        JSONObject u = guestOrUser(p[0]);
        if (u == BAD) return noSession();
        return ok(base + "/inplay" + (u == null ? "" : "?uid=" + u.getString("uid")));
    }

    /** The account's bets of one kind (p[1]) placed in the range p[2]..p[3]: the settled ones or the open ones. */
    List<JSONObject> myBets(String[] p, JSONObject u, boolean settled) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = bets.size() - 1; i >= 0; i--) {
            JSONObject b = bets.get(i);
            if (b.getString("account").equals(u.getString("account")) && b.getString("kind").equals(p[1])
                    && b.has("winloss") == settled && inRange(fmt(b.getLong("time"), "yyyy-MM-dd"), p[2], p[3])) l.add(b);
        }
        return l;
    }

    public String fetchBetRecord(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        JSONArray out = new JSONArray();
        for (JSONObject b : myBets(p, u, false))
            out.put(obj("point_type", b.getString("currency"), "amount", b.getString("amount"),
                    "win_value", b.optString("winloss", "0"), "room_id", b.getString("room_id"),
                    "contest", b.getString("game"), "datetime", time(b.getLong("time"))));
        return ok(out);
    }

    public String fetchBetRecordHistory(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        JSONArray out = new JSONArray();
        for (JSONObject b : myBets(p, u, true))
            out.put(obj("bet_id", b.getString("bet_id"), "betting_amount", b.getString("amount"),
                    "create_time", time(b.getLong("time")), "currency", b.getString("currency"), "game", b.getString("game"),
                    "guess_option", b.getString("option"), "race", b.getString("race"), "room", b.getString("room_id"),
                    "sn", "SN" + b.getString("bet_id"), "status", b.getString("status"), "uid", u.getString("uid"),
                    "winloss_amount", b.optString("winloss", "0"), "roomtitle", b.getString("room")));
        return ok(out);
    }

    // ---- news, messages, tasks

    JSONObject newsItem(String id) throws Exception {
        for (JSONObject n : news) if (n.getString("id").equals(id)) return n;
        return null;
    }

    public String fetchNewsDetail(String[] p) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject n : news)
            if (n.getString("type").equals(p[0]))
                out.put(obj("id", n.getString("id"), "title", n.getString("title"),
                        "image", base + "/img/news/" + n.getString("id") + ".png", "link", base + "/news/" + n.getString("id"),
                        "description", n.getString("description"), "start_at", seconds(n), "view_count", "" + n.optLong("view_count")));
        return ok(obj("activity", out, "server_now_time", "" + now() / 1000));
    }

    public String markNewsRead(String[] p) throws Exception {
        JSONObject u = guestOrUser(p[0]), n = newsItem(p[1]);
        if (u == BAD) return noSession();
        if (n != null) {
            n.put("view_count", n.optLong("view_count") + 1);
            if (u != null && !has(u.getJSONArray("read_news"), p[1])) u.getJSONArray("read_news").put(p[1]);
            return ok(null);
        }
        for (JSONObject m : u == null ? new ArrayList<JSONObject>() : list(u, "messages")) {
            if (!m.getString("id").equals(p[1])) continue;
            m.put("is_read", "1");
            return ok(null);
        }
        return fail(NOT_FOUND, "This item does not exist.");
    }

    public String fetchNewsCount(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        int n = 0;
        for (JSONObject m : list(u, "messages")) if (m.getString("is_read").equals("0")) n++;
        for (JSONObject a : news) // and the News tab's articles the account has not opened
            if (a.getString("type").equals("news") && !has(u.getJSONArray("read_news"), a.getString("id"))) n++;
        return ok(obj("news_count", "" + n));
    }

    public String fetchUserInfo(String[] p) throws Exception {
        JSONObject u = member(p[0]);
        if (u == null) return noSession();
        return ok(obj("activity", u.getJSONArray("messages"), "server_now_time", "" + now() / 1000));
    }

    public String removeUserNews(String[] p) throws Exception {
        JSONObject u = member(p[0]);
        if (u == null) return noSession();
        JSONArray msgs = u.getJSONArray("messages");
        for (int i = 0; i < msgs.length(); i++) {
            if (!msgs.getJSONObject(i).getString("id").equals(p[1])) continue;
            msgs.remove(i);
            return ok(null);
        }
        return fail(NOT_FOUND, "This message does not exist.");
    }

    long progress(JSONObject u, String measure) throws Exception {
        long n = 0;
        if (measure.equals("logins")) return u.getLong("logins");
        if (measure.equals("deposit")) {
            for (JSONObject r : payments)
                if (r.getString("account").equals(u.getString("account")) && r.getString("Status").equals("Success")
                        && r.getString("TransactionType").equals("Deposit")) n += r.getLong("Amount");
            return n;
        }
        for (JSONObject b : bets) // bets placed in rooms; the seeded results have no room
            if (b.getString("account").equals(u.getString("account")) && !b.getString("room_id").isEmpty())
                n += measure.equals("bets") ? 1 : b.getLong("amount");
        return n;
    }

    JSONArray tasks(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : list(cfg, "tasks")) {
            JSONObject o = new JSONObject(t.toString());
            o.remove("measure");
            long target = t.getLong("target"), done = progress(u, t.getString("measure"));
            o.put("task_member_id", u.getString("uid") + "-" + t.getString("task_id"));
            o.put("target", String.valueOf(target));
            o.put("progress", String.valueOf(Math.min(done, target)));
            o.put("status", has(u.getJSONArray("claimed"), t.getString("task_id")) ? "2" : done >= target ? "1" : "0");
            out.put(o);
        }
        return out;
    }

    public String fetchTasks(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        return u == null ? noSession() : ok(tasks(u));
    }

    public String claimTaskReward(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        JSONArray ts = tasks(u);
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            if (!t.getString("task_member_id").equals(p[1])) continue;
            if (!t.getString("status").equals("1")) return fail(STATE, "This reward cannot be claimed.");
            String type = t.getString("reward_type");
            credit(u, type.equals("1") ? "bonus" : type.equals("2") ? "gold" : "silver", t.getLong("reward_point"));
            u.getJSONArray("claimed").put(t.getString("task_id"));
            return ok(null);
        }
        return fail(NOT_FOUND, "This task does not exist.");
    }

    // ---- rankings

    /** {first day, last day} of the current week or month, or of the one `back` periods before. */
    static LocalDate[] period(String type, int back) {
        LocalDate today = LocalDate.now();
        if (type.equals("week")) {
            LocalDate from = today.with(DayOfWeek.MONDAY).minusWeeks(back);
            return new LocalDate[]{from, from.plusDays(6)};
        }
        if (!type.equals("month")) return null;
        LocalDate from = today.withDayOfMonth(1).minusMonths(back);
        return new LocalDate[]{from, from.plusMonths(1).minusDays(1)};
    }

    /** Accounts with settled results of one kind and currency in the period, best win/loss first. */
    List<Object[]> standings(LocalDate[] per, String kind, String currency) throws Exception {
        Map<String, Long> sums = new LinkedHashMap<>();
        for (JSONObject b : bets)
            if (b.has("winloss") && b.getString("kind").equals(kind) && b.getString("currency").equals(currency)
                    && inRange(fmt(b.getLong("time"), "yyyy-MM-dd"), per[0].toString(), per[1].toString()))
                sums.merge(b.getString("account"), b.getLong("winloss"), Long::sum);
        List<Object[]> l = new ArrayList<>();
        for (Map.Entry<String, Long> e : sums.entrySet()) l.add(new Object[]{e.getKey(), e.getValue()});
        l.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        return l;
    }

    String ranking(String[] p) throws Exception {
        JSONObject u = guestOrUser(p[0]);
        if (u == BAD) return noSession();
        LocalDate[] per = period(p[1], 0);
        if (per == null) return fail(INPUT, "Unknown period.");
        JSONArray top = new JSONArray();
        JSONObject d = new JSONObject();
        List<Object[]> l = standings(per, p[2], p[3]);
        for (int i = 0; i < l.size(); i++) {
            JSONObject o = obj("account", l.get(i)[0], "amount", "" + l.get(i)[1], "rank", "" + (i + 1));
            if (i < 20) top.put(o);
            if (u == null || !l.get(i)[0].equals(u.getString("account"))) continue;
            o = new JSONObject(o.toString());
            for (String k : new String[]{"uid", "create_time"}) o.put(k, u.getString(k));
            o.put("avatar", u.getString("avatar_base64").isEmpty() ? "" : base + "/avatar/" + u.getString("uid"));
            d.put("user_rank", o);
        }
        d.put("uid", u == null ? "" : u.getString("uid"));
        d.put("username", u == null ? "" : u.getString("account"));
        d.put("date", obj("start_date", per[0].toString(), "end_date", per[1].toString()));
        d.put("rank_data", top);
        return ok(d);
    }

    public String fetchRanking(String[] p) throws Exception {
        return ranking(p);
    }

    public String fetchRankingData(String[] p) throws Exception {
        return ranking(p);
    }

    public String fetchRankingList(String[] p) throws Exception {
        return ranking(p);
    }

    /** The reward for a final rank, from data.json's rank_rewards (0 beyond them). */
    long reward(int rank) throws Exception {
        JSONArray r = cfg.getJSONArray("rank_rewards");
        return rank <= r.length() ? r.getLong(rank - 1) : 0;
    }

    public String fetchRankHistory(String[] p) throws Exception {
        JSONObject u = user(p[0]);
        if (u == null) return noSession();
        if (period(p[1], 0) == null) return fail(INPUT, "Unknown period.");
        JSONArray out = new JSONArray();
        for (int back = 1; back <= 8; back++) {
            LocalDate[] per = period(p[1], back);
            List<Object[]> l = standings(per, p[2], p[3]);
            for (int i = 0; i < l.size(); i++) {
                if (!l.get(i)[0].equals(u.getString("account"))) continue;
                String game = p[2].equals("2") ? "In-play" : "FPK";
                out.put(obj("race_start_date", per[0].toString(), "race_end_date", per[1].toString(),
                        "race", game + " " + per[0], "rank", "" + (i + 1), "game", game, "currency", p[3],
                        "amount", "" + l.get(i)[1], "reward_type", p[3].equals("1") ? "2" : "3",
                        "reward_point", "" + reward(i + 1)));
            }
        }
        return ok(obj("user_rank_history", out));
    }

    public String fetchStaticPage(String[] p) throws Exception {
        return ok(obj("RankReward", base + "/page/rankreward"));
    }
}

// Stand-in for the app's backend server: the web pages the app opens in its web views (news and
// promotion articles, messages, ranking rewards, payment pages, the in-play page, live chat),
// built from the server's state.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chooses a response by the first path segment: img and avatar give picture bytes, and the others
 * build HTML through page, which escapes the title. A path it does not know yields null, which the
 * server answers with a 404 page. The chat list lives in this object, so chat lines pile up for as
 * long as the server runs.
 */
class Pages {
    /** A 1x1 PNG served for every picture the lists ask for. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    final Api api;
    final List<String> chat = new ArrayList<>();

    Pages(Api api) {
        this.api = api;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    JSONObject accountByUid(String uid) throws Exception {
        for (JSONObject a : api.accounts.values()) if (a.getString("uid").equals(uid)) return a;
        return null;
    }

    /** {content type, body} for a GET path, or null when there is no such page. */
    Object[] serve(String path, Map<String, String> q) throws Exception {
        String[] s = path.split("/");
        String what = s.length > 1 ? s[1] : "", html = null;
        if (what.equals("img")) return new Object[]{"image/png", PNG};
        if (what.equals("avatar") && s.length == 3) {
            JSONObject a = accountByUid(s[2]);
            if (a == null || a.getString("avatar_base64").isEmpty()) return null;
            return new Object[]{"image/jpeg", Base64.getDecoder().decode(a.getString("avatar_base64").replaceAll("\\s", ""))};
        }
        if (what.equals("news") && s.length == 3 && api.newsItem(s[2]) != null) {
            JSONObject n = api.newsItem(s[2]);
            String buttons = n.getString("type").equals("activity")
                    ? "<p><button onclick=\"registerNow()\">Register now</button> <button onclick=\"startBet()\">Bet now</button></p>" : "";
            html = page(n.getString("title"), "<p>" + esc(n.getString("content")) + "</p>" + buttons);
        } else if (what.equals("message") && s.length == 4 && accountByUid(s[2]) != null) {
            for (JSONObject m : Api.list(accountByUid(s[2]), "messages"))
                if (m.getString("id").equals(s[3])) html = page(m.getString("Title"), "<p>" + esc(m.getString("content")) + "</p>");
        } else if (what.equals("page") && s.length == 3 && s[2].equals("rankreward")) {
            StringBuilder b = new StringBuilder("<p>At the end of each weekly and monthly race the best players get:</p><table>");
            JSONArray r = api.cfg.getJSONArray("rank_rewards");
            for (int i = 0; i < r.length(); i++) b.append("<tr><td>Rank ").append(i + 1).append("</td><td>").append(r.getLong(i)).append("</td></tr>");
            html = page("Ranking rewards", b + "</table><p><button onclick=\"registerNow()\">Register now</button> <button onclick=\"startBet()\">Bet now</button></p>");
        } else if (what.equals("pay") && (s.length == 3 || s.length == 4)) {
            html = payment(s);
        } else if (what.equals("inplay")) {
            JSONObject u = accountByUid(q.getOrDefault("uid", ""));
            StringBuilder b = new StringBuilder(u == null ? "<p>Log in to bet in play.</p>" : "<p>Player: " + esc(u.getString("account")) + "</p>");
            b.append("<table>");
            for (JSONObject m : Api.list(api.cfg, "inplay"))
                b.append("<tr><td>").append(esc(m.getString("game"))).append("</td><td>").append(esc(m.getString("match")))
                        .append("</td><td>").append(esc(m.getString("score"))).append("</td></tr>");
            html = page("In-play", b + "</table>");
        } else if (what.equals("chat")) {
            String msg = q.getOrDefault("msg", "").trim();
            if (!msg.isEmpty()) {
                chat.add("You: " + msg);
                chat.add("Service: Thank you, an agent will answer you shortly.");
            }
            StringBuilder b = new StringBuilder();
            for (String line : chat) b.append("<p>").append(esc(line)).append("</p>");
            html = page("Live chat", b + "<form action=\"/chat\"><input name=\"msg\"><button>Send</button></form>");
        } else if (what.equals("verify-email")) {
            html = page("E-mail", api.confirmEmail(q.getOrDefault("k", "")) ? "<p>Your e-mail address is verified.</p>"
                    : "<p>This link is not valid.</p>");
        } else if (what.equals("download")) {
            html = page("GGCarry " + api.cfg.getJSONObject("version").getString("LatestVersion"),
                    "<p>" + esc(api.cfg.getJSONObject("version").getString("LatestVersionDescript")) + "</p>");
        }
        return html == null ? null : new Object[]{"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
    }

    /** /pay/{id} shows the deposit and a pay link; /pay/{id}/depositsuccess marks it paid. */
    String payment(String[] s) throws Exception {
        JSONObject r = null;
        for (JSONObject x : api.payments) if (x.getString("TransactionId").equals(s[2])) r = x;
        // Only Deposit transactions have pages; any other type or an unknown id gives null, hence
        // a 404.
        if (r == null || !r.getString("TransactionType").equals("Deposit")) return null;
        String info = "<p>Deposit " + esc(s[2]) + ": " + r.getString("Amount") + " (" + esc(r.getString("PaymentMethodName")) + ")</p>";
        if (s.length == 3)
            return page("Payment", info + (r.getString("Status").equals("Pending")
                    ? "<p><a href=\"" + api.base + "/pay/" + s[2] + "/depositsuccess\">Pay now</a></p>" : "<p>Already paid.</p>"));
        if (!s[3].equals("depositsuccess")) return null;
        api.payDeposit(s[2]);
        return page("Payment", info + "<p>" + (r.getString("Status").equals("Success") ? "Paid. Your gold balance is now "
                + api.accounts.get(r.getString("account")).getLong("gold") + "." : "This deposit cannot be paid.") + "</p>");
    }
}

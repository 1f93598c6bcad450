/*
 * Sends every backend request through one routine: each public wrapper passes its endpoint name
 * and arguments to post, which builds a form body p0=...&p1=..., opens an HttpURLConnection to the
 * configured base address plus that name, writes the body, and returns the reply text for HTTP 200
 * or null otherwise. During each call post rewrites the four static lastError* fields, so they
 * always describe the most recent call from any caller and must be read right after the call they
 * belong to. clientOs is computed once when the class loads.
 */
package net.telnorel.ggcarry;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import shared.core.global.GlobalContext;

/**
 * The app's backend calls. Each endpoint is an HTTP POST to the base address in the app's
 * resources (R.string.api_base_url) plus the endpoint's name, with the parameters as form fields
 * p0, p1, ... in the order given. It returns the reply text, or null when the call fails.
 * Every call leaves its details in the lastError* fields, which callers store in the error log
 * when the reply reports a failure.
 */
public class ApiClient {

    /**
     * Built once at class load from the platform release string, for example "Android 8.1.0".
     */
    public static String clientOs = "Android " + Build.VERSION.RELEASE;
    public static String lastErrorUrl = "";
    public static String lastErrorMethod = "";
    public static String lastErrorHeaders = "";
    public static String lastErrorBody = "";

    /**
     * Used for both the connect and the read timeout, so one call can wait up to 15 s to connect
     * and another 15 s between reads; the call blocks its thread, and Android refuses network work
     * on the main thread.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    /**
     * The wrappers differ only in the name string, which is appended to the base address as is, so
     * it must match the server's path exactly; arguments keep their order and become p0, p1 and so
     * on.
     */
    public static String addWalletLog(String... p) { return post("addWalletLog", p); }
    public static String addWithdrawalBankAccount(String... p) { return post("addWithdrawalBankAccount", p); }
    public static String checkMemberPhone(String... p) { return post("checkMemberPhone", p); }
    public static String claimTaskReward(String... p) { return post("claimTaskReward", p); }
    public static String confirmPasswordReset(String... p) { return post("confirmPasswordReset", p); }
    public static String fetchAccountInfo(String... p) { return post("fetchAccountInfo", p); }
    public static String fetchBalance(String... p) { return post("fetchBalance", p); }
    public static String fetchBetDetail(String... p) { return post("fetchBetDetail", p); }
    public static String fetchBetRecord(String... p) { return post("fetchBetRecord", p); }
    public static String fetchBetRecordHistory(String... p) { return post("fetchBetRecordHistory", p); }
    public static String fetchBetTypes(String... p) { return post("fetchBetTypes", p); }
    public static String fetchDepositAccounts(String... p) { return post("fetchDepositAccounts", p); }
    public static String fetchDepositHistory(String... p) { return post("fetchDepositHistory", p); }
    public static String fetchDepositSetting(String... p) { return post("fetchDepositSetting", p); }
    public static String fetchDepositTransferTypes(String... p) { return post("fetchDepositTransferTypes", p); }
    public static String fetchInplayIframe(String... p) { return post("fetchInplayIframe", p); }
    public static String fetchNewsCount(String... p) { return post("fetchNewsCount", p); }
    public static String fetchNewsDetail(String... p) { return post("fetchNewsDetail", p); }
    public static String fetchRankHistory(String... p) { return post("fetchRankHistory", p); }
    public static String fetchRanking(String... p) { return post("fetchRanking", p); }
    public static String fetchRankingData(String... p) { return post("fetchRankingData", p); }
    public static String fetchRankingList(String... p) { return post("fetchRankingList", p); }
    public static String fetchStaticPage(String... p) { return post("fetchStaticPage", p); }
    public static String fetchTasks(String... p) { return post("fetchTasks", p); }
    public static String fetchUserInfo(String... p) { return post("fetchUserInfo", p); }
    public static String fetchVersion(String... p) { return post("fetchVersion", p); }
    public static String fetchWithdrawalAccountBanks(String... p) { return post("fetchWithdrawalAccountBanks", p); }
    public static String fetchWithdrawalBanks(String... p) { return post("fetchWithdrawalBanks", p); }
    public static String fetchWithdrawalHistory(String... p) { return post("fetchWithdrawalHistory", p); }
    public static String fetchWithdrawalSetting(String... p) { return post("fetchWithdrawalSetting", p); }
    public static String login(String... p) { return post("login", p); }
    public static String logout(String... p) { return post("logout", p); }
    public static String markNewsRead(String... p) { return post("markNewsRead", p); }
    public static String placeBet(String... p) { return post("placeBet", p); }
    public static String register(String... p) { return post("register", p); }
    public static String removeUserNews(String... p) { return post("removeUserNews", p); }
    public static String requestPasswordReset(String... p) { return post("requestPasswordReset", p); }
    public static String searchBets(String... p) { return post("searchBets", p); }
    public static String submitLocalBankDeposit(String... p) { return post("submitLocalBankDeposit", p); }
    public static String submitOtherDeposit(String... p) { return post("submitOtherDeposit", p); }
    public static String submitWithdrawal(String... p) { return post("submitWithdrawal", p); }
    public static String updateAvatar(String... p) { return post("updateAvatar", p); }
    public static String updatePassword(String... p) { return post("updatePassword", p); }
    public static String updateRealName(String... p) { return post("updateRealName", p); }
    public static String verifyByMobile(String... p) { return post("verifyByMobile", p); }
    public static String verifyEmail(String... p) { return post("verifyEmail", p); }
    public static String verifyMobile(String... p) { return post("verifyMobile", p); }
    public static String verifySms(String... p) { return post("verifySms", p); }

    /** POSTs the parameters to base + name; the reply text for HTTP 200, otherwise null. */
    static String post(String name, String... params) {
        // The name is appended with no separator, so the base address in resources must already
        // end where the endpoint name begins.
        String url = GlobalContext.appContext.getString(R.string.api_base_url) + name;
        // These are set before any network work, so even a failure while building the request or
        // connecting leaves this call's url, method and headers; the body is reset so no text from
        // the previous call remains.
        lastErrorUrl = url;
        lastErrorMethod = "POST";
        lastErrorHeaders = "Content-Type: " + CONTENT_TYPE;
        lastErrorBody = "";
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                // Example: params {"a b", null, "x&y"} gives "p0=a+b&p1=&p2=x%26y"; a null element
                // is sent as an empty field, and a null or empty array sends an empty body.
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) {
                        form.append('&');
                    }
                    form.append('p').append(i).append('=')
                            .append(URLEncoder.encode(params[i] == null ? "" : params[i], "UTF-8"));
                }
            }
            // The body bytes are fixed before connecting so that their exact length can be
            // declared below.
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            // Declares Content-Length up front and streams the body without buffering; it must
            // come before getOutputStream, and exactly body.length bytes must then be written.
            connection.setFixedLengthStreamingMode(body.length);
            // Closing the output stream finishes the request before the response code is read.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            // getResponseCode sends the request if needed and may itself throw an IOException,
            // which ends in the catch below with null.
            int code = connection.getResponseCode();
            // For codes other than 200 the server's text comes from the error stream, which is
            // null when there is no body; the reply is then the empty string.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : readAll(in);
            // The reply is kept even on success, because a 200 reply may still report a failure
            // that the caller then logs.
            lastErrorBody = reply;
            return code == HttpURLConnection.HTTP_OK ? reply : null;
        } catch (IOException e) {
            // On an I/O failure, such as a timeout or an unreachable host, the exception text
            // takes the place of the body.
            lastErrorBody = e.toString();
            return null;
        } finally {
            // Runs on every path, success included, so no connection outlives the call.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the stream is closed in every
     * case, also when reading fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

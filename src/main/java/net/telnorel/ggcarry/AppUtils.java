/*
 * Gathers small static helpers used across the screens. The session helpers read and write three
 * string keys in one private SharedPreferences file opened through the application context, using
 * commit so that a read right after a save sees the new value; logout clears the session and then
 * routes to the login screen. The other groups stand alone: regex and length checks on input,
 * decimal formatting with BigDecimal, the version name from the package manager, base64 and
 * picked-image handling, a box blur done in Java, and a click listener that drops rapid repeats.
 */
package net.telnorel.ggcarry;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's shared helpers: the stored session, input checks, images, version and formatting.
 * Everything is kept in one SharedPreferences file.
 */
public class AppUtils {

    private static final String PREFS_NAME = "ggcarry";
    private static final String KEY_LOGIN_DATA = "login_data";
    private static final String KEY_REMEMBERED_USER_ID = "remembered_user_id";
    private static final String KEY_ACCOUNT = "account";

    /**
     * Always goes through the application context, so every Activity or Service reads and writes
     * the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- session ----

    /** The saved login data (the session the server gave at login), or "" when logged out. */
    public static String readCache(Context context) {
        return prefs(context).getString(KEY_LOGIN_DATA, "");
    }

    /** Saves the login data that readCache returns. */
    public static void saveLoginData(Context context, String data) {
        // commit writes to disk before returning, on the calling thread; null is stored as "", so
        // this method never leaves a null behind.
        prefs(context).edit().putString(KEY_LOGIN_DATA, data == null ? "" : data).commit();
    }

    /** Forgets the login data, so readCache returns "". */
    public static void deleteCache(Context context) {
        prefs(context).edit().remove(KEY_LOGIN_DATA).commit();
    }

    /**
     * Ends the session and opens the login screen (callers use it where their sibling screens
     * start LoginActivity themselves). On the login screen itself only the session is cleared.
     */
    public static void logout(Context context) {
        // The session is cleared first, so the login screen started below already finds no login
        // data.
        deleteCache(context);
        if (context instanceof LoginActivity) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The account of the logged-in user: the user id the login screen last logged in with, or "". */
    public static String readAccount(Context context) {
        return prefs(context).getString(KEY_ACCOUNT, "");
    }

    public static void saveAccount(Context context, String userId) {
        // A null userId is passed as is; SharedPreferences treats a null string as removing the
        // key, so readAccount then gives "".
        prefs(context).edit().putString(KEY_ACCOUNT, userId).commit();
    }

    /** The user id to fill in on the login screen, or "". */
    public static String getRememberedUserId(Context context) {
        return prefs(context).getString(KEY_REMEMBERED_USER_ID, "");
    }

    public static void saveRememberedUserId(Context context, String userId) {
        prefs(context).edit().putString(KEY_REMEMBERED_USER_ID, userId == null ? "" : userId).commit();
    }

    public static void clearRememberedUserId(Context context) {
        prefs(context).edit().remove(KEY_REMEMBERED_USER_ID).commit();
    }

    /**
     * Session-invalid error codes besides 710101, which callers test on their own: 710102 and
     * 710103 (the session has expired or was ended by a login elsewhere). The backend answers
     * with these codes.
     */
    public static boolean isAllowedCode(String errCode) {
        // The constant comes first, so a null errCode gives false instead of an exception.
        return "710102".equals(errCode) || "710103".equals(errCode);
    }

    /** Removes every cookie, which WebViews would otherwise keep after a logout. */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 removeAllCookies runs asynchronously, with no callback here, and flush
        // writes the store to disk; older systems need a CookieSyncManager created before
        // removeAllCookie and synced afterwards.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    // ---- input checks ----

    public static boolean isValidEmail(String email) {
        // null gives false; otherwise the whole string must match the platform's email pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A mainland-China mobile number: 11 digits starting with 1. */
    public static boolean isValidPhoneNumber(String phone) {
        // matches tests the whole string: "12345678901" passes, while "1234567890" (10 digits) and
        // "21234567890" fail.
        return phone != null && phone.matches("1\\d{10}");
    }

    /** An SMS verification code: exactly four digits. */
    public static boolean isFourDigitCode(String code) {
        return code != null && code.matches("\\d{4}");
    }

    /** 6 to 16 characters, as the password hints say. */
    public static boolean isValidPassword(String password) {
        // Length counts UTF-16 chars: "abcde" (5) fails, 6 to 16 chars pass, and 17 fail.
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /** 6 to 16 characters, as the sign-up hint says. */
    public static boolean isValidUserId(String userId) {
        return userId != null && userId.length() >= 6 && userId.length() <= 16;
    }

    // ---- formatting ----

    /** A number as text with one decimal ("12.35" gives "12.4"); text that is no number is returned as it is. */
    public static String formatWithOneDecimal(String value) {
        return formatDecimals(value, 1);
    }

    /** A number as text with two decimals ("12" gives "12.00"); text that is no number is returned as it is. */
    public static String formatWithTwoDecimals(String value) {
        return formatDecimals(value, 2);
    }

    /**
     * Trims, parses and rounds with HALF_UP, which sends ties away from zero: at one decimal
     * "-0.25" gives "-0.3", and " 7 " at two gives "7.00"; null gives "", and text that fails to
     * parse comes back untouched.
     */
    private static String formatDecimals(String value, int scale) {
        if (value == null) {
            return "";
        }
        try {
            return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    // ---- version ----

    /** The app's versionName from the manifest, or "" if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // versionName is null when the manifest sets none, and any exception, such as a
            // missing package, becomes "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The value the version check sends: the platform and the app's version, "android_1.0.0". */
    public static String getFormattedVersion(Context context) {
        return "android_" + getVersionName(context);
    }

    /** The version as shown to the user, "v1.0.0". */
    public static String getVersionDisplay(Context context) {
        return "v" + getVersionName(context);
    }

    // ---- images ----

    /** Decodes a base64 image; null for "" or for text that is not an image. */
    public static Bitmap decodeBase64Image(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is caught
            // below; bytes that decode but are not an image make decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A file path for a picked image: the path itself for a file:// Uri; for a content:// Uri the
     * MediaStore DATA column, or else a copy of the content in the cache folder. null when the
     * image cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated like a plain file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The DATA column may be absent or may hold a path the app cannot read; in both cases,
            // and when the query throws, control falls through to the copy.
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // canRead keeps back a path that MediaStore lists but the app cannot open.
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            // no DATA column: copy the content below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Every call writes the same cache file, so a later pick overwrites the image from an
        // earlier one; callers must be done with the path first.
        File copy = new File(context.getCacheDir(), "picked_image");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The return value is computed here, but finally closes both streams before the caller
            // receives it.
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Blurs a bitmap (the blurred avatar behind the profile picture). */
    public static class BlurTransformation {
        /**
         * Pixels on each side of the centre that are averaged per pass, so each output averages up
         * to 25 pixels along a line.
         */
        private static final int RADIUS = 12;

        /** The context is not needed by the Java blur (RenderScript needed one). */
        public BlurTransformation(Context context) {
        }

        /**
         * A blurred copy of the bitmap (null for null): three passes of a box blur, done on the
         * pixels in Java.
         */
        public Bitmap renderScript(Bitmap source) {
            if (source == null) {
                return null;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            // Both arrays hold width*height ARGB ints; a 1000x1000 bitmap needs two 4 MB arrays
            // besides the bitmaps.
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] buffer = new int[width * height];
            // Each pass blurs rows from pixels into buffer and then columns back into pixels, so
            // the result sits in pixels after the loop; three box passes approach a Gaussian look.
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, RADIUS, true);
                boxBlur(buffer, pixels, width, height, RADIUS, false);
            }
            // A new ARGB_8888 bitmap is returned; getPixels only reads the source, which is left
            // as it was.
            Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            blurred.setPixels(pixels, 0, width, 0, 0, width, height);
            return blurred;
        }

        /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
        private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
            // lines is the number of rows or columns to blur, and length the number of pixels
            // along each of them.
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            for (int line = 0; line < lines; line++) {
                long a = 0, r = 0, g = 0, b = 0;
                int count = 0;
                // Primes the running sums with the window for position 0, indexes 0 to radius
                // clipped to the line; with radius 12 and length 100 that is 13 pixels.
                for (int i = -radius; i <= radius; i++) {
                    if (i >= 0 && i < length) {
                        int p = src[index(line, i, width, horizontal)];
                        a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                        count++;
                    }
                }
                for (int i = 0; i < length; i++) {
                    // Each channel, alpha included, is the mean of the current window; at the
                    // edges the window holds fewer pixels and count follows, e.g. 13 at position
                    // 0, 14 at 1 and 25 from 12 on.
                    dst[index(line, i, width, horizontal)] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
                    // Slides the window one step: the pixel at i-radius leaves and the one at
                    // i+radius+1 enters, so each output costs the same work whatever the radius.
                    int out = i - radius;
                    if (out >= 0) {
                        int p = src[index(line, out, width, horizontal)];
                        a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                        count--;
                    }
                    int in = i + radius + 1;
                    if (in < length) {
                        int p = src[index(line, in, width, horizontal)];
                        a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                        count++;
                    }
                }
            }
        }

        private static int index(int line, int i, int width, boolean horizontal) {
            // Rows are contiguous in the array; for columns, line is the x and i is the y.
            return horizontal ? line * width + i : i * width + line;
        }
    }

    // ---- clicks ----

    /** A click listener that ignores a further click within a second of the last one it passed on. */
    public static abstract class ThrottledClickListener implements View.OnClickListener {
        private static final long INTERVAL_MS = 1000;
        /**
         * Starts one interval in the past so that the very first click passes even when
         * elapsedRealtime is still below 1000.
         */
        private long lastClickTime = -INTERVAL_MS;

        @Override
        public void onClick(View v) {
            // elapsedRealtime is monotonic, so changing the wall clock cannot block or free
            // clicks.
            long now = SystemClock.elapsedRealtime();
            // Example: a click at 5000 ms passes, one at 5600 is dropped, and one at 6000 passes
            // because 1000 is not below the interval; dropped clicks do not move lastClickTime.
            if (now - lastClickTime < INTERVAL_MS) {
                return;
            }
            lastClickTime = now;
            onThrottledClick(v);
        }

        public abstract void onThrottledClick(View v);
    }
}

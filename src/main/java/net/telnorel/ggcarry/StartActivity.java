/*
 * Shows a start screen that asks for storage permission where needed, asks the server for
 * maintenance and version settings, and then moves on to WelcomeActivity, LoginActivity or a
 * browser. onCreate starts a VersionCheckTask, either at once or from onRequestPermissionsResult.
 * The task fills the activity's string fields from the JSON reply off the main thread, then reads
 * them back on the main thread to choose a dialog. Every path that does not open the login screen
 * or a browser ends in a delayed handler message that opens WelcomeActivity. Separately, onCreate
 * resets the stored first-entry and filter preferences on each launch.
 */
package net.telnorel.ggcarry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartActivity extends AppCompatActivity {

    String infoText = "";
    String versionText = "";
    String stateText = "";
    String extraText = "";
    String tokenText = "";

    /**
     * Filled by fetchConfig from the server's JSON and read by showVersionDialog; a key that is
     * absent or null leaves the empty default.
     */
    String maintain = "";
    String maintainDesc = "";

    String latestVersion = "";
    String latestVersionDescript = "";
    String downloadUrl = "";
    String downloadPage = "";
    String upgrade = "";

    /**
     * The previous filter text, read just before onCreate blanks the stored values.
     */
    String filterStr = "";
    String filterGame = "";
    String filterOrder = "";

    Integer firstInBet;
    SharedPreferences.Editor firstEditor;
    SharedPreferences firstPrefs;


    SharedPreferences.Editor filterEditor;
    SharedPreferences.Editor filterTextEditor;
    SharedPreferences filterPrefs;
    SharedPreferences filterTextPrefs;
    String filterFirstIn = "";
    Integer filterInt;

    /**
     * Request code of the storage permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_STORAGE = 0;

    private Activity hostActivity;

    /**
     * Message 0 is the only case handled: it opens WelcomeActivity and closes this screen. Each
     * caller posts it with a 2000 ms delay.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Intent intent = new Intent();
            switch (msg.what) {
                case 0:
                    intent.setClass(StartActivity.this, WelcomeActivity.class);

                    // Forwards whatever extras launched this screen, so they reach
                    // WelcomeActivity.
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Below API 23 the permission is granted at install, so the check starts at once; from API
        // 23 on, a missing grant defers the check to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_STORAGE);
            } else {
                new VersionCheckTask(StartActivity.this).execute(new String[0]);
            }
        } else {
            new VersionCheckTask(StartActivity.this).execute(new String[0]);
        }

        // A nonzero isFirstIn_Bet value is written back as 0 on every launch, whichever branch
        // runs.
        firstPrefs = getSharedPreferences("first_pref",MODE_PRIVATE);
        // 取得相應的值
        firstInBet = firstPrefs.getInt("isFirstIn_Bet", 0);

        // 标记不为0时重置为0
        if(firstInBet!=0) {
            if ("".equals(AppUtils.readCache(StartActivity.this))) {
                firstEditor = firstPrefs.edit();
                // 存入数据
                firstEditor.putInt("isFirstIn_Bet", 0);
                // 提交修改
                firstEditor.apply();
            } else {
                firstEditor = firstPrefs.edit();
                // 存入数据
                firstEditor.putInt("isFirstIn_Bet", 0);
                // 提交修改
                firstEditor.apply();
            }
        }

        filterPrefs = getSharedPreferences("first_filter",MODE_PRIVATE);
        //清除filter第一次进入无筛选条件状态
        filterFirstIn = filterPrefs.getString("isFirstIn_filter", "");

        // Writing null with putString removes the isFirstIn_filter key, so later reads get their
        // default.
        filterEditor = filterPrefs.edit();
        filterEditor.putString("isFirstIn_filter", null);
        filterEditor.apply();

        // Same "first_filter" file as above; the old int is kept in filterInt before being
        // overwritten with 1.
        filterPrefs = getSharedPreferences("first_filter",MODE_PRIVATE);
        // 取得相應的值
        filterInt = filterPrefs.getInt("isFirstIn_filterint", 0);

        filterEditor = filterPrefs.edit();
        // 存入数据
        filterEditor.putInt("isFirstIn_filterint", 1);
        // 提交修改
        filterEditor.apply();

        //清除filter条件
        filterTextPrefs = getSharedPreferences("first_filter",MODE_PRIVATE);
        // 取得相应的值
        filterStr = filterTextPrefs.getString("isFirstIn_filterstr", "");
        filterGame = filterTextPrefs.getString("isFirstIn_filtergame", "");
        filterOrder = filterTextPrefs.getString("isFirstIn_filterorder", "");

        // Blanks the three filter strings so the next screen starts with no filter.
        filterTextEditor = filterTextPrefs.edit();
        filterTextEditor.putString("isFirstIn_filterstr", "");
        filterTextEditor.putString("isFirstIn_filtergame", "");
        filterTextEditor.putString("isFirstIn_filterorder", "");
        filterTextEditor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // Both outcomes start the version check, so denying storage does not stop startup.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new VersionCheckTask(StartActivity.this).execute(new String[0]);
                } else {
                    new VersionCheckTask(StartActivity.this).execute(new String[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * matches() requires the whole string to fit Patterns.WEB_URL, which also accepts a host
     * without a scheme.
     */
    public static boolean isWebUrl(String urlStr){
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(urlStr);
        return matcher.matches();
    }

    @SuppressLint("StaticFieldLeak")
    private class VersionCheckTask extends AsyncTask {
        private final Context context;

        VersionCheckTask(Context c) {
            this.context = c;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            return this.fetchConfig((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showVersionDialog((String) result);
        }

        /**
         * Returns "ok" only when the reply parses as a JSON object; any exception is printed and
         * leaves null. Fields set before a failure keep their new values.
         */
        protected String fetchConfig(String... params) {
            String plainTextResult = ApiClient.fetchVersion(AppUtils.getFormattedVersion(this.context));

            String result = null;

            try {
                JSONObject jsonObject = new JSONObject(plainTextResult);

                if (!jsonObject.isNull("IsMaintain")) {
                    maintain = jsonObject.getString("IsMaintain");
                }

                if (!jsonObject.isNull("MaintainDesc")) {
                    maintainDesc = jsonObject.getString("MaintainDesc");
                }

                if (!jsonObject.isNull("LatestVersion")) {
                    latestVersion = jsonObject.getString("LatestVersion");
                }

                if (!jsonObject.isNull("LatestVersionDescript")) {
                    latestVersionDescript = jsonObject.getString("LatestVersionDescript");
                }

                if (!jsonObject.isNull("DownloadURL")) {
                    downloadUrl = jsonObject.getString("DownloadURL");
                }

                if (!jsonObject.isNull("DownloadPage")) {
                    downloadPage = jsonObject.getString("DownloadPage");
                }

                if (!jsonObject.isNull("Upgrade")) {
                    upgrade = jsonObject.getString("Upgrade");
                }

                result = "ok";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Decides among the maintenance dialog, the forced or optional update dialog, or going
         * straight to WelcomeActivity.
         */
        protected void showVersionDialog(String result) {
            super.onPostExecute(result);

            // The maintenance flag is checked before the result, so it wins even when parsing
            // failed after IsMaintain was read.
            if ("true".equals(maintain)) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this.context, R.style.alertDialog);

                alert.setTitle(getResources().getString(R.string.message_title));
                alert.setMessage(maintainDesc);
                // The dialog cannot be cancelled, so its button to the login screen is the only
                // way out.
                alert.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent();


                        intent.setClass(StartActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setCancelable(false);

                alert.create().show();
            } else if ("ok".equals(result)) {
                boolean forceUpgrade = false;
                // This local shadows the field; the server's Upgrade flag is reached as
                // StartActivity.this.upgrade.
                boolean upgrade = true;

                String currentVersionName = AppUtils.getVersionName(StartActivity.this);
                // Missing segments stay "0", and a version name without a dot compares as 0.0.0.
                String[] currentVersions = {"0", "0", "0"};
                String[] latestVersions = {"0", "0", "0"};

                if (currentVersionName.contains(".")) {
                    for (int i = 0; i < currentVersionName.split("\\.").length; i++)
                    {
                        currentVersions[i] = currentVersionName.split("\\.")[i];
                    }
                }

                // Any "v" is stripped from each segment. For example, "v1.3.0" becomes
                // {"1","3","0"}. Segments past the third are not read; the first three must then
                // be plain integers for parseInt.
                if (latestVersion.contains(".")) {
                    for (int i = 0; i < latestVersion.split("\\.").length && i < latestVersions.length; i++)
                    {
                        if (latestVersion.split("\\.")[i].contains("v")) {
                            latestVersions[i] = latestVersion.split("\\.")[i].replace("v", "");
                        } else {
                            latestVersions[i] = latestVersion.split("\\.")[i];
                        }
                    }
                }

                // 逐段比较当前版本与最新版本，服务端要求时强制更新
                if (Integer.parseInt(currentVersions[0]) < Integer.parseInt(latestVersions[0])) {
                    // A newer major version; the dialog is forced only if the server's Upgrade is
                    // "true".
                    forceUpgrade = "true".equals(StartActivity.this.upgrade);
                } else if (Integer.parseInt(currentVersions[0]) == Integer.parseInt(latestVersions[0])
                        && Integer.parseInt(currentVersions[1]) < Integer.parseInt(latestVersions[1])) {
                    // For example, current 1.2.3 against latest v1.3.0 gives {"1","3","0"}: majors
                    // equal and 2 < 3, so this branch runs.
                    forceUpgrade = "true".equals(StartActivity.this.upgrade);
                } else if (Integer.parseInt(currentVersions[0]) == Integer.parseInt(latestVersions[0])
                        && Integer.parseInt(currentVersions[1]) == Integer.parseInt(latestVersions[1])
                        && Integer.parseInt(currentVersions[2]) < Integer.parseInt(latestVersions[2])) {
                    forceUpgrade = "true".equals(StartActivity.this.upgrade);
                } else {
                    // Current version equal to or newer than the latest: no dialog at all.
                    upgrade = false;
                }

                // The forced dialog has only an update button and cannot be cancelled.
                if (forceUpgrade) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(StartActivity.this, R.style.alertDialog);

                    alert.setTitle(getResources().getString(R.string.message_title));
                    // Replaces the "{x.xx}" placeholder in the message with the latest version in
                    // braces, such as "{1.3.0}".
                    alert.setMessage(getResources().getString(R.string.version_update_title).replace("{x.xx}", "{" + latestVersion + "}"));
                    alert.setPositiveButton(getResources().getString(R.string.version_update_button_update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isWebUrl(downloadPage)) {
                                Uri webpage = Uri.parse(downloadPage);

                                if (!downloadPage.startsWith("http://") && !downloadPage.startsWith("https://")) {
                                    webpage = Uri.parse("https://" + downloadPage);
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(intent);

                                finish();
                            } else {
                                // An unusable download page falls back to WelcomeActivity instead
                                // of leaving the user stuck.
                                handler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }
                    });
                    alert.setCancelable(false);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

                    alert.show();
                } else if (upgrade) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(StartActivity.this, R.style.alertDialog);

                    alert.setTitle(getResources().getString(R.string.message_title));
                    alert.setCancelable(false);
                    alert.setMessage(getResources().getString(R.string.version_update_title).replace("{x.xx}", "{" + latestVersion + "}"));
                    alert.setPositiveButton(getResources().getString(R.string.version_update_button_update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isWebUrl(downloadPage)) {
                                Uri webpage = Uri.parse(downloadPage);

                                if (!downloadPage.startsWith("http://") && !downloadPage.startsWith("https://")) {
                                    webpage = Uri.parse("https://" + downloadPage);
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(intent);

                                finish();
                            } else {
                                handler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }
                    });
                    // Skipping the update continues to WelcomeActivity after the same delay.
                    alert.setNegativeButton(getResources().getString(R.string.version_update_button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendEmptyMessageDelayed(0, 2000);
                        }
                    });
                    alert.setCancelable(false);

                    alert.show();
                } else {
                    // No update needed; continue to WelcomeActivity.
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
            } else{
                // Fetch or parsing failed (result null) and no maintenance: startup goes on as
                // normal.
                handler.sendEmptyMessageDelayed(0, 2000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to the analytics library.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }
}

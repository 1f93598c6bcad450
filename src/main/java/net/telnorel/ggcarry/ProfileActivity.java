/*
 * Shows and edits the signed-in user's profile. On creation it reads a session id from the
 * AppUtils cache and runs ProfileLoadTask, which copies the account data into the activity's
 * fields. When that load succeeds, it chains BankAccountTask to show a masked withdrawal account.
 * Each row opens an edit screen for a result, and a RESULT_OK return reloads the profile. Tapping
 * the avatar checks camera and storage permissions, offers camera or gallery, shrinks and
 * JPEG-compresses the picture, then Base64-encodes it and uploads it through AvatarUploadTask. All
 * three tasks share one progress dialog and the same status and err_code dialog logic.
 */
package net.telnorel.ggcarry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three AsyncTask subclasses are inner classes. Each writes straight into this activity's
 * fields in doInBackground, and those fields are read on the UI thread in the matching result
 * method.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * The request codes only need to differ from each other within the same callback.
     * onActivityResult tells picker, camera, edit and password results apart by them, and
     * onRequestPermissionsResult matches the permission request by requestPermissions.
     */
    private static final int requestPickImage = 111;
    private static final int requestCaptureImage = 112;
    /**
     * This constant shares its name with Activity.requestPermissions; the avatar listener passes
     * it as the request code of that call.
     */
    private static final int requestPermissions = 2;
    private static final int requestEditProfile = 1000;
    private static final int requestChangePassword = 1004;

    /**
     * Set in onCreate from the application object and used in onResume and the avatar listener.
     * onCreate runs before both, so it is never read before being set.
     */
    private static Tracker tracker;

    /**
     * Shared by all three tasks. Each onPreExecute replaces it with a new dialog, and each result
     * method dismisses whichever dialog is current at that moment.
     */
    ProgressDialog progressDialog;

    ImageView backImageView;
    RelativeLayout showVerifyNameLayout;
    RelativeLayout showVerifyEmailLayout;
    RelativeLayout showVerifyMobileLayout;
    RelativeLayout changeNameLayout;
    RelativeLayout changeEmailLayout;
    RelativeLayout changeMobileLayout;
    RelativeLayout changeBankAccountLayout;
    RelativeLayout changePwdLayout;
    private TextView userIdText;
    private TextView userNameText;
    private TextView emailText;
    private TextView mobileText;
    private TextView nameNotVerifyLabel;
    private TextView emailNotVerifyLabel;
    private TextView mobileNotVerifyLabel;
    private TextView bankAccountText;
    private TextView pwdText;
    private CircleImageView avatarImage;

    /**
     * Hold the most recent gallery pick; only the picker branch of onActivityResult sets them.
     */
    private Uri selectedImageUri = null;
    String imagePath = "";

    /**
     * Holds the parsed "data" object of the last profile response; the string fields below are
     * copied out of it.
     */
    JSONObject profileJson = null;

    /**
     * Each profile field starts empty and is overwritten only when a response has a non-null value
     * under its key, so a key missing from a later reload keeps its earlier value.
     */
    String userUid = "";
    String account = "";
    String userName = "";
    String sex = "";
    String address = "";
    String birthday = "";
    String tel = "";
    String email = "";
    String avatarUrl = "";
    String avatarBase64 = "";
    String inviteCode = "";
    String step = "";
    String userIp = "";
    String createTime = "";
    /**
     * The IsVerify* values drive the "not verified" labels and the isVerified* values drive the
     * verify layouts; showProfile compares both sets with the exact string "true".
     */
    String isVerifyMobile = "";
    String isVerifyEmail = "";
    String isVerifyRealName = "";
    String isVerifiedMobile = "";
    String isVerifiedEmail = "";
    String isVerifiedUserName = "";

    /**
     * Filled from the "data" of an avatar upload response and returned as "return_pic" by the back
     * button; it stays empty if nothing was uploaded during this visit.
     */
    String uploadedAvatarBase64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Get tracker.
        tracker = ((UmengApplication) this.getApplication()).getTracker();

        // Every view is looked up from activity_profile; listeners and task result methods use
        // these references later.
        backImageView = (ImageView) findViewById(R.id.profile_imageView_back);
        avatarImage = (CircleImageView) findViewById(R.id.profile_circleImage_pic);
        userIdText = (TextView) findViewById(R.id.profile_textView_userId);
        userNameText = (TextView) findViewById(R.id.profile_textView_name);
        emailText = (TextView) findViewById(R.id.profile_textView_email);
        nameNotVerifyLabel = (TextView) findViewById(R.id.profile_label_name_notVerify);
        emailNotVerifyLabel = (TextView) findViewById(R.id.profile_label_email_notVerify);
        mobileNotVerifyLabel = (TextView) findViewById(R.id.profile_label_mobile_notVerify);
        mobileText = (TextView) findViewById(R.id.profile_textView_mobile);
        bankAccountText = (TextView) findViewById(R.id.profile_textView_bankAccount);
        pwdText = (TextView) findViewById(R.id.profile_textView_pwd);
        showVerifyNameLayout = (RelativeLayout) findViewById(R.id.profile_layout_showVerifyName);
        showVerifyEmailLayout = (RelativeLayout) findViewById(R.id.profile_layout_showVerifyEmail);
        showVerifyMobileLayout = (RelativeLayout) findViewById(R.id.profile_layout_showVerifyMobile);
        changeNameLayout = (RelativeLayout) findViewById(R.id.profile_RLayout_changeName);
        changeEmailLayout = (RelativeLayout) findViewById(R.id.profile_RLayout_changeEmail);
        changeMobileLayout = (RelativeLayout) findViewById(R.id.profile_RLayout_changeMobile);
        changeBankAccountLayout = (RelativeLayout) findViewById(R.id.profile_RLayout_changeBankAccount);
        changePwdLayout = (RelativeLayout) findViewById(R.id.profile_RLayout_changePwd);

        // The session id is the only argument; fetchProfile passes the whole varargs array on to
        // ApiClient.fetchAccountInfo.
        String sessionId = AppUtils.readCache(this);
        ProfileLoadTask loadTask = new ProfileLoadTask(this);
        loadTask.execute(sessionId);

        // 	返回按钮
        backImageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The back button always reports RESULT_OK, with the uploaded avatar string or an
                // empty string, and then slides out to the right.
                Intent intent = new Intent();
                intent.putExtra("return_pic", uploadedAvatarBase64);
                ProfileActivity.this.setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // 	姓名更改
        changeNameLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The name screen gets the current name and both name flags. A RESULT_OK return
                // with requestEditProfile reloads the whole profile.
                Intent intent = new Intent();
                intent.putExtra("IsVerifyRealName", isVerifyRealName);
                intent.putExtra("isVerifiedUserName", isVerifiedUserName);
                intent.putExtra("user_name", userName);
                intent.setClass(ProfileActivity.this, ProfileEditNameActivity.class);
                startActivityForResult(intent, requestEditProfile);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // 	Email更改
        changeEmailLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The email screen gets the address and both email flags; its result is handled
                // like the name screen's.
                Intent intent = new Intent();
                intent.putExtra("IsVerifyEmail", isVerifyEmail);
                intent.putExtra("isVerifiedEmail", isVerifiedEmail);
                intent.putExtra("email", email);
                intent.setClass(ProfileActivity.this, ProfileEditEmailActivity.class);
                startActivityForResult(intent, requestEditProfile);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // 	Mobile更改
        changeMobileLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The mobile screen gets the number and only the isVerifiedMobile flag, not
                // isVerifyMobile.
                Intent intent = new Intent();
                intent.putExtra("tel", tel);
                intent.putExtra("isVerifiedMobile", isVerifiedMobile);
                intent.setClass(ProfileActivity.this, ProfileEditMobileActivity.class);
                startActivityForResult(intent, requestEditProfile);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // 	取款银行帳戶設定
        changeBankAccountLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // No extras are passed. Because a successful profile reload starts BankAccountTask
                // again, returning RESULT_OK here also refreshes the bank account text.
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, ProfileEditBankAccountActivity.class);
                startActivityForResult(intent, requestEditProfile);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        //	更改密码
        changePwdLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The password screen has its own request code, but onActivityResult handles it
                // the same way as the edit screens, by reloading the profile.
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, ProfileEditPasswordActivity.class);
                startActivityForResult(intent, requestChangePassword);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // 	更改头像
        avatarImage.setOnClickListener(new AppUtils.ThrottledClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onThrottledClick(View v) {
                // Both values start at 0, which is PackageManager.PERMISSION_GRANTED. Below API 23
                // no runtime check runs, the condition below holds, and the chooser opens
                // directly.
                int permissionStorage = 0;
                int permissionCamera = 0;
                // The event goes to both Umeng and Google Analytics before any permission check,
                // so it is counted even when the user later refuses.
                MobclickAgent.onEvent(ProfileActivity.this, "change_avatar");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("change_avatar")
                        .build()
                );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
                    permissionStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // Item positions in the chooser follow the items array: 0 starts the camera and 1
                // starts the gallery, which is what the switch relies on.
                if (permissionCamera == PackageManager.PERMISSION_GRANTED && permissionStorage == PackageManager.PERMISSION_GRANTED) {
                    final CharSequence[] items = {getResources().getString(R.string.profile_label_selectPicCamera), getResources().getString(R.string.profile_label_selectPicGallery)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.profile_label_selectPicTitle));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    openCamera();
                                    break;
                                case 1:
                                    openGallery();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPermissions);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case requestPermissions:
                // The chooser opens when both entries of grantResults are granted: CAMERA and
                // WRITE_EXTERNAL_STORAGE in the request order above. Otherwise a toast reports the
                // permission error.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // This chooser repeats the one in the avatar listener, so a change to its
                    // items or order has to be made in both places.
                    final CharSequence[] items = {getResources().getString(R.string.profile_label_selectPicCamera), getResources().getString(R.string.profile_label_selectPicGallery)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.profile_label_selectPicTitle));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    openCamera();
                                    break;
                                case 1:
                                    openGallery();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.profile_message_permission_error), Toast.LENGTH_LONG);
                    toast.show();
                }

                break;
            default:
                // Any other request code goes to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //	调用照相
    private void openCamera() {
        // No output Uri is given, so the camera app returns only a small bitmap in the "data"
        // extra, which the capture branch of onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, requestCaptureImage);
    }

    //	调用相册
    private void openGallery() {
        // GET_CONTENT with an image MIME type and CATEGORY_OPENABLE returns the chosen item as the
        // result intent's data Uri.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestPickImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only RESULT_OK is acted on. A cancelled picker, camera or edit screen does nothing, so
        // the profile is not reloaded after a cancelled edit.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (resultCode){
            case RESULT_OK:
                // The four request-code checks are separate ifs; because the codes differ, at most
                // one of them matches a given result.
                if (requestCode == requestPickImage) { //在相册裡選了照片後該做的事
                    Uri uri = imageReturnedIntent.getData();
                    if (uri != null) { //抓到選取的照片
                        selectedImageUri = uri;
                        // The Uri is turned into a file path by AppUtils.getPathFromUri, and
                        // decodeFile reads that file at full size before scaleBitmap reduces it.
                        imagePath = AppUtils.getPathFromUri(this, selectedImageUri);
                        Bitmap photo = BitmapFactory.decodeFile(imagePath);
                        if (photo == null) { // no readable file behind the Uri, or no picture in it
                            Toast.makeText(this, "Cannot retrieve cropped image", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The shrunk bitmap is encoded again at quality 100. Base64.DEFAULT breaks
                        // lines every 76 characters, and replaceAll removes those newlines so the
                        // upload gets one unbroken string.
                        photo = scaleBitmap(photo);
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                        byte[] ba = bao.toByteArray();
                        String ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
                        ba1 = ba1.replaceAll("\n","");
                        String sessionId = AppUtils.readCache(this);
                        AvatarUploadTask uploadTask = new AvatarUploadTask(this);
                        // The upload task receives the session id and the encoded picture, in that
                        // order, as its two parameters.
                        uploadTask.execute(new String[] {sessionId, ba1});
                    } else {
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(this, "Cannot retrieve cropped image", duration);
                        toast.show();
                    }
                }
                if (requestCode == requestCaptureImage) { //拍攝
                    // The capture branch reads the thumbnail from the "data" extra and sends it
                    // through the same scale, encode and upload steps as the gallery branch.
                    Bundle extras = imageReturnedIntent.getExtras();
                    if (extras != null) {
                        Bitmap photo = (Bitmap) extras.get("data");
                        photo = scaleBitmap(photo);
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                        byte[] ba = bao.toByteArray();
                        String ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
                        ba1 = ba1.replaceAll("\n","");
                        String sessionId = AppUtils.readCache(this);
                        AvatarUploadTask uploadTask = new AvatarUploadTask(this);
                        uploadTask.execute(new String[] {sessionId, ba1});

                    } else {
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(this, "Cannot retrieve cropped image", duration);
                        toast.show();
                    }
                }
                // Any edit screen that returns RESULT_OK triggers a fresh ProfileLoadTask, which
                // shows its own progress dialog and, on success, starts BankAccountTask again.
                if (requestCode == requestEditProfile) {
                    String sessionId = AppUtils.readCache(this);
                    ProfileLoadTask loadTask = new ProfileLoadTask(this);
                    loadTask.execute(sessionId);
                }
                if (requestCode == requestChangePassword) {
                    String sessionId = AppUtils.readCache(this);
                    ProfileLoadTask loadTask = new ProfileLoadTask(this);
                    loadTask.execute(sessionId);
                }
                break;
            default:
                break;
        }
    }

    // 将bitmap压缩指定的倍数
    private Bitmap scaleBitmap(Bitmap image) {
        Bitmap bitmap = image;
        // 按比例尺寸压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 100  质量压缩
        // The check divides by 1024 with integer arithmetic, so the quality-50 re-encode happens
        // only from 1025 whole KiB, that is 1,049,600 bytes, upward.
        if (baos.toByteArray().length / 1024 > 1024) { // 判断如果图片大于1M,降低质量重新压缩
            baos.reset(); // 重置 baos 即清空 baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos); // 把压缩后的数据存放到 baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray()); //把压缩后的数据 baos 存放到 ByteArrayInputStream中
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true; // 只读边,不读内容
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
        // outHeight; bitmap2 gets its real value from the second decode.
        Bitmap bitmap2 = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 200f; // 目标高度
        float ww = 200f; // 目标宽度
        int be = 1; //be=1表示不缩放
        // be is how many times the longer side exceeds 200 px, truncated. For example, 1000x600
        // gives be = 5, 450x300 gives be = 2, and a square 600x600 goes by its width and gives
        // be = 3. The later quality loop lowers JPEG quality only, never dimensions.
        if (w >= h && w > ww) { // 如果宽度大的话根据宽度固定大小缩放
            // Integer truncation of a width above 200 gives at least 1; for example, 401 px wide
            // gives 2.
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) { // 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;
        // Android's decoder treats inSampleSize as a per-side divisor and rounds it down to a
        // power of two. For example, be = 5 divides each side by 4, so the result can stay larger
        // than 200 px.
        newOpts.inSampleSize = be;//设置缩放比例
        // A new stream over the same bytes is needed because the bounds decode has already read
        // the previous one.
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap2 = BitmapFactory.decodeStream(isBm, null, newOpts);
        //压缩好比例大小后再进行质量压缩
        bitmap = compressBitmap(bitmap2);
        return bitmap;
    }

    /**
     * Encodes the bitmap as JPEG, lowering quality step by step until the data is under 41 KiB or
     * quality 0 has been tried, and returns a bitmap decoded from that data.
     */
    private Bitmap compressBitmap(Bitmap bitmap) {
        // options starts at 100 and the first loop pass uses it, so the first re-encode repeats
        // the full-quality encode made just above.
        int options = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The check uses whole KiB, so the loop runs while the JPEG is 41 KiB (41,984 bytes) or
        // larger. Each pass encodes at the current options and then lowers it by 10, so a large
        // bitmap goes through 100, 90, 80 and so on until it fits, and stops after quality 0.
        while (baos.toByteArray().length / 1024 > 40 && options >= 0) { //循环判断如果压缩后图片是否大于40kb, 大于继续压缩
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        // Only the decoded bitmap is returned; the compressed bytes are dropped, and the pixels
        // keep the artifacts of the last quality level used.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap2 = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap2;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("ProfileMain");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Paired with MobclickAgent.onResume in onResume.
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @SuppressLint("StaticFieldLeak")
    private class ProfileLoadTask extends AsyncTask<String, String, String> {
        private final Context context;
        /**
         * Per-task response values: status is what fetchProfile returns, errCode chooses the
         * dialog, and errMsg is the text shown in it.
         */
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        ProfileLoadTask(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and replaces the shared dialog, so this
            // task's dialog is the one later dismissed.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... values) {
            // Runs off the main thread; the returned status goes to onPostExecute on the UI
            // thread.
            return fetchProfile(values);
        }
        @Override
        protected void onPostExecute(String result) {
            showProfile(result);
        }
        //	得到会员資料
        protected String fetchProfile(String... value) {
            // The raw response is parsed as JSON. Any exception while parsing makes this method
            // return null, which showProfile shows as the generic API error.
            String responseData = ApiClient.fetchAccountInfo(value);

            try {
                JSONObject jsonObject = new JSONObject(responseData);
                if(!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }
                if(!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                }
                if(!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                }
                if(!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                }
                if(!jsonObject.isNull("data")) {
                    // "data" is read with getString and parsed again. This works whether the
                    // server sends a nested object, whose JSON text getString returns, or a
                    // JSON-encoded string.
                    profileJson = new JSONObject(jsonObject.getString("data"));
                    if(!profileJson.isNull("uid")) {
                        userUid = profileJson.getString("uid");
                    }
                    if(!profileJson.isNull("account")) {
                        account = profileJson.getString("account");
                    }
                    if(!profileJson.isNull("user_name")) {
                        userName = profileJson.getString("user_name");
                    }
                    if(!profileJson.isNull("sex")) {
                        sex = profileJson.getString("sex");
                    }
                    if(!profileJson.isNull("address")) {
                        address = profileJson.getString("address");
                    }
                    if(!profileJson.isNull("birthday")) {
                        birthday = profileJson.getString("birthday");
                    }
                    if(!profileJson.isNull("tel")) {
                        tel = profileJson.getString("tel");
                    }
                    if(!profileJson.isNull("email")) {
                        email = profileJson.getString("email");
                    }
                    if(!profileJson.isNull("avatar")) {
                        avatarUrl = profileJson.getString("avatar");
                    }
                    if(!profileJson.isNull("invite_code")) {
                        inviteCode = profileJson.getString("invite_code");
                    }
                    if(!profileJson.isNull("step")) {
                        step = profileJson.getString("step");
                    }
                    if(!profileJson.isNull("user_ip")) {
                        userIp = profileJson.getString("user_ip");
                    }
                    if(!profileJson.isNull("create_time")) {
                        createTime = profileJson.getString("create_time");
                    }
                    if(!profileJson.isNull("IsVerifyMobile")) {
                        isVerifyMobile = profileJson.getString("IsVerifyMobile");
                    }
                    if(!profileJson.isNull("IsVerifyEmail")) {
                        isVerifyEmail = profileJson.getString("IsVerifyEmail");
                    }
                    if(!profileJson.isNull("IsVerifyRealName")) {
                        isVerifyRealName = profileJson.getString("IsVerifyRealName");
                    }
                    if(!profileJson.isNull("avatar_base64")) {
                        avatarBase64 = profileJson.getString("avatar_base64");
                    }
                    if(!profileJson.isNull("isVerifiedMobile")) {
                        isVerifiedMobile = profileJson.getString("isVerifiedMobile");
                    }
                    if(!profileJson.isNull("isVerifiedEmail")) {
                        isVerifiedEmail = profileJson.getString("isVerifiedEmail");
                    }
                    if(!profileJson.isNull("isVerifiedUserName")) {
                        isVerifiedUserName = profileJson.getString("isVerifiedUserName");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Returns the status text as sent. An empty status, from a response without one, falls
            // into showProfile's generic-error branch just like null.
            return status;
        }

        protected void showProfile(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only the exact status "true" fills the text views. Any other non-"false" value,
            // including null or empty, ends in the generic error dialog.
            if ("true".equals(result)) {
                userIdText.setText(account);
                emailText.setText(email);
                mobileText.setText(tel);
                userNameText.setText(userName);
                // Visibility is only ever set to GONE here, so a label hidden by one load stays
                // hidden for the life of the activity.
                if (Objects.equals(isVerifyRealName, "true")) {
                    nameNotVerifyLabel.setVisibility(View.GONE);
                }
                if (Objects.equals(isVerifyEmail, "true")) {
                    emailNotVerifyLabel.setVisibility(View.GONE);
                }
                if (Objects.equals(isVerifyMobile, "true")) {
                    mobileNotVerifyLabel.setVisibility(View.GONE);
                }
                if (Objects.equals(isVerifiedMobile, "true")) {
                    showVerifyMobileLayout.setVisibility(View.GONE);
                }
                if (Objects.equals(isVerifiedEmail, "true")) {
                    showVerifyEmailLayout.setVisibility(View.GONE);
                }
                if (Objects.equals(isVerifiedUserName, "true")) {
                    showVerifyNameLayout.setVisibility(View.GONE);
                }
                // The avatar is decoded from Base64 by AppUtils; an empty string leaves the
                // current image in place.
                if (!"".equals(avatarBase64)) {
                    avatarImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
                }

                // The bank lookup starts only after a successful profile load, so the bank account
                // text is never filled when the profile request fails.
                String sessionId = AppUtils.readCache(ProfileActivity.this);
                BankAccountTask bankAccountTask = new BankAccountTask(ProfileActivity.this);
                bankAccountTask.execute(sessionId);

            } else if ("false".equals(result)) {
                // Failed requests are logged with the device model, the request data ApiClient
                // kept for its last error, and the local time in this format, for example
                // "2024/01/31 13:05:09".
                String logTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(ProfileActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTimeStr);
                // Cancelling this dialog (back or an outside tap) and pressing its login button
                // each open LoginActivity and finish this screen. The cache is deleted as soon as
                // the dialog is shown, before the user responds.
                if ("710101".equals(errCode)) {
                    // An errCode of "710101" gets a dialog with a login button. Both that button
                    // and cancelling the dialog open LoginActivity and close this screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    AppUtils.deleteCache(ProfileActivity.this);

                } else {
                    // Every other "false" result just shows the server's err_msg and leaves the
                    // session in place.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();
                }
            } else {
                // Covers null, empty and any unexpected status with the generic API error text
                // from resources.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AvatarUploadTask extends AsyncTask<String, String, String> {
        private final Context context;
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";

        AvatarUploadTask(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog just as ProfileLoadTask does, so the upload's own dialog
            // is the one dismissed in showUploadResult.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... values) {
            return uploadAvatar(values);
        }
        @Override
        protected void onPostExecute(String result) {
            showUploadResult(result);
        }
        protected String uploadAvatar(String... value) {
            // Parsing follows fetchProfile's pattern: a missing key keeps its empty default, and
            // any exception returns null.
            String responseData = ApiClient.updateAvatar(value);
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                if(!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }
                if(!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                }
                if(!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                }
                if(!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                }
                if(!jsonObject.isNull("data")) {
                    // The "data" string is kept in uploadedAvatarBase64. It is decoded as a Base64
                    // image on success and is also what the back button returns.
                    uploadedAvatarBase64 = jsonObject.getString("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The status string decides the branch in showUploadResult; only "true" and "false"
            // have their own handling.
            return status;
        }

        protected void showUploadResult(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A successful upload only swaps the displayed image; the profile fields are not
            // reloaded.
            if ("true".equals(result)) {
                // An empty "data" on success keeps the current image.
                if(!"".equals(uploadedAvatarBase64)) {
                    avatarImage.setImageBitmap(AppUtils.decodeBase64Image(uploadedAvatarBase64));
                }
            } else if ("false".equals(result)) {
                // Error logging and the err_code dialogs below repeat ProfileLoadTask's handling,
                // including opening LoginActivity for "710101" and deleting the cache at once.
                String logTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(ProfileActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTimeStr);
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    AppUtils.deleteCache(ProfileActivity.this);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();
                }
            } else {
                // Null, empty or unexpected statuses show the generic API error text.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    private class BankAccountTask extends AsyncTask<String, String, String> {
        private final Context context;
        /**
         * Holds the parsed "data" array; only its first element is read.
         */
        JSONArray bankAccounts;
        String status = "";
        String errId = "";
        String errCode = "";
        String errMsg = "";
        /**
         * Stays empty when the list is empty, so a successful response with no accounts clears the
         * bank account text.
         */
        String maskedAccountNumber = "";

        BankAccountTask(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            // Each chained run from a profile reload shows a new progress dialog of its own.
            progressDialog = new ProgressDialog(context, R.style.progressDialog);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... values) {
            return fetchBankAccount(values);
        }
        @Override
        protected void onPostExecute(String result) {
            showBankAccountResult(result);
        }
        protected String fetchBankAccount(String... value) {
            // ApiClient.fetchWithdrawalAccountBanks gets the session id array passed through from
            // doInBackground.
            String responseData = ApiClient.fetchWithdrawalAccountBanks(value);
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                if(!jsonObject.isNull("status")) {
                    status = jsonObject.getString("status");
                }
                if(!jsonObject.isNull("err_id")) {
                    errId = jsonObject.getString("err_id");
                }
                if(!jsonObject.isNull("err_code")) {
                    errCode = jsonObject.getString("err_code");
                }
                if(!jsonObject.isNull("err_msg")) {
                    errMsg = jsonObject.getString("err_msg");
                }
                if(!jsonObject.isNull("data")) {
                    bankAccounts = new JSONArray(jsonObject.getString("data"));

                    // Only the first account is shown; any others in the array are ignored.
                    if (bankAccounts.length() >= 1) {
                        JSONObject bankAccount = bankAccounts.getJSONObject(0);
                        // getString throws when "AccountNumber" is missing. The catch then returns
                        // null, and the generic error dialog is shown.
                        String accountNumber = bankAccount.getString("AccountNumber");
                        // Numbers of five characters or more keep their first and last three
                        // characters: "1234567890" becomes "123 ***** 890", and "12345" becomes
                        // "123 ***** 345" with the middle character counted twice. Numbers of four
                        // characters or fewer are shown in full.
                        if (accountNumber.length() > 4) {
                            maskedAccountNumber = accountNumber.substring(0, 3) + " ***** " + accountNumber.substring(accountNumber.length() - 3, accountNumber.length());
                        } else {
                            maskedAccountNumber = accountNumber;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return status;
        }

        protected void showBankAccountResult(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if ("true".equals(result)) {
                // On success the text view receives the masked number, or an empty string when
                // there are no accounts.
                bankAccountText.setText(maskedAccountNumber);
            } else if ("false".equals(result)) {
                // Error logging and the "710101" login dialog follow the same pattern as the other
                // two tasks.
                String logTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                new ApiErrorLogDao(ProfileActivity.this);
                ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod
                        , ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, logTimeStr);
                if ("710101".equals(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    AppUtils.deleteCache(context);

                } else if (AppUtils.isAllowedCode(errCode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    // Unlike the other two tasks, this one uses a dismiss listener, so
                    // AppUtils.logout runs however the dialog closes, not only when it is
                    // cancelled.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.logout(context);
                        }
                    });
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();

                    // The cache is deleted right after the dialog is shown, before the user
                    // responds.
                    AppUtils.deleteCache(context);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setTitle(getResources().getString(R.string.message_title));
                    builder.setMessage(errMsg);
                    AlertDialog alertdialog = builder.create();
                    alertdialog.show();
                }
            } else {
                // Null, empty or unexpected statuses show the generic API error text and leave the
                // bank account text unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                builder.setTitle(getResources().getString(R.string.message_title));
                builder.setMessage(getResources().getString(R.string.api_error_message));
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            }
        }
    }
}

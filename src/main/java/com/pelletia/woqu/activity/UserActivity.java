/*
 * Shows and edits the signed-in user's profile: name, phone and avatar come from a User parsed
 * from the "json" intent extra, and the screen offers renaming, phone change, password change,
 * logout and avatar replacement. Avatar replacement runs through TakePhoto: startPick opens the
 * camera or gallery with a square crop, and takeSuccess passes the file to uploadHead. uploadHead
 * compresses it, and uploadFile posts it as multipart through OkHttp directly, then shows the
 * local file once HTTP 200 comes back. TakePhoto is created in onCreate before the layout, and it
 * receives this activity's results, saved state and permission results.
 */
package com.pelletia.woqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.User;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.ImageCompressor;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.StringUtils;
import com.pelletia.woqu.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UserActivity extends BaseTitleActivity implements View.OnClickListener,TakePhoto.TakeResultListener,InvokeListener {

    /**
     * Matched in onActivityResult to pick out the change-phone screen's reply.
     */
    private static final int REQUEST_CHANGE_PHONE = 9;

    private TextView nameView;
    private TextView phoneView;
    private ImageView headImage;

    /**
     * Raw intent extra. loadUser checks this string, not user, before reading fields.
     */
    private String userJson;
    private User user;
    private LinearLayout headLayout;
    private TextView editNameView;

    private TextView  photographTv;
    private TextView  albumTv;
    private TextView  dismissTv;
    /**
     * Set by uploadFile to the last file part added, then read by its response callback to redraw
     * the avatar.
     */
    private File imageFile;

    private TakePhoto takePhoto;
    /**
     * Holds the pending TakePhoto call when a permission check returns WAIT, so
     * onRequestPermissionsResult can resume it.
     */
    private InvokeParam invokeParam;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTakePhoto creates the instance lazily, so TakePhoto exists and can restore saved
        // state before any view is bound.
        getTakePhoto().onCreate(savedInstanceState); //创建TakePhoto实例
        setContentView(R.layout.activity_user);
        initViews();
        bindViews();
        // Order matters: bindViews parses user before loadUser reads it.
        loadUser();

    }

    private void bindViews() {
        userJson = getIntent().getStringExtra("json");
        user = com.alibaba.fastjson.JSONObject.parseObject(userJson, User.class);

        titleView.setText(R.string.user_center);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameView = findViewById(R.id.user_name);
        // Not focusable, so the name cannot be typed in place; renaming goes through
        // showChangeNameDialog.
        nameView.setFocusable(false);

        editNameView=findViewById(R.id.user_edit_name);
        phoneView = findViewById(R.id.user_phone);
        headImage = findViewById(R.id.user_head_img);
        headLayout=findViewById(R.id.edit_head_layout);

        photographTv=findViewById(R.id.tv_photograph);
        albumTv=findViewById(R.id.tv_photoalbum);
        dismissTv=findViewById(R.id.tv_dismiss);

        findViewById(R.id.user_change_phone).setOnClickListener(this);
        findViewById(R.id.user_change_pwd).setOnClickListener(this);
        findViewById(R.id.exit_tv).setOnClickListener(this);
        findViewById(R.id.change_head_tv).setOnClickListener(this);
        editNameView.setOnClickListener(this);
        headImage.setOnClickListener(this);

        // The avatar options panel stays hidden until change_head_tv is tapped.
        headLayout.setVisibility(View.GONE);

        dismissTv.setOnClickListener(this);
        albumTv.setOnClickListener(this);
        photographTv.setOnClickListener(this);

    }

    private void loadUser() {
        if (!StringUtils.isEmpty(userJson)) {
            nameView.setText(user.getName());
            phoneView.setText(user.getPhone());

            String  portrait=user.getPortrait();
            // default_head serves as both placeholder and error image, so a missing or failed
            // portrait still shows a head.
            Glide.with(this)
                    .load(portrait)
                    .placeholder(getResources().getDrawable(R.drawable.default_head))
                    .error(getResources().getDrawable(R.drawable.default_head))
                    .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.a(this)})
                    .into(headImage);
        }
    }

    /**
     * The yes button sends the trimmed text, even when empty, and closes the dialog. The back key
     * can still cancel, but outside touches cannot.
     */
    private void showChangeNameDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.layout_dialog_user, null);
        builder.setView(view);
        builder.setCancelable(true);
        Button yesBtn = view.findViewById(R.id.yes_btn);
        final EditText nameEdit = view.findViewById(R.id.device_name_et);

        final AlertDialog dialog = builder.create();
        dialog.show();

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                changeName(name);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Confirm closes the dialog before logout leaves the screen; cancel only closes it.
     */
    private void showExitDialog(){
        final  android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
        final View  view=View.inflate(this,R.layout.exit_dialog,null);
        builder.setView(view);
        builder.setCancelable(true);
        Button cancel=view.findViewById(R.id.cancel);
        Button confirm=view.findViewById(R.id.comfirm);

        final  Dialog dialog=builder.create();

        dialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });

    }


    /**
     * On 200 the label shows the new name. Otherwise, or on a parse error, it reverts to
     * user.getName(). user itself is not updated, so a later failure reverts to the name from the
     * intent.
     */
    private void changeName(final String name){
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_change_name));

        Map params = new HashMap<>();
        params.put("name", name);

        HttpClient.postWithToken().url("https://api.service.example/v1/username").params(params).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    int status = new JSONObject(result).getInt("status");
                    if (status==200) {
                        nameView.setText(name);
                    } else {
                        NotificationHandler.handleServerMessage(UserActivity.this, result);
                        nameView.setText(user.getName());
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(UserActivity.this, "用户名修改失败");
                    nameView.setText(user.getName());
                    e.printStackTrace();
                }
                dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToastById(UserActivity.this, R.string.error_msg);
                dismissDialog();
            }

        });
    }


    /**
     * Every non-File value becomes a text part through toString. Every File becomes a file part
     * with its own name and no media type. The request bypasses HttpClient's builders and sets its
     * own headers, with the URL resolved by HttpClient.resolve.
     */
    public <T> void uploadFile (String url,HashMap<String, Object> params){
    try {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Map 里面是请求中所需要的 key 和 value
        for (String key : params.keySet()) {
            Object object = params.get(key);
            if (!(object instanceof File)) {
                builder.addFormDataPart(key, object.toString());
            } else {
                // imageFile is a field so the asynchronous callback can load the same compressed
                // file after the upload.
                imageFile = (File) object;
                builder. addFormDataPart(key, imageFile.getName(), RequestBody.create(null, imageFile));
            }
        }
        MultipartBody requestBody = builder.build();




        Request  request = new Request.Builder()
                .header("Authorization", "Bear: " + AppPreferences.getInstance(this).getToken())
                .header("Bundle","com.example.app")
                .url(HttpClient.resolve(url))
                .post(requestBody)
                .build();

        // 定义请求的客户端（类似于浏览器）
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        // 发送请求（异步请求）
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            // Network failure shows the generic error and closes the progress dialog.
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToastById(UserActivity.this, R.string.error_msg);
                dismissDialog();
            }

            @Override
            public void onResponse(Call call, Response response) {

             int  code=response.code();
              try {
                  // Only the HTTP status is checked; the body is not parsed. OkHttp runs enqueue
                  // callbacks off the main thread, so the Glide reload is posted with
                  // runOnUiThread.
                  if (code==200) {
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {

                              Glide.with(UserActivity.this)
                                      .load(imageFile)
                                      .placeholder(getResources().getDrawable(R.drawable.default_head))
                                      .error(getResources().getDrawable(R.drawable.default_head))
                                      .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.a(UserActivity.this)})
                                      .into(headImage);
                          }
                      });

                  }

              else {
                  // A non-200 passes the HTTP reason phrase, not a JSON body, to
                  // NotificationHandler.
                  NotificationHandler.handleServerMessage(UserActivity.this, response.message());
              }
              }catch (Exception  e){
                 e.printStackTrace();
              }
                dismissDialog();
                // Closing releases the connection; it runs after both branches.
                response.close();
            }
        });
    }
    catch (Exception e)
    { }
    }


    /*退出登录*/
    private void  logout(){
        // Sent with the token saved now, not the one cleared below before the request goes out.
        HttpClient.getWithToken().url("https://api.service.example/v1/logout")
                .header("Authorization", "Bear: " + AppPreferences.getInstance(this).getToken()).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    int status = new JSONObject(result).getInt("status");
                    if (status == 200) {
                        // Only a 200 reply is reported to the user; other statuses are silent.
                        NotificationHandler.handleServerMessage(UserActivity.this, result);
                    }

                } catch (Exception e) {
                    ToastUtils.showToast(UserActivity.this, "失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(NetResponse response) {
                ToastUtils.showToastById(UserActivity.this, R.string.error_msg);
            }
        });

        // The token is cleared and the login screen opened immediately, without waiting for the
        // logout reply.
        AppPreferences.getInstance(this).setToken("");
        ActivityNavigator.openLogin(this);
    }

    private void changePhone() {
        // The new phone comes back in onActivityResult under REQUEST_CHANGE_PHONE.
        ActivityNavigator.openChangePhone(this, REQUEST_CHANGE_PHONE);
    }


   private  void  startPick(int type){
       // 1为照相；2为选择照片；3为多选
       Uri imageUri = Uri.fromFile(new File(getExternalCacheDir(), System.currentTimeMillis() + ".png"));
       CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create();
       if (type == 1) {
           takePhoto.onPickFromCaptureWithCrop(imageUri, cropOptions);
       }
       else if (type == 2) {
           takePhoto.onPickFromGalleryWithCrop(imageUri, cropOptions);
       } else if (type == 3) {
           takePhoto.onPickMultipleWithCrop(9, cropOptions);
       }
   }

    private void uploadHead(File file) {
        NetworkUtils.showNetworkDialog(this);
        showDialog(getString(R.string.dialog_upload));

        HashMap<String, Object> params=new HashMap<>();

        // The compressor returns a path, and the compressed copy, not the picked file, is both
        // uploaded and shown afterwards.
        File compressedFile = new File(ImageCompressor.compress(file.getPath()));
        params.put("img",compressedFile);
        uploadFile("https://api.service.example/v1/portrait",params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // TakePhoto sees every result first so it can finish its own capture and crop requests;
        // the phone check below handles the rest.
        getTakePhoto().onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK with REQUEST_CHANGE_PHONE updates the label, using the "phone" extra;
        // user is left unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHANGE_PHONE) {
                final String phone = intent.getStringExtra("phone");

                if (requestCode == REQUEST_CHANGE_PHONE) {
                    try {
                        phoneView.setText(phone);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToastById(this, R.string.error_msg);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The raw result becomes a permission type, and the stored invokeParam lets a pick that
        // waited on permission continue.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    /**获取TakePhoto实例*/
    public TakePhoto getTakePhoto(){
        // TakePhotoImpl is wrapped by TakePhotoInvocationHandler bound to this activity, so calls
        // pass through invoke for a permission check.
        if (takePhoto==null){
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Uses the original path of the single result image and hands it straight to uploadHead.
        String  imagePath=result.getImage().getOriginalPath();
        final File pickedFile=new File(imagePath);
        uploadHead(pickedFile);
    }

    @Override
    public void takeFail(TResult result, String msg) {

    }

    @Override
    public void takeCancel() {

    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // Only WAIT stores the call, because only then does onRequestPermissionsResult need to
        // resume it.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto keep its pending capture state if the activity is recreated.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_change_phone:
                changePhone();
                break;
            case R.id.user_change_pwd:
                ActivityNavigator.openForgetPwd(this);
                break;
            case R.id.exit_tv:
                showExitDialog();
                break;

            case R.id.change_head_tv:
                // Shows the camera and album options. Each option hides the panel again after
                // starting its pick, and tv_dismiss just hides it.
                headLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.user_edit_name:
                showChangeNameDialog();
                break;
            case R.id.tv_photoalbum:
                startPick(2);
                headLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_photograph:
                startPick(1);
                headLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_dismiss:
                headLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}

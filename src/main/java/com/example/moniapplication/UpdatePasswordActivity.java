/*
 * Changes the logged-in user's password in two steps. The code button posts userId and the stored
 * mobile to getVerifyCode; the commit button posts the user name, the old and new passwords and
 * the entered code to updatePassword. Both replies arrive on OkHttp threads and become message
 * codes for handler. handler shows toasts, starts the 180-second countdown that hides the code
 * button, or saves the new password and offers to close the screen. callback_msg carries the
 * server's msg text from either callback to the toast that handler shows.
 */
package com.example.moniapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends AppCompatActivity {

    private EditText et_oldPassword,et_password,et_password_again,et_code;
    private TextView tv_userName_edit,tv_count_down_timer;
    private Button btn_code,btn_commit;
    /**
     * oldPassword is read in onCreate, but the commit listener reads the stored password again
     * from preferences rather than using this field.
     */
    private String oldPassword,callback_msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        Toolbar toolbar = findViewById(R.id.toolbar_password);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        et_oldPassword = findViewById(R.id.et_oldPassword);
        et_password = findViewById(R.id.et_password);
        et_password_again = findViewById(R.id.et_password_again);
        et_code = findViewById(R.id.et_code);
        tv_userName_edit = findViewById(R.id.tv_userName_edit);
        tv_count_down_timer = findViewById(R.id.tv_count_down_timer);
        btn_code = findViewById(R.id.btn_code);
        btn_commit = findViewById(R.id.btn_commit);

        SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
        // The user name comes from the "login" preferences; it is empty if none is stored.
        tv_userName_edit.setText(sharedPreferences.getString("userName",""));
        oldPassword = sharedPreferences.getString("password","");

        
        btn_code.setOnClickListener(onClickListener);

        btn_commit.setOnClickListener(onClickListener_commit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling removes pending ticks so onTick and onFinish do not touch views after
        // destroy; it is also called when the timer was never started.
        countDownTimer.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId","");
            String clientId = sharedPreferences.getString("clientId","");
            String accessToken = sharedPreferences.getString("access_token","");
            // mobile is the value MyFragment saved from the profile reply; it is empty if that
            // reply was never saved.
            String mobile = sharedPreferences.getString("mobile","");
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("text/plain");
            RequestBody body = RequestBody.create(mediaType,"{\"userId\":\""+userId+"\",\"mobile\":\""+mobile+"\"}");
            Request request = new Request.Builder()
                    .url(Settings.api() + "/api/user/getVerifyCode")
                    .post(body)
                    .addHeader("tlinkAppId",clientId)
                    .addHeader("Authorization","Bearer "+accessToken)
                    .build();
            client.newCall(request).enqueue(callback);
        }
    };

    View.OnClickListener onClickListener_commit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId","");
            String clientId = sharedPreferences.getString("clientId","");
            String accessToken = sharedPreferences.getString("access_token","");
            String oldPassword = sharedPreferences.getString("password","");
            String userName = sharedPreferences.getString("userName","");
            // The old password is checked first, so a wrong old password shows 202 even when the
            // new fields also differ.
            if (oldPassword.equals(et_oldPassword.getText().toString())){
                // Two empty new-password fields are equal and pass this check.
                if (et_password.getText().toString().equals(et_password_again.getText().toString())){
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("text/plain");
                    // String values go through JSONObject.quote, which adds the quotes and
                    // escapes, so a"b becomes "a\"b". userId is inserted unquoted, so 42 gives
                    // "userId":42.
                    RequestBody body = RequestBody.create(mediaType,"{\"userId\":"+userId+",\"userName\": "+JSONObject.quote(userName)+",\"oldPassword\": "+JSONObject.quote(oldPassword)+",\"password\": "+JSONObject.quote(et_password.getText().toString())+",\"code\":"+JSONObject.quote(et_code.getText().toString())+"}");
                    Request request = new Request.Builder()
                            .url(Settings.api() + "/api/user/updatePassword")
                            .post(body)
                            .addHeader("tlinkAppId",clientId)
                            .addHeader("Authorization","Bearer "+accessToken)
                            .build();
                    client.newCall(request).enqueue(callback_commit);
                }else {
                    handler.sendEmptyMessage(201);
                }
            }else {
                handler.sendEmptyMessage(202);
            }

        }
    };

    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 100:
                    // Code 100 means the server flagged the verify-code request as successful.
                    Toast.makeText(UpdatePasswordActivity.this,"获取成功，3分钟内有效！",Toast.LENGTH_SHORT).show();
                    btn_code.setVisibility(View.GONE);
                    tv_count_down_timer.setVisibility(View.VISIBLE);
                    // The countdown starts only on a success reply, which is also when the code
                    // button is hidden.
                    countDownTimer.start();
                    break;
                case 101:
                    Toast.makeText(UpdatePasswordActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    // Non-"00" flags from either endpoint show the server's own msg text for
                    // longer.
                    Toast.makeText(UpdatePasswordActivity.this,callback_msg,Toast.LENGTH_LONG).show();
                    break;
                case 200:
                    // 保存新密码,下次修改以它为原密码;界面已关闭时不再弹窗
                    getSharedPreferences("login",MODE_PRIVATE).edit().putString("password",et_password.getText().toString()).apply();
                    // The password is already saved at this point; only the dialog is skipped,
                    // because the window is going away.
                    if (isFinishing()) break;
                    new AlertDialog.Builder(UpdatePasswordActivity.this).setMessage("修改密码成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the dialog closes the screen; it stays open until the
                            // user does so.
                            finish();
                        }
                    }).show();
                    break;
                case 201:
                    Toast.makeText(UpdatePasswordActivity.this,"确认密码不对",Toast.LENGTH_SHORT).show();
                    break;
                case 202:
                    Toast.makeText(UpdatePasswordActivity.this,"原密码不对",Toast.LENGTH_SHORT).show();
                    break;
                case 203:
                    Toast.makeText(UpdatePasswordActivity.this,"修改密码失败",Toast.LENGTH_SHORT).show();
                    break;
                case 204:
                    Toast.makeText(UpdatePasswordActivity.this,callback_msg,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(101);

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                String flag = jsonObject.getString("flag");
                callback_msg = jsonObject.getString("msg");
                // "00" is the only success flag; any other value shows the server's message. A
                // missing flag or msg throws, and the result is the same toast as a network
                // failure.
                if (flag.equals("00")){
                    handler.sendEmptyMessage(100);
                }else {
                    handler.sendEmptyMessage(102);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }
        }
    };

    okhttp3.Callback callback_commit = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // For the commit request, a transport failure and an unparsable reply both map to 203.
            handler.sendEmptyMessage(203);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                String flag = jsonObject.getString("flag");
                callback_msg = jsonObject.getString("msg");
                if (flag.equals("00")){
                    handler.sendEmptyMessage(200);
                }else {
                    handler.sendEmptyMessage(204);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * 180*1000 ms is three minutes with a tick every second; integer division shows 179999 ms as
     * 179.
     */
    CountDownTimer countDownTimer = new CountDownTimer(180*1000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_count_down_timer.setText(millisUntilFinished/1000+"秒后重试");
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the code button returns so that a new code can be
            // requested.
            btn_code.setVisibility(View.VISIBLE);
            tv_count_down_timer.setVisibility(View.GONE);
        }
    };
}

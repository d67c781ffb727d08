/*
 * Signs the user in. The button sends the typed name and password to the login endpoint, and the
 * OkHttp callback parses the reply off the main thread. When flag is "00", the callback writes the
 * ids and token to the "login" preferences, and the handler then opens HomeActivity and closes
 * this screen. A refused sign-in shows the reply's msg; a network or parse error shows a fixed
 * toast.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in with a user name and password, keeps the platform's answer in the "login"
 * preferences that every other screen reads, and opens the home screen.
 */
public class MainActivity extends AppCompatActivity {

    private EditText et_userName, et_password;
    private Button btn_login;
    /**
     * userName and password are kept from the tap so the callback can store them, and callback_msg
     * carries the reply's msg over to the handler.
     */
    private String userName, password, callback_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        et_userName = findViewById(R.id.et_userName);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userName = et_userName.getText().toString();
            password = et_password.getText().toString();
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("text/plain");
            // JSONObject.quote escapes the typed text, so quotes or backslashes in a name or
            // password still give valid JSON.
            RequestBody body = RequestBody.create(mediaType, "{\"userName\":" + JSONObject.quote(userName) + ",\"password\":" + JSONObject.quote(password) + "}");
            Request request = new Request.Builder()
                    .url(Settings.api() + "/api/user/login")
                    .post(body)
                    .build();
            client.newCall(request).enqueue(callback);
        }
    };

    okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // msg is read before flag, so a reply without msg takes the parse-error path even
                // when flag is "00".
                callback_msg = jsonObject.getString("msg");
                // Only the exact string "00" counts as success; any other flag shows msg.
                if (jsonObject.getString("flag").equals("00")) {
                    SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
                    // getString throws if any of these keys is missing. Nothing is then written,
                    // because apply comes last.
                    editor.putString("userId", jsonObject.getString("userId"));
                    editor.putString("clientId", jsonObject.getString("clientId"));
                    editor.putString("access_token", jsonObject.getString("access_token"));
                    editor.putString("websocket_key", jsonObject.getString("websocket_key"));
                    editor.putString("userName", userName);
                    editor.putString("password", password);
                    // apply writes to disk in the background, but screens in this process that
                    // read the same preferences see the new values at once.
                    editor.apply();
                    handler.sendEmptyMessage(100);
                } else {
                    handler.sendEmptyMessage(101);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(102);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // finish takes sign-in off the back stack, so going back from home does not
                    // return here.
                    startActivity(new Intent(MainActivity.this, HomeActivity.class));
                    finish();
                    break;
                case 101:
                    Toast.makeText(MainActivity.this, callback_msg, Toast.LENGTH_LONG).show();
                    break;
                case 102:
                    Toast.makeText(MainActivity.this, "连接平台失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}

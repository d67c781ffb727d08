/*
 * Shows the logged-in user's profile. Each onStart posts the userId stored in the "login"
 * preferences to the getUserInfo endpoint. The OkHttp callback parses the reply into the String
 * fields and sends a message code to handler, which copies those fields into the text views bound
 * in onActivityCreated. The views are bound before any request goes out, because onActivityCreated
 * runs before onStart. The reply's mobile and email are also written back to "login", where
 * UpdatePasswordActivity reads mobile for its verify-code request.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {

    private ImageView iv_portrait;
    private TextView tv_user_name,tv_user_id,tv_contact_name,tv_mobile,tv_email,tv_address,tv_amt;
    private RelativeLayout rl_password,rl_check,rl_sign_out;
    /**
     * Written by callback on an OkHttp thread and read by handler once message 100 arrives; they
     * stay null until the first successful reply.
     */
    private String userName,userId,contactName,mobile,email,address,useInvoiceAmt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.layout_fragment_my, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up through the hosting activity because by this point the
        // fragment's layout is part of the activity's hierarchy.
        iv_portrait = getActivity().findViewById(R.id.iv_portrait);
        tv_user_name = getActivity().findViewById(R.id.tv_user_name);
        tv_user_id = getActivity().findViewById(R.id.tv_user_id);
        tv_amt = getActivity().findViewById(R.id.tv_amt);
        tv_contact_name = getActivity().findViewById(R.id.tv_contact_name);
        tv_mobile = getActivity().findViewById(R.id.tv_mobile);
        tv_email = getActivity().findViewById(R.id.tv_email);
        tv_address = getActivity().findViewById(R.id.tv_address);
        rl_password = getActivity().findViewById(R.id.rl_password);
        rl_check = getActivity().findViewById(R.id.rl_check);
        rl_sign_out = getActivity().findViewById(R.id.rl_sign_out);
        rl_password.setOnClickListener(clickListener);
        rl_check.setOnClickListener(clickListener);
        rl_sign_out.setOnClickListener(clickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is sent on every onStart, so returning from UpdatePasswordActivity or
        // VersionActivity refreshes the profile.
        requestParam();
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rows are told apart by id; a click on any other view falls through without
            // action.
            switch (v.getId()){
                case R.id.rl_password:
                    startActivity(new Intent(getActivity(), UpdatePasswordActivity.class));
                    break;
                case R.id.rl_check:
                    startActivity(new Intent(getActivity(), VersionActivity.class));
                    break;
                case R.id.rl_sign_out:
                    // The sign-out row only starts MainActivity; nothing in the preferences is
                    // changed here.
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    break;
            }
        }
    };



    private void requestParam(){
        // Missing preference values become empty strings, so the request is still sent, with for
        // example "Bearer " as the whole Authorization value.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId","");
        String clientId = sharedPreferences.getString("clientId","");
        String accessToken = sharedPreferences.getString("access_token","");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // The body is built by concatenation, so userId "42" gives {"userId": "42"}, sent with a
        // text/plain media type.
        RequestBody body = RequestBody.create(mediaType,"{\"userId\": \""+userId+"\"}");
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/user/getUserInfo")
                .post(body)
                .addHeader("tlinkAppId",clientId)
                .addHeader("Authorization","Bearer "+accessToken)
                .build();
        // enqueue returns at once; the outcome arrives later on callback, on an OkHttp worker
        // thread.
        client.newCall(request).enqueue(callback);
    }


    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A transport failure maps to 102, the platform-connection toast.
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                // A missing key throws at that key, so fields assigned before it keep their new
                // values, but 101 is sent instead of 100 and the views keep their old text.
                JSONObject jsonObject = new JSONObject(response.body().string());
                userName = jsonObject.getString("userName");
                userId = jsonObject.getString("userId");
                contactName = jsonObject.getString("contactName");
                mobile = jsonObject.getString("mobile");
                email = jsonObject.getString("email");
                address = jsonObject.getString("address");
                useInvoiceAmt = jsonObject.getString("amt");
                // The display message is queued before the preferences are written, so the views
                // may update while the save is still in progress.
                handler.sendEmptyMessage(100);
                // 界面的控件仍持有其activity,用户已离开时也能保存
                SharedPreferences sharedPreferences = tv_mobile.getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                // apply commits the edit in memory at once and writes it to disk in the
                // background.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mobile",mobile);
                editor.putString("email",email);
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }



        }
    };

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 用户已离开时不再提示
            if (getActivity() == null) return;
            switch (msg.what){
                case 100:
                    tv_user_name.setText(userName);
                    tv_user_id.setText(userId);
                    tv_contact_name.setText(contactName);
                    tv_mobile.setText(mobile);
                    tv_email.setText(email);
                    tv_address.setText(address);
                    // The amount is shown after a currency sign, so "12.5" becomes "￥12.5".
                    tv_amt.setText("￥"+useInvoiceAmt);
                    break;
                case 101:
                    Toast.makeText(getActivity(),"获取信息失败",Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(getActivity(),"连接平台失败",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}

/*
 * Lists the alarm trigger history for the deviceId and sensorId passed in the Intent, 20 records
 * per request. getAlarmsHistory posts the current page. The reply is parsed on handler's thread,
 * appended as one entry to each of five parallel lists, and then the adapter redraws. Scrolling
 * until the last row is fully visible requests the next page, but only while loading is false and
 * currPage is below the server's page count. The adapter counts rows by deviceName and reads the
 * other four lists at the same position.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Parallel lists: index i in each list describes the i-th record received, in arrival order.
     */
    private ArrayList<String> triggerContent,triggerDate,sensorName,deviceName,triggerVal;
    private String deviceId,sensorId;
    /**
     * The page number starts at 1; each reply overwrites it with the server's currPage.
     */
    private int currPage = 1;
    /**
     * rowCount holds the server's total record count and pages its total page count; both stay 0
     * until the first reply, so the scroll listener requests nothing before then.
     */
    private int rowCount;
    private int pages;
    // 下一页请求未返回时不再请求
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);
        Toolbar toolbar = findViewById(R.id.toolbar_trigger);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        sensorId = intent.getStringExtra("sensorId");
        recyclerView = findViewById(R.id.recyclerView_trigger);
        // 设置固定大小
        recyclerView.setHasFixedSize(true);
        // A vertical, non-reversed layout, so position 0 is at the top and new pages appear below.
        layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
         adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        // The lists are created before the first request is sent, so the reply always has lists to
        // append to.
        deviceName = new ArrayList<>();
        sensorName = new ArrayList<>();
        triggerContent = new ArrayList<>();
        triggerDate = new ArrayList<>();
        triggerVal = new ArrayList<>();
        getAlarmsHistory();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void getAlarmsHistory(){
        // Missing preference values become empty strings in the body and headers.
        SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId","");
        String clientId = sharedPreferences.getString("clientId","");
        String accessToken = sharedPreferences.getString("access_token","");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // Example: deviceId "d1", sensorId "s1" and currPage 2 give
        // {"userId":"…","deviceId":"d1","sensorId":"s1","currPage":2,"pageSize":20}. An absent
        // extra is concatenated as the text null inside its quotes.
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": \""+userId+"\",\"deviceId\":\""+deviceId+"\",\"sensorId\":\""+sensorId+"\",\"currPage\":"+currPage+",\"pageSize\":20}");
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/alarms/getAlarmsHistory")
                .post(body)
                .addHeader("tlinkAppId",clientId)
                .addHeader("Authorization","Bearer "+accessToken)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Example with rowCount 45 and pages 3: once 20 rows are loaded and row 19 is fully
            // visible, 19+1 equals 20, so page 2 is requested. At 40 rows, row 39 triggers page 3.
            // At 45 rows, totalItemCount is no longer below rowCount and loading stops.
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            // 还有未加载的记录
            if (totalItemCount < rowCount && totalItemCount > 0) {
                // 已滑到最后一项时加载下一页
                if ((lastVisibleItem + 1) == totalItemCount) {
                    if (currPage < pages && !loading) {
                        // The flag is set before the request so that the many onScrolled calls
                        // made while it is in flight do not send it again; handler clears the flag
                        // on any message.
                        loading = true;
                        // The page number must be incremented before getAlarmsHistory, because the
                        // body reads currPage.
                        currPage++;
                        getAlarmsHistory();
                    }

                }
            }
        }
    };

    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // On failure handler shows the network toast and clears loading, so a later scroll can
            // send a request again.
            handler.sendEmptyMessage(101);

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // 在主线程追加记录,适配器也在主线程读取这些列表
            final String body = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                        // The server's own page counters replace the local ones, and the scroll
                        // listener compares against them.
                        currPage = jsonObject.getInt("currPage");
                        pages = jsonObject.getInt("pages");
                        rowCount = jsonObject.getInt("rowCount");
                        for (int i = 0;i<jsonArray.length();i++){
                            deviceName.add(jsonArray.getJSONObject(i).getString("deviceName"));
                            sensorName.add(jsonArray.getJSONObject(i).getString("sensorName"));
                            String content = jsonArray.getJSONObject(i).getString("triggerContent");
                            // Keeps the text after the last colon, so "temp:high" becomes "high";
                            // with no colon lastIndexOf returns -1 and the whole string is kept.
                            triggerContent.add(content.substring(content.lastIndexOf(":")+1));
                            triggerDate.add(jsonArray.getJSONObject(i).getString("triggerDate"));
                            triggerVal.add(jsonArray.getJSONObject(i).getString("triggerVal"));
                        }
                        // This runs on handler's thread, so the message is queued and the redraw
                        // happens after this runnable returns.
                        handler.sendEmptyMessage(100);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any JSON error, including a reply without dataList, shows the no-records
                        // toast.
                        handler.sendEmptyMessage(102);
                    }
                }
            });
        }
    };

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Every message, success or failure, ends the pending load.
            loading = false;
            switch (msg.what){
                case 100:
                    // The whole list is redrawn, not just the appended range.
                    adapter.notifyDataSetChanged();
                    break;
                case 101:
                    Toast.makeText(TriggerActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(TriggerActivity.this,"无记录",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TriggerActivity.this).inflate(R.layout.layout_item_trigger,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Each row reads the same position from all five lists.
            holder.tv_triggerContent.setText(triggerContent.get(position));
            holder.tv_triggerDate.setText(triggerDate.get(position));
            holder.tv_deviceName.setText(deviceName.get(position));
            holder.tv_sensorName.setText(sensorName.get(position));
            holder.tv_triggerVal.setText(triggerVal.get(position));
        }

        @Override
        public int getItemCount() {
            // The row count comes from deviceName alone.
            return deviceName.size();
        }

        private class MyViewHolder extends RecyclerView.ViewHolder{
            private TextView tv_triggerContent,tv_triggerDate,tv_sensorName,tv_deviceName,tv_triggerVal;
            MyViewHolder(View view){
                super(view);
                tv_triggerContent = view.findViewById(R.id.tv_triggerContent);
                tv_triggerDate = view.findViewById(R.id.tv_triggerDate);
                tv_deviceName = view.findViewById(R.id.tv_deviceName);
                tv_sensorName = view.findViewById(R.id.tv_sensorName);
                tv_triggerVal = view.findViewById(R.id.tv_triggerVal);
            }
        }
    }
}

/*
 * Pages through a sensor's readings over a fourteen-day window that ends today. onCreate fixes the
 * dates and asks for page one, the OkHttp callback appends each page's rows to two parallel lists
 * on the main thread, and the handler refreshes the list or shows a toast. The scroll listener
 * asks for the next page once the last row is fully visible, and uses currPage, totalPage and the
 * loading flag to keep one request out at a time and to stop at the last page.
 */
package com.example.moniapplication;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a string sensor's readings of the last two weeks, newest page first as the platform pages
 * them, loading the next page on scrolling to the last row.
 */
public class ListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * These are parallel lists: position i of addTime and val is the same reading. Both grow only
     * on the main thread, and the adapter counts rows by addTime.
     */
    private ArrayList<String> addTime, val;
    private String deviceId, sensorId, startDate, endDate;
    private int currPage = 1;
    /**
     * Set from each response, it stays zero until the first page arrives, so the check currPage <
     * totalPage blocks any scroll request before then.
     */
    private int totalPage;
    // 下一页请求未返回时不再请求
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("deviceId");
        sensorId = bundle.getString("sensorId");
        toolbar.setTitle(bundle.getString("sensorName"));
        // The range of HistoryActivity's 两周 tab: fourteen days, today included, to its end.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. Month and day are not zero-padded, so the
        // third month's fifth day gives year-3-5.
        endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        // Subtracting 13 from the day relies on the lenient Calendar to roll back into the
        // previous month or year when needed. With today counted, the range spans fourteen days.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)-13);
        startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        addTime = new ArrayList<>();
        val = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerView_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        getSensorHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Posts one request for page currPage, using the ids from the intent and from the login
     * preferences, with 20 rows per page. The dates carry the first and last second of a day, so
     * both end days are whole. The answer arrives on callback, off the main thread.
     */
    private void getSensorHistory(){
        SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId","");
        String clientId = sharedPreferences.getString("clientId","");
        String accessToken = sharedPreferences.getString("access_token","");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "{\"userId\":"+userId+",\"deviceId\":"+deviceId+",\"sensorId\":"+sensorId+",\"startDate\" : \""+startDate+" 00:00:00\",\"endDate\" : \""+endDate+" 23:59:59\",\"currPage\":"+currPage+",\"pageSize\":20}");
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/device/getSensorHistroy")
                .post(body)
                .addHeader("tlinkAppId",clientId)
                .addHeader("Authorization","Bearer "+accessToken)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int totalItemCount = layoutManager.getItemCount();
            // 已滑到最后一项时加载下一页
            if (totalItemCount > 0 && layoutManager.findLastCompletelyVisibleItemPosition() + 1 == totalItemCount && currPage < totalPage && !loading) {
                // Set before the request, so further scroll events in the same fling send no
                // duplicates.
                loading = true;
                currPage++;
                getSensorHistory();
            }
        }
    };

    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A transport failure goes through the same handler, which also clears loading.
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
                        totalPage = jsonObject.getInt("totalPage");
                        for (int i = 0;i<jsonArray.length();i++){
                            addTime.add(jsonArray.getJSONObject(i).getString("addTime"));
                            val.add(jsonArray.getJSONObject(i).getString("val"));
                        }
                        handler.sendEmptyMessage(100);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON, or one without dataList or totalPage, shows the
                        // no-records toast. Rows already loaded stay.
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
            // Cleared for every message, success or failure, so a later scroll can request again.
            loading = false;
            switch (msg.what){
                case 100:
                    adapter.notifyDataSetChanged();
                    break;
                case 101:
                    Toast.makeText(ListActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(ListActivity.this,"无记录",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ListActivity.this).inflate(R.layout.layout_item_history,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.tv_history_time.setText(addTime.get(position));
            holder.tv_history_value.setText(val.get(position));
        }

        @Override
        public int getItemCount() {
            return addTime.size();
        }

        private class MyViewHolder extends RecyclerView.ViewHolder{
            private TextView tv_history_time,tv_history_value;
            MyViewHolder(View view){
                super(view);
                tv_history_time = view.findViewById(R.id.tv_history_time);
                tv_history_value = view.findViewById(R.id.tv_history_value);
            }
        }
    }
}

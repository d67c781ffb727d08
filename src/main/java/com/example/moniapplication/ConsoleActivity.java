/*
 * Shows the sensors of one device in a paged list, keeps their values current from a websocket,
 * and lets the user act on a single sensor. onCreate reads the device extras, builds the adapter
 * over the parallel sensor lists and requests the first page. The OkHttp callback appends each
 * sensor's fields at the same index in every list, then posts to the main-thread handler, which
 * refreshes the list and opens the websocket once. Pushed messages overwrite entries found by
 * sensor id and refresh that row, and abnormal closes reconnect two seconds later. Tapping a row
 * stores its index and shows a bottom sheet whose options depend on the sensor type; those options
 * open other screens or post a write, whose outcome returns as handler messages.
 */
package com.example.moniapplication;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleActivity extends AppCompatActivity {

    private final String TAG = "TAG";

    /**
     * Device coordinates taken from the launching intent; they are only forwarded to the map
     * screen as mLat and mLng, next to the chosen sensor's own lat and lng.
     */
    private String mLat;
    private String mLng;

    private Toolbar toolbar;

    /**
     * One dialog is reused for every row: its content is inflated once in onCreate, and before
     * each show viewHide resets which options are visible.
     */
    private BottomSheetDialog bottomSheetDialog;

    //  dialog控件声明
    private TextView
            tv_dg_hc,   //  历史曲线
            tv_dg_hl,   //  历史列表
            tv_dg_ht,   //  历史轨迹
            tv_dg_rv,   //  实时视频
            tv_dg_send, //  下发
            tv_dg_tg,   //  触发器
            tv_dg_cc;   //  取消

    //  记录RecyclerView点击项的下标
    private int position_global;

    /**
     * The layout manager is kept in a field because the scroll listener asks it for the last fully
     * visible position and the item count.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyAdapter myAdapter;
    /**
     * currPage is sent in every request and then overwritten from the response, while pages and
     * rowCount come only from the response and bound the scroll loading. With rowCount 45 and the
     * fixed page size of 20, pages is 3, so after two pages 40 rows are loaded and a third request
     * is made.
     */
    private int currPage = 1,
            pages,
            rowCount;
    /**
     * True from a scroll's page request until its answer is handled (100, 102 or 103), so that
     * scrolling on at the bottom meanwhile requests no further page.
     */
    private boolean loading;
    /**
     * Stays null until the first page has arrived. Handler case 100 creates it only while it is
     * null, case 101 replaces it, and onDestroy closes it.
     */
    private MyWebSocketClient webSocketClient;

    /**
     * Holds the launch intent while onCreate reads the extras, then is reassigned for each screen
     * the bottom sheet opens.
     */
    private Intent intent;

    //  设备ID,网关ID,设备名称
    private String deviceId,deviceNo,deviceName;

    //  设备下传感器信息
    private ArrayList<String>
            iocUrl,         //  图标链接
            sensorName,     //  传感器名
            sensorType,     //  传感器类型ID
            switcher,       //  开关状态
            value,          //  传感器值
            isAlarm,        //  是否报警
            unit,           //  单位
            isLine,         //  是否在线
            sensorId,       //  传感器ID
            lat,            //  传感器纬度信息
            lng,            //  传感器经度信息
            accessToken,
            appkey,
            secret,
            live,
            replay,
            updateDateTime;//  更新时间

    //  创建时间
    private String createDateTime;

    /**
     * 接受MessageQueue的Message的对象，用来接收其它线程传过来的Message
     * */
    private Handler handler = new Handler(){
        // The handler is created while the activity is constructed, so this runs on the main
        // thread. The OkHttp and websocket callbacks run on other threads and reach the UI only
        // through this handler: pages and pushes are posted to it, and these codes are sent: 100
        // page loaded, 101 reconnect, 102 unusable response, 103 network failure, 104 write
        // failed, 105 write succeeded.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SharedPreferences accountSP = getSharedPreferences("login", MODE_PRIVATE);
            final String userId = accountSP.getString("userId", "");
            final String clientId = accountSP.getString("clientId", "");

            switch (msg.what){
                case 100:
                    //设备最后数据请求成功
                    loading = false;
                    myAdapter.notifyDataSetChanged(); //刷新界面
                    //  websocket初始化
                    if(webSocketClient==null){
                        // Later pages also send 100, but by then the client exists, so only the
                        // first page opens a connection.
                        webSocketClient = new MyWebSocketClient(ConsoleActivity.this.getUri());
                        webSocketClient.connect();
                    }
                    break;
                case 101:
                    //websocket断开,重新连接
                    if(webSocketClient!=null) {
                        // The old client is closed before it is replaced, so two connections never
                        // push updates into the same lists. close() without a code asks for a
                        // normal close (1000), so the old client's onClose does not schedule yet
                        // another reconnect.
                        webSocketClient.close();
                        webSocketClient = null;
                    }
                    webSocketClient = new MyWebSocketClient(ConsoleActivity.this.getUri());
                    webSocketClient.connect();
                    break;
                case 102:
                    //  请求成功但返回异常
                    loading = false;
                    Toast.makeText(ConsoleActivity.this, "设备异常", Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    //  请求失败
                    loading = false;
                    Toast.makeText(ConsoleActivity.this, "连接平台失败", Toast.LENGTH_SHORT).show();
                    break;
                case 104:
                    //  数据下发失败
                    Toast.makeText(ConsoleActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    break;
                case 105:
                    //  数据下发成功
                    Toast.makeText(ConsoleActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };



    //  okhttp请求的回调函数
    @SuppressLint("HandlerLeak")
    okhttp3.Callback callback = new okhttp3.Callback() {
        // Runs on OkHttp's worker thread; a transport failure only posts 103, and the lists and
        // paging fields stay unchanged.
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(103);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // The body is read on OkHttp's worker thread, and the page is appended on the main
            // thread, where the adapter reads the lists.
            final String body = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A body that is not a JSON object, or a missing key of the page, ends in
                        // the catch and posts 102; a key missing from a sensor reads as empty text.
                        JSONObject responseObject = new JSONObject(body);

                        deviceNo = responseObject.getJSONObject("device").getString("deviceNo");
                        // The page number echoed by the server replaces the local one, so the
                        // scroll listener compares against what was actually returned.
                        currPage = responseObject.getInt("currPage");
                        pages = responseObject.getInt("pages");
                        rowCount = responseObject.getInt("rowCount");
                        JSONArray sensorsArray = responseObject
                                .getJSONObject("device").getJSONArray("sensorsList");

                        // Rows are appended rather than replaced, so each page extends the lists.
                        // Every list gets exactly one entry per sensor in the same order, which
                        // keeps an index meaning the same sensor in every list; the adapter, the
                        // bottom sheet and the websocket lookup all depend on that.
                        for(int i = 0;i<sensorsArray.length();i++) {
                            iocUrl.add(sensorsArray.getJSONObject(i).optString("iocUrl"));
                            sensorName.add(sensorsArray.getJSONObject(i).optString("sensorName"));
                            sensorType.add(sensorsArray.getJSONObject(i).optString("sensorTypeId"));
                            switcher.add(sensorsArray.getJSONObject(i).optString("switcher"));
                            value.add(sensorsArray.getJSONObject(i).optString("value"));
                            isAlarm.add(sensorsArray.getJSONObject(i).optString("isAlarms"));
                            unit.add(sensorsArray.getJSONObject(i).optString("unit"));
                            isLine.add(sensorsArray.getJSONObject(i).optString("isLine"));
                            sensorId.add(sensorsArray.getJSONObject(i).optString("id"));
                            lat.add(sensorsArray.getJSONObject(i).optString("lat"));
                            lng.add(sensorsArray.getJSONObject(i).optString("lng"));
                            accessToken.add(sensorsArray.getJSONObject(i).optString("accessToken"));
                            appkey.add(sensorsArray.getJSONObject(i).optString("appkey"));
                            secret.add(sensorsArray.getJSONObject(i).optString("secret"));
                            live.add(sensorsArray.getJSONObject(i).optString("live"));
                            replay.add(sensorsArray.getJSONObject(i).optString("replay"));
                            updateDateTime.add(sensorsArray.getJSONObject(i).optString("updateDate"));
                        }

                        // The adapter is refreshed only from the handler, after the whole page has
                        // been appended.
                        handler.sendEmptyMessage(100);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(102);
                    }
                }
            });
        }
    };


    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This is -1 when no item is fully visible, so the equality check below cannot pass
            // then.
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            //  得到当前界面的所有item数量
            int totalItemCount = layoutManager.getItemCount();
            // An empty adapter means the first page has not arrived yet, and reaching rowCount
            // means everything is loaded; in both cases scrolling triggers nothing. For example,
            // with rowCount 45 and 40 rows loaded, the check passes.
            if(totalItemCount >=rowCount || totalItemCount <= 0){
                //  当前数据全部加载完成或空数据
                return;
            }
            //  滑动直到最后item显示加载数据
            if (lastVisibleItem+1 == totalItemCount && currPage < pages && !loading){
                //  数据请求
                loading = true;
                currPage += 1;
                // currPage is incremented before the call, so the request body carries the next
                // page number. Continuing the example, the last row is index 39, 39+1 equals 40,
                // and currPage 2 is below pages 3, so page 3 is requested.
                lastDataVolley();
            }
        }
    };



    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        toolbar = findViewById(R.id.toolbar_console);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //左上角返回
        //  设置溢出菜单图标
        toolbar.setOverflowIcon(getDrawable(R.drawable.ic_menu));

        //接收传来的设备名称和ID
        intent = getIntent();
        // deviceId is later written unquoted into the request JSON, so it is expected to be
        // numeric text.
        deviceId = intent.getStringExtra("deviceId");
        deviceName = intent.getStringExtra("deviceName");
        mLat = intent.getStringExtra("lat");
        mLng = intent.getStringExtra("lng");

        //设置toolbar标题
        toolbar.setTitle(deviceName);

        //初始化各个传感器的对象
        iocUrl = new ArrayList<>();
        // All lists exist before the adapter is attached, because getItemCount reads sensorId as
        // soon as the RecyclerView lays out.
        sensorName = new ArrayList<>();
        sensorType = new ArrayList<>();
        switcher = new ArrayList<>();
        value = new ArrayList<>();
        isAlarm = new ArrayList<>();
        unit = new ArrayList<>();
        isLine = new ArrayList<>();
        sensorId = new ArrayList<>();
        lat = new ArrayList<>();
        lng = new ArrayList<>();
        accessToken = new ArrayList<>();
        appkey = new ArrayList<>();
        secret = new ArrayList<>();
        live = new ArrayList<>();
        replay = new ArrayList<>();
        updateDateTime = new ArrayList<>();

        //  构建RecyclerView
        recyclerView = findViewById(R.id.recyclerView_console);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself, so
        // it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        myAdapter = new MyAdapter();
        recyclerView.setAdapter(myAdapter);
        //  添加滑动监听
        recyclerView.addOnScrollListener(onScrollListener);

        //  设置底部弹窗初始内容
        bottomSheetDialog = new BottomSheetDialog(ConsoleActivity.this);
        // Inflated without a parent because the dialog becomes its container in setContentView
        // below; the option listeners are set once here and shared by all rows.
        View view = getLayoutInflater().inflate(R.layout.layout_item_dialog, null);
        tv_dg_hc = view.findViewById(R.id.tv_dg_hc);
        tv_dg_hc.setOnClickListener(clickListener);
        tv_dg_hl = view.findViewById(R.id.tv_dg_hl);
        tv_dg_hl.setOnClickListener(clickListener);
        tv_dg_ht = view.findViewById(R.id.tv_dg_ht);
        tv_dg_ht.setOnClickListener(clickListener);
        tv_dg_rv = view.findViewById(R.id.tv_dg_rv);
        tv_dg_rv.setOnClickListener(clickListener);
        tv_dg_send = view.findViewById(R.id.tv_dg_send);
        tv_dg_send.setOnClickListener(clickListener);
        tv_dg_tg = view.findViewById(R.id.tv_dg_tg);
        tv_dg_tg.setOnClickListener(clickListener);
        tv_dg_cc = view.findViewById(R.id.tv_dg_cc);
        tv_dg_cc.setOnClickListener(clickListener);
        bottomSheetDialog.setContentView(view);

        //  请求最后一条数据
        lastDataVolley();
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_console, menu);
        return true;
    }

    /**
     * The home arrow finishes the console, back to the grid; the three menu items are consumed with
     * no action, so they never reach the superclass; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            //  以下菜单项只消费点击事件,不做处理
            case R.id.menu_deviceMap:
            case R.id.menu_refresh:
            case R.id.menu_trigger:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    //  按钮点击事件处理
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Every option reads the lists at position_global, which the row click sets just before it
        // shows the sheet. The sheet is not dismissed here when another screen is started.
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_dg_hc:
                    //  历史曲线
                    intent = new Intent(ConsoleActivity.this, HistoryActivity.class);
                    // The curve and list screens receive the same four values: the device id plus
                    // the chosen sensor's id, name and unit.
                    Bundle data = new Bundle();
                    data.putString("deviceId", deviceId);
                    data.putString("sensorId", sensorId.get(position_global));
                    data.putString("sensorName", sensorName.get(position_global));
                    data.putString("unit", unit.get(position_global));
                    intent.putExtras(data);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_hl:
                    //  历史列表
                    intent = new Intent(ConsoleActivity.this, ListActivity.class);
                    Bundle data1 = new Bundle();
                    data1.putString("deviceId", deviceId);
                    data1.putString("sensorId", sensorId.get(position_global));
                    data1.putString("sensorName", sensorName.get(position_global));
                    data1.putString("unit", unit.get(position_global));
                    intent.putExtras(data1);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_ht:
                    //  历史轨迹
                    intent = new Intent(ConsoleActivity.this, MapActivity.class);
                    Bundle data2 = new Bundle();
                    // Both the sensor's last coordinates and the device's coordinates from the
                    // launch intent are passed on, together with the sensor's last update time.
                    data2.putString("lat", lat.get(position_global));
                    data2.putString("lng", lng.get(position_global));
                    data2.putString("mLat", mLat);
                    data2.putString("mLng", mLng);
                    data2.putString("deviceId", deviceId);
                    data2.putString("sensorId", sensorId.get(position_global));
                    data2.putString("updateDateTime", updateDateTime.get(position_global));
                    data2.putString("sensorName", sensorName.get(position_global));

                    intent.putExtras(data2);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_rv:
                    //  实时视频
                    intent = new Intent(ConsoleActivity.this, VideoActivity.class);
                    Bundle data3 = new Bundle();
                    // The video screen receives the sensor's stored credentials and stream fields
                    // exactly as the page response delivered them.
                    data3.putString("accessToken", accessToken.get(position_global));
                    data3.putString("appkey", appkey.get(position_global));
                    data3.putString("secret", secret.get(position_global));
                    data3.putString("live", live.get(position_global));
                    data3.putString("replay", replay.get(position_global));
                    data3.putString("sensorName", sensorName.get(position_global));
                    intent.putExtras(data3);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_send:
                    //  下发
                    View layout_dialog = getLayoutInflater().inflate(R.layout.layout_send_value_dialog, null);
                    // For types other than "8", the input type stays as the layout defines it.
                    EditText editText_dialog = layout_dialog.findViewById(R.id.editText_dialog);

                    //  判断当前传感器类型,写不同的内容(数值和字符)
                    if(sensorType.get(position_global).equals("8")){
                        //  字符型
                        editText_dialog.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    new MaterialAlertDialogBuilder(ConsoleActivity.this)
                            .setTitle(sensorName.get(position_global))
                            .setView(layout_dialog)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                // position_global is read when OK is pressed, not when the dialog
                                // opened. The typed text is passed unchanged, and sendDeviceWrite
                                // escapes it; the result arrives as message 104 or 105.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //  确认发送数据
                                    //  调用数据下发接口
                                    sendDeviceWrite(deviceNo, sensorId.get(position_global), editText_dialog.getText().toString());
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                case R.id.tv_dg_tg:
                    //  触发器
                    intent = new Intent(ConsoleActivity.this, TriggerActivity.class);
                    // The trigger screen gets its ids as plain extras rather than through a
                    // Bundle, under the keys deviceId and sensorId.
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("sensorId",sensorId.get(position_global));
                    startActivity(intent);
                    break;
                case R.id.tv_dg_cc:
                    //  取消
                    bottomSheetDialog.dismiss();
                    break;
            }
        }
    };




    /*
    *   自定义RecyclerView的布局
    * */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent so the row receives the RecyclerView's layout params,
            // with attachment left to the RecyclerView.
            View view = LayoutInflater.from(ConsoleActivity.this).inflate(R.layout.layout_item_console, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Every field is read at the same position from the parallel lists, and holders are
         * recycled, so each branch below must set the visibility of the value, unit and switch
         * again instead of relying on defaults.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            //  加载对应item的控件
            //  图标
            Glide.with(ConsoleActivity.this)
                    .load(Settings.www() + iocUrl.get(position))
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(8)))
                    .into(holder.image_iocUrl);

            //  根据是否在线,改变传感器值的颜色
            if(isLine.get(position).equals("1")){
                // An offline sensor is always grey whatever its alarm flag. An online sensor is
                // red when it is alarming and dark otherwise; for example, isLine "1" with isAlarm
                // "1" gives 0xFFFA5251.
                if(isAlarm.get(position).equals("1")){
                    holder.textView_value.setTextColor(0xFFFA5251);
                }else{
                    holder.textView_value.setTextColor(0xFF181818);
                }
            }else{holder.textView_value.setTextColor(0xFF7F7F7F);}

            //  传感器名
            holder.textView_sensorName.setText(sensorName.get(position));
            //  传感器单位
            holder.textView_unit.setText(unit.get(position));
            //  传感器更新时间
            holder.textView_udt.setText(updateDateTime.get(position));

            //  根据不同的传感器类型赋予各控件不同数据
            switch (sensorType.get(position)){
                //  数值型
                case "1":
                    // The unit is made visible again here because a recycled holder may have been
                    // bound to a type that cleared it.
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setVisibility(View.VISIBLE);
                    holder.switch_switcher.setVisibility(View.GONE);

                    holder.textView_value.setText(value.get(position));
                    break;
                //  开关型
                case "2":
                    holder.textView_value.setVisibility(View.GONE);
                    // The unit text was set from the list above; non-numeric types blank it again.
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.VISIBLE);

                    // The state is applied before the listener is attached, and since the listener
                    // is a click listener, this programmatic change never sends a command.
                    holder.switch_switcher.setChecked(switcher.get(position).equals("1"));
                    //  点击事件
                    holder.switch_switcher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A Switch toggles before the click listener runs, so isChecked
                            // already holds the new state: turning it on sends "1" and turning it
                            // off sends "0", through the shared write callback.
                            if(holder.switch_switcher.isChecked()){
                                //  开
                                sendSwitchValue(deviceNo, sensorId.get(position), "1");
                            }else{
                                //  关
                                sendSwitchValue(deviceNo, sensorId.get(position), "0");
                            }
                        }
                    });

                    break;
                //  地理定位
                case "3":
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);

                    // %4.4s and %5.5s cut the strings to 4 and 5 characters and left-pad shorter
                    // ones with spaces, so latitude "30.123456" and longitude "120.654321" display
                    // as "30.1 120.6".
                    holder.textView_value.setText(String.format("%4.4s", lat.get(position))
                            + " " + String.format("%5.5s", lng.get(position)));
                    break;
                //  档位型
                case "5":
                    holder.textView_value.setVisibility(View.GONE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.VISIBLE);
                    // Type 5 only shows its state. If a holder used for a type 5 row is later
                    // bound as type 2, setOnClickListener makes the switch clickable again.
                    holder.switch_switcher.setClickable(false);//  设置为不可点击

                    holder.switch_switcher.setChecked(switcher.get(position).equals("1"));
                    break;
                //  透传型
                case "6":
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);

                    holder.textView_value.setText(value.get(position));
                    break;
                //  只显示型、视频监控: shown like a value, so that a recycled holder keeps no
                //  switch, and no listener, of another sensor
                case "4":
                case "7":
                //  字符串
                case "8":
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);

                    holder.textView_value.setText(value.get(position));
                    break;
            }

            /*
            * 点击当个item
            * 弹出对应的关于传感器的操作弹窗
            * */
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured when the row was bound decides the type. Each branch
                    // hides every option, then shows only the ones that type allows: 1 and 6 get
                    // curve, send and trigger; 2 and 5 get curve and trigger; 3 gets track; 7 gets
                    // video; 8 gets list, send and trigger. Type 4 and unlisted types open
                    // nothing.
                    switch (sensorType.get(position)){
                        case "1":
                            //  数值型
                            //  构建底部弹窗
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "2":
                            //  开关型
                            //  构建底部弹窗
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "3":
                            //  地理定位
                            //  构建底部弹窗
                            viewHide();
                            // Location sensors offer only the track view, which needs the lat, lng
                            // and update time stored at this index.
                            tv_dg_ht.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "4":
                            //  只显示型(通过继电器控制开关状态),不弹窗
                            break;
                        case "5":
                            //  档位型
                            //  构建底部弹窗
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "6":
                            //  透传型
                            //  构建底部弹窗
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "7":
                            //  视频监控
                            //  构建底部弹窗
                            viewHide();
                            // Video sensors offer only live video, which reads the credential
                            // lists at this index.
                            tv_dg_rv.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                        case "8":
                            //  字符串
                            //  构建底部弹窗
                            viewHide();
                            // String sensors get the list view instead of the curve, and sending
                            // uses a text input because of the type "8" check in the send option.
                            tv_dg_hl.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            //  记录当前点击项下标
                            position_global = position;
                            //  显示底部弹窗
                            bottomSheetDialog.show();
                            break;
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            // The count comes from sensorId alone, which is correct only while all the parallel
            // lists grow together.
            return sensorId.size();
        }

        //  自定义RecyclerView的Item对象
        class MyViewHolder extends RecyclerView.ViewHolder{
            ImageView image_iocUrl;
            TextView textView_sensorName, textView_unit, textView_value, textView_udt;
            Switch switch_switcher;
            /**
             * The views are looked up once per holder, so binding does not search the row layout
             * again.
             */
            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                image_iocUrl = itemView.findViewById(R.id.image_iocUrl);
                textView_sensorName = itemView.findViewById(R.id.textView_sensorName);
                textView_unit = itemView.findViewById(R.id.textView_unit);
                textView_value = itemView.findViewById(R.id.textView_value);
                switch_switcher = itemView.findViewById(R.id.switch_switcher);
                textView_udt = itemView.findViewById(R.id.textView_udt);
            }
        }

    }

    //  底部弹窗隐藏控件
    private void viewHide(){
        //  首先隐藏所有控件
        tv_dg_hc.setVisibility(View.GONE);
        // tv_dg_cc is never hidden, so every sheet keeps its cancel option.
        tv_dg_hl.setVisibility(View.GONE);
        tv_dg_ht.setVisibility(View.GONE);
        tv_dg_rv.setVisibility(View.GONE);
        tv_dg_send.setVisibility(View.GONE);
        tv_dg_tg.setVisibility(View.GONE);
    }

    //  获取websocket地址
    private URI getUri(){
        // The websocket key is read at each connect, so a reconnect picks up whatever value login
        // most recently stored; the key is sent as a query parameter.
        SharedPreferences accountSP = getSharedPreferences("login", MODE_PRIVATE);
        String socketKey = accountSP.getString("websocket_key", "");
        return URI.create(Settings.websocket() + "?chat=" + socketKey);
    }

    //请求一条最后更新的数据
    private void lastDataVolley(){
        //从SharedPreferences中,获取userId、clientId、access_token
        SharedPreferences accountSP = getSharedPreferences("login", MODE_PRIVATE);
        // These values come from the login preferences; missing entries become empty strings and
        // are sent as they are.
        final String userId = accountSP.getString("userId", "");
        final String clientId = accountSP.getString("clientId", "");
        final String access_token = accountSP.getString("access_token", "");

        //  构建请求内容
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // The JSON is built by concatenation and sent as text/plain. The page size is fixed at 20,
        // which is the size the returned pages count assumes. For deviceId "123" on page 2, the
        // body reads {"userId": "<id>","deviceId":123,"currPage":2,"pageSize":20}.
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": \"" + userId +
                "\",\"deviceId\":" + deviceId + ",\"currPage\":" + currPage + ",\"pageSize\":20}");
        // Each request carries the stored client id and the bearer access token; the response goes
        // to callback, which appends a page.
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/device/getSingleDeviceDatas")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        //  post请求
        client.newCall(request).enqueue(callback);
    }

    //  发送开关型数据
    private void sendSwitchValue(String deviceNo, String sensorId, String switcher){
        //从SharedPreferences中,获取userId、clientId、access_token
        SharedPreferences accountSP = getSharedPreferences("login", MODE_PRIVATE);
        // deviceNo comes from the page response rather than the intent, so commands are possible
        // only after a page has loaded and rows exist to tap.
        final String userId = accountSP.getString("userId", "");
        final String clientId = accountSP.getString("clientId", "");
        final String access_token = accountSP.getString("access_token", "");

        //  构建请求内容
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // userId and sensorId are inserted unquoted, while deviceNo and the "1" or "0" switch
        // value are quoted strings.
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": " + userId +
                ",\"deviceNo\": \"" + deviceNo + "\",\"switcher\": \"" + switcher +
                "\",\"sensorId\": " + sensorId + "}");
        // The result goes to callbackSwitch, the same callback sendDeviceWrite uses, so switch
        // changes and typed writes report through the same toasts.
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/device/switcherController")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        //  post请求
        client.newCall(request).enqueue(callbackSwitch);
    }

    //  发送非开关型数据
    private void sendDeviceWrite(String deviceNo, String sensorId, String value){
        //从SharedPreferences中,获取userId、clientId、access_token
        SharedPreferences accountSP = getSharedPreferences("login", MODE_PRIVATE);
        final String userId = accountSP.getString("userId", "");
        final String clientId = accountSP.getString("clientId", "");
        final String access_token = accountSP.getString("access_token", "");

        //  构建请求内容(用户输入的值需转义后再拼入JSON)
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // JSONObject.quote wraps the text in quotes and escapes quotes and backslashes, so typing
        // He said "hi" sends "He said \"hi\"" and the body stays valid JSON.
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": " + userId +
                ",\"deviceNo\": \"" + deviceNo + "\",\"value\": " + JSONObject.quote(value) +
                ",\"sensorId\": " + sensorId + "}");
        Request request = new Request.Builder()
                .url(Settings.api() + "/api/device/deviceWrite")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        //  post请求
        client.newCall(request).enqueue(callbackSwitch);
    }

    //  设备下发的回调
    private okhttp3.Callback callbackSwitch = new okhttp3.Callback() {
        // A transport failure and a rejected write look the same to the user: both post 104.
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(104);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            try {
                // Success depends only on flag being "00"; any other flag, or a body without flag,
                // posts 104.
                JSONObject jsonObject = new JSONObject(response.body().string());
                if(jsonObject.getString("flag").equals("00")){
                    handler.sendEmptyMessage(105);
                }else{
                    handler.sendEmptyMessage(104);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(104);
            }
        }
    };



    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Closing here stops pushes from updating the lists and adapter of a finished activity. A
        // normal close reports code 1000, so onClose does not queue a reconnect.
        super.onDestroy();
        // A reconnect or a page still queued would otherwise run after the screen has gone.
        handler.removeCallbacksAndMessages(null);
        if(webSocketClient!=null){
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    //  JavaWebSocket
    private class   MyWebSocketClient extends WebSocketClient {
        //  构造函数
        MyWebSocketClient(URI serverUri) {
            // The URI comes from getUri, which is called again for every new client so that each
            // one uses the stored key.
            super(serverUri);
        }


        //  ws连接成功后
        @Override
        public void onOpen(ServerHandshake handshakedata) {
        }

        //  接收ws推送数据成功后
        @Override
        public void onMessage(final String message) {
            // Runs on the websocket library's thread, so the update is posted to the main thread,
            // where the adapter reads the lists. It updates the lists in place by sensor id and
            // never adds rows, so only sensors already loaded by paging can change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        // Pushes for other devices fall through the equality check below and are
                        // ignored.
                        String pushedDeviceId = jsonObject.getString("deviceId");

                        String ts = jsonObject.getString("time");
                        // The first 11 characters of time are used as a prefix to which each
                        // sensor's times value is appended, forming the stored update time.
                        String date = ts.substring(0, 11);
                        if(pushedDeviceId.equals(deviceId)){
                            int i;
                            String sv="",sw="",la="",ge="",st="";
                            Log.d("------>", "jsonObject:" + jsonObject.toString());
                            JSONArray jsa = jsonObject.getJSONArray("sensorsDates");
                            for(i=0;i<jsa.length();i++){
                                String sid = jsa.getJSONObject(i).getString("sensorsId");
                                String tms = jsa.getJSONObject(i).getString("times");

                                // The id is looked up in sensorId, and the same index is used in
                                // the other lists. A sensor on a page that has not loaded yet gives
                                // -1 and is skipped.
                                int index = sensorId.indexOf(sid);
                                if(index>=0){
                                    String ia = jsa.getJSONObject(i).getString("isAlarm");
                                    //  取出报警状态后判断是否存在
                                    if (ia.length()>0){
                                        // Each field is optional: a missing key throws a
                                        // JSONException that is ignored, and an empty string does
                                        // not overwrite the stored value.
                                        try {
                                            sv = jsa.getJSONObject(i).getString("value");if(sv.length()>0) value.set(index, sv);
                                        }catch (JSONException ignored){}
                                        try {
                                            sw = jsa.getJSONObject(i).getString("switcher");if(sw.length()>0) switcher.set(index, sw);
                                        }catch (JSONException ignored){}
                                        try {
                                            la = jsa.getJSONObject(i).getString("lat");if(la.length()>0) lat.set(index, la);
                                        }catch (JSONException ignored){}
                                        try {
                                            String lo = jsa.getJSONObject(i).getString("lng");if(lo.length()>0) lng.set(index, lo);
                                        }catch (JSONException ignored){}
                                        try {
                                            // gear and string both write to value after value
                                            // itself, so when several are present the last
                                            // non-empty one, string, is what the row shows.
                                            ge = jsa.getJSONObject(i).getString("gear");if(ge.length()>0) value.set(index, ge);
                                        }catch (JSONException ignored){}
                                        try {
                                            st = jsa.getJSONObject(i).getString("string");
                                            if(st.length()>0) value.set(index, st);
                                        }catch (JSONException ignored){}
                                        // Only a sensor with at least one non-empty field is marked
                                        // online, given the pushed alarm flag and new time, and
                                        // redrawn; other sensors in the message leave their row
                                        // untouched.
                                        if (sv.length()>0 || sw.length()>0 || la.length()>0 || ge.length()>0 || st.length()>0){
                                            updateDateTime.set(index, date + tms);
                                            isLine.set(index, "1");
                                            isAlarm.set(index, ia);
                                            myAdapter.notifyItemChanged(index);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        //  websocket断开后
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d("---code",""+code);
            // A normal closure (code 1000) comes from the client's own close() calls, so only
            // other closes lead to a reconnect.
            if(code!=CloseFrame.NORMAL){
                // The delay spaces out reconnect attempts; message 101 then replaces the client on
                // the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(101);
                    }
                }, 2000);
            }
        }

        /**
         * Errors are not handled here, so any reconnect depends on onClose reporting a code other
         * than 1000.
         */
        @Override
        public void onError(Exception ex) {

        }
    }
}

/*
 * Shows the stored history of one sensor as a line chart plus a paged table of readings. Choosing
 * a range, by tab or by the date-range picker, sets startDate, startTime and endDate, resets
 * currPage to 1 and posts a chart query. Its callback fills times, vals and sum on an OkHttp
 * thread and signals the handler with 200, which draws the chart, shows max, min and mean, and
 * only then posts the first table-page query. That callback refills the four parallel row lists
 * and signals 100 so the adapter redraws. The paging controls reissue only the table query for the
 * same range.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    private ProgressBar progressBar_history;
    private LineChart lineChart;
    private TextView tv_start_date, tv_end_date, tv_max, tv_min, tv_average, tv_next_page, tv_front_page,tv_totalPage, tv_currPage;
    private RelativeLayout rl_picker;
    private TabLayout tablayout_date;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * deviceId, sensorId and sensorName come from the launching intent. startDate and endDate are
     * year-month-day strings without zero padding, and startTime is an hour:minute:second string;
     * all three are pasted into both request bodies.
     */
    private String deviceId, sensorId, sensorName, startDate, endDate, startTime;

    /**
     * vals and times are index-aligned chart series: value i is plotted at x = i, and times.get(i)
     * supplies its axis label and marker text.
     */
    private ArrayList<Double> vals;
    private ArrayList<String> times;
    /**
     * Four parallel lists holding the current table page. Position i in each comes from the same
     * dataList element, and only addTime's size decides the row count.
     */
    private ArrayList<String> addTime, switcher, sensorTypeId, val;
    /**
     * currPage is 1-based and reset to 1 for every new range. totalPage comes from the latest
     * table response and bounds all paging controls; it stays 0 until the first table response
     * arrives.
     */
    private int totalPage, currPage = 1;

    /**
     * Running total of the latest chart response's values, used only to show the mean.
     */
    private double sum;

    /**
     * Handles the paged table query: on the main thread it stores totalPage and the row lists,
     * then posts 100; a transport failure or malformed JSON posts 101 instead.
     */
    okhttp3.Callback callback = new okhttp3.Callback() {
        /**
         * 请求失败
         */
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The page is read here and put in the lists on the main thread, where the table
            // binds them.
            final String body = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        JSONObject jsonObject = new JSONObject(body);

                        JSONArray jsonArray = jsonObject.getJSONArray("dataList");

                        // Both reads happen before the lists are cleared. A response lacking either
                        // key therefore leaves the old rows untouched until the 101 branch empties
                        // addTime.
                        totalPage = jsonObject.getInt("totalPage");

                        // Cleared and refilled on every response, so the lists hold exactly one
                        // page.
                        addTime.clear(); sensorTypeId.clear(); switcher.clear(); val.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            addTime.add(jsonArray.getJSONObject(i).getString("addTime"));
                            sensorTypeId.add(jsonArray.getJSONObject(i).getString("sensorTypeId"));
                            switcher.add(jsonArray.getJSONObject(i).getString("switcher"));
                            val.add(jsonArray.getJSONObject(i).getString("val"));
                        }

                        handler.sendEmptyMessage(100);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(101);
                    }
                }
            });
        }
    };

    /**
     * Handles the chart query on an OkHttp worker thread. A transport failure posts 201,
     * unparsable JSON, a missing key or an empty dataList posts 202, and success posts 200.
     */
    okhttp3.Callback callback_line = new okhttp3.Callback() {
        /**
         * 请求失败
         */
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(201);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                String responseData = response.body().string();

                JSONObject jsonObject = new JSONObject(responseData);

                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                // An empty dataList is no data either, with no max, min or average to show.
                if (jsonArray.length() == 0) {
                    handler.sendEmptyMessage(202);
                    return;
                }

                // sum is reset together with the lists so that the mean covers only this response.
                times.clear(); vals.clear(); sum = 0.0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    times.add(jsonArray.getJSONObject(i).getString("time"));
                    double val = jsonArray.getJSONObject(i).getDouble("val");
                    vals.add(val);
                    sum += val;
                }

                handler.sendEmptyMessage(200);

            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(202);
            }
        }
    };

    /**
     * HANDLER 更新UI
     */
    Handler handler = new Handler() {
        // Messages are posted from worker threads and handled on the thread that created this
        // handler, the activity's main thread, so every view change happens here. Codes 1xx
        // concern the table and 2xx the chart.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200: //访问成功
                    // The table fetch is chained after chart success, so the first page of a range
                    // loads only once its chart data has arrived.
                    requestParam();
                    progressBar_history.setVisibility(View.GONE);
                    loadLineChart(times, vals);
                    // Statistics come from the whole chart series, not the table page. For vals
                    // 2.0, 4.0 and 9.0, sum is 15.0, giving max 9.0, min 2.0 and average 5.0.
                    tv_max.setText(Collections.max(vals)+"");
                    tv_min.setText(Collections.min(vals)+"");
                    tv_average.setText(sum / vals.size()+"");
                    break;
                case 201: //访问失败
                    progressBar_history.setVisibility(View.GONE);
                    // The no-data text is set before clear() so the emptied chart shows this
                    // message.
                    lineChart.setNoDataText("查询失败或数据量太大");
                    lineChart.clear();
                    // Emptying addTime alone drives getItemCount to 0, so the table shows no rows
                    // even though the other three lists keep their old values.
                    addTime.clear();
                    adapter.notifyDataSetChanged();
                    break;
                case 202:
                    progressBar_history.setVisibility(View.GONE);
                    // Reached on a JSON error or an empty dataList, so a response without usable
                    // dataList is shown as no data rather than as a failure.
                    lineChart.setNoDataText("无数据");
                    lineChart.clear();
                    addTime.clear();
                    adapter.notifyDataSetChanged();
                    break;
                case 100:
                    tv_totalPage.setText(totalPage+"");
                    tv_currPage.setText(currPage+"");
                    adapter.notifyDataSetChanged();
                    break;
                case 101:
                    // The table empties on any table failure, while the page counters keep their
                    // last values.
                    addTime.clear();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar_history);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar_history = findViewById(R.id.progressBar_history);
        // Hidden until a range is chosen; each range handler shows it and the 2xx branches hide it
        // again.
        progressBar_history.setVisibility(View.GONE);

        lineChart = findViewById(R.id.lineChart_history); //折线图
        // An empty text keeps the chart blank before the first load.
        lineChart.setNoDataText("");
        lineChart.setNoDataTextColor(getColor(R.color.black));

        tv_start_date = findViewById(R.id.tv_start_date);
        tv_end_date = findViewById(R.id.tv_end_date);
        rl_picker = findViewById(R.id.rl_picker);
        tablayout_date = findViewById(R.id.tablayout_date);

        tv_max = findViewById(R.id.tv_max); tv_average = findViewById(R.id.tv_average); tv_min = findViewById(R.id.tv_min);

        tv_next_page = findViewById(R.id.tv_next_page);
        tv_front_page = findViewById(R.id.tv_front_page);
        tv_totalPage = findViewById(R.id.tv_totalPage);
        tv_currPage = findViewById(R.id.tv_currPage);

        vals = new ArrayList<>();
        times = new ArrayList<>();
        addTime = new ArrayList<>();
        switcher = new ArrayList<>();
        sensorTypeId = new ArrayList<>();
        val = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        // The three identifiers must be supplied as extras by the launching activity.
        deviceId = bundle.getString("deviceId");
        sensorId = bundle.getString("sensorId");
        sensorName = bundle.getString("sensorName");

        toolbar.setTitle(sensorName);

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, hence the +1, and the parts are joined without zero padding.
        // Both ends start as today until the tab handler overwrites them.
        startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
        tv_start_date.setText(startDate);
        tv_end_date.setText(endDate);

        //设置tablayout_date 响应事件
        tablayout_date.addOnTabSelectedListener(onTabSelectedListener);
        // Both onTabSelected and onTabReselected call selectDateTime. This initial selection
        // therefore sets startTime and starts the first chart request whether or not tab 0 was
        // already selected.
        tablayout_date.selectTab(tablayout_date.getTabAt(0),true); //默认选择第一个tab

        //设置datePicker 响应事件
        rl_picker.setOnClickListener(onClickListener);

        recyclerView = findViewById(R.id.recyclerView_dataTables);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); //创建一个线性布局管理器
        recyclerView.setLayoutManager(layoutManager);
        //创建一个适配器实例
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);

        tv_next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Advances only while below totalPage. Because totalPage is 0 before any table
                // response, the button does nothing until a page has loaded.
                if(currPage < totalPage) {
                    currPage++;
                    requestParam();
                }

            }
        });

        tv_front_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Moves back only while above page 1; like the other paging controls it refetches
                // the table only, never the chart.
                if(currPage > 1) {
                    currPage--;
                    requestParam();
                }
            }
        });

        tv_currPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog reuses the send-value layout just to read a page number typed by the
                // user.
                View dialog_view = getLayoutInflater().inflate(R.layout.layout_send_value_dialog,null);
                EditText editText_dialog = dialog_view.findViewById(R.id.editText_dialog);
                new MaterialAlertDialogBuilder(HistoryActivity.this)
                        .setTitle("页数")
                        .setView(dialog_view)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Empty input is ignored, and so is input that is no page number,
                                // such as 2.5 or a number too long for an int.
                                if(editText_dialog.getText().toString().matches("[0-9]{1,9}")) {
                                    int i = Integer.valueOf(String.valueOf(editText_dialog.getText()));
                                    // Only pages within 1..totalPage are accepted. With totalPage
                                    // 7, input 3 jumps to page 3, while 0 or 8 are ignored and the
                                    // current page stays.
                                    if(i > 0 && i <= totalPage) {
                                        currPage = i;
                                        requestParam();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * 访问设备分页
     */
    private void requestParam() {

        // Credentials are read fresh on every call from the "login" preferences; missing keys fall
        // back to empty strings.
        SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE);
        String userId = pref.getString("userId","");
        String clientId = pref.getString("clientId","");
        String access_token = pref.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();  //创建OkHttpClient对象

        //POST请求中数据调用该方法封装
        String json = "{\"userId\":"+userId+",\"deviceId\":"+deviceId+",\"sensorId\":"+sensorId+",\"startDate\" : \""+startDate+" "+startTime+"\",\"endDate\" : \""+endDate+" 23:59:59\",\"currPage\":"+currPage+",\"pageSize\":10}";

        // The body is JSON built by string concatenation. userId, deviceId and sensorId go in
        // unquoted, the start is startDate plus startTime, the end is always endDate at 23:59:59,
        // and it carries currPage with a fixed page size of 10. It is sent as text/plain.
        RequestBody requestBody = RequestBody. create(MediaType.parse("text/plain"), json);

        Request.Builder builder = new Request.Builder();

        // The app-id and bearer-token headers carry the stored credentials.
        Request request = builder.post(requestBody).url(Settings.api() + "/api/device/getSensorHistroy").
                addHeader("tlinkAppId", clientId).
                addHeader("Authorization", "Bearer " + access_token).build() ;

        // enqueue returns at once; the reply reaches callback on an OkHttp thread.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Queries the whole chart series for the current range, with the same credentials as
     * requestParam but without paging or deviceId, and hands the reply to callback_line.
     */
    private void deviceHistoryLine() {

        SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE);
        String userId = pref.getString("userId","");
        String clientId = pref.getString("clientId","");
        String access_token = pref.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();  //创建OkHttpClient对象

        // The same range encoding as the table query, so chart and table always cover identical
        // start and end moments.
        String json =  "{\"userId\":"+userId+",\"sensorId\":"+sensorId+",\"startDate\":\""+startDate+" "+startTime+"\",\"endDate\":\""+endDate+" 23:59:59\"}";

        RequestBody requestBody = RequestBody. create(MediaType.parse("text/plain"), json);

        Request.Builder builder = new Request.Builder();

        Request request = builder.post(requestBody).url(Settings.api() + "/api/device/deviceHistotyLine").
                addHeader("tlinkAppId", clientId).
                addHeader("Authorization", "Bearer " + access_token).build() ;

        client.newCall(request).enqueue(callback_line);
    }

    /**
     * Rebuilds the whole chart from the two aligned lists. The same times list object is given to
     * the axis formatter and the marker so both can map an x index back to its time string.
     */
    private void loadLineChart(final ArrayList<String> updateTimes, ArrayList<Double> values) {

        ArrayList<Entry> yVals = new ArrayList<>();

        // x is the list index, not a timestamp, so points are evenly spaced whatever the time gaps
        // are.
        for (int i = 0; i < values.size(); i++) {
            yVals.add(new Entry(i, values.get(i).floatValue()));
        }

        LineDataSet lineDataSet = new LineDataSet(yVals, sensorName);

        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData mLineData = new LineData(lineDataSet);

        ValueFormatter xAxisFormatter = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Guards the index, since the axis may ask for labels at positions outside
                // 0..size-1.
                if( !(value < 0) && !(value >= updateTimes.size()) ) {
                    if(startDate.equals(endDate)) {
                        // For a value shaped as a 10-character date, a separator and a time, a
                        // single-day range keeps everything from index 11 (the time of day), and
                        // longer ranges keep the first 10 characters (the date).
                        return updateTimes.get((int)value).substring(11);
                    }
                    else {
                        return updateTimes.get((int)value).substring(0,10);
                    }
                }
                else {
                    return "";
                }
            }
        };

        // Granularity 1 keeps label steps at whole indexes where the axis allows.
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setValueFormatter(xAxisFormatter); //设置x轴文字显示。

        lineChart.getXAxis().setEnabled(true);//是否绘制X轴线
        lineChart.getXAxis().setDrawGridLines(false);//设置X轴的格线 false 为不设置
        lineChart.getXAxis().setDrawAxisLine(true); //是否绘制坐标轴线
        lineChart.getXAxis().setDrawLabels(true); //是否显示X坐标轴上得刻度，默认是true

        lineChart.getXAxis().setTextColor(getColor(R.color.colorSubtitle)) ;
        lineChart.getXAxis().setTextSize(10f) ;
        lineChart.getXAxis().setAxisLineColor(getColor(R.color.colorSubtitle));

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);//设置x轴显示位置
        // Forcing exactly 5 labels can place them at fractional x values; the formatter truncates
        // these with its (int) cast.
        lineChart.getXAxis().setLabelCount(5,true); //设置X轴显示的数  false 为自适应个数
        lineChart.getXAxis().setCenterAxisLabels(false);//标签不居中
        lineChart.getXAxis().setLabelRotationAngle(0);//设置x轴文字旋转角度

        lineChart.getAxisRight().setEnabled(false);  //是否显示右边坐标轴
        lineChart.getAxisLeft().setEnabled(true); //是否显示左边坐标轴
        lineChart.getAxisLeft().setTextSize(10f);
        lineChart.getAxisLeft().setTextColor(getColor(R.color.colorSubtitle));
        lineChart.getAxisLeft().setDrawAxisLine(false); //是否绘制坐标轴线
        lineChart.getAxisLeft().setDrawGridLines(true); //是否绘制Y轴上的格网线
        lineChart.getAxisLeft().enableGridDashedLine(10f, 0f, 0f);
        lineChart.getAxisLeft().setGridColor(getColor(R.color.dividing));
        lineChart.getAxisLeft().setGridLineWidth(0.5f);
        lineChart.getAxisLeft().setDrawGridLinesBehindData(true); //是否绘制在图表数据下
        // Resetting both limits lets the axis range be recomputed from each new data set instead
        // of keeping earlier bounds.
        lineChart.getAxisLeft().resetAxisMaximum(); //重置最大值
        lineChart.getAxisLeft().resetAxisMinimum();
        lineChart.getAxisLeft().setLabelCount(5,true); //设置Y轴显示的数  false 为自适应个数

        // With the legend disabled, the legend settings below take effect only if it is enabled
        // again.
        lineChart.getLegend().setEnabled(false); //是否显示图例
        lineChart.getLegend().setTextColor(getColor(R.color.black));
        lineChart.getLegend().setTextSize(10f);
        lineChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        lineChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);

        lineDataSet.setLineWidth(1.0f);//折线宽度
        lineDataSet.setColor(getColor(R.color.lineColor)); //折线颜色
        lineDataSet.setCircleColor(getColor(R.color.green)); //圆圈颜色
        lineDataSet.setDrawCircles(false);
        lineDataSet.setCircleRadius(5f);
        lineDataSet.setFormSize(5f);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setValueTextColor(getColor(R.color.black));
        lineDataSet.setDrawValues(false);//是否设置显示Value
        lineDataSet.setCircleHoleColor(getColor(R.color.red));//圆孔颜色
        lineDataSet.setCircleHoleRadius(3.0f); //圆孔半径
        lineDataSet.setDrawCircleHole(false); //是否绘制圆孔
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighLightColor(getColor(R.color.black));
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFillColor(getColor(R.color.fillColor));

        // Cubic smoothing with intensity 0.05 keeps the curve close to the straight segments
        // between points.
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER); //平滑曲线

        //曲线平滑程度
        lineDataSet.setCubicIntensity(0.05f);

        lineChart.getDescription().setEnabled(false); //不显示描述文字
        lineChart.setDrawGridBackground(true);//是否绘制网格背景
        lineChart.setGridBackgroundColor(getColor(R.color.costomA)); //表格颜色
        lineChart.setNoDataText("无数据"); //无数据时显示的文字
        lineChart.setNoDataTextColor(getColor(R.color.black)); //无数据时显示文字的颜色

        //在点的位置显示数据
        YourMarkerView mv = new YourMarkerView(HistoryActivity.this, R.layout.layout_marker, updateTimes);
        // The marker needs the chart reference for its edge clamping in
        // getOffsetForDrawingAtPoint.
        mv.setChartView(lineChart); // 告诉它对应去哪一个图表

        lineChart.setMarker(mv);

        // Setting new data replaces the previous series, and invalidate() forces the redraw.
        lineChart.setData(mLineData);

        //重新绘制
        lineChart.invalidate();
    }

    /**
     * Maps tab positions 0 to 3 to a range ending today. Every branch sets the range fields and
     * labels, resets currPage, starts the chart request, clears the old chart and shows the
     * progress bar; the table follows from the 200 branch.
     */
    private void selectDateTime(TabLayout.Tab tab) {

        Calendar calendar = Calendar.getInstance();

        switch (tab.getPosition()) {
            case 0: //一小时
                endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_end_date.setText(endDate);
                // Subtracting one hour relies on Calendar's lenient rollover. At 00:20 the result
                // is 23:20 of the previous day, so startDate becomes yesterday while endDate stays
                // today. set() leaves the seconds at their current value, which the next line
                // reads.
                calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY)-1,calendar.get(Calendar.MINUTE));
                startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                // Unpadded as well, so a time such as nine o'clock five minutes seven seconds
                // becomes 9:5:7.
                startTime = calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
                tv_start_date.setText(startDate);

                currPage = 1;

                deviceHistoryLine();

                lineChart.clear();
                progressBar_history.setVisibility(View.VISIBLE);
                break;
            case 1: //一天
                startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_start_date.setText(startDate);
                tv_end_date.setText(endDate);
                // A whole-day range starts at midnight and, through the fixed 23:59:59 end, covers
                // all of today.
                startTime = "00:00:00";

                currPage = 1;
                deviceHistoryLine();

                lineChart.clear();
                progressBar_history.setVisibility(View.VISIBLE);
                break;
            case 2: //一周
                endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_end_date.setText(endDate);
                // Six days back plus today gives 7 calendar days. Lenient rollover moves into the
                // previous month or year when the day of month is below 7.
                calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)-6);
                startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_start_date.setText(startDate);
                startTime = "00:00:00";

                currPage = 1;
                deviceHistoryLine();
                lineChart.clear();
                progressBar_history.setVisibility(View.VISIBLE);
                break;
            case 3: //两周
                endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_end_date.setText(endDate);
                // Thirteen days back plus today gives 14 calendar days, using the same lenient
                // rollover.
                calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)-13);
                startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                tv_start_date.setText(startDate);
                startTime = "00:00:00";

                currPage = 1;
                deviceHistoryLine();
                lineChart.clear();
                progressBar_history.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Reselection reloads too, so tapping the current tab refreshes the data.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectDateTime(tab);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            selectDateTime(tab);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A fresh date-range picker is built on each click, so it does not remember the
            // previous selection.
            MaterialDatePicker<Pair<Long, Long>> datePicker = MaterialDatePicker.Builder.dateRangePicker()
                    .build();

            datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
                @Override
                public void onPositiveButtonClick(Pair<Long, Long> selection) {

                    Calendar calendar = Calendar.getInstance();
                    // Both picked ends are converted through a default Calendar and formatted like
                    // the tab ranges. The start is taken from 00:00:00 and the end runs to
                    // 23:59:59.
                    calendar.setTimeInMillis(selection.first);
                    startDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.setTimeInMillis(selection.second);
                    endDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH);

                    tv_start_date.setText(startDate);
                    tv_end_date.setText(endDate);
                    startTime = "00:00:00";

                    currPage = 1;
                    deviceHistoryLine();
                    lineChart.clear();
                    progressBar_history.setVisibility(View.VISIBLE);


                }
            });

            // The fragment tag is just the picker's toString value.
            datePicker.show(getSupportFragmentManager(), datePicker.toString());

        }
    };

    /**
     * Reads the activity's row lists directly and keeps no copy of its own, so it redraws only
     * when the handler calls notifyDataSetChanged.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        //创建MyViewHolder普通ViewHolder的子类
        class MyViewHolder extends RecyclerView.ViewHolder {    //自定义viewHolder
            TextView tv_history_time, tv_history_value;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_history_time = itemView.findViewById(R.id.tv_history_time);
                tv_history_value = itemView.findViewById(R.id.tv_history_value);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.layout_item_history, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // Each row shows the record's time and one value column; the field chosen depends on
            // the record's sensorTypeId.
            holder.tv_history_time.setText(addTime.get(position));

            // sensor types 1 and 6 show "val", all others show "switcher"
            if(sensorTypeId.get(position).equals("1") || sensorTypeId.get(position).equals("6")) {
                holder.tv_history_value.setText(val.get(position));
            }
            else {
                holder.tv_history_value.setText(switcher.get(position));
            }

        }

        @Override
        public int getItemCount() {
            // The count comes from addTime alone, which is why the failure branches only clear
            // addTime.
            return addTime.size();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * 自定义一个MarkerView，来显示点被点击之后显示的View内容
     */
    private class YourMarkerView extends MarkerView {

        /**
         * mOffset is computed once and cached. mOffset2 is reused and overwritten on every draw
         * instead of allocating a new point.
         */
        private MPPointF mOffset;
        private MPPointF mOffset2 = new MPPointF();
        private TextView tvContent, textView_marker_updateTime;
        private ArrayList<String> updateTimes;

        /**
         * Constructor. Sets up the MarkerView with a custom layout resource.
         *
         * @param layoutResource the layout resource to use for the MarkerView
         */
        public YourMarkerView(Context context, int layoutResource, ArrayList<String> updateTimes) {
            super(context, layoutResource);
            this.updateTimes =  updateTimes;
            tvContent = findViewById(R.id.tvContent);
            textView_marker_updateTime = findViewById(R.id.textView_marker_updateTime);
        }

        // runs every time the MarkerView is redrawn, can be used to update the content
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            tvContent.setText(Float.toString(e.getY()));
            // The entry's x is the list index set in loadLineChart, so truncating it to int
            // retrieves the matching time string.
            textView_marker_updateTime.setText(updateTimes.get((int) e.getX()));
        }

        @Override
        public MPPointF getOffset() {
            // Computed on the first call and then cached, so later changes to the marker's size
            // are not reflected.
            if (mOffset == null) {
                // center the marker horizontally, place it above the point
                mOffset = new MPPointF(-(getWidth()/2), -getHeight());

            }

            return mOffset;
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float xpos, float ypos) {
            MPPointF offset = getOffset();
            mOffset2.x = offset.getX();

            Chart chart = getChartView();

            float width = getWidth();

            if (xpos + mOffset2.x < 0) {
                mOffset2.x = - xpos;

            } else if (chart != null && xpos + width + mOffset2.x > chart.getWidth()) {
                mOffset2.x = chart.getWidth() - xpos - width;

            }

            // The vertical offset ignores the point's height: adding -ypos and the viewport's top
            // offset puts the marker's top at the top of the chart's content area for every point.
            mOffset2.y = - ypos + getChartView().getViewPortHandler().offsetTop();

            return mOffset2;

        }
    }

}

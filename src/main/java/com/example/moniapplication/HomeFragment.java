/*
 * Shows the signed-in user's devices as a two-column grid, filtered by a device group picked from
 * a navigation drawer. On activity creation it fetches the user's groups; that response reaches
 * the main-thread handler as code 200, which rebuilds the drawer menu, selects the first group and
 * requests page 1 of its devices. Each device page arrives in an OkHttp callback that appends to
 * eight parallel lists the adapter reads by position, then posts code 100 to refresh the grid.
 * Scrolling to the last row requests the next page, and picking a drawer item clears the lists and
 * restarts from page 1. Every request takes its credentials from the "login" shared preferences.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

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

import standin.CaptureActivity;

public class HomeFragment extends Fragment {


    private RecyclerView recyclerView;
    /**
     * The layout manager is kept in a field because the scroll listener asks it for the last
     * visible position and the item count.
     */
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * The page number sent in the next device request: reset to 1 on a drawer pick, overwritten by
     * the server's currPage on each response, and incremented by the scroll listener.
     */
    private int currPage = 1;
    /**
     * pages and rowCount come from the last device response; both start at 0, so scroll paging
     * cannot fire before a first page has loaded.
     */
    private int pages;
    private int rowCount;
    /**
     * True from a scroll's page request until its answer is handled (100, 101 or 102), so that
     * scrolling on at the bottom meanwhile requests no further page.
     */
    private boolean loading;
    /**
     * Request code matched in onActivityResult to pick out scan results.
     */
    private static final int REQUEST_CODE = 111;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Filter values written into the device request body: a group id with delete "0" for a real
     * group, or an empty groupId with delete "1" or "2" for the two fixed drawer entries.
     */
    private String groupId, delete;

    /**
     * Parallel lists where index i in every list describes the same device; they are appended
     * together in the device callback and cleared together by the drawer listener, so their sizes
     * stay equal.
     */
    private ArrayList<String> iocUrl, deviceName, isAlarms, isDelete, isLine, deviceId, lat, lng;
    /**
     * Filled side by side from the groupList response and read by the handler's code 200 branch to
     * build the drawer menu.
     */
    private ArrayList<Integer> group_id, group_orderno;
    private ArrayList<String> group_name;

    private NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // All device lists are emptied before the request because the device callback only
            // appends, so the new selection would otherwise be added below the old one.
            drawerLayout.closeDrawers();
            currPage = 1;
            iocUrl.clear();
            deviceName.clear();
            isAlarms.clear();
            isDelete.clear();
            isLine.clear();
            deviceId.clear();
            lat.clear();
            lng.clear();
            // The grid is told at once, so that it binds none of the cleared rows meanwhile.
            adapter.notifyDataSetChanged();
            // Menu.NONE is 0, the group the handler gives real device groups, so the item id is
            // the group id itself.
            if (item.getGroupId() == Menu.NONE) {
                groupId = String.valueOf(item.getItemId());
                delete = "0";
            } else if (item.getGroupId() == 1) {
                switch (item.getItemId()) {
                    case 4893:
                        groupId = "";
                        delete = "2";
                        break;
                    case 4894:
                        groupId = "";
                        delete = "1";
                        break;
                }
            }
            requestParam();
            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; its views are looked up later through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.layout_fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through getActivity().findViewById, which works only once the fragment's
        // view is attached to the activity's hierarchy.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar_deviceH);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getActivity().getDrawable(R.drawable.ic_add));
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        navigationView = getActivity().findViewById(R.id.navigation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also halts any fling in progress as the drawer slides over the grid.
                drawerLayout.openDrawer(GravityCompat.START);
                recyclerView.stopScroll();
            }
        });
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);
        // The lists must exist before the adapter is set and before getDeviceGroup starts, since
        // the adapter and both callbacks read them.
        iocUrl = new ArrayList<>();
        deviceName = new ArrayList<>();
        isAlarms = new ArrayList<>();
        isDelete = new ArrayList<>();
        isLine = new ArrayList<>();
        deviceId = new ArrayList<>();
        lat = new ArrayList<>();
        lng = new ArrayList<>();
        group_id = new ArrayList<>();
        group_name = new ArrayList<>();
        group_orderno = new ArrayList<>();

        recyclerView = getActivity().findViewById(R.id.recyclerView_deviceF);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        // Starts the chain group request, then handler code 200, then requestParam for the first
        // group.
        getDeviceGroup();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This menu appears only because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_device, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The QR code item asks for the camera and opens the scanner, whose result comes back
            // to onActivityResult; the Bluetooth item is consumed without any action.
            case R.id.action_qrcode:
                initPermission();
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_CODE);
                break;
            case R.id.action_blue:
                break;
            case R.id.alarm_record:
                startActivity(new Intent(getActivity(), TriggerActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result_type of 1 shows the decoded string and 2 shows a failure toast; null data,
        // missing extras and other types are ignored.
        if (requestCode == REQUEST_CODE) {
            //处理扫描结果（在界面上显示）
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    Toast.makeText(getActivity(), "解析结果:" + result, Toast.LENGTH_LONG).show();
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(getActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void initPermission() {
        // Requests only the permissions CheckPermissionUtils returns, using request code 100;
        // nothing is requested when the array is empty.
        String[] permissions = CheckPermissionUtils.checkPermission(getActivity());
        if (permissions.length != 0) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_device,
                    parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            // Binds from the parallel lists at the same position, so all eight lists must hold at
            // least position + 1 entries.
            holder.textView.setText(deviceName.get(position));
            // iocUrl is a relative path appended to a fixed host, loaded by Glide and cropped to a
            // circle.
            Glide.with(getActivity()).load(Settings.www() + iocUrl.get(position)).apply(new RequestOptions().circleCrop()).into(holder.imageView);
            // Badge priority: isDelete "1" draws the deleted icon and "2" the disabled icon;
            // otherwise an online device (isLine "1") shows the alarm icon if isAlarms is "1",
            // else green connected text; anything else gets grey disconnected text. Each branch
            // sets both text and background so a recycled holder keeps nothing from its last
            // device.
            if (isDelete.get(position).equals("1")) {
                holder.textView_cnt.setText("");
                holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_deleted));
            } else if (isDelete.get(position).equals("2")) {
                holder.textView_cnt.setText("");
                holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_disabled1));
            } else if (isLine.get(position).equals("1")) {
                if (isAlarms.get(position).equals("1")) {
                    holder.textView_cnt.setText("");
                    holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_alarm2));
                } else {
                    holder.textView_cnt.setText("已连接");
                    holder.textView_cnt.setTextColor(0xff08c261);
                    holder.textView_cnt.setBackground(null);
                }
            } else {
                holder.textView_cnt.setText("未连接");
                holder.textView_cnt.setTextColor(0xff7f7f7f);
                holder.textView_cnt.setBackground(null);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position indexes the lists when the click happens, passing id,
                    // name and coordinates as extras to ConsoleActivity.
                    Intent intent = new Intent(getActivity(), ConsoleActivity.class);
                    intent.putExtra("deviceId", deviceId.get(position));
                    intent.putExtra("deviceName", deviceName.get(position));
                    intent.putExtra("lat", lat.get(position));
                    intent.putExtra("lng", lng.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counted from deviceId only; handler codes 101 and 102 clear just this list, which is
            // enough to empty the grid.
            return deviceId.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            TextView textView, textView_cnt;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView_deviceIoc);
                textView = itemView.findViewById(R.id.textView_device_deviceName);
                textView_cnt = itemView.findViewById(R.id.textView_cnt);
            }
        }
    }

    private void getDeviceGroup() {
        // Missing preferences fall back to empty strings, so an unsigned-in user still sends a
        // request with empty credentials.
        SharedPreferences login = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = login.getString("userId", "");
        String clientId = login.getString("clientId", "");
        String access_token = login.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();
        // The JSON body is built by string concatenation and sent with a text/plain media type.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "{\"userId\": \"" + userId + "\"}");
        final Request request = new Request.Builder().url(Settings.api() + "/api/device/getDeviceGroup").post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token).build();
        Call call = client.newCall(request);
        // Runs asynchronously; the result arrives in callback_group on an OkHttp worker thread.
        call.enqueue(callback_group);
    }

    private void requestParam() {
        SharedPreferences login = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = login.getString("userId", "");
        String clientId = login.getString("clientId", "");
        String access_token = login.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();
        // Page size is fixed at 30. Example: userId "u", currPage 2, groupId "12", delete "0"
        // gives {"userId": "u","currPage":2,"pageSize":30,"groupId":"12","isDelete":"0"}.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "{\"userId\": \"" + userId + "\",\"currPage\":" + currPage + ",\"pageSize\":30,\"groupId\":\"" + groupId + "\",\"isDelete\":\"" + delete + "\"}");
        final Request request = new Request.Builder().url(Settings.api() + "/api/device/getDevices").post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token).build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Runs on an OkHttp worker thread, so it only fills the group lists and leaves every view
     * change to the handler: 200 on success, 101 on malformed JSON, 102 on network failure.
     */
    private okhttp3.Callback callback_group = new okhttp3.Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray_groupList = jsonObject.getJSONArray("groupList");
                group_id.clear();
                group_name.clear();
                group_orderno.clear();
                for (int i = 0; i < jsonArray_groupList.length(); i++) {
                    group_id.add(jsonArray_groupList.getJSONObject(i).getInt("id"));
                    group_name.add(jsonArray_groupList.getJSONObject(i).getString("name"));
                    group_orderno.add(jsonArray_groupList.getJSONObject(i).getInt("orderno"));
                }
                handler.sendEmptyMessage(200);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }
        }
    };
    /**
     * Appends each page to the lists instead of replacing them, so pages pile up while scrolling;
     * only the drawer listener clears them. Both happen on the main thread.
     */
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // The body is read on the worker thread, and the page is appended on the main thread,
            // where the adapter reads the lists and the drawer clears them.
            final String body = response.body().string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray jsonArray_dataList = jsonObject.getJSONArray("dataList");
                        // These server values drive the scroll listener's paging test.
                        currPage = jsonObject.getInt("currPage");
                        pages = jsonObject.getInt("pages");
                        rowCount = jsonObject.getInt("rowCount");
                        for (int i = 0; i < jsonArray_dataList.length(); i++) {
                            iocUrl.add(jsonArray_dataList.getJSONObject(i).getString("iocUrl"));
                            deviceName.add(jsonArray_dataList.getJSONObject(i).getString("deviceName"));
                            isAlarms.add(jsonArray_dataList.getJSONObject(i).getString("isAlarms"));
                            isDelete.add(jsonArray_dataList.getJSONObject(i).getString("isDelete"));
                            isLine.add(jsonArray_dataList.getJSONObject(i).getString("isLine"));
                            deviceId.add(jsonArray_dataList.getJSONObject(i).getString("id"));
                            lat.add(jsonArray_dataList.getJSONObject(i).getString("lat"));
                            lng.add(jsonArray_dataList.getJSONObject(i).getString("lng"));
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
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            // Example: rowCount 75 at 30 per page gives pages 3. After page 1 holds 30 items,
            // index 29 fully visible makes 29 + 1 == 30, and with 30 < 75 and 1 < 3 page 2 is
            // requested. After page 3 holds 75 items, 75 < 75 fails and paging stops;
            // totalItemCount > 0 keeps an empty grid from firing.
            if (totalItemCount < rowCount && totalItemCount > 0 && lastVisiblePosition + 1 == totalItemCount && currPage < pages && !loading) {
                loading = true;
                currPage++;
                requestParam();
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    /**
     * Tied to the Looper of the thread that constructs the fragment, which makes it the route by
     * which the worker-thread callbacks reach views. Codes: 100 devices loaded, 101 unparsable
     * response, 102 network failure, 200 groups loaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // An answer that arrives after the user has left the grid has no activity to show in.
            if (getActivity() == null) return;
            switch (msg.what) {
                case 100:
                    loading = false;
                    adapter.notifyDataSetChanged();
                    // The empty toast fires only when the whole accumulated list is empty, not
                    // when a later page adds nothing.
                    if (deviceId.size() == 0)
                        Toast.makeText(getActivity(), "无设备", Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    loading = false;
                    deviceId.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "无设备", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    loading = false;
                    deviceId.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "连接平台失败", Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    // The menu is rebuilt from scratch on each group response: the two fixed
                    // entries in group 1, then every device group in group 0, placed by its
                    // orderno.
                    navigationView.getMenu().clear();
                    navigationView.getMenu().add(1, 4893, 0, "已禁用设备").setIcon(R.drawable.ic_disabled_group);
                    navigationView.getMenu().add(1, 4894, 0, "已删除设备").setIcon(R.drawable.ic_deleted_group);
                    for (int i = 0; i < group_id.size(); i++) {
                        navigationView.getMenu().add(0, group_id.get(i), group_orderno.get(i), group_name.get(i)).setIcon(R.drawable.ic_group_mark);
                    }
                    // Both groups are made exclusive, so one drawer item at a time shows as
                    // checked.
                    navigationView.getMenu().setGroupCheckable(0, true, true);
                    navigationView.getMenu().setGroupCheckable(1, true, true);
                    // A user without device groups keeps the two fixed entries and an empty grid.
                    if (group_id.isEmpty()) break;
                    // The first group in the response becomes the default filter with delete "0",
                    // and its first page is requested at once.
                    groupId = String.valueOf(group_id.get(0));
                    delete = "0";
                    navigationView.setCheckedItem(group_id.get(0));
                    requestParam();
                    break;
            }
        }
    };

}

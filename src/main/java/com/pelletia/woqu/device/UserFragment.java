/*
 * Fragment for the user tab that shows the logged-in user's profile and the selected bike, and
 * routes taps to other screens through ActivityNavigator. Every resume fetches the user from the
 * server and redraws the bike card from bikes cached in LitePal. The bike list itself is fetched
 * only once the view exists and the fragment has been made visible, and a successful fetch
 * replaces the whole cached Bike table. The selected bike is the cached one whose bike_id matches
 * the device id in AppPreferences, or else the first bike. Views are looked up on the host
 * activity, not on rootView.
 */
package com.pelletia.woqu.device;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.pelletia.woqu.R;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.http.okhttp.preferences.AppPreferences;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.model.User;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class UserFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured in onCreate and used for views, dialogs, toasts and navigation; null before
     * onCreate.
     */
    public Activity activity;
    private ImageView headView;
    private TextView nameView;
    private TextView phoneView;
    private TextView deviceNameView;
    private TextView deviceTimeView;
    private LinearLayout currentBikeLayout;
    private LinearLayout bikesLayout;
    private LinearLayout noBikeLayout;
    private Dialog loadingDialog = null;
    /**
     * Starts empty so refreshBikeInfo can run before any load; onResume replaces it with the
     * LitePal cache and loadBikes with the server list.
     */
    private List<Bike> bikes = new ArrayList<>();
    private Bike currentBike;
    private User user;
    /**
     * Raw JSON of the last fetched user, passed unchanged to the user screen on tap; null until a
     * user load gets a 200 status.
     */
    private String userJson;

    /**
     * Kept across view recreation, so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    /**
     * visibleToUser and viewCreated can become true in either order, so both setters call
     * loadDataIfVisible and the load happens when the second one arrives.
     */
    private boolean visibleToUser;
    private boolean viewCreated;

    public static UserFragment newInstance() {
        Bundle args = new Bundle();
        UserFragment fragment = new UserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_user,container,false);
        }
        viewCreated = true;
        // Covers a visible hint that arrived before the view existed.
        loadDataIfVisible();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A true hint loads bikes only if the view also exists; otherwise the flag waits for
        // onCreateView.
        if (isVisibleToUser) {
            visibleToUser = true;
            loadDataIfVisible();
        } else {
            visibleToUser = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, unlike loadBikes, so the profile is fetched again each time the
        // fragment returns.
        loadUser();
        // Shows the locally cached bikes at once; they can be older than the server's list until
        // loadBikes finishes.
        bikes = LitePal.findAll(Bike.class);
        refreshBikeInfo();
    }

    // Loads the bike list once the view exists and the fragment has become visible
    private void loadDataIfVisible() {
        if (viewCreated && visibleToUser) {
            loadBikes();
            // Clearing the flag makes the load happen once per visibility: a later onCreateView
            // alone won't reload until the hint turns true again.
            visibleToUser = false;
        }
    }

    private void initViews() {
        // Hides the add button of this page's own title bar (frag_user includes it) and sets its title.
        activity.findViewById(R.id.iv_add).setVisibility(View.INVISIBLE);
        TextView title = activity.findViewById(R.id.tv_title_dd);
        title.setText("我的");

        headView = activity.findViewById(R.id.head_img);
        nameView = activity.findViewById(R.id.tv_name);
        phoneView = activity.findViewById(R.id.tv_phone);
        deviceNameView = activity.findViewById(R.id.device_name_tv);
        deviceTimeView = activity.findViewById(R.id.device_time_tv);

        currentBikeLayout = activity.findViewById(R.id.layout_current_bike);
        bikesLayout = activity.findViewById(R.id.layout_bikes);
        noBikeLayout = activity.findViewById(R.id.layout_no);

        activity.findViewById(R.id.user_layout).setOnClickListener(this);
        activity.findViewById(R.id.layout_feedback).setOnClickListener(this);
        activity.findViewById(R.id.layout_about).setOnClickListener(this);
        activity.findViewById(R.id.all_tv).setOnClickListener(this);
        activity.findViewById(R.id.layout_current_bike).setOnClickListener(this);
    }

    private void loadUser() {
        // The shared dialog also closes on its own two seconds after this call.
        showDialog(getString(R.string.dialog_search));
        HttpClient.newRequest().url("https://api.app.example/v1/user")
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        // Parsing runs on a separate thread, and views are only touched through
                        // runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String result = response.getResult().toString();
                                Logger.logDebug("user:" + result);
                                try {
                                    // A response is accepted only when its JSON status field is
                                    // 200; any other status or a parse error passes the raw body
                                    // to NotificationHandler.
                                    int status = new JSONObject(result).getInt("status");
                                    if (status == 200) {
                                        JSONObject userObject = new JSONObject(result).getJSONObject("user");
                                        // userJson is stored before the typed parse, so it is
                                        // already set even if parsing into User throws.
                                        userJson = userObject.toString();
                                        user = com.alibaba.fastjson.JSONObject.parseObject(userJson, User.class);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUser();
                                            }
                                        });
                                    } else {
                                        NotificationHandler.handleServerMessage(activity, result);
                                    }
                                } catch (Exception e) {
                                    NotificationHandler.handleServerMessage(activity, result);
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        // Runs right after the thread starts, so the dialog closes without waiting
                        // for parsing to finish.
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToast(activity, activity.getString(R.string.error_msg));
                        dismissDialog();
                    }
                });
    }

    private void loadBikes() {
        Log.w("getBikes", "开始请求车辆列表");
        showDialog(getString(R.string.dialog_search));
        HttpClient.newRequest().url("https://api.app.example/v1/bikes")
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result =response.getResult().toString();
                        Log.w("getBikes", "bikes:" + result);

                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray bikeArray = new JSONObject(result).getJSONArray("bikes");
                                bikes = new ArrayList<>();
                                bikes = com.alibaba.fastjson.JSONObject.parseArray(bikeArray.toString(), Bike.class);
                                // The cached table is cleared only once a 200 status has been
                                // parsed, so an error or unreadable response leaves the old cache
                                // in place.
                                LitePal.deleteAll(Bike.class);
                                // Copies each server id into bike_id, the column refreshBikeInfo
                                // queries and the value passed to the detail screen.
                                for (Bike bike : bikes) {
                                    bike.setBike_id(bike.getId());
                                }
                                LitePal.saveAll(bikes);
                                refreshBikeInfo();
                            } else {
                                NotificationHandler.handleServerMessage(activity, result);
                            }
                        } catch (Exception e) {
                            NotificationHandler.handleServerMessage(activity, result);
                            e.printStackTrace();
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToast(activity, activity.getString(R.string.error_msg));
                        dismissDialog();
                    }
                });

    }

    private void refreshBikeInfo() {
        // An empty list shows the no-bike layout and leaves currentBike as it was.
        if (bikes.size() > 0) {
            bikesLayout.setVisibility(View.VISIBLE);
            noBikeLayout.setVisibility(View.GONE);
            // Looks up the selected bike in the cache, e.g. device id 7 matches the row whose
            // bike_id is 7; with no match it falls back to the first bike in the list.
            List<Bike> matching = LitePal.where("bike_id = ?", String.valueOf(AppPreferences.getInstance(activity).getDeviceId()))
                    .find(Bike.class);
            if (matching.size() > 0) {
                currentBike = matching.get(0);
            } else {
                currentBike = bikes.get(0);
            }
            deviceNameView.setText(currentBike.getName());
            deviceTimeView.setText("剩余保护时间：" + currentBike.getRemain_guard_duration() + "天");
        } else {
            bikesLayout.setVisibility(View.GONE);
            noBikeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showUser() {
        // Exceptions while drawing are caught and printed, leaving the earlier values on screen.
        try {
            String head = user.getPortrait();
            Glide.with(activity)
                    .load(head)
                    .placeholder(getResources().getDrawable(R.drawable.default_head))
                    .error(getResources().getDrawable(R.drawable.default_head))
                    .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.a(getActivity())})
                    .into(headView);
            nameView.setText(user.getName());
            phoneView.setText(user.getPhone());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog(String message) {
        // Same single-dialog rule as the base activity: an open dialog is reused and keeps its
        // first message.
        if (loadingDialog == null) {
            new LoadingDialog();
            loadingDialog = LoadingDialog.create(activity, message);
        }
        loadingDialog.show();
        // Each call starts its own Timer, so when loadUser and loadBikes overlap the earlier timer
        // closes the shared dialog and the later one finds it null.
        final Timer timer = new Timer();
        // Close the loading dialog automatically after two seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissDialog();
                timer.cancel();
            }
        }, 2000);
    }

    public void dismissDialog() {
        try {
            // The null check and reset let callbacks and timers call this repeatedly without harm.
            if (loadingDialog != null) {
                Log.w("ble", "对话框关闭");
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_current_bike:
                // Does nothing until refreshBikeInfo has picked a bike.
                if (currentBike != null) {
                    ActivityNavigator.openBikeDetail(activity, currentBike.getBike_id(), currentBike.getName());
                }
                break;
            case R.id.all_tv:
                ActivityNavigator.openBikes(activity);
                break;
            case R.id.user_layout:
                // Passes userJson, which is null if no user load has succeeded yet.
                ActivityNavigator.openUser(activity, userJson);
                break;
            case R.id.layout_about:
                ActivityNavigator.openAbout(activity);
                break;
            case R.id.layout_feedback:
                ActivityNavigator.openFeedback(activity);
                break;
            default:
                break;
        }
    }
}

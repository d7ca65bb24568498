/*
 * Lists all of the user's bikes from the server and opens a bike's detail screen when one is
 * tapped. initBikeViews sets up the title bar, list and refresh layout, then calls loadBikes.
 * loadBikes fetches the list, replaces the locally stored Bike rows through LitePal with the new
 * ones, and hands them to the adapter.
 */
package com.pelletia.woqu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.BikeAdapter;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Bike;
import com.pelletia.woqu.push.ActivityNavigator;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.RecyclerItemClickListener;
import com.pelletia.woqu.view.SwipyRefreshLayout;
import com.pelletia.woqu.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class BikesActivity extends BaseTitleActivity {
    private SwipyRefreshLayout swipeRefreshLayout;
    private RecyclerView bikesRecyclerView;
    private BikeAdapter bikeAdapter;
    /**
     * Replaced wholesale by loadBikes. The click handler reads ids and names from it by position,
     * so it must be the list the adapter was last given.
     */
    private List<Bike> bikes = new ArrayList<>();

    private void initBikeViews(){
        titleView.setText("全部车辆");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BikesActivity.this.finish();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        bikesRecyclerView = findViewById(R.id.bikes_rv);
        bikeAdapter = new BikeAdapter(bikes);
        bikesRecyclerView.setAdapter(bikeAdapter);

        initRefresh();

        loadBikes();
        bikesRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, bikesRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads bike_id rather than id. loadBikes copies id into bike_id for every parsed
                // bike, so the two hold the same value.
                int bikeId = bikes.get(position).getBike_id();
                String bikeName = bikes.get(position).getName();
                ActivityNavigator.openBikeDetail(BikesActivity.this, bikeId,bikeName);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    private void initRefresh(){
        bikesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setEnabled(true);
        // Refresh gestures are accepted from both ends of the list.
        swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadBikes();
            }
        });
    }

    /**
     * Takes no bike id and fetches the whole list on each call.
     */
    private void loadBikes(){
        Log.w("getBikes", "开始请求车辆列表");
        NetworkUtils.showNetworkDialog(this);
        HttpClient.get().url("https://api.bikeguard.example/v1/bikes")
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result = response.getResult().toString();
                        Log.w("getBikes", "bikes:"+result);
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if(status==200){
                                JSONArray bikesArray = new JSONObject(result).getJSONArray("bikes");
                                // Stored bikes are cleared before the new list is saved, so the
                                // table holds exactly the latest server list instead of merging it
                                // with older rows. This happens only on status 200, so a request
                                // that returns another status leaves the stored rows untouched.
                                LitePal.deleteAll(Bike.class);
                                bikes = com.alibaba.fastjson.JSONObject.parseArray(bikesArray.toString(), Bike.class);
                                for (Bike bike: bikes) {
                                    // Copies the parsed id into bike_id before saving; bike_id is
                                    // the field the click handler passes to the detail screen.
                                    bike.setBike_id(bike.getId());
                                }
                                LitePal.saveAll(bikes);
                                bikeAdapter.setBikes(bikes);
                            } else {
                                NotificationHandler.handleServerMessage(BikesActivity.this, result);
                            }
                        } catch (Exception e){
                            // Parse errors are only printed; no toast is shown for them.
                            e.printStackTrace();
                        }
                        // The refresh indicator is stopped on both the success and the failure
                        // paths.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(NetResponse response) {
                        ToastUtils.showToast(BikesActivity.this, getString(R.string.error_msg));
                        swipeRefreshLayout.setRefreshing(false);
                    }

                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bikes);
        initViews();
        initBikeViews();
    }

}

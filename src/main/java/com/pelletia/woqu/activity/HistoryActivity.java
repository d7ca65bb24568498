/*
 * Shows one bike's ride history as a paged list next to a map, and lets the user delete the rides
 * they select. onCreate sets up the views, the map and the list, then fetches page 1. Each
 * successful fetch appends finished rides to the shared rides list; showRides hands that list to
 * RideAdapter, and drawTrack paints the list's first ride on the map. Pulling down restarts at
 * page 1 and pulling up asks for the next page. In edit mode selectedFlags follows rides index by
 * index, and onClick uses it to collect the ride ids that are sent in one delete request.
 */
package com.pelletia.woqu.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.pelletia.woqu.R;
import com.pelletia.woqu.adapter.MarkerInfoWindowAdapter;
import com.pelletia.woqu.adapter.RideAdapter;
import com.pelletia.woqu.http.okhttp.HttpClient;
import com.pelletia.woqu.http.okhttp.callback.NetResponse;
import com.pelletia.woqu.http.okhttp.callback.ResponseCallback;
import com.pelletia.woqu.model.Extra;
import com.pelletia.woqu.model.Ride;
import com.pelletia.woqu.util.CoordTransform;
import com.pelletia.woqu.util.DensityUtil;
import com.pelletia.woqu.util.Logger;
import com.pelletia.woqu.util.NetworkUtils;
import com.pelletia.woqu.util.NotificationHandler;
import com.pelletia.woqu.util.ToastUtils;
import com.pelletia.woqu.view.SwipyRefreshLayout;
import com.pelletia.woqu.view.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends BaseTitleActivity implements View.OnClickListener,SwipyRefreshLayout.OnRefreshListener {
	/**
	 * Flipped by toggleEdit and passed to the adapter, which decides whether a tap on a row ticks
	 * it or redraws that ride's track.
	 */
	private boolean editMode = false;
	private LinearLayout editLayout;
	/**
	 * Runs parallel to rides: entry i says whether ride i is ticked, and onClick reads both lists
	 * with the same index.
	 */
	private List<Boolean> selectedFlags = new ArrayList<>();
	private LinearLayout historyLayout;
	private ImageView emptyImage;
	
	private RecyclerView historyRecycler;
	private RideAdapter rideAdapter;
	private List<Ride> rides = new ArrayList<>();
	/**
	 * One-based page sent as the page query value. loadMore raises it, reload sets it back to 1,
	 * and showRides builds a new adapter only when it is 1.
	 */
	private int page = 1;
	private int pageSize = 10;
	private SwipyRefreshLayout refreshLayout;
	/**
	 * Fetches one page of the bike's rides and appends the finished ones to rides, then shows
	 * either the empty image or the list. The bike id comes from the launching intent. Both
	 * callbacks dismiss the loading dialog. The early return happens before any dialog is shown.
	 */
	private void loadRides(int page, int pageSize) {
		int bikeId = getIntent().getIntExtra("bike_id", -1);
		// -1 is the default given to getIntExtra, so it means the intent carried no bike id, and
		// no request is made.
		if (bikeId == -1) {
			ToastUtils.showToast(this,"查询失败");
			return;
		}
		NetworkUtils.showNetworkDialog(this);
		showDialog(getString(R.string.dialog_search));
		String bike = "bike_id=" + bikeId;
		String pageStr = "&page=" + page;
		String perStr =  "&per_page=" + pageSize;
		// The query is joined as plain text. For example, bike 7, page 2 and size 10 give
		// bike_id=7&page=2&per_page=10.
		String url = "https://api.ridetrack.example/v1/rides" + "?" +bike+pageStr+perStr;
		HttpClient.get().url(url).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                final String result = response.getResult().toString();
				Logger.logDebug("历史轨迹查询:" + result);
                try {
                    // Both keys are read before status is checked, so a reply missing either one
                    // throws and ends in the catch block's failure toast.
                    int status = new JSONObject(result).getInt("status");
					int amount = new JSONObject(result).getInt("amount");
					if (status == 200) {
						if(amount > 0) {
							JSONObject reply = new  JSONObject(result);
							JSONArray rideArray = reply.getJSONArray("rides");
							String ridesJson = rideArray.toString();
							// The rides array is turned back into text and parsed into Ride
							// objects with fastjson.
							List<Ride> ridesPage = com.alibaba.fastjson.JSONObject.parseArray(ridesJson,Ride.class);

									// 跳过没有结束时间的行程
									for(Ride ride : ridesPage) {
										// Rides are appended only when their end time differs from
										// this fixed string, so a page can add fewer than pageSize
										// rides, or none.
										if(!ride.getTime_to().equals("0001-01-01 08:00:00")) {
											rides.add(ride);
										}
									}
						} else {
							ToastUtils.showToast(HistoryActivity.this,"没有更多");
						}
						// This tests the whole accumulated list rather than this page, so an empty
						// later page leaves the earlier rides on screen.
						if (rides.size() == 0) {
							emptyImage.setVisibility(View.VISIBLE);
							historyLayout.setVisibility(View.GONE);
						} else {
							emptyImage.setVisibility(View.GONE);
							historyLayout.setVisibility(View.VISIBLE);
							showRides();
						}
						// An empty later page is asked for again by the next pull.
						if (amount == 0 && HistoryActivity.this.page > 1) {
							HistoryActivity.this.page--;
						}
					} else {
						NotificationHandler.handleServerMessage(HistoryActivity.this, result);
					}
                } catch (Exception e) {
					ToastUtils.showToast(HistoryActivity.this,"获取失败");
                    e.printStackTrace();
				}
				dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
				ToastUtils.showToastById(HistoryActivity.this, R.string.error_msg);
				// A failed later page is asked for again by the next pull.
				if (HistoryActivity.this.page > 1) {
					HistoryActivity.this.page--;
				}
				dismissDialog();
			}
        });
	  }
	
	/**
	 * Sends all chosen ids as the ride_ids parameter of one DELETE request. When the status is 200
	 * the list is emptied and the first page is fetched again with size 10, so the screen matches
	 * the server after the delete.
	 */
	private void deleteRides(List<Integer> rideIds) {
		NetworkUtils.showNetworkDialog(this);
		showDialog(getString(R.string.dialog_change_name));
		
		Map<String, Object> params = new HashMap<>();
		params.put("ride_ids", rideIds);
		String url = "https://api.ridetrack.example/v1/rides";
		HttpClient.delete().url(url).params(params).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(NetResponse response) {
                final String result = response.getResult().toString();
				Logger.logDebug("历史轨迹删除：" + result);
                try {
                    int status = new JSONObject(result).getInt("status");
					if (status == 200) {
						// A fresh list is needed because loadRides appends, and the old rides
						// would otherwise be shown twice; paging starts over at page 1.
						rides = new ArrayList<Ride>();
						page = 1;
						loadRides(1,10);
					} else {
						NotificationHandler.handleServerMessage(HistoryActivity.this, result);
					}
                } catch (Exception e) {
					ToastUtils.showToast(HistoryActivity.this,"删除失败");
                    e.printStackTrace();
				}
				dismissDialog();
            }

            @Override
            public void onFailure(NetResponse response) {
				ToastUtils.showToastById(HistoryActivity.this, R.string.error_msg);
				dismissDialog();
			}
        });
	  }
	
	private MarkerInfoWindowAdapter infoWindowAdapter;
	private MapView mapView = null;
	private AMap aMap = null;
	/**
	 * Must run after onCreate has assigned mapView. drawTrack and addSpeedMarker call aMap without
	 * a null check.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.getUiSettings().setZoomControlsEnabled(false);
		infoWindowAdapter = new MarkerInfoWindowAdapter();
		aMap.setInfoWindowAdapter(infoWindowAdapter);
	}

	/**
	 * All three content areas start hidden; the first fetch reply decides whether the empty image
	 * or the list becomes visible.
	 */
	private void initHistoryViews() {
		titleView.setText("历史轨迹");
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		menuView.setVisibility(View.VISIBLE);
		menuView.setText("编辑");
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleEdit();
			}
		});
		editLayout = findViewById(R.id.layout_edit);
		refreshLayout = findViewById(R.id.swipeLayout);
		historyRecycler = findViewById(R.id.history_rv);
		historyLayout = findViewById(R.id.layout_history);
		emptyImage = findViewById(R.id.no_img);
		
		emptyImage.setVisibility(View.GONE);
		historyLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.GONE);

		findViewById(R.id.edit_all_tv).setOnClickListener(this);
		findViewById(R.id.edit_delete_tv).setOnClickListener(this);
	}

	private void initList(){
		historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(this);
		// BOTH lets one listener handle pull-down and pull-up; onRefresh tells them apart by
		// direction.
		refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
	}

	/**
	 * Won't enter edit mode while nothing is listed. Otherwise it swaps the menu label between its
	 * two texts, shows or hides the edit bar, and switches the adapter's selection mode to match.
	 */
	private void toggleEdit() {
		if (rides.size() == 0) {
			ToastUtils.showToast(this,"当前没有历史轨迹");
			return;
		}

		editMode = !editMode;
		if (editMode) {
			menuView.setText("完成");
			menuView.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.VISIBLE);
		} else {
			menuView.setText("编辑");
			menuView.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
		}

		rideAdapter.setSelectable(editMode);
	}

	
	/**
	 * Draws the first ride in rides, which is the newest entry of page 1 in server order. On page
	 * 1 it leaves edit mode, empties selectedFlags and creates a new adapter over rides and
	 * selectedFlags; on later pages it gives the grown list to the existing adapter. It then adds
	 * one false flag for each ride that has none yet.
	 */
	private void showRides() {
		Ride ride = rides.get(0);
		drawTrack(ride);
		if(page == 1){
			menuView.setText("编辑");
			editMode = false;
			editLayout.setVisibility(View.GONE);
			selectedFlags.clear();
			rideAdapter = new RideAdapter(HistoryActivity.this, rides, selectedFlags);
			historyRecycler.setAdapter(rideAdapter);
		}else {
			rideAdapter.setRides(rides);
		}

		for (int i = selectedFlags.size(); i < rides.size(); i++) {
        	selectedFlags.add(false);
        }
		// In select mode a tap only records the tick at that position; otherwise it redraws the
		// map for the tapped ride.
		rideAdapter.setListener(new RideAdapter.RideSelectListener() {
			@Override
			public void onRideSelected(int position, boolean isSelected, boolean isSelectMode) {
				if (isSelectMode) {
        			selectedFlags.set(position, isSelected);
        		} else {
					Ride ride = rides.get(position);
        			drawTrack(ride);
				}
			}
		});
	}

	/**
	 * Does nothing before anything is loaded. The page number is raised before the request, so
	 * page 1 becomes a request for page 2.
	 */
	private void loadMore() {
		if (rides.size() == 0)
			return;

		page++;
		loadRides(page, pageSize);
	}
  /**
   * Empties the list and restarts at page 1, so the reply rebuilds the adapter from scratch.
   */
  private void reload() {
  		rides = new ArrayList<>();
		page = 1;
		loadRides(page, pageSize);
	  }
	private Polyline trackLine;

	// 按速度着色绘制轨迹，标出起点、终点和最高速度
	private void drawTrack(Ride ride) {
		// Removes the previous track and all markers, so only this ride appears.
		aMap.clear();
		List<LatLng> latLngs = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		List<Extra> extra = ride.getExtra();
		List<Extra> list = new ArrayList<>();
		if (extra != null) {
	    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for(Extra ex : extra) {
				// Sorting happens on this copy, so latLngs and the ride's own extra list keep the
				// recorded point order.
				list.add(ex);
				LatLng gps = new LatLng(ex.getLat(),ex.getLng());
				// Each raw GPS point is converted before it is drawn or added to the bounds, so
				// the line and the camera use the same coordinates.
				LatLng latLng = CoordTransform.convertFromGps(this, gps);
				latLngs.add(latLng);
				builder.include(latLng);
				// Exactly one band matches each integer speed, so colors stays the same length as
				// latLngs. For example, speed 35 falls in (30,40] and gets color_map_3, and every
				// speed above 70 gets color_map_7.
				if(ex.getSpeed() <= 20) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_1));
				}
				if(ex.getSpeed() <= 30 && ex.getSpeed() > 20) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_2));
				}
				if(ex.getSpeed() <= 40 && ex.getSpeed() > 30) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_3));
				}
				if(ex.getSpeed() <= 50 && ex.getSpeed() > 40) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_4));
				}
				if(ex.getSpeed() <= 60 && ex.getSpeed() > 50) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_5));
				}
				if(ex.getSpeed() <= 70 && ex.getSpeed() > 60) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_6));
				}
				if(ex.getSpeed() > 70) {
					colors.add(ContextCompat.getColor(this,R.color.color_map_7));
				}
			}
			// A line needs two points. With fewer, only the clear takes effect: no line, no
			// markers and no camera move.
			if(latLngs.size() >= 2) {
				PolylineOptions trackOption = new PolylineOptions().addAll(latLngs).width(10).colorValues(colors);
				trackLine = aMap.addPolyline(trackOption);
				Logger.logDebug("绘制历史轨迹");
				MarkerOptions start = new MarkerOptions().position(latLngs.get(0)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_begin_map))).draggable(false).setFlat(true);
				aMap.addMarker(start);
				MarkerOptions end = new MarkerOptions().position(latLngs.get(latLngs.size() - 1)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_end_map))).draggable(false).setFlat(true);
				aMap.addMarker(end);
				// Fits the camera to the bounds of every point, with 50dp of padding on each side.
				aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), DensityUtil.dp2px(this,50), DensityUtil.dp2px(this,50), DensityUtil.dp2px(this,50), DensityUtil.dp2px(this,50)));

				// 排序后第一个点为最高速度点
				Collections.sort(list,new Extra.SpeedComparator());
				Extra fastest = list.get(0);
				// Raw GPS coordinates are passed here because addSpeedMarker converts them itself.
				addSpeedMarker(new LatLng(fastest.getLat(), fastest.getLng()),fastest.getSpeed());
			}
		}
	  }

	/**
	 * Converts the GPS position, inflates the speed badge, labels it with the speed and chooses
	 * its background by the same bands as the track colours. For example, 65 gets ic_speed6_bg.
	 * The anchor (0.5, 1) places the badge's bottom centre on the point.
	 */
	protected void addSpeedMarker(LatLng position,int speed) {
		LatLng latLngCurrent = CoordTransform.convertFromGps(this, position);
				View view = View.inflate(this, R.layout.view_marker_speed, null);
				TextView speedView = view.findViewById(R.id.speed_tv);
				RelativeLayout speedLayout = view.findViewById(R.id.speed_layout);
				speedView.setText(speed + "");
				if (speed <= 20) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed1_bg));
				}
				if (speed <= 30 && speed > 20) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed2_bg));
				}
				if (speed <= 40 && speed > 30) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed3_bg));
				}
				if (speed <= 50 && speed > 40) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed4_bg));
				}
				if (speed <= 60 && speed > 50) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed5_bg));
				}
				if (speed <= 70 && speed > 60) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed6_bg));
				}
				if (speed > 70) {
					speedLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.ic_speed7_bg));
				}
			MarkerOptions options = new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromView(view)).position(latLngCurrent)
				.anchor(0.5f, 1).infoWindowEnable(false)
				.draggable(true);
				if (options != null) {
					aMap.addMarker(options);
				}
	}

	/**
	 * The order matters. The map view receives the saved state before initMap calls getMap, and
	 * initHistoryViews looks up the list and refresh views that initList then configures.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mapView = findViewById(R.id.history_map);
		mapView.onCreate(savedInstanceState);
		initViews();
		initHistoryViews();
		initMap();
		initList();
		loadRides(1, 10);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {

		if(SwipyRefreshLayoutDirection.TOP==direction){
			reload();
			refreshLayout.setRefreshing(false);
		}
		else if(SwipyRefreshLayoutDirection.BOTTOM==direction){
			loadMore();
			refreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.edit_all_tv:
			for (int i = 0; i < rides.size(); i++) {
				selectedFlags.set(i, true);
			}
			rideAdapter.updateRides(rides, selectedFlags);
			break;

		case R.id.edit_delete_tv:
			List<Integer> deleteIds = new ArrayList<>();
			for (int i = selectedFlags.size() - 1; i >= 0; i--) {
				if (selectedFlags.get(i)) {
					deleteIds.add(rides.get(i).getId());
					selectedFlags.remove(i);
					rides.remove(i);
				}
			}
			deleteRides(deleteIds);
			rideAdapter.updateRides(rides, selectedFlags);
			editLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
}

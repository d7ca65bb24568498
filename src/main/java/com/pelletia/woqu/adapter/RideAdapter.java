/*
 * Shows ride history rows with the start time, a duration and distance line, an optional checkbox,
 * and a highlight on the last tapped row. There are two flag lists, both at the same indexes as
 * the rides. checked belongs to the caller and drives the checkboxes. selected is internal and
 * drives the highlight. Checkbox taps call onRideSelected with fromCheckBox true, and row taps
 * call it with false. setSelectable shows or hides every checkbox, and setRides and updateRides
 * grow the highlight flags to match a longer ride list.
 */
package com.pelletia.woqu.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.woqu.R;
import com.pelletia.woqu.model.Ride;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RideAdapter extends RecyclerView.Adapter {
    private List<Ride> rides;
    /**
     * When false, checkboxes are hidden and the checked list is not read while binding.
     */
    private boolean selectable = false;
    /**
     * Supplied by the caller and only read here. It must cover every position while selectable is
     * true.
     */
    private List<Boolean> checked;
    private RideSelectListener listener;
    private Context context;
    /**
     * Highlight flags with at most one true after a tap. This list grows with the ride list but
     * never shrinks.
     */
    private List<Boolean> selected;

    public class RideViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView detailView;
        AppCompatCheckBox checkBox;
        View layout;
        RelativeLayout container;

        public RideViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.history_date);
            detailView = view.findViewById(R.id.history_detail_tv);
            checkBox = view.findViewById(R.id.history_cb);
            layout = view.findViewById(R.id.layout_history);
            container = view.findViewById(R.id.layout_history_adapter);
        }
    }

    public interface RideSelectListener {
        void onRideSelected(int index, boolean checked, boolean fromCheckBox);
    }

    public RideAdapter(Context context, List<Ride> rides, List<Boolean> checked) {
        this.rides = rides;
        this.checked = checked;
        this.context = context;
        // Created even for an empty list, so later calls can append flags to it.
        selected = new ArrayList<>();
        if (this.rides.size() > 0) {
            for (int i = 0; i < this.rides.size(); i++) {
                selected.add(false);
            }
        }
    }

    public RideViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history, parent, false);
        return new RideViewHolder(view);
    }

    public void setListener(RideSelectListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void bindHolder(final RideViewHolder holder, final int position) {
        final Ride ride = rides.get(position);
        holder.dateView.setText(ride.getTime_from());
        // Both ride times must match this pattern; if either fails to parse, the detail text is
        // emptied, so a recycled row's text is not shown.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date begin;
        Date end;
        try {
            begin = df.parse(ride.getTime_from());
            end = df.parse(ride.getTime_to());
            long between = end.getTime() - begin.getTime();//得到两者的毫秒数
            // Each unit is what is left after the larger units are removed. For example, 3,725,000
            // ms gives 0 days, 1 hour, 2 minutes and 5 seconds, which is shown as "1小时2分". Seconds
            // appear only when every larger unit is zero, so 45,000 ms gives "45秒", and a zero
            // duration gives an empty text.
            long day = between / (24 * 60 * 60 * 1000);
            long hour = (between / (60 * 60 * 1000) - day * 24);
            long min = ((between / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (between / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            StringBuilder sb = new StringBuilder();
            if (day != 0) {
                sb.append(day + "天");
            }
            if (hour != 0) {
                sb.append(hour + "小时");
            }
            if (min != 0) {
                sb.append(min + "分");
            }
            if (day == 0 && hour == 0 && min == 0 && s != 0) {
                sb.append(s + "秒");
            }
            String distance = "";
            String unit = "";
            // Mileage is taken as metres. For example, 500 shows as "500.0M" and 2500 shows as
            // "2.5KM". The decimal separator follows the default locale.
            if (ride.getMileage() == 0) {
                distance = "0";
                unit = "M";
            } else if (ride.getMileage() < 1000) {
                distance = String.format("%.1f", ride.getMileage());
                unit = "M";
            } else {
                distance = String.format("%.1f", ride.getMileage() / 1000);
                unit = "KM";
            }
            String detail = "骑行时间：" + sb.toString() + " 骑行距离：" + distance + unit;
            Spanned spanned = null;
            // API 24 and later take a mode flag. Older versions use the deprecated one-argument
            // form, which is why deprecation warnings are suppressed on this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(detail);
            }
            holder.detailView.setText(spanned);
        } catch (ParseException e) {
            holder.detailView.setText("");
            e.printStackTrace();
        }
        if (selectable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checked.get(position));
            // The handler does nothing unless a listener is set.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The box is flipped at once so the tap shows immediately. The checked
                        // list stays unchanged, so the caller's updated list decides the state on
                        // the next bind.
                        if (checked.get(position)) {
                            holder.checkBox.setChecked(false);
                            listener.onRideSelected(position, false, true);
                        } else {
                            holder.checkBox.setChecked(true);
                            listener.onRideSelected(position, true, true);
                        }
                    }
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        JSONObject.toJSONString(ride);
        // A row tap calls the listener without a null check, so setListener must have been called
        // before any row is tapped.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRideSelected(position, true, false);
                // The highlight uses the position at tap time, while the listener above receives
                // the position captured at bind time.
                int pos = holder.getLayoutPosition();
                for (int i = 0; i < selected.size(); i++) {
                    selected.set(i, false);
                }
                selected.set(pos, true);
                // Rebinding every row clears the old highlight and draws the new one.
                notifyDataSetChanged();
            }
        });
        // Both branches set a colour, so recycled rows do not keep another row's highlight.
        if (selected.get(position)) {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparentGray));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));
        }
    }

    /**
     * Appends flags for the rides that have none yet rather than resetting them, so old
     * highlights keep their indexes.
     */
    public void setRides(List<Ride> rides) {
        this.rides = rides;
        if (this.rides.size() > 0) {
            for (int i = selected.size(); i < this.rides.size(); i++) {
                selected.add(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists together so their sizes stay in step; selected keeps its flags and gains
     * one for each ride that has none yet.
     */
    public void updateRides(List<Ride> rides, List<Boolean> checked) {
        this.rides = rides;
        this.checked = checked;
        for (int i = selected.size(); i < rides.size(); i++) {
            selected.add(false);
        }
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        // Rebinding every row shows or hides all checkboxes together.
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RideViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

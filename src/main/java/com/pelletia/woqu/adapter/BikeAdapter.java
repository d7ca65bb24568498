/*
 * Lists bikes, showing each bike's name and its remaining protection time as a day count. The
 * RecyclerView overrides delegate to createHolder and bindHolder. setBikes swaps in a new list and
 * redraws every row.
 */
package com.pelletia.woqu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.model.Bike;

import java.util.List;

public class BikeAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; both the item count and binding read this list directly.
     */
    private List<Bike> bikes;

    public class BikeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;

        public BikeViewHolder(View view) {
            super(view);
            // Both views come from layout_bikes, which createHolder inflates.
            nameView = view.findViewById(R.id.device_name_tv);
            timeView = view.findViewById(R.id.device_time_tv);
        }
    }

    public BikeAdapter(List<Bike> bikes) {
        this.bikes = bikes;
    }

    public BikeViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bikes, parent, false);
        return new BikeViewHolder(view);
    }

    public void bindHolder(BikeViewHolder holder, int position) {
        // position indexes straight into the current list, so it has to be below bikes.size().
        Bike bike = bikes.get(position);
        holder.nameView.setText(bike.getName());
        // The value is shown unchanged, followed by the day unit, e.g. 30 gives "剩余保护时间：30天".
        holder.timeView.setText("剩余保护时间：" + bike.getRemain_guard_duration() + "天");
    }

    /**
     * The whole list is redrawn, because no per-item change information is available.
     */
    public void setBikes(List<Bike> bikes) {
        this.bikes = bikes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The size is read on every call, so replacing the list takes effect after the next
        // notify.
        return bikes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BikeViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

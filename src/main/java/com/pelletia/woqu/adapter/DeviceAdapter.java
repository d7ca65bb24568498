/*
 * Lists device names for a popup. An empty-string entry is shown as a "添加车辆" item in the marker
 * colour, and every other entry shows its own name in black. The list is fixed at construction,
 * because this adapter has no setter for it. Colours are resolved through the application context,
 * because the adapter holds no context of its own.
 */
package com.pelletia.woqu.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.application.JsApplication;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {
    /**
     * Entries are plain names. An empty string marks the add-vehicle item rather than a device.
     */
    private List<String> devices;

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public DeviceViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.device_name);
        }
    }

    public DeviceAdapter(List<String> devices) {
        this.devices = devices;
    }

    public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_pop, parent, false);
        return new DeviceViewHolder(view);
    }

    public void bindHolder(DeviceViewHolder holder, int position) {
        String device = devices.get(position);
        // A null entry would throw a NullPointerException here, because equals is called on the
        // entry itself.
        if (device.equals("")) {
            // The text colour is set in both branches, so a recycled row does not keep the colour
            // of the other kind of entry.
            holder.nameView.setText("添加车辆");
            holder.nameView.setTextColor(ContextCompat.getColor(JsApplication.getContext(), R.color.color_marker));
        } else {
            holder.nameView.setText(device);
            holder.nameView.setTextColor(ContextCompat.getColor(JsApplication.getContext(), R.color.color_black));
        }
    }


    @Override
    public int getItemCount() {
        // Counts the add-vehicle entry as an item when it is present in the list.
        return devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DeviceViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

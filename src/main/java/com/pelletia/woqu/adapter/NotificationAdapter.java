/*
 * Lists notification settings, each with its name and its delivery methods. The method keywords in
 * the stored string are replaced by Chinese labels before display. The RecyclerView overrides
 * delegate to createHolder and bindHolder. setNotifications swaps in a new list and redraws every
 * row.
 */
package com.pelletia.woqu.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.model.Notification;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter {
    private List<Notification> notifications;
    private Activity activity;

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view that is passed to the base ViewHolder, and the lookups below are
         * done on it.
         */
        View itemView;
        TextView nameView;
        TextView methodsView;

        public NotificationViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = itemView.findViewById(R.id.alarm_type_tv);
            methodsView = itemView.findViewById(R.id.alarm_methods);
        }
    }

    public NotificationAdapter(List<Notification> notifications, Activity activity) {
        this.notifications = notifications;
        this.activity = activity;
    }

    public NotificationViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alarm_setting, parent, false);
        return new NotificationViewHolder(view);
    }

    public void bindHolder(NotificationViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        // These are plain substring replacements applied in sequence, so any separators are kept.
        // For example, "wechat,sms" becomes "微信,短信" and "off" becomes "关闭". No replacement output
        // contains a later keyword, so the order does not change the result.
        String methods = notification.getMethods()
                .replace("wechat", "微信").replace("sms", "短信").replace("call", "电话")
                .replace("off", "关闭");
        // The name is shown as stored; only the methods string is translated.
        holder.nameView.setText(notification.getName());
        holder.methodsView.setText(methods);
    }

    public void setNotifications(List<Notification> notifications) {
        // The old list is dropped, and every row is rebound from the new one.
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reads the current list each time, so it reflects setNotifications immediately.
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((NotificationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

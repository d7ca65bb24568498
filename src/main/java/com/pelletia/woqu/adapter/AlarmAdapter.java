/*
 * Shows a list of alarms with their date, name and position, and highlights the one row the user
 * last tapped. The RecyclerView overrides pass straight to createHolder and bindHolder. A list of
 * flags, kept at the same indexes as the alarms, records which row is highlighted. A tap clears
 * every flag, sets the tapped one, rebinds all rows and then tells the listener. setListener has
 * to be called before rows are bound, because the click handler is only attached while a listener
 * is present.
 */
package com.pelletia.woqu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter {
    private List<Alarm> alarms = new ArrayList<>();
    private Context context;
    private ItemClickListener listener;
    /**
     * Refers to the most recently created holder only; each createHolder call overwrites it.
     */
    private AlarmViewHolder holder;
    /**
     * One flag per alarm at the same index, with at most one true after a tap. It is created only
     * when the alarm list is non-empty, both here and in setAlarms.
     */
    private List<Boolean> selected;

    public AlarmAdapter(List<Alarm> alarms, Context context) {
        this.alarms = alarms;
        this.context = context;
        if (this.alarms.size() > 0) {
            selected = new ArrayList<>();
            for (int i = 0; i < this.alarms.size(); i++) {
                selected.add(false);
            }
        }
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class AlarmViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView actionView;
        TextView addressView;
        LinearLayout layout;

        public AlarmViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.alarm_date);
            actionView = view.findViewById(R.id.alarm_action);
            addressView = view.findViewById(R.id.alarm_address);
            layout = view.findViewById(R.id.layout_alarm_adapter);
        }
    }

    public AlarmViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alarm, parent, false);
        // Kept in the holder field before it is returned.
        this.holder = new AlarmViewHolder(view);
        return this.holder;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final AlarmViewHolder holder, int position) {
        Alarm alarm = alarms.get(position);
        holder.dateView.setText(alarm.getCreated());
        holder.actionView.setText(alarm.getName());
        holder.addressView.setText(alarm.getAlarm_position());
        // A row bound while no listener is set gets no click handler until it is bound again.
        if (listener != null) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position when the tap happens, because the holder may have been
                    // rebound to another row since it was set up.
                    int pos = holder.getLayoutPosition();
                    for (int i = 0; i < selected.size(); i++) {
                        selected.set(i, false);
                    }
                    selected.set(pos, true);
                    // Rebinding every row removes the old highlight and draws the new one before
                    // the listener runs.
                    notifyDataSetChanged();
                    listener.onItemClick(holder.itemView, pos);
                }
            });
        }
        // Both branches set a colour, because a recycled holder may still show the previous row's
        // highlight.
        if (selected.get(position)) {
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparentGray));
        } else {
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));
        }
    }

    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
        // Rebuilding the flags clears any highlight. When the new list is empty, the old flags are
        // kept.
        if (this.alarms.size() > 0) {
            selected = new ArrayList<>();
            for (int i = 0; i < this.alarms.size(); i++) {
                selected.add(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.alarms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlarmViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

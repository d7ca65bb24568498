/*
 * Shows price options as tiles with the number of months, the amount and a discount badge. A
 * caller-owned list of flags, at the same indexes as the prices, decides which tiles are drawn as
 * checked. A tap only reports the opposite of a tile's current flag to the listener; the adapter
 * never changes the flags itself. The caller must pass updated flags through setChecked before the
 * tiles are redrawn.
 */
package com.pelletia.woqu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.woqu.R;
import com.pelletia.woqu.model.Price;

import java.util.List;

public class PriceAdapter extends RecyclerView.Adapter {
    private List<Price> prices;
    /**
     * Must be at least as long as prices, because every bound position is read from it. It is only
     * read here.
     */
    private List<Boolean> checked;
    private Context context;
    private PriceSelectListener listener;

    public PriceAdapter(Context context, List<Price> prices, List<Boolean> checked) {
        this.context = context;
        this.prices = prices;
        this.checked = checked;
    }

    public interface PriceSelectListener {
        void onPriceSelected(int position, boolean checked);
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView monthsView;
        private TextView amountView;
        private TextView saleView;

        public PriceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            monthsView = itemView.findViewById(R.id.insurance_time);
            amountView = itemView.findViewById(R.id.insurance_money);
            saleView = itemView.findViewById(R.id.insurance_sale);
        }

    }

    public PriceViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_insurance, parent, false);
        return new PriceViewHolder(view);
    }

    public void setListener(PriceSelectListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final PriceViewHolder holder, final int position) {
        final Price price = this.prices.get(position);
        // For example, 12 months is shown as "12个月", and an amount is shown with a "￥" prefix.
        holder.monthsView.setText(price.getMonths() + "个月");
        holder.amountView.setText("￥" + price.getAmount());
        // Background and text colours are set in both branches, because a recycled tile may still
        // carry the other state.
        if (checked.get(position)) {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_blue));
            holder.monthsView.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        } else {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_white));
            holder.monthsView.setTextColor(ContextCompat.getColor(context, R.color.bar_bg));
            holder.amountView.setTextColor(ContextCompat.getColor(context, R.color.bar_bg));
        }
        // Any nonzero discount shows the badge. The badge's text is not set here.
        if (price.getDiscount() != 0) {
            holder.saleView.setVisibility(View.VISIBLE);
        } else {
            holder.saleView.setVisibility(View.GONE);
        }
        // A click handler is set on every bind and replaces the one from the holder's previous
        // row, so position always refers to the current row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the new state the user asked for, which is the opposite of the
                    // current flag. The tile does not change until setChecked delivers new flags.
                    if (checked.get(position)) {
                        listener.onPriceSelected(position, false);
                    } else {
                        listener.onPriceSelected(position, true);
                    }
                }
            }
        });
    }

    public void setChecked(List<Boolean> checked) {
        // Rebinding every tile applies the new flags at once.
        this.checked = checked;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.prices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PriceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

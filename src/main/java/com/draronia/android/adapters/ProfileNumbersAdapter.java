/*
 * Lists a contact's phone numbers with a type label and a marker line, keeping one row selected.
 * setData stores the numbers and preselects the first one whose isZipt() is true. A tap selects
 * that row and redraws all rows so only it shows the pressed background. It then reports the
 * number and the tap to two optional listeners. getSelectedNumber returns the selected row's
 * number, or the first row's when no valid row is selected.
 */
package com.draronia.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.database.models.Numbers;
import com.draronia.android.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class ProfileNumbersAdapter extends RecyclerView.Adapter<ProfileNumbersAdapter.ViewHolder> {

    private Context ctx;
    private List<Numbers> data = new ArrayList<>();
    /**
     * Index of the highlighted row; -1 means none selected.
     */
    private int selectedZiptLocation = -1;
    private OnNumberClick onNumberClickListener;
    private OnAdapterCallClicked phoneNumberClickedListener;

    public ProfileNumbersAdapter(Context context, OnNumberClick onNumberClick) {
        ctx = context;
        this.onNumberClickListener = onNumberClick;
    }

    public void setPhoneNumberClickedListener(OnAdapterCallClicked phoneNumberClickedListener) {
        this.phoneNumberClickedListener = phoneNumberClickedListener;
    }

    /**
     * Null or empty input leaves the old list and selection untouched. getZiptLocation only
     * overwrites the index on a match, so without one the previous index stays.
     */
    public void setData(List<Numbers> newData) {
        if (newData != null && !newData.isEmpty()) {
            data = newData;
            notifyDataSetChanged();
            getZiptLocation();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_number, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Numbers number = data.get(position);

        // Number types absent from the NUMBER_TYPE map fall back to the keyMobile label.
        Integer resId = Const.MimeNumberType.NUMBER_TYPE.get(number.getNumberType());
        holder.tvMobileType.setText(resId == null ? ctx.getResources().getString(R.string.keyMobile) : ctx.getResources().getString(resId));

        holder.tvMobileNumber.setText(number.getNumber());

        // The text and colours saved in the ViewHolder are restored because a recycled holder may
        // still carry the keyZiptOut text and blue colour from another number.
        if (number.isZipt()) {
            holder.tvZipt.setText(holder.defaultZiptText);
            holder.tvZipt.setTextColor(holder.defaultZiptColors);
            holder.tvZipt.setVisibility(View.VISIBLE);
        } else {
            holder.tvZipt.setText(ctx.getResources().getString(R.string.keyZiptOut));
            holder.tvZipt.setTextColor(ctx.getResources().getColor(R.color.contact_blue));
        }

        // Only the row equal to the adapter-wide index gets the clicked background.
        if (position == selectedZiptLocation) {
            holder.btnWholeLayoutClick.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.btn_transp_no_border_on_click_clicked));
        } else {
            holder.btnWholeLayoutClick.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.btn_transp_no_border_on_click));
        }

        // A fresh listener is set on every bind, capturing this bind's position; the full
        // notifyDataSetChanged after each click rebinds every row with current positions.
        holder.btnWholeLayoutClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedZiptLocation = position;

                ProfileNumbersAdapter.this.notifyDataSetChanged();

                if (onNumberClickListener != null) {
                    onNumberClickListener.onNumberClick(data.get(selectedZiptLocation).getNumber());
                }

                if (phoneNumberClickedListener != null) {
                    phoneNumberClickedListener.phoneNumberClicked();
                }
            }
        });

    }

    /**
     * Example with three numbers: an index of 1 returns data[1]'s number, or null if that is
     * empty. An index of -1, or one at or past the size after a shorter list was set, returns
     * data[0]'s number, or null for an empty list.
     */
    public String getSelectedNumber() {
        String number = null;
        if ((selectedZiptLocation < data.size()) && (selectedZiptLocation != -1)) {
            if (!TextUtils.isEmpty(data.get(selectedZiptLocation).getNumber())) {
                number = data.get(selectedZiptLocation).getNumber();
            }
        } else {
            if (!data.isEmpty()) {
                number = data.get(0).getNumber();
            }
        }

        return number;
    }

    /**
     * Stores the first index whose number has isZipt() true and stops there.
     */
    private void getZiptLocation() {

        for (int i = 0; i < data.size(); i++) {
            Numbers number = data.get(i);
            if (number.isZipt()) {
                selectedZiptLocation = i;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvMobileType, tvMobileNumber, tvZipt;
        public Button btnWholeLayoutClick;
        private final CharSequence defaultZiptText;
        private final ColorStateList defaultZiptColors;

        public ViewHolder(View v) {
            super(v);

            tvMobileType = (TextView) v.findViewById(R.id.tv_mobile_type);
            tvZipt = (TextView) v.findViewById(R.id.tv_is_zipt);
            // Captured once from the freshly inflated layout so onBindViewHolder can restore the
            // layout's own text and colours.
            defaultZiptText = tvZipt.getText();
            defaultZiptColors = tvZipt.getTextColors();
            tvMobileNumber = (TextView) v.findViewById(R.id.tv_mobile_number);
            btnWholeLayoutClick = (Button) v.findViewById(R.id.whole_item_button);
        }
    }

    public interface OnAdapterCallClicked {
        public void phoneNumberClicked();
    }

    public interface OnNumberClick {
        public void onNumberClick(String number);
    }
}

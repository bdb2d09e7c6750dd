package com.draronia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.models.Country;
import com.draronia.android.utils.Tools;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Country list for the country picker, with a sticky header per first letter of the country name.
 * Each row shows the flag, the name and, unless hidden, the phone code with a plus.
 */
public class CountriesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private List<Country> mCountryList;
    private boolean isCountryCodeHidden;

    /**
     * The list must be sorted by name for the headers to group. It is kept, not copied.
     */
    public CountriesAdapter(Context context, List<Country> countryList) {
        mContext = context;
        mCountryList = countryList;
    }

    /**
     * The rows shown now; while a search is active, the filtered list.
     */
    public List<Country> getData() {
        return mCountryList;
    }

    public void setData(List<Country> countryList) {
        mCountryList = countryList;
        notifyDataSetChanged();
    }

    public void hideCountryCode(boolean hide) {
        isCountryCodeHidden = hide;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCountryList.size();
    }

    @Override
    public Country getItem(int position) {
        return mCountryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_country, parent, false);
            holder = new ViewHolder();
            holder.imgFlag = (ImageView) convertView.findViewById(R.id.img_flag);
            holder.txtCountryName = (TextView) convertView.findViewById(R.id.txt_country_name);
            holder.txtCountryCode = (TextView) convertView.findViewById(R.id.txt_country_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Country country = mCountryList.get(position);

        // A country without a flag in the assets shows an empty flag rather than the recycled one.
        holder.imgFlag.setImageBitmap(Tools.getFlagFromAssetsByISO(mContext, country.getCountryIsoCode()));
        holder.txtCountryName.setText(country.getCountryName());
        holder.txtCountryCode.setText(String.format("+%s", country.getCountryPhoneCode()));
        holder.txtCountryCode.setVisibility(isCountryCodeHidden ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_header, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_first_letter)).setText(String.valueOf((char) getHeaderId(position)));
        return convertView;
    }

    /**
     * The upper-cased first character of the name, so "Åland Islands" gets its own "Å" header. An
     * empty name gives a blank header.
     */
    @Override
    public long getHeaderId(int position) {
        String name = mCountryList.get(position).getCountryName();
        return name == null || name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
    }

    static class ViewHolder {
        ImageView imgFlag;
        TextView txtCountryName;
        TextView txtCountryCode;
    }
}

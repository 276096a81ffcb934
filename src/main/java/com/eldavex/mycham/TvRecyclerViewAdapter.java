/*
 * Binds channels to grid items, showing a TVInfo's name, a stored logo or a placeholder, and a
 * favourite icon. Taps go back to the caller through the two listener interfaces. allTvs keeps the
 * full list and never changes. shownTvs is the list being displayed: it starts as that same list
 * and each filter run replaces it. Filtering builds a new list from allTvs in performFiltering,
 * and publishResults then swaps it in and refreshes every item. favIds is shared by reference, so
 * a change the owner makes to that set shows at the next bind or filter.
 */
package com.eldavex.mycham;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldavex.mycham.data.DownloadLogoSrv;
import com.eldavex.mycham.data.TVInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One grid item per channel: its logo, its name and its favourite mark. getFilter() takes "" for
 * every channel, "fav" for the favourites and "country=<id>" for one country.
 */
public class TvRecyclerViewAdapter extends RecyclerView.Adapter<TvRecyclerViewAdapter.ViewHolder>
        implements Filterable {

    public interface OnTVClickListener {
        void onTvOpen(TVInfo item);
    }

    public interface OnTVFavClickListener {
        void onTvFav(TVInfo item, ImageView favButton);
    }

    private final Context context;
    private final List<TVInfo> allTvs;
    private List<TVInfo> shownTvs;
    private final OnTVClickListener openListener;
    private final OnTVFavClickListener favListener;
    /**
     * Favourite ids are decimal strings of TVInfo.id; channel 2 is stored as "2".
     */
    private final Set<String> favIds;

    public TvRecyclerViewAdapter(Context context, List<TVInfo> tvs, OnTVClickListener openListener,
                                 OnTVFavClickListener favListener, Set<String> favIds) {
        this.context = context;
        this.allTvs = tvs;
        this.shownTvs = tvs;
        this.openListener = openListener;
        this.favListener = favListener;
        this.favIds = favIds;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final ImageView fav;

        ViewHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.img_logo);
            name = view.findViewById(R.id.txt_name);
            fav = view.findViewById(R.id.img_fav);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_tv, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // position indexes the filtered shownTvs, not allTvs, so it stays valid only while
        // getItemCount reports the size of that same list.
        final TVInfo item = shownTvs.get(position);
        holder.name.setText(item.en_name);
        // A logo that DownloadLogoSrv has stored is shown, else the placeholder.
        File file = DownloadLogoSrv.logoFile(context, item.logo);
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so a logo left
        // half-written or corrupt also falls back to the placeholder. Decoding runs on the UI
        // thread at each bind.
        Bitmap logo = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (logo != null) {
            holder.logo.setImageBitmap(logo);
        } else {
            holder.logo.setImageResource(R.drawable.ic_act_tvs);
        }
        // id + "" turns the int id into the string form kept in favIds, so 2 is checked as "2".
        holder.fav.setImageResource(favIds.contains(item.id + "") ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
        // Holders are recycled, so both click listeners are set again at every bind to capture the
        // item now at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListener.onTvOpen(item);
            }
        });
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favListener.onTvFav(item, holder.fav);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownTvs.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint counts as "", which keeps every channel.
                String query = constraint == null ? "" : constraint.toString();
                List<TVInfo> result = new ArrayList<>();
                for (TVInfo tv : allTvs) {
                    // A TVInfo passes on an empty query, on "fav" when its id is in favIds, or on
                    // "country=X" when id_country is exactly "X". Any other text matches nothing
                    // and leaves the grid empty.
                    if (query.isEmpty()
                            || (query.equals("fav") && favIds.contains(tv.id + ""))
                            || query.equals("country=" + tv.id_country)) {
                        result.add(tv);
                    }
                }
                // Filter runs performFiltering on a worker thread, so allTvs and favIds are read
                // off the UI thread here.
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread. It replaces the whole list and reports a
                // full data change.
                shownTvs = (List<TVInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}

/*
 * RecyclerView adapter that shows a list of ImageInfo entries as rows with a title and an icon,
 * where the last row gets an arrow icon and the others a folder icon. The framework callbacks
 * onCreateViewHolder and onBindViewHolder pass straight through to createHolder and bindHolder.
 * Clicks and long clicks are forwarded to an OnItemActionListener, which is attached to a row only
 * if one is set when that row is bound.
 */
package com.obsavel.album.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.vo.ImageInfo;

import java.util.List;

public class SelectFolderAdapter extends RecyclerView.Adapter implements com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter{

    /**
     * Kept by reference from setImages; getItemCount treats null as an empty list.
     */
    public List<ImageInfo> images;
    private OnItemActionListener listener;
    private Context context;

    public SelectFolderAdapter(Context context) {
        this.context = context;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
        // Rebinds every visible row, so the arrow moves to whatever is now the last item.
        notifyDataSetChanged();
    }

    public SelectFolderAdapter.FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_adapter_select_folder_item, parent, false);
        return new SelectFolderAdapter.FolderViewHolder(v);
    }

    public void bindHolder(final SelectFolderAdapter.FolderViewHolder holder, int position) {
        ImageInfo image = images.get(position);
        // The bound ImageInfo rides on the title view's tag, so click handlers can read it back
        // from the view.
        holder.title.setTag(image);
        holder.title.setText(image.name);
        // With 5 items, position 4 gets the arrow and positions 0 to 3 get the folder icon.
        if (position == getItemCount() - 1) {
            holder.picture.setImageResource(R.drawable.ic_arrow);
        } else {
            holder.picture.setImageResource(R.drawable.ic_folder);
        }

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of capturing the bind-time
                    // position, so it stays current after items shift.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, pos);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @NonNull
    @Override
    public String getSectionName(int itemPosition) {
        // Every row has the same empty section name.
        return "";
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        TextView title;

        public FolderViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.picView);
            title = (TextView) itemView.findViewById(R.id.titleView);
        }
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public interface OnItemActionListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds FolderViewHolder instances.
        bindHolder((SelectFolderAdapter.FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

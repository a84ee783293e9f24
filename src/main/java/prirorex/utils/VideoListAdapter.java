/*
 * Supplies a grid of video thumbnails from a list of VideoItem paths. getView inflates a cell only
 * when no recycled view is given, sizes its image to about a third of the screen width and stores
 * a ViewHolder in the view's tag. Every call then loads the item's file into that image with
 * Glide, with a cross-fade and center crop. Positions serve as both item and id.
 */
package prirorex.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.List;

import prirorex.R;

public class VideoListAdapter extends BaseAdapter {

    /**
     * Static, so it is shared by all instances and replaced each time an adapter is constructed.
     */
    private static LayoutInflater inflater;
    private final Activity activity;
    private final List<VideoItem> items;

    public VideoListAdapter(Activity context, List<VideoItem> models) {
        this.activity = context;
        this.items = models;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the VideoItem at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {

        final ImageView thumbnail;


        ViewHolder(View view) {
            thumbnail = view.findViewById(R.id.thumbnailImageView);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // For example, a width of 1080 gives 360 + 5 = 365 px per side.
            int width = displayMetrics.widthPixels;
            convertView = inflater.inflate(R.layout.videofiles_gridview_snippet, parent, false);
            VideoListAdapter.ViewHolder holder = new VideoListAdapter.ViewHolder(convertView);
            // Three square thumbnails per row
            holder.thumbnail.getLayoutParams().height = (width / 3) + 5;
            holder.thumbnail.getLayoutParams().width = (width / 3) + 5;
            convertView.setTag(holder);
        }

        // Recycled views already carry a holder from the inflate branch, so the cast finds one.
        VideoListAdapter.ViewHolder holder = (VideoListAdapter.ViewHolder) convertView.getTag();

        // Loading on every call, not only on inflation, makes a recycled cell show the file for
        // its new position; Glide replaces any request already tied to that ImageView.
        com.bumptech.glide.Glide.with(activity).load(Uri.fromFile(new File(items.get(position).getPath()))).transition(new DrawableTransitionOptions().crossFade()).apply(new com.bumptech.glide.request.RequestOptions().centerCrop()).into(holder.thumbnail);

        return convertView;
    }
}

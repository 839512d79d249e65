/*
 * Lists SoundItem entries as rows with a title, artist and image, and marks the row at
 * selectedPosition with a highlight background. Tapping a row passes its binding position and view
 * to the SoundClickListener set through setClickListener. setSelectedPosition moves the highlight
 * by refreshing only the old and the new rows.
 */
package app.obdanor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import app.almanac.SoundItem;

import java.util.ArrayList;

public class SoundAdapter extends RecyclerView.Adapter {
    public SoundClickListener clickListener;

    /**
     * Sound holder (viewholder) for recyclerlistview
     */
    public class SoundHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView artistText;
        ImageView imageView;
        RelativeLayout rootLayout;

        /**
         * Creates a new instance of <code>SoundHolder</code> with the specified params.
         *
         * @param view RecycleListView child
         */
        public SoundHolder(View view) {

            super(view);

            // The item_sounds root is cast to RelativeLayout, so a different root type fails here
            // with a ClassCastException.
            rootLayout = (RelativeLayout) view;

            titleText = view.findViewById(R.id.title);
            artistText = view.findViewById(R.id.artist);
            imageView = view.findViewById(R.id.image);

            // The click handler is set once per holder, and the position is read at click time, so
            // it follows the row as it is recycled.
            view.setOnClickListener((v) -> this.onItemClicked(v));
        }

        private void onItemClicked(View view) {
            try {
                // getBindingAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's
                // position is unknown, and that value is passed on unchanged; an unset listener
                // throws a NullPointerException, which the catch prints.
                clickListener.onItemClick(getBindingAdapterPosition(), view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Context context;
    private final ArrayList items;

    /**
     * Row 0 is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = 0;

    /**
     * Creates a new instance of <code>SoundAdapter</code> with the specified arguments.
     *
     * @param cntx     Context (activity)
     * @param itemList List of sounds info
     */
    public SoundAdapter(Context cntx, ArrayList itemList) {

        context = cntx;
        items = itemList;
    }

    /**
     * Callback for clicks on a sound row.
     */
    public interface SoundClickListener {
        void onItemClick(int position, View view);
    }

    @NonNull
    @Override
    public SoundHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sounds, parent, false);
        return new SoundHolder(view);
    }

    public void bindSound(SoundHolder holder, int position) {

        try {
            // Any failure here, such as an entry that is not a SoundItem, is printed and leaves
            // the row with its previous content.
            SoundItem sound = (SoundItem) items.get(position);

            holder.titleText.setText(sound.getTitle());
            holder.artistText.setText(sound.getArtist());
            // Without an image URI the row falls back to the ic_note drawable.
            if (sound.getImage() != null) {
                holder.imageView.setImageURI(sound.getImage());
            } else {
                holder.imageView.setImageResource(R.drawable.ic_note);
            }

            // Both branches set a background, so a row that binds without error keeps no stale
            // highlight.
            if (selectedPosition == position) {
                holder.rootLayout.setBackgroundResource(R.drawable.rect_grad_app_yellow);
            } else {
                holder.rootLayout.setBackgroundResource(R.drawable.rect_grad_app_inv);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectedPosition(int position) {
        // Positions at or past the end are ignored. Both the old and the new rows are notified, so
        // the old one loses its highlight, and picking the same row notifies it twice.
        if (position < getItemCount()) {
            int prevSelected = selectedPosition;
            selectedPosition = position;
            this.notifyItemChanged(prevSelected);
            this.notifyItemChanged(selectedPosition);
        }
    }

    public void setClickListener(SoundAdapter.SoundClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindSound((SoundHolder) holder, position);
    }
}

/*
 * Shows one loading row and forwards its gestures to an optional LoadingListener. A click goes
 * through onItemClick and cancelLoading to onCancel. A long click goes through onItemLongClick and
 * retryLoading to onRetry. setListener can set or replace the listener at any time, and while none
 * is set both gestures do nothing.
 */
package app.obdanor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

public class LoadingAdapter extends RecyclerView.Adapter {

    static class LoadingHolder extends RecyclerView.ViewHolder {
        View root;

        LoadingHolder(View view) {
            super(view);

            root = view;

        }

    }

    public interface LoadingListener {
        void onRetry();
        void onCancel();
    }

    private LoadingListener listener;

    private void cancelLoading() {
        // The field is read once into a local, so the null check and the call both use the same
        // listener.
        LoadingListener l = listener;
        if (l != null) l.onCancel();

    }

    private void retryLoading() {
        LoadingListener l = listener;
        if (l != null) l.onRetry();

    }

    private void onItemClick(View v) {
        cancelLoading();

    }

    private boolean onItemLongClick(View v) {
        retryLoading();
        // True consumes the long click, so a retry is not followed by a click that would cancel.
        return true;

    }

    public void bindLoading(LoadingHolder holder, final int pos) {
        holder.root.setOnClickListener(v -> onItemClick(v));
        holder.root.setOnLongClickListener(v -> onItemLongClick(v));

    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, whether or not a listener is set.
        return 1;

    }

    @Override
    public LoadingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
        return new LoadingHolder(view);

    }

    public void setListener(LoadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindLoading((LoadingHolder)viewHolder, i);

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

    }

}

/*
 * Shows a paged list of comments in a RecyclerView by wrapping a Parse query adapter: setQuery
 * builds the inner adapter, and the list's count, view types and row binding are all forwarded to
 * it. Each bind near the end of the list asks for the next page. The load callbacks track whether
 * a load is running and whether the last page has been reached. Rows show the sender's name and
 * avatar, the text and the formatted time, and taps go to two hooks meant to be overridden.
 * setQuery must run before the list asks for its size, because the inner adapter is null until
 * then.
 */
package com.bravivo.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.bravivo.Objects.Comment;
import com.bravivo.Objects.RoundedImageView;
import com.bravivo.R;
import com.bravivo.Utils;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ParseQueryAdapter.OnQueryLoadListener {

    Context context;
    /**
     * Set by onLoading and cleared by onLoaded, so binds during a load do not start a second
     * next-page request.
     */
    boolean isLoading = false;
    /**
     * Becomes true once a page comes back short or a load fails; it stops further paging until
     * clear or refresh resets it.
     */
    boolean loaded = false;

    ParseQueryAdapter<Comment> parseAdapter;

    public CommentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The view type comes from the Parse adapter; type 1 is its load-next-page cell and gets a
        // plain layout, and every other type gets a comment row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_load_next_page, parent, false);

            holder = new NextPageViewHolder(v);
            // bindView gets the holder back from this tag, since the Parse adapter only hands it
            // the view.
            v.setTag(holder);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);

            holder = new ViewHolder(v);
            v.setTag(holder);
        }

        return holder;
    }

    private void clear() {
        loaded = false;
        if (parseAdapter != null) {
            // Detaching the listener keeps load callbacks from a replaced query from changing the
            // paging flags of the new one.
            parseAdapter.removeOnQueryLoadListener(this);
            parseAdapter = null;
        }
    }

    public void setQuery(ParseQueryAdapter.QueryFactory<Comment> queryFactory) {
        clear();

        parseAdapter = new ParseQueryAdapter<Comment>(context, queryFactory) {
            @Override
            public View getItemView(final Comment object, View v, ViewGroup parent) {
                // The passed view is never null here, so the super call works on it; its return
                // value is ignored and bindView fills the same view.
                super.getItemView(object, v, parent);

                bindView(object, v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                // The next-page cell is returned untouched; its layout already comes from
                // onCreateViewHolder.
                return v;
            }
        };
        // Makes the list drop rows of the old query and re-read its count from the new adapter.
        notifyDataSetChanged();

        // The listener is attached before loadObjects so the first load's onLoading and onLoaded
        // are seen.
        parseAdapter.addOnQueryLoadListener(this);
        parseAdapter.loadObjects();
    }

    private void bindView(final Comment object, View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.user_name.setText(object.getSender().getNickname());
        holder.msg_content.setText(object.getMessage());
        holder.msg_time.setText(Utils.formatDate(object.getCreatedAt()));

        Utils.displayImage(holder.user_icon, object.getSender().getAvatar(), R.drawable.user_icon);

        // Listeners are set again on every bind so a recycled row reports the comment it now
        // shows, not the one it showed before.
        holder.user_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIconClick(object);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(object);
            }
        });
    }

    private ParseQueryAdapter<? extends ParseObject> getAdapter() {
        return parseAdapter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Trigger loading more.
        if (position >= getAdapter().getCount() - 5) {
            // A row within five of the end requests the next page: with 25 rows, binding position
            // 20 or later asks for more, unless a load is running or the end was reached.
            if (!isLoading && !loaded)
                getAdapter().loadNextPage();
        }

        // getView routes to getItemView or getNextPageView, which write into holder.itemView; the
        // view it returns is not used.
        getAdapter().getView(position, holder.itemView, null);
    }

    @Override
    public int getItemViewType(int position) {
        return getAdapter().getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return getAdapter().getCount();
    }

    @Override
    public void onLoading() {
        isLoading = true;
    }

    @Override
    public void onLoaded(List objects, Exception e) {
        isLoading = false;

        if (e == null) {
            // Compares the size of the page just loaded, not the total: with 25 per page, a page
            // of 12 marks the end and paging stops.
            if (objects.size() < getAdapter().getObjectsPerPage()) {
                loaded = true;
            }

            notifyDataSetChanged();

        } else {
            e.printStackTrace();
            // A failed load also ends paging, so a failing query is not retried on every bind;
            // refresh or a new query clears the flag.
            loaded = true;
        }
    }

    /**
     * Empty hook; a subclass overrides it to react to a row tap.
     */
    public void onItemClick(Comment object) {
    }

    /**
     * Empty hook for taps on the avatar, kept apart from row taps.
     */
    public void onIconClick(Comment object) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView user_name;
        TextView msg_content;
        TextView msg_time;
        RoundedImageView user_icon;

        public ViewHolder(View v) {
            super(v);
            user_name = (TextView) v.findViewById(R.id.user_name);
            msg_content = (TextView) v.findViewById(R.id.msg_content);
            msg_time = (TextView) v.findViewById(R.id.msg_time);
            user_icon = (RoundedImageView) v.findViewById(R.id.user_icon);
        }
    }

    static class NextPageViewHolder extends RecyclerView.ViewHolder {
        public NextPageViewHolder(View v) {
            super(v);
        }
    }
    public void refresh() {
        // Reloads the current query from its first page; setQuery must have run, or getAdapter
        // returns null.
        loaded = false;
        getAdapter().loadObjects();
    }

}

/*
 * Shows a paged chat thread: messages come from a Parse query adapter built in setQuery, and the
 * RecyclerView's count, view types and binding are forwarded to it. Each row layout holds two
 * containers, and bindView shows one and hides the other depending on whether the sender is the
 * logged-in user, then fills that side's name, text and time. Binding near the end asks for the
 * next page, while onLoading and onLoaded keep the running-load and end-of-data flags. A user must
 * be logged in when rows are bound, and setQuery must run before the list asks for its size.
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
import com.bravivo.Objects.Message;
import com.bravivo.Objects.User;
import com.bravivo.R;
import com.bravivo.Utils;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ParseQueryAdapter.OnQueryLoadListener {

    Context context;
    /**
     * Set by onLoading and cleared by onLoaded, so only one next-page request starts at a time.
     */
    boolean isLoading = false;
    /**
     * True after a short page or a failed load; it stops paging until clear or refresh resets it.
     */
    boolean loaded = false;

    ParseQueryAdapter<Message> parseAdapter;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 1 is the Parse adapter's next-page cell and gets a plain layout; other types get a
        // chat row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_load_next_page, parent, false);

            holder = new NextPageViewHolder(v);
            v.setTag(holder);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_layout, parent, false);

            holder = new ViewHolder(v);
            // bindView reads the holder back from this tag, since the Parse adapter hands it only
            // the view.
            v.setTag(holder);
        }

        return holder;
    }

    private void clear() {
        loaded = false;
        if (parseAdapter != null) {
            // Detaching the listener keeps callbacks from a replaced query from touching the flags
            // of the new one.
            parseAdapter.removeOnQueryLoadListener(this);
            parseAdapter = null;
        }
    }

    public void setQuery(ParseQueryAdapter.QueryFactory<Message> queryFactory) {
        clear();

        parseAdapter = new ParseQueryAdapter<Message>(context, queryFactory) {
            @Override
            public View getItemView(final Message object, View v, ViewGroup parent) {
                // The passed view is never null here; the super call's result is ignored and
                // bindView fills the same view.
                super.getItemView(object, v, parent);

                bindView(object, v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                return v;
            }
        };

        // Makes the list drop old rows and re-read its count from the new adapter.
        notifyDataSetChanged();

        // The listener is attached before loadObjects so the first load's callbacks are seen.
        parseAdapter.addOnQueryLoadListener(this);
        parseAdapter.loadObjects();
    }

    private void bindView(final Message object, View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Senders are matched by objectId rather than by object identity, so a separately fetched
        // copy of the current user still counts as the logged-in user.
        if (object.getSender().getObjectId().equals(
                User.getCurrentUser().getObjectId())) {
            // Both containers are set on every bind because a recycled row may have shown the
            // other side before.
            holder.container1.setVisibility(View.GONE);
            holder.container2.setVisibility(View.VISIBLE);

            holder.user_name2.setText(object.getSender()
                    .getNickname());
            holder.msg_content2.setText(object.getMessage());
            holder.msg_time2.setText(Utils.formatDate(object.getCreatedAt()));
        }
        else {
            // Messages from anyone else go in the first container, with the second hidden.
            holder.container1.setVisibility(View.VISIBLE);
            holder.container2.setVisibility(View.GONE);

            holder.user_name1.setText(object.getSender()
                    .getNickname());
            holder.msg_content1.setText(object.getMessage());
            holder.msg_time1.setText(Utils.formatDate(object.getCreatedAt()));
        }

        // The listener is replaced on each bind so a recycled row reports the message it now
        // shows.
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
            // Binding a row within five of the end asks for the next page: with 25 rows, positions
            // 20 to 24 trigger it, unless a load is running or the end was reached.
            if (!isLoading && !loaded)
                getAdapter().loadNextPage();
        }

        // getView calls the overridden getItemView or getNextPageView, which write into
        // holder.itemView; the view it returns is ignored.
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
            // Uses the size of the page just loaded: with 25 per page, a page of 12 marks the end
            // of the thread and paging stops.
            if (objects.size() < getAdapter().getObjectsPerPage()) {
                loaded = true;
            }

            notifyDataSetChanged();

        } else {
            e.printStackTrace();
            // An error also ends paging, so a failing query is not retried on every bind until
            // refresh or a new query.
            loaded = true;
        }
    }

    /**
     * Empty hook; a subclass overrides it to act on the tapped message.
     */
    public void onItemClick(Message object) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView user_name1;
        TextView msg_content1;
        TextView msg_time1;
        TextView user_name2;
        TextView msg_content2;
        TextView msg_time2;

        View container1;
        View container2;

        public ViewHolder(View v) {
            super(v);
            user_name1 = (TextView) v.findViewById(R.id.user_name1);
            msg_content1 = (TextView) v.findViewById(R.id.msg_content1);
            msg_time1 = (TextView) v.findViewById(R.id.msg_time1);
            user_name2 = (TextView) v.findViewById(R.id.user_name2);
            msg_content2 = (TextView) v.findViewById(R.id.msg_content2);
            msg_time2 = (TextView) v.findViewById(R.id.msg_time2);

            container1 = v.findViewById(R.id.container1);
            container2 = v.findViewById(R.id.container2);
        }
    }

    static class NextPageViewHolder extends RecyclerView.ViewHolder {
        public NextPageViewHolder(View v) {
            super(v);
        }
    }

    public void refresh() {
        loaded = false;
        // Reloads the thread from its first page; setQuery must have run first.
        getAdapter().loadObjects();
    }
}

/*
 * Lists chat partners in pages from one of two Parse sources: users directly, or conversations
 * shown as the other participant. Each setter clears both sources first, so getAdapter returns the
 * one active source, preferring users. The RecyclerView's count, view types and binding all go to
 * that source. Binding near the end asks for the next page, and onLoading and onLoaded track a
 * running load and the end of the data. Each row shows a nickname, and a tap hands that row's User
 * to onItemClick in both modes.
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
import com.bravivo.Objects.Conversation;
import com.bravivo.Objects.User;
import com.bravivo.R;

import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ParseQueryAdapter.OnQueryLoadListener {

    Context context;
    /**
     * Set by onLoading and cleared by onLoaded, so binds during a load start no second request.
     */
    boolean isLoading = false;
    /**
     * True after a short page or a failed load; it blocks paging until clear or refresh resets it.
     */
    boolean loaded = false;

    ParseQueryAdapter<User> parseAdapter;
    ParseQueryAdapter<Conversation> parseConversationAdapter;

    public InboxAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 1 is the Parse adapter's next-page cell and gets a plain layout; any other type is
        // a user row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_load_next_page, parent, false);

            holder = new NextPageViewHolder(v);
            v.setTag(holder);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inbox_layout, parent, false);

            holder = new ViewHolder(v);
            // bindView gets the holder back from this tag, as the Parse adapter only passes the
            // view.
            v.setTag(holder);
        }

        return holder;
    }

    /**
     * Resets the end flag, nulls both sources and detaches their listeners, so only the source set
     * next is seen by getAdapter and by the load callbacks.
     */
    private void clear() {
        loaded = false;
        if (parseAdapter != null) {
            parseAdapter.removeOnQueryLoadListener(this);
            parseAdapter = null;
        }

        if (parseConversationAdapter != null) {
            parseConversationAdapter.removeOnQueryLoadListener(this);
            parseConversationAdapter = null;
        }
    }

    public void setQuery(ParseQueryAdapter.QueryFactory<User> queryFactory) {
        clear();

        parseAdapter = new ParseQueryAdapter<User>(context, queryFactory) {
            @Override
            public View getItemView(final User object, View v, ViewGroup parent) {
                super.getItemView(object, v, parent);

                bindView(object, v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                return v;
            }
        };
        notifyDataSetChanged();

        // The listener is attached before loadObjects so the first load's callbacks update the
        // flags.
        parseAdapter.addOnQueryLoadListener(this);
        parseAdapter.loadObjects();
    }

    public void setConversationQuery(ParseQueryAdapter.QueryFactory<Conversation> queryFactory) {
        clear();

        parseConversationAdapter = new ParseQueryAdapter<Conversation>(context, queryFactory) {
            @Override
            public View getItemView(final Conversation object, View v, ViewGroup parent) {
                super.getItemView(object, v, parent);
                // Conversation rows are bound as the other participant, so the row layout and the
                // click hook always deal with a User.
                bindView(object.getOther(), v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                return v;
            }
        };
        notifyDataSetChanged();

        parseConversationAdapter.addOnQueryLoadListener(this);
        parseConversationAdapter.loadObjects();
    }

    private void bindView(final User object, View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.chat_user_name.setText(object.getNickname());
        // The listener is replaced on every bind so a recycled row reports the user it now shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(object);
            }
        });
    }

    private ParseQueryAdapter<? extends ParseObject> getAdapter() {
        // Returns the user source when set, else the conversation source, and null before either
        // setter has run, so one must be called before the list asks for its size.
        return parseAdapter == null ? parseConversationAdapter : parseAdapter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Trigger loading more.
        if (position >= getAdapter().getCount() - 5) {
            // A row within five of the end asks for the next page: with 25 rows, positions 20 to
            // 24 trigger it, unless a load is running or the end was reached.
            if (!isLoading && !loaded)
                getAdapter().loadNextPage();
        }

        // getView calls the overridden getItemView or getNextPageView, which fill holder.itemView
        // in place; the returned view is not used.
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
            // Uses the size of the page just loaded: with 25 per page, a page of 12 means the end,
            // so binds stop requesting more.
            if (objects.size() < getAdapter().getObjectsPerPage()) {
                loaded = true;
            }

            notifyDataSetChanged();

        } else {
            e.printStackTrace();
            // An error also ends paging, so a failing query is not retried on each bind until
            // refresh or a new query.
            loaded = true;
        }
    }

    /**
     * Empty hook; a subclass overrides it to act on the tapped user.
     */
    public void onItemClick(User object) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView chat_user_name;

        public ViewHolder(View v) {
            super(v);
            chat_user_name = (TextView) v.findViewById(R.id.chat_user_name);
        }
    }

    static class NextPageViewHolder extends RecyclerView.ViewHolder {
        public NextPageViewHolder(View v) {
            super(v);
        }
    }
    public void refresh() {
        loaded = false;
        // Reloads the active source from its first page.
        getAdapter().loadObjects();
    }
}

/*
 * Drives a paged list of posts from one of two Parse query sources: posts directly, or likes, each
 * shown as the liked post. setPostQuery and setLikeQuery each clear both sources first, so at most
 * one is set, and getAdapter returns it, preferring the post source. Counts, view types and
 * binding go through that source. Binding near the end requests the next page, and onLoading and
 * onLoaded keep the running-load and end-of-data flags. Likes whose post is missing get a separate
 * empty row type, so they take no space as posts. One of the two setters must run before the list
 * asks for its size.
 */
package com.bravivo.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.bravivo.Objects.Like;
import com.bravivo.Objects.Post;
import com.bravivo.R;
import com.bravivo.Utils;

import java.util.List;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ParseQueryAdapter.OnQueryLoadListener {

    Context context;
    /**
     * Set by onLoading and cleared by onLoaded, so only one next-page request starts while a load
     * is running.
     */
    boolean isLoading = false;
    /**
     * True once a page came back short or a load failed; clear and refresh reset it.
     */
    boolean loaded = false;

    /**
     * Read only when a row view is created in onCreateViewHolder, so changing it later affects
     * newly created rows only.
     */
    boolean extendSpace;

    private ParseQueryAdapter<Post> parseAdapter;
    private ParseQueryAdapter<Like> parseLikeAdapter;

    public ExploreAdapter(Context context) {
        this.context = context;
    }

    public void setPostQuery(ParseQueryAdapter.QueryFactory<Post> queryFactory) {
        clear();

        parseAdapter = new ParseQueryAdapter<Post>(context, queryFactory) {
            @Override
            public View getItemView(final Post object, View v, ViewGroup parent) {
                super.getItemView(object, v, parent);

                bindView(object, v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                return v;
            }
        };
        // Autoload is turned on for the post source only; the like source keeps the library
        // default.
        parseAdapter.setAutoload(true);
        notifyDataSetChanged();

        // The listener is attached before loadObjects so the first load's callbacks reach the
        // paging flags.
        parseAdapter.addOnQueryLoadListener(this);
        parseAdapter.loadObjects();
    }

    public void setLikeQuery(ParseQueryAdapter.QueryFactory<Like> queryFactory) {
        clear();

        parseLikeAdapter = new ParseQueryAdapter<Like>(context, queryFactory) {
            @Override
            public View getItemView(final Like object, View v, ViewGroup parent) {
                super.getItemView(object, v, parent);
                // A like row binds the liked post, which can be null; bindView then does nothing.
                bindView(object.getPost(), v);
                return v;
            }

            @Override
            public View getNextPageView(View v, ViewGroup parent) {
                return v;
            }
        };
        notifyDataSetChanged();

        parseLikeAdapter.addOnQueryLoadListener(this);
        parseLikeAdapter.loadObjects();
    }

    /**
     * Drops both sources and detaches their listeners, so callbacks from an old query cannot
     * change the flags of the new one, and getAdapter sees only the source set afterwards.
     */
    private void clear() {
        loaded = false;

        if (parseAdapter != null) {
            parseAdapter.removeOnQueryLoadListener(this);
            parseAdapter = null;
        }

        if (parseLikeAdapter != null) {
            parseLikeAdapter.removeOnQueryLoadListener(this);
            parseLikeAdapter = null;
        }
    }

    private void bindView(final Post object, View v) {
        // This null check is what protects the empty rows of type 2: their views carry no tag, so
        // reading the holder for them would fail.
        if (object != null) {
            ViewHolder holder = (ViewHolder) v.getTag();

            // Stored so code that holds the holder can reach the post the row currently shows.
            holder.post = object;

            Utils.displayImage(holder.post_bg, object.getPostImageFile());
            Utils.displayImage(holder.user_icon,
                    object.getPostUser().getAvatar(), R.drawable.user_icon);
            holder.post_content.setText(object.getPostText());
            holder.start_date.setText(Utils.formatDate(object.getDeparture()));
            holder.post_date.setText(Utils.formatDate(object.getCreatedAt()));
            holder.user_name.setText(object.getPostUser().getNickname());
            holder.location.setText(object.getCity());
            // The marker is hidden when getAD() is 0 and shown for any other value.
            holder.special.setVisibility(object.getAD() == 0 ? View.GONE : View.VISIBLE);

            // Listeners are set again on every bind so a recycled row reports the post it now
            // shows.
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
    }

    /**
     * Makes the list rebind one row, which runs onBindViewHolder and bindView again for that
     * position.
     */
    public void resetItem(int position) {
        notifyItemChanged(position);
    }


    public void setExtendSpace(boolean space) {
        this.extendSpace = space;
    }

    /**
     * Empty hook; a subclass overrides it to react to a tap on a post row.
     */
    public void onItemClick(Post object) {
    }

    /**
     * Empty hook for taps on the author's avatar.
     */
    public void onIconClick(Post object) {
    }

    static class NextPageViewHolder extends RecyclerView.ViewHolder {
        public NextPageViewHolder(View v) {
            super(v);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Post post;
        public ImageView post_bg;
        public ImageView user_icon;
        public TextView start_date;
        public TextView post_content;
        public TextView post_date;
        public TextView user_name;
        public TextView location;
        /**
         * Shown or hidden per post in bindView.
         */
        View special;
        /**
         * Shown or hidden once, at creation, from extendSpace.
         */
        View space;

        public ViewHolder(View v) {
            super(v);
            post_bg = (ImageView) v.findViewById(R.id.post_bg);
            user_icon = (ImageView) v.findViewById(R.id.user_icon);
            start_date = (TextView) v.findViewById(R.id.start_date);
            post_content = (TextView) v.findViewById(R.id.post_content);
            post_date = (TextView) v.findViewById(R.id.post_date);
            user_name = (TextView) v.findViewById(R.id.user_name);
            location = (TextView) v.findViewById(R.id.location);
            special = v.findViewById(R.id.special);
            space = v.findViewById(R.id.space);
        }
    }

    public void refresh() {
        loaded = false;
        // Reloads whichever source is active from its first page.
        getAdapter().loadObjects();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 1 is the Parse adapter's next-page cell, type 2 the empty row for likes without a
        // post, and any other type a post row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_load_next_page, parent, false);

            holder = new NextPageViewHolder(v);
            v.setTag(holder);

        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty, parent, false);

            // The empty row needs no fields, so an anonymous holder with no tag is enough.
            holder = new RecyclerView.ViewHolder(v) {
            };

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_explore_layout, parent, false);

            ViewHolder itemHolder = new ViewHolder(v);
            holder = itemHolder;
            // The spacer is set here rather than in bindView, so it stays as it was when the view
            // was made.
            itemHolder.space.setVisibility(extendSpace ? View.VISIBLE : View.GONE);

            // bindView reads the holder back from this tag, since the Parse adapter only passes
            // the view.
            v.setTag(holder);
        }

        return holder;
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

        // getView calls the overridden getItemView or getNextPageView, which fill holder.itemView
        // in place; the returned view is ignored.
        getAdapter().getView(position, holder.itemView, null);
    }

    @Override
    public int getItemViewType(int position) {
        // Likes whose post is gone get the empty view type.
        int type = getAdapter().getItemViewType(position);
        // Only item rows of the like source are checked, so next-page cells keep type 1 and post
        // rows keep 0; a like at position 3 whose post is null reports 2 and gets the empty
        // layout.
        if (type == 0 && getAdapter() == parseLikeAdapter) {
            Like like = parseLikeAdapter.getItem(position);
            if (like.getPost() == null) type = 2;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return getAdapter().getCount();
    }

    private ParseQueryAdapter<? extends ParseObject> getAdapter() {
        // Returns the post source when set, else the like source, and null before either setter
        // has run.
        return parseAdapter == null ? parseLikeAdapter : parseAdapter;
    }

    @Override
    public void onLoading() {
        isLoading = true;
    }

    @Override
    public void onLoaded(List objects, Exception e) {
        isLoading = false;

        if (e == null) {
            // Checks the size of the page just loaded: with 25 per page, a page of 12 means no
            // more pages, so binds stop requesting them.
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
}

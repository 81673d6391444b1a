/*
 * Lists user search results in a RecyclerView, followed by at most one status row: a hint before
 * any search, a no-results notice, a load-more row when more pages exist, or an error row with
 * retry. The flags initial, canLoad and hasError, together with the size of mList, decide both the
 * item count and each position's view type, so getItemCount and getItemViewType must stay
 * consistent. Each setter updates that state and calls notifyDataSetChanged. Tapping a person
 * opens their profile, and tapping retry calls the OnRetry listener.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.main.tabs.profile.details.ProfileDetailsPersonView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.profile.ProfileActivity;

import java.util.ArrayList;

public class PeopleSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<User> mList = new ArrayList<>();

    /**
     * True until users are set or the error flag changes; while true, the list is a single hint
     * row.
     */
    private boolean initial = true;
    /**
     * When true and no error is flagged, one load-more row follows the users.
     */
    private boolean canLoad = false;
    /**
     * When true, the error row takes the slot after the users, even when the list is empty.
     */
    private boolean hasError = false;

    public void addUsers(ArrayList<User> users) {
        initial = false;
        mList.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Replaces all users; null gives an empty list, which then shows the no-results, load-more or
     * error row.
     */
    public void setUsers(ArrayList<User> users) {
        initial = false;
        mList.clear();
        if (users != null) {
            mList.addAll(users);
        }
        notifyDataSetChanged();
    }

    public void setRetryListener(OnRetry retryListener) {
        this.retryListener = retryListener;
    }

    private OnRetry retryListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            View hintView = inflater.inflate(R.layout.item_search_hint, parent, false);
            ((TextView) hintView.findViewById(R.id.text)).setText(
                    context.getString(R.string.R_Q_SEARCH_FOR_PLACES) + "\n" +
                            context.getString(R.string.R_Q_SEARCH_FOR_ROUTES) + "\n" +
                            context.getString(R.string.R_Q_SEARCH_FOR_COORDINATES)
            );
            return new GenericHolder(hintView);
        } else if (viewType == 2) {
            return new GenericHolder(new ProfileDetailsPersonView(context, R.layout.listitem_person), viewType);
        } else if (viewType == 4) {
            return new GenericHolder(LayoutInflater.from(context).inflate(R.layout.item_search_no_results, parent, false));
        } else if (viewType == 1) {
            return new GenericHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search_load, parent, false));
        } else if (viewType == 3) {
            return new GenericHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search_error, parent, false));
        }
        return new GenericHolder(EmptyView.withHeight(context, 0));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        GenericHolder holder = (GenericHolder) viewHolder;
        // Type 2 is only given to positions below mList.size(), so the get below stays in range.
        if (holder.getItemViewType() == 2) {
            final User user = mList.get(position);
            ((ProfileDetailsPersonView) holder.itemView).bindData(user);

            // Set on every bind because holders are reused; the listener captures the user bound
            // at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = viewHolder.itemView.getContext();
                    if (context != null) {
                        context.startActivity(ProfileActivity.createIntent(context, user.id, false, user));
                    }
                }
            });
        } else if (holder.getItemViewType() == 3) {
            holder.itemView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryListener.retry();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Worked counts: initially 1 (the hint); 0 users and no error give 1 (a no-results or
        // load-more row); 10 users with canLoad give 11; 0 users with an error give 1 (the error
        // row).
        if (initial) {
            return 1;
        }
        if (mList.size() == 0 && !hasError) {
            return 1;
        }
        return mList.size() + ((canLoad || hasError) ? 1 : 0);
    }

    // 0 = hint, 1 = load more, 2 = person, 3 = error, 4 = no results, 100 = empty
    @Override
    public int getItemViewType(int position) {
        // Checked in this order, so the error row wins the trailing slot over the load-more row;
        // for example, 10 users with both flags set give type 3 at position 10.
        if (position == 0 && initial) {
            return 0;
        }
        if (position < mList.size()) {
            return 2;
        }
        if (hasError) {
            return 3;
        }
        if (canLoad) {
            return 1;
        }
        if (mList.size() == 0) {
            return 4;
        }
        return 100;
    }

    public void setCanLoad(boolean canLoad) {
        if (this.canLoad != canLoad) {
            this.canLoad = canLoad;
            notifyDataSetChanged();
        }
    }

    public void setHasError(boolean hasError) {
        if (this.hasError != hasError) {
            // initial is cleared only when the flag actually changes, so setHasError(false) on a
            // fresh adapter keeps the hint row.
            initial = false;
            this.hasError = hasError;
            notifyDataSetChanged();
        }
    }

    interface OnRetry {
        void retry();
    }
}

/*
 * Feeds a RecyclerView with users shown as person rows. While rows are bound it asks the listener
 * to load pages, and it shows placeholders for rows whose page isn't loaded yet. The list is
 * replaced as a whole through setUsers. Taps on bound rows report the row's user back through the
 * same listener.
 */
package com.normetia.viewranger.ui.profile;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.Paging;
import com.normetia.viewranger.ui.main.tabs.profile.details.ProfileDetailsPersonView;
import com.normetia.viewranger.ui.misc.GenericHolder;

import java.util.ArrayList;

public class ProfileDetailsPersonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<User> mUsers = new ArrayList<>();
    private PersonAdapterListener listener;
    /**
     * Optional. While null, every row is bound directly and no page is ever requested.
     */
    private Paging paging;

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    /**
     * Implemented by the owner: loadPage receives the page number stored on a user, and
     * itemClicked receives the tapped row's user.
     */
    public interface PersonAdapterListener {
        void itemClicked(User user);
        void loadPage(int page);
    }

    public ProfileDetailsPersonsAdapter(PersonAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProfileDetailsPersonView v = new ProfileDetailsPersonView(parent.getContext(), R.layout.listitem_person);
        // Every row uses the same person view and layout; viewType is only handed on to the
        // holder.
        return new GenericHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GenericHolder gHolder = (GenericHolder) holder;
        User user = mUsers.get(position);

        // Binding a row whose page the paging object marks as due triggers the load, so scrolling
        // drives the paging. Each user carries the page it belongs to.
        if(paging != null && paging.shouldLoadPage(user.page)){
            listener.loadPage(user.page);
        }

        // Until its page is loaded, the row shows a placeholder and gets no click listener here;
        // bound rows report their user on tap.
        if(paging != null && !paging.isPageLoaded(user.page)){
            ((ProfileDetailsPersonView) gHolder.itemView).loadPlaceholder();
        } else {
            ((ProfileDetailsPersonView) gHolder.itemView).bindData(user);
            gHolder.itemView.setOnClickListener(this);
        }

    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Copies the given users into the adapter's own list and redraws every row. Passing null
     * throws on addAll.
     */
    public void setUsers(ArrayList<User> users){
        mUsers.clear();
        mUsers.addAll(users);
        notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        listener.itemClicked(((ProfileDetailsPersonView)v).getUser());
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it reach the RecyclerView
     * only after a notify call.
     */
    public ArrayList<User> getUsers(){
        return mUsers;
    }
}

/*
 * Displays one user as a row: a vertical LinearLayout that inflates the given layout into itself
 * and expects a name TextView and a profile_image UrlImageView in it. bindData shows a real user's
 * name and picture, and loadPlaceholder blanks the row for a user not yet fetched.
 */
package com.normetia.viewranger.ui.main.tabs.profile.details;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.views.UrlImageView;

public class ProfileDetailsPersonView extends LinearLayout {

    private TextView nameText;
    private UrlImageView profileImage;

    private User mUser;

    public ProfileDetailsPersonView(Context context, int layoutId) {
        super(context);

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, //width, if it's a child then width is parent width
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(layoutId, this, true);

        nameText = (TextView) findViewById(R.id.name);
        profileImage = (UrlImageView) findViewById(R.id.profile_image);
    }

    public User getUser() {
        return mUser;
    }


    public void bindData(User user) {
        mUser = user;
        nameText.setText(user.getFullName());
        // The default picture is set first, so a reused row never keeps the previous user's
        // picture when this user has none.
        profileImage.setImageResource(R.drawable.def_user);
        if (user.picture != null && user.picture.length() > 0) {
            profileImage.setImageUrl(user.picture, true);
        }
    }

    /**
     * Does not clear mUser, so getUser still returns the last user bound to this row.
     */
    public void loadPlaceholder() {
        nameText.setText("");
        profileImage.setImageResource(R.drawable.def_user);
    }
}

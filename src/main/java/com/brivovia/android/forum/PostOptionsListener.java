/*
 * Handles a choice from a post options dialog by item index: 0 toggles a like, 1 toggles a thank
 * unless the post is the user's own, and 2 opens the author's profile. Votes go through
 * forumMessage.sendPostVote.
 */
package com.brivovia.android.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivovia.android.R;

class PostOptionsListener implements DialogInterface.OnClickListener {
    final ForumMessage forumMessage;

    PostOptionsListener(ForumMessage forumMessage) {
        this.forumMessage = forumMessage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped dialog item; indices other than 0 to 2 do nothing.
        switch (which) {
            case 0:
                //like
                if (forumMessage.postLiked) {
                    // The first argument selects the vote kind (0 here, 1 for thanks); the second
                    // is 0 to remove an existing vote and 1 to add one.
                    forumMessage.sendPostVote(0, 0);
                } else {
                    forumMessage.sendPostVote(0, 1);
                }
                break;
            case 1:
                //thank
                if (forumMessage.post.id_user != forumMessage.userId) {
                    if (forumMessage.postThanked) {
                        forumMessage.sendPostVote(1, 0);
                    } else {
                        forumMessage.sendPostVote(1, 1);
                    }
                } else {
                    Toast.makeText(forumMessage, forumMessage.getString(R.string.not_set_thank), Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                Bundle bundle = new Bundle();

                Intent intent = new Intent(forumMessage, UserProfile.class);
                bundle.putInt("id", forumMessage.post.id_user);
                // flag false marks another user's profile, whereas Forum passes true for the
                // user's own.
                bundle.putBoolean("flag", false);
                intent.putExtras(bundle);
                forumMessage.startActivity(intent);

                break;

        }
    }

}

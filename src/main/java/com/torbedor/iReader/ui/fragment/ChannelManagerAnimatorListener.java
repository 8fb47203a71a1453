/*
 * Finishes moving one channel between the user grid and the other grid once the move animation
 * ends. When the animation starts, the user grid is flagged as animating. When it ends, a handler
 * message hides and removes the animating view and moves the channel between the fragment's two
 * data lists. It then copies both data lists into the display lists and updates each adapter's
 * visible slots. Finally it restores the user grid to a first visible position that was read
 * before any of these changes. isToUser picks the direction, and position is both the insertion
 * index in the target list and the removal index in the source list.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.torbedor.iReader.bookLibrary.model.Channel;

public class ChannelManagerAnimatorListener extends AnimatorListenerAdapter {
   public final ChannelManagerFragment fragment;
   public final boolean isToUser;
   public final int position;
   public final Channel channel;
   
   public ChannelManagerAnimatorListener(ChannelManagerFragment fragment,
                                  boolean isToUser,
                                  int position,
                                  Channel channel) {
      this.fragment = fragment;
      this.isToUser = isToUser;
      this.position = position;
      this.channel = channel;
   }
   
   @Override
   public void onAnimationEnd(Animator animation) {
      // The list and view changes run in a later handler message rather than inside the animator
      // callback itself.
      fragment.getHandler().post(new Runnable() {
         @Override
         public void run() {
            fragment.mAnimatingView.setVisibility(View.GONE);

            // The first visible position is read before the view is removed and the lists change.
            // It comes from the user grid when moving to the user list and from the other grid
            // otherwise.
            int firstVisiblePos = isToUser ? fragment.mUserChannelGridView
                  .getVisibleFirstPosition() : fragment.mOtherChannelGridView.getVisibleFirstPosition();
            fragment.mUiHelper.removeView(fragment.mAnimatingView);

            if (isToUser) {
               // The same index must be valid in both lists: add needs position <= size of the
               // user data and remove needs position < size of the other data. For example,
               // position 2 inserts at user index 2 and removes other index 2; out-of-range values
               // throw IndexOutOfBoundsException.
               fragment.mUserChannelDatas.add(position, channel);
               fragment.mOtherChannelDatas.remove(position);
               fragment.mUserChannelList.clear();
               fragment.mUserChannelList.addAll(fragment.mUserChannelDatas);
               fragment.mOtherChannelList.clear();
               fragment.mOtherChannelList.addAll(fragment.mOtherChannelDatas);

               // The user adapter's last slot, getCount() - 1, is given the channel with false now
               // and is updated again by slot alone after 20 ms.
               fragment.mUserAdapter.setVisibleItem(fragment.mUserAdapter.getCount() - 1, channel, false);
               fragment.getHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     fragment.mUserAdapter.setVisibleItem(fragment.mUserAdapter.getCount() - 1);
                  }
               }, 20);
               fragment.mOtherAdapter.removeVisibleItem(position);

            } else {
               fragment.mUserChannelDatas.remove(position);
               fragment.mOtherChannelDatas.add(position, channel);
               fragment.mUserChannelList.clear();
               fragment.mUserChannelList.addAll(fragment.mUserChannelDatas);
               fragment.mOtherChannelList.clear();
               fragment.mOtherChannelList.addAll(fragment.mOtherChannelDatas);

               // The slot is position, where the channel was inserted. It is updated now and
               // again after 20 ms.
               fragment.mOtherAdapter.setVisibleItem(position, channel, false);
               fragment.getHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     fragment.mOtherAdapter.setVisibleItem(position);
                  }
               }, 20);
               fragment.mUserAdapter.removeVisibleItem(position);
            }

            // In both directions the saved position is applied to the user grid.
            fragment.mUserChannelGridView.setSelection(firstVisiblePos);
         }
      });
   }

   @Override
   public void onAnimationStart(Animator animation) {
      // The animating flag is set here and is not cleared anywhere in this listener.
      fragment.mUserChannelGridView.setIsToOtherGridAnimating(true);
   }
}

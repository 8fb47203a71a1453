/*
 * Lets bindAvatar reach the live tab icon's avatar holder after casting.
 */
package zalverel.live;

import app.ui.anim.AnimatedIndicatorView;

/**
 * 直播视频icon
 */
public interface TabLiveView {
    AnimatedIndicatorView getAvatarHolder();
}

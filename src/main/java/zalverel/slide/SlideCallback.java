/*
 * Receives SlideManager updates: the ranking as banner text, and newly parsed slide channels.
 */
package zalverel.slide;

import java.util.ArrayList;

public interface SlideCallback {

    public void onBannerUrl(String str);

    public void onSlidesChanged(ArrayList<SlideChannel> arrayList);
}

/*
 * Shows the header row of the notes list, with a title and a toggle button. On bind, the toggle
 * state comes from the panel's local mode. A tap flips the state, swaps the icon, passes the
 * position to the inherited listener and sends a click event. The panel also supplies the font
 * color that tints the title and the top shadow.
 */
package app.reader.note.view;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import app.chm.reader.BaseBookReader;
import zalverel.idea2.UiItem;
import zalverel.idea2.UiTextItem;
import zalverel.wonderfulnotes.WonderfulNotesPanel;

public class WonderfulNoteSwitchViewHolder extends ItemHolder<UiItem> implements View.OnClickListener {

    public ImageView switchButton;
    /**
     * Local copy of the toggle state; it is set from config on each bind and flipped on each tap.
     */
    public boolean isOpen = false;
    public TextView title;
    public UiTextItem item;
    public int textColor;
    public View topShadow;
    public WonderfulNotesPanel config;
    public BaseBookReader bookContext;

    /**
     * config is kept for later binds, and it is also read here for the book reader and the font
     * color.
     */
    public WonderfulNoteSwitchViewHolder(Context context, WonderfulNotesPanel config) {
        this(context, View.inflate(context, R.layout.wonderful_note_switch_layout, null));
        this.config = config;
        if (config != null) {
            this.bookContext = config.getBookContext();
            this.textColor = config.getFontColor();
        }
    }

    public WonderfulNoteSwitchViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    @Override
    public void initViews(View rootView) {
        switchButton = (ImageView) rootView.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        this.title = (TextView) rootView.findViewById(com.kwad.sdk.R.id.title);
        this.topShadow = rootView.findViewById(R.id.top_shadow);
    }

    @Override
    public void bindData(UiItem data, int position) {
        super.bindData(data, position);
        if (data != null) {
            // Any non-null item is cast to UiTextItem; its text later becomes the block_id of the
            // click event.
            this.item = (UiTextItem) data;
            if (config != null) {
                // Without config, isOpen keeps its last value, which is false at first.
                this.isOpen = config.isLocalMode();
            }
            updateSwitchImage();
            applyColorTheme();
        }
    }

    @Override
    public void applyColorTheme() {
        if (textColor != 0) {
            title.setTextColor(textColor);
            // Example: 0xFF000000 has alpha 255, and 255 * 0.1 gives 25 (0x19), so shadowColor is
            // 0x19000000.
            int alpha = textColor >>> 24;
            // shadow uses the font color at 10% of its alpha
            int shadowColor = ((int) (alpha * 0.1F) << 24) + (textColor & 16777215);
            topShadow.setBackgroundColor(shadowColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the switch button has this listener. Without a listener, a tap leaves isOpen and
        // the icon as they are.
        if (v == switchButton) {
            if (listener != null) {
                isOpen = !isOpen;
                updateSwitchImage();
                listener.onClick(position);
                trackSwitchEvent(isOpen);
            }
        }
    }

    private void updateSwitchImage() {
        if (isOpen) {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        } else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    private void trackSwitchEvent(boolean isOpen) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "read_note");
        map.put("page_name", "\u9605\u8bfb\u9875\u76ee\u5f55\u60f3\u6cd5");
        map.put("page_key", String.valueOf(bookContext.getBookItem().mBookID));
        // isOpen is the state after the flip, so turning the switch on logs close and turning it
        // off logs open.
        map.put("cli_res_type", isOpen ? "close" : "open");
        map.put("cli_res_name", "");
        map.put("cli_res_id", "");
        map.put("cli_res_pos", "");
        map.put("block_type", "note");
        map.put("block_name", "\u7cbe\u5f69\u60f3\u6cd5");
        map.put("block_id", item.getText());
        map.put("block_pos", String.valueOf(position));
        BEvent.clickEvent(map, true, null);
    }
}

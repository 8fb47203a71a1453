/*
 * Fills in the formatted title and content of each message in place, converting the raw text with
 * ZyEditorHelper.fromHtmlOnlyHandleEmot. An empty title or content leaves its formatted field
 * unchanged.
 */
package zalverel.push2;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.util2.StringUtils;

import java.util.List;

public class MsgFormatter {
    public static void formatMessages(List<MsgItemData> messages) {
        for (int i = 0; i < messages.size(); i++) {
            MsgItemData data = messages.get(i);
            if (!StringUtils.isNullString(data.getTitle())) {
                CharSequence titleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(data.getTitle());
                data.setTitleFormat(titleFormat);
            }
            if (!StringUtils.isNullString(data.getContent())) {
                CharSequence contentFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(data.getContent());
                data.setContentFormat(contentFormat);
            }
        }
    }
}

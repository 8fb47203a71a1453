package zalverel.footer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.plugin.PageRouter;

/**
 * What the reader offers when a book is left: the reading task's reward (read a few minutes more
 * for coins) and the list of recommended books under the last page. Staying is event 12 (left
 * button), leaving 11; a recommendation list tells 11 once it is shown and 12 when a book in it
 * is opened (its detail page).
 */
public class FooterMenu {

    public ViewGroup container;

    /** The reading task is minutesLeft minutes from its reward of coins. */
    public void show(Context context, int minutesLeft, int coins, IDefaultFooterListener listener) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(listener);
        String message = "再读" + Math.max(minutesLeft, 0) + "分钟即可获得" + coins + "金币";
        controller.showDialog(context, message, "阅读任务", "继续阅读", "退出阅读", true, true);
    }

    /** The list of recommended books (JSON objects with bookId and bookName). */
    public ViewGroup buildFooter(Context context, JSONArray books, int bookId, String bookName,
            IDefaultFooterListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        container = layout;
        fill(layout, books, listener);
        if (listener != null) {
            listener.onEvent(11, books);
        }
        return layout;
    }

    /** Shows books in a list built before. */
    public void refreshFooter(ViewGroup footer, JSONArray books, int bookId, String bookName) {
        container = footer;
        footer.removeAllViews();
        fill(footer, books, null);
        footer.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    private void fill(ViewGroup layout, JSONArray books, final IDefaultFooterListener listener) {
        if (books == null) {
            return;
        }
        int padding = Util.dipToPixel2(10);
        for (int i = 0; i < books.length(); i++) {
            final JSONObject book = books.optJSONObject(i);
            if (book == null) {
                continue;
            }
            TextView row = new TextView(layout.getContext());
            row.setText(book.optString("bookName"));
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getContext() instanceof Activity) {
                        PageRouter.openUrl((Activity) v.getContext(),
                                URL.URL_BOOK_DETAIL + "&bid=" + book.optInt("bookId"), null);
                    }
                    if (listener != null) {
                        listener.onEvent(12, book);
                    }
                }
            });
            layout.addView(row);
        }
    }
}

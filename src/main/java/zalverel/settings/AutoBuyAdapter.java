/*
 * Shows books from a JSON array as rows, each with a name and a switch that reflects and changes
 * that book's auto-order setting. getView reads "BookName" and "BookId" from the row's object,
 * sets the switch from AutoOrderManager and stores the book id as the switch's tag. When the user
 * toggles a switch, the shared checkListener reads that tag back, writes the new state to
 * AutoOrderManager and ImageStateRegistry, and clears the pending book id.
 */
package zalverel.settings;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.LOG;

import app.magazine.ImageStateRegistry;
import app.payment2.AutoOrderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBuyAdapter extends BaseAdapter {

    public Context context;
    public JSONArray items;
    
    /**
     * One listener serves every row, so it learns the book only from the switch tag; getView must
     * set that tag to an Integer before attaching the listener, since a null tag would fail when
     * unboxed.
     */
    public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int bookId = (int) buttonView.getTag();
            AutoOrderManager.setAutoOrder(bookId, isChecked);
            ImageStateRegistry.getInstance().putFlag(bookId, isChecked);
            AutoOrderManager.getInstance().clearPendingBookId();
        }
    };
    
    public AutoBuyAdapter(Context context, JSONArray items) {
        this.context = context;
        // The caller's array is kept by reference, so the row count and contents follow whatever
        // that array holds when the list redraws.
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the array is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: the layout is inflated and its widgets cached in a ViewHolder tag
        // only when there is no view to reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.auto_buy_item, null);
            holder.switchButton = (SwitchCompat) convertView.findViewById(R.id.switch_button);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject obj = items.getJSONObject(position);
            // optString and optInt give an empty name and id 0 for missing keys; only
            // getJSONObject can throw, which leaves a recycled row showing its previous book.
            holder.nameText.setText(obj.optString("BookName"));
            int bookId = obj.optInt("BookId");
            // The listener is detached before setChecked so that binding a recycled row does not
            // fire checkListener and write a setting the user never chose.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(AutoOrderManager.isAutoOrderForBookId(bookId));
            // The tag is updated before the listener is reattached, so a later toggle applies to
            // this row's book and not the one the view last showed.
            holder.switchButton.setTag(bookId);
            holder.switchButton.setOnCheckedChangeListener(checkListener);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return convertView;
    }

    public static class ViewHolder {
        public SwitchCompat switchButton;
        public TextView nameText;
    }
}

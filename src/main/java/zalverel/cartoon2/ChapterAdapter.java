/*
 * Adapts a list of CartoonPaint chapters to list rows showing the chapter name and a status icon.
 * Each row is tagged with its paint. bindChapterView derives a status from the paint or from an
 * optional download info, and colours the row from that status and the selected paint id.
 */
package zalverel.cartoon2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ChapterAdapter extends BaseAdapter {
    public Context context;
    /**
     * Replaced wholesale by setChapters, so callers share the list they pass in.
     */
    public List<CartoonPaint> chapters = new ArrayList<>();
    /**
     * Changing this through setSelectedPaintId does not refresh rows; the colour applies on the
     * next bind.
     */
    public int selectedPaintId;

    public ChapterAdapter(Context mContext, int selectedPaintId) {
        this.context = mContext;
        this.selectedPaintId = selectedPaintId;
    }

    public void setChapters(List<CartoonPaint> chapters) {
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    public int getCount() {
        return chapters.size();
    }

    public CartoonPaint getItem(int position) {
        return chapters.get(position);
    }

    public List<CartoonPaint> getChapters() {
        return chapters;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows bound here pass a null download info, so their status comes only from the paint itself.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        CartoonPaint itemData = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cartoon_chapter_item, null);
        }
        convertView.setTag(R.id.tag_key, itemData);
        bindChapterView(convertView, itemData, null);
        return convertView;
    }

    /**
     * Status is 4 when initPaintStatus() is true. Otherwise it is info.downloadStatus when info is
     * given. Without info it is 2 for a downloadable paint, else 0. Example: a paint that is not
     * initialised and can download, bound with null info, gets status 2.
     */
    public void bindChapterView(View view, CartoonPaint paint, DOWNLOAD_INFO info) {
        int status = 0;
        if (paint.initPaintStatus()) {
            status = 4;
        } else {
            if (info == null) {
                if (paint.isCanDownload()) {
                    status = 2;
                }
            } else {
                status = info.downloadStatus;
            }
        }

        ViewGroup view02 = (ViewGroup) view;
        TextView mId = (TextView) view02.findViewById(R.id.cartoon_chapter_id_txt);
        ImageView mStatus = (ImageView) view02.findViewById(R.id.cartoon_chapter_id_image);
        // The selected chapter's accent colour wins over any status colour.
        if (paint.mPaintId == selectedPaintId) {//当前选中
            mId.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
        } else {
            if (status == 4) {//已下载
                mId.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
            } else {//其他
                mId.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
            }
        }

        // Statuses 4 and 0 show the free badge or nothing, and any other status shows the
        // downloading icon. For example, status 2 from a downloadable paint shows the downloading
        // icon.
        if (status == 4 || status == 0) {
            if (paint.isFree) {
                mStatus.setImageResource(R.drawable.chapter_free_onitem);
            } else {
                mStatus.setImageResource(R.color.transparent);
            }
        } else {
            mStatus.setImageResource(R.drawable.cartoon_chapter_downloading);
        }
        mId.setText(paint.mPaintName);
    }


    public void setSelectedPaintId(int selectedPaintId) {
        this.selectedPaintId = selectedPaintId;
    }
}

/*
 * Feeds a RecyclerView from a list of UiItem entries, each of which reports its own view type
 * through getUIType. onCreateViewHolder maps that type to one of three ItemHolder kinds, each
 * built with the context and notes panel and given the current click listener, and
 * onBindViewHolder hands the item and its position to the holder's bindData. The list is held by
 * reference and changed in place by the add, remove and clear methods, which do nothing until
 * setItems has supplied one; none of them calls a notify method on the adapter.
 */
package zalverel.wonderfulnotes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.listener.ClickListener;
import app.reader.note.view.ItemHolder;
import app.reader.note.view.LocalNoteViewHolder;
import app.reader.note.view.NoteItemHolder;
import app.reader.note.view.WonderfulNoteSwitchViewHolder;

import com.torbedor.iReader.idea.bean.Note;

import zalverel.idea2.UiItem;

import java.util.LinkedList;
import java.util.List;

public class BookStateTracker extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ClickListener listener;
    /**
     * Codes returned by UiItem.getUIType; TYPE_CHAPTER and TYPE_CHAPTER_ALT share one holder, and
     * TYPE_INVALID marks a position past the end of the list.
     */
    public final static int
            TYPE_INVALID = -1,
            TYPE_CHAPTER = 2,
            TYPE_CHAPTER_ALT = 3,
            TYPE_RESERVED = 4,
            TYPE_NOTE_ITEM = 5,
            TYPE_WONDERFUL_SWITCH = 6;

    public List<UiItem> items;
    public Context context;
    public WonderfulNotesPanel notesPanel;

    public BookStateTracker(Context context, WonderfulNotesPanel notesPanel) {
        this.context = context;
        this.notesPanel = notesPanel;
    }

    public void setClickListener(ClickListener l) {
        this.listener = l;
    }

    /**
     * Keeps the caller's list itself, so later edits made through this adapter also show up in
     * that list.
     */
    public void setItems(List<UiItem> items) {
        this.items = items;
    }

    public void removeItem(UiItem item) {
        if (items!=null)
            items.remove(item);
    }

    /**
     * Compiles only because Note is a subtype of UiItem, as addAll requires.
     */
    public void addItems(LinkedList<Note> items) {
        if (this.items!=null)
            this.items.addAll(items);
    }

    public void removeItems(List<UiItem> list) {
        if (items!=null)
            items.removeAll(list);
    }

    @Override
    public int getItemCount() {
        return items==null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With five items, position 5 fails this check and gets TYPE_INVALID.
        if (items!=null && position < items.size()) {
            return items.get(position).getUIType();
        } else {
            return TYPE_INVALID;
        }
    }

    public void clearItems() {
        if (items!=null)
            items.clear();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder != null && items!=null && position < items.size())
            ((ItemHolder)holder).bindData(items.get(position), position);
    }

    /**
     * The listener is read only here, so a listener set later reaches only holders created after
     * that.
     */
    private RecyclerView.ViewHolder createViewHolder(int viewType) {
        ItemHolder holder = null;

        switch (viewType) {
            case TYPE_CHAPTER:
            case TYPE_CHAPTER_ALT:
                holder = new LocalNoteViewHolder(context, notesPanel);
                break;

            case TYPE_NOTE_ITEM:
                holder = new NoteItemHolder(context, notesPanel);
                break;

            case TYPE_WONDERFUL_SWITCH:
                holder = new WonderfulNoteSwitchViewHolder(context, notesPanel);
                break;
        }


        if (holder !=null) {
            holder.setListener(listener);
        }

        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(viewType);
    }

    public UiItem getItem(int position) {
        return items==null ? null : items.get(position);
    }

    public List<UiItem> getItems() {
        return items;
    }
}

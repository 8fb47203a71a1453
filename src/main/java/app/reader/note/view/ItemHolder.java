/*
 * Base RecyclerView view holder that keeps the context, root view, a click listener and the bound
 * position, with empty hooks that subclasses override to find views, apply a theme and clean up.
 */
package app.reader.note.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.listener.ClickListener;

public class ItemHolder<T> extends RecyclerView.ViewHolder {
  public Context context;
  public View rootView;
  public ClickListener listener;
  public int position;

  public ItemHolder(Context context, View rootView) {
    super(rootView);
    this.context = context;
    this.rootView = rootView;
    // Runs inside the constructor, before any subclass field initializers.
    initViews(rootView);
  }

  public void bindData(final T t, final int position) {
    this.position = position;
  }

  public void setListener(final ClickListener listener) {
    this.listener = listener;
  }

  public void initViews(View view) {

  }

  public void applyColorTheme() {

  }

  public void onRecycled() {

  }
}

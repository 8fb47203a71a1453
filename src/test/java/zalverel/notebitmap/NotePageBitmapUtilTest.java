package zalverel.notebitmap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import app.maintab.recommend.NotebookBrowserPresenter;
import app.note.json.NoteEngine;
import zalverel.notepage.PageViewHolder;

/**
 * The notebook's page turn style as its page list reads it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotePageBitmapUtilTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void coverStyleShowsAPageFullScreenNotFittedToTheWidthAsCurlDoes() {
        NotePageBitmapUtil.setPageTurnType(NotePageBitmapUtil.turnTypeCover);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout item = new FrameLayout(activity);
        ZoomImageView image = new ZoomImageView(activity);
        image.setId(R.id.img);
        item.addView(image);
        LinearLayoutGestureDetector fail = new LinearLayoutGestureDetector(activity);
        fail.setId(R.id.fail_layout);
        item.addView(fail);
        MaterialProgressBar progress = new MaterialProgressBar(activity);
        progress.setId(R.id.progress);
        item.addView(progress);
        item.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        NotebookBrowserPresenter presenter = new NotebookBrowserPresenter(null);
        presenter.noteManager = new PageCache(new NoteEngine());
        NotePage page = new NotePage();
        page.setWidth(1440);
        page.setHeight(1920);

        new PageViewHolder(item, presenter).bind(page, 0);

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, item.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, item.getLayoutParams().height);
    }
}

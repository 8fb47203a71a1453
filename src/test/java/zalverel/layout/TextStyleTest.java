package zalverel.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A style put on a paint that last drew in another typeface: the shared metrics are the new
 * typeface's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStyleTest {

    @Test
    public void metricsAreThoseOfTheTypefaceTheStyleSets() {
        Paint base = new Paint();
        base.setTextSize(40);
        base.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "Number.ttf"));
        Paint paint = new Paint();

        new TextStyle().applyTo(paint, base);

        Paint.FontMetricsInt expected = base.getFontMetricsInt();
        assertEquals(expected.ascent, TextStyle.fontMetrics.ascent);
        assertEquals(expected.descent, TextStyle.fontMetrics.descent);
        assertEquals(expected.top, TextStyle.fontMetrics.top);
        assertEquals(expected.bottom, TextStyle.fontMetrics.bottom);
    }
}

/*
 * Lazily builds a single shared anti-aliased black Paint with alpha round(255 × 0.6) = 153, and
 * returns that same instance on every call.
 */
package app.knowledge;

import android.graphics.Color;
import android.graphics.Paint;

public class MaskPaint {

    public static Paint paint;

    public static Paint getPaint() {
        if(paint==null){
            paint = new Paint();
            paint.setAntiAlias(true);
            float transparent = 0.6f;
            paint.setColor(Color.argb(Math.round(255 * transparent), 0, 0, 0));
        }
        return paint;
    }

}

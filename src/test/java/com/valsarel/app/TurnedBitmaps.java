package com.valsarel.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy Bitmap keeps no pixels for a bitmap drawn through a turning Matrix (a
 * device draws them), so the face search of PhotoBlur, which also looks at the photo turned by
 * 30 degrees, would read nothing there. This draws such a bitmap as a device does (nearest pixel).
 */
@Implements(Bitmap.class)
public class TurnedBitmaps extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
        RectF box = new RectF();
        m.mapRect(box, new RectF(0, 0, w, h));
        int dw = Math.round(box.width()), dh = Math.round(box.height());
        float[] v = new float[9];
        m.getValues(v);
        float det = v[0] * v[4] - v[1] * v[3];
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, x, y, w, h);
        int[] out = new int[dw * dh];
        for (int j = 0; j < dh; j++) for (int i = 0; i < dw; i++) {
            float dx = i + 0.5f + box.left - v[2], dy = j + 0.5f + box.top - v[5];
            int sx = (int) Math.floor((v[4] * dx - v[1] * dy) / det), sy = (int) Math.floor((-v[3] * dx + v[0] * dy) / det);
            if (sx >= 0 && sx < w && sy >= 0 && sy < h) out[j * dw + i] = in[sy * w + sx];
        }
        return Bitmap.createBitmap(out, dw, dh, Bitmap.Config.ARGB_8888);
    }
}

// Stand-in for ML Kit's FaceLandmark (com.google.mlkit:face-detection is not served here).
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public final class FaceLandmark {
    /** The subject's own left and right eye, so the left eye appears on the image's right. */
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public int getLandmarkType() {
        return type;
    }

    public PointF getPosition() {
        return position;
    }
}

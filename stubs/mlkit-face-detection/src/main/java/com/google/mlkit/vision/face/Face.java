// Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served here).
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.List;

public final class Face {
    private final Rect boundingBox;
    private final List<FaceLandmark> landmarks;

    Face(Rect boundingBox, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.landmarks = landmarks;
    }

    /** In the upright image's pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** The eyes that the eye cascade found, when landmarks were asked for. */
    public List<FaceLandmark> getAllLandmarks() {
        return landmarks;
    }

    /** The frontal cascade only finds faces turned less than about 30°, so straight ahead is its best estimate. */
    public float getHeadEulerAngleY() {
        return 0f;
    }
}

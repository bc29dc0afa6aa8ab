// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served here).
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;

    final boolean fast;
    final boolean landmarks;
    /** Smallest face width as a share of the upright image width. */
    final float minFaceSize;

    private FaceDetectorOptions(Builder b) {
        fast = b.performanceMode == PERFORMANCE_MODE_FAST;
        landmarks = b.landmarkMode == LANDMARK_MODE_ALL;
        minFaceSize = b.minFaceSize;
    }

    public static final class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int landmarkMode = 1;
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) {
            performanceMode = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarkMode = mode;
            return this;
        }

        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        /** A cascade keeps no identity between images, so no tracking ids are given; the callers read none. */
        public Builder enableTracking() {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}

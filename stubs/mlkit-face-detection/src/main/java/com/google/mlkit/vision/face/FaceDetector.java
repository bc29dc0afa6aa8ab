// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served here): OpenCV's Haar
// cascades, from the served openpnp build, with the cascade files of Debian's opencv-data.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import nu.pattern.OpenCV;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Finds faces with OpenCV Haar cascades instead of ML Kit's model. Process queues detect on one
 * daemon thread, which takes the image's luma, turns it upright, equalizes it and runs the
 * frontal-face cascade, then, if landmarks were asked for, runs the eye cascade on each face's
 * upper half. Unlike ML Kit, the landmark mode here yields at most the two eyes, with no nose,
 * mouth, ears or cheeks. The cascade files must exist under a fixed Debian path, or construction
 * throws.
 */
public final class FaceDetector implements Closeable {
    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    /** Faces narrower than this get upscaled before the eye search: the eye cascade's window is 20 px. */
    private static final int EYE_SEARCH_WIDTH = 120;

    static {
        OpenCV.loadLocally();
    }

    private final FaceDetectorOptions options;
    private final CascadeClassifier faceCascade = cascade("haarcascade_frontalface_alt2.xml");
    private final CascadeClassifier eyeCascade;
    // One thread per detector: a CascadeClassifier must not run on two threads at once.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "face-detector");
        t.setDaemon(true);
        return t;
    });

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
        eyeCascade = options.landmarks ? cascade("haarcascade_eye.xml") : null;
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(executor, () -> detect(image));
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private List<Face> detect(InputImage image) {
        Mat gray = upright(image);
        Imgproc.equalizeHist(gray, gray);
        int min = Math.max(24, Math.round(options.minFaceSize * gray.cols()));
        MatOfRect found = new MatOfRect();
        // FAST takes bigger steps between window sizes and asks fewer overlapping hits of a face.
        faceCascade.detectMultiScale(gray, found, options.fast ? 1.2 : 1.1, options.fast ? 3 : 4, 0, new Size(min, min), new Size());
        List<Face> faces = new ArrayList<>();
        for (Rect r : found.toArray()) {
            List<FaceLandmark> eyes = eyeCascade == null ? List.of() : eyes(gray, r);
            faces.add(new Face(new android.graphics.Rect(r.x, r.y, r.x + r.width, r.y + r.height), eyes));
        }
        gray.release();
        return faces;
    }

    /** The image's luma, turned upright. */
    private static Mat upright(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] luma;
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            luma = image.getByteBuffer().array(); // NV21 opens with the full-size luma plane
        } else {
            int[] px = new int[w * h];
            bitmap.getPixels(px, 0, w, 0, 0, w, h);
            luma = new byte[w * h];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                luma[i] = (byte) ((((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8);
            }
        }
        Mat gray = new Mat(h, w, CvType.CV_8UC1);
        gray.put(0, 0, luma, 0, w * h);
        int rotation = image.getRotationDegrees();
        if (rotation == 0) return gray;
        Mat turned = new Mat();
        Core.rotate(gray, turned, rotation == 90 ? Core.ROTATE_90_CLOCKWISE : rotation == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
        gray.release();
        return turned;
    }

    /** Eye centres found in the face's upper half, at most one on each side of its middle. */
    private List<FaceLandmark> eyes(Mat gray, Rect face) {
        Mat top = gray.submat(new Rect(face.x, face.y, face.width, face.height / 2));
        double scale = Math.max(1.0, (double) EYE_SEARCH_WIDTH / face.width);
        if (scale > 1) Imgproc.resize(top, top, new Size(), scale, scale, Imgproc.INTER_LINEAR);
        MatOfRect found = new MatOfRect();
        int max = top.cols() / 2;
        eyeCascade.detectMultiScale(top, found, 1.1, 3, 0, new Size(), new Size(max, max));
        top.release();
        FaceLandmark left = null, right = null;
        for (Rect e : found.toArray()) {
            float x = (float) (face.x + (e.x + e.width / 2.0) / scale), y = (float) (face.y + (e.y + e.height / 2.0) / scale);
            if (x > face.x + face.width / 2f) {
                if (left == null) left = new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(x, y));
            } else if (right == null) {
                right = new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(x, y));
            }
        }
        List<FaceLandmark> eyes = new ArrayList<>(2);
        if (left != null) eyes.add(left);
        if (right != null) eyes.add(right);
        return eyes;
    }

    private static CascadeClassifier cascade(String file) {
        CascadeClassifier c = new CascadeClassifier(CASCADES + file);
        if (c.empty()) throw new IllegalStateException(CASCADES + file + " missing: install Debian's opencv-data");
        return c;
    }
}

// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): camera frames are made in memory, so no texture is needed.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}

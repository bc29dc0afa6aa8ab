// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): no GL context is made; the one Context ties
// capture, codecs and renderers to the same base, as in WebRTC.
package org.webrtc;

public interface EglBase {
    interface Context {}

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }
}

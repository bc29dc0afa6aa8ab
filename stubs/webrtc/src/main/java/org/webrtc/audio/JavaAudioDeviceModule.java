// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): no microphone or speaker is opened.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}

package androidx.camera.core;

/**
 * Stand-in for CameraX's opt-in marker of ImageProxy.getImage (CameraX is not served).
 */
public @interface ExperimentalGetImage {
}

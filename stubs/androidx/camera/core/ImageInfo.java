package androidx.camera.core;

/**
 * Stand-in for CameraX's ImageInfo (CameraX is not served): the metadata of one camera frame.
 */
public interface ImageInfo {
    int getRotationDegrees();
}

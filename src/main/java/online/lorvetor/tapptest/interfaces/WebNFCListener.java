/*
 * Callback for a request to open the camera.
 */
package online.lorvetor.tapptest.interfaces;

public interface WebNFCListener {
    void onOpenCamera();
}

/*
 * Turns a picture file into a single-plane luminance frame and passes it to whichever
 * ImageAnalysis is bound, counting each frame as open until it is closed.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's camera, bound through CameraX (neither is here). A run shows it a
 * picture file; it turns the picture into one YUV frame whose first plane holds the picture's
 * luminance, and hands it to the bound ImageAnalysis.
 */
public final class StandInCamera {

    private static ImageAnalysis bound;
    private static int openFrames;

    private StandInCamera() {
    }

    public static synchronized void bind(ImageAnalysis analysis) {
        bound = analysis;
    }

    public static synchronized void unbind(ImageAnalysis analysis) {
        if (bound == analysis) {
            bound = null;
        }
    }

    /** Frames handed out and not yet closed. */
    public static synchronized int openFrames() {
        return openFrames;
    }

    /**
     * Makes a frame of the picture and hands it to the bound analyzer.
     * @return false when nothing is bound, so no frame was made
     */
    public static boolean show(File picture) throws IOException {
        BufferedImage rgb = ImageIO.read(picture);
        if (rgb == null) {
            throw new IOException("Not a picture: " + picture);
        }
        ImageAnalysis analysis;
        synchronized (StandInCamera.class) {
            analysis = bound;
            if (analysis == null) {
                return false;
            }
            openFrames++;
        }
        analysis.deliver(new Frame(new LuminanceImage(rgb)));
        return true;
    }

    private static final class Frame implements ImageProxy {
        private final Image image;
        private boolean closed;

        Frame(Image image) {
            this.image = image;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            // Rotation is always 0 here, whereas CameraX reports the rotation needed to turn the
            // frame upright.
            return () -> 0;
        }

        @Override
        public void close() {
            synchronized (StandInCamera.class) {
                if (!closed) {
                    closed = true;
                    openFrames--;
                }
            }
            image.close();
        }
    }

    private static final class LuminanceImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private Plane[] planes;

        LuminanceImage(BufferedImage rgb) {
            width = rgb.getWidth();
            height = rgb.getHeight();
            byte[] luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = rgb.getRGB(x, y);
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    luminance[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                }
            }
            ByteBuffer buffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer();
            // Only the Y plane is given, though a YUV_420_888 image from a camera has three
            // planes: Y, U and V.
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer.duplicate();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (planes == null) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes;
        }

        @Override
        public void close() {
            planes = null;
        }
    }
}

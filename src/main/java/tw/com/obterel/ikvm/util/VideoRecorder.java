/*
 * Records a BufferedImage into an AVI file by scaling it to a fixed frame size and writing one
 * frame per timer tick. start schedules this task on its own Timer, and stop cancels that timer
 * and closes the stream. writeFrame and close both lock the output stream, so the two calls never
 * overlap. setDataSource can swap in a different image between frames.
 */
package tw.com.obterel.ikvm.util;

import ch.randelshofer.media.avi.AVIOutputStream;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class VideoRecorder extends java.util.TimerTask {
    private static final AVIOutputStream.VideoFormat DEFAULT_FORMAT = AVIOutputStream.VideoFormat.JPG;
    private final java.util.Timer recordTimer;
    private final File file;
    private BufferedImage dataSource;
    private final BufferedImage scaledImage;
    private final int fps;
    private final int videoWidth;
    private final int videoHeight;
    private final AVIOutputStream out;
    private final AffineTransform affineTransform;
    private final RenderingHints hints;
    private final AffineTransformOp affineTransformOp;

    public VideoRecorder(File videoFile, BufferedImage dataSource, int fps, int videoWidth, int videoHeight) throws IOException {
        this.file = videoFile;
        this.dataSource = dataSource;
        // A single buffer of the video size, reused for every frame rather than allocated on each
        // tick.
        scaledImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
        this.fps = fps;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.out = new AVIOutputStream(videoFile, DEFAULT_FORMAT);
        out.setVideoDimension(videoWidth, videoHeight);
        out.setFrameRate(fps);
        this.recordTimer = new java.util.Timer();
        affineTransform = new AffineTransform();
        hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        affineTransformOp = new AffineTransformOp(affineTransform, hints);
    }

    public void start() {
        // The period is in whole milliseconds: fps 15 gives 66 ms, about 15.2 frames per second.
        // An fps of 0 throws ArithmeticException. A TimerTask can be scheduled only once, so a
        // second call to start throws IllegalStateException.
        recordTimer.scheduleAtFixedRate(this, 0, 1000/fps);
    }

    public void stop() {
        recordTimer.cancel();
        try {
            synchronized (out) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDataSource(BufferedImage dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run() {
        try {
            Graphics2D g = scaledImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Stretches the whole source to the video size without keeping its aspect ratio, for
            // example 1024x768 into 640x480.
            g.drawImage(dataSource, 0, 0, videoWidth, videoHeight, null);
            g.dispose();
            synchronized(out) {
                out.writeFrame(scaledImage);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

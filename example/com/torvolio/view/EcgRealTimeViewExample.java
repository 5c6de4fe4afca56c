/*
 * Feeds a file of ECG samples to EcgRealTimeView under Robolectric and saves two PNG snapshots of
 * what the display shows: one after the samples have had time to be swept, one after stopping.
 * Samples are read one per line from the file named by the samples system property. A blank line
 * becomes a null sample. The view is attached to a set-up activity and the main looper is idled,
 * so the shadow display's pre-draw creates the surface before drawing starts. Frames are then read
 * back from ShadowDisplaySurfaceView, which keeps a copy of the last posted frame.
 */
package com.torvolio.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.torvolio.R;
import com.torvolio.stubs.ShadowDisplaySurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// At 480 dpi one sample is one plotted point, so a 60 Hz display sweeps at about 250 samples a second.
@Config(shadows = ShadowDisplaySurfaceView.class, qualifiers = "xxhdpi")
public class EcgRealTimeViewExample {
    @Test
    public void run() throws Exception {
        List<Float> samples = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("samples")))) {
            samples.add(line.isBlank() ? null : Float.valueOf(line.trim()));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EcgRealTimeView view = new EcgRealTimeView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ecg_wave_color, "#C00000").build());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplaySurfaceView display = Shadow.extract(view);

        view.addEcgData(samples);
        view.startDrawWave();
        // Waits one second per 250 samples, the sweep rate given at xxhdpi; for example, 1000
        // samples wait 4000 ms.
        Thread.sleep(samples.size() * 1000L / 250);
        save(display.getShownFrame(), "target/ecg-running.png");
        System.out.println("running: " + view.isRunning());
        view.stopDrawWave();
        Thread.sleep(500);
        save(display.getShownFrame(), "target/ecg-stopped.png");
        System.out.println("stopped, running: " + view.isRunning());
    }

    private static void save(Bitmap frame, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}

/*
 * Checks EcgRealTimeView's drawing by reading pixels from the frames that ShadowDisplaySurfaceView
 * keeps after each post, with Robolectric's native graphics. show attaches a view to a fresh
 * activity and idles the main looper so the shadow's pre-draw creates the surface. start then sets
 * the upside flag, queues 1 mV samples followed by null samples, and starts drawing. Frames come
 * from the drawing thread, so shown polls the last frame until a predicate holds rather than
 * sleeping a fixed time. Tests that start drawing end with stopDrawWave.
 */
package com.torvolio.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;

import com.torvolio.R;
import com.torvolio.stubs.ShadowDisplaySurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class EcgRealTimeViewTest {
    /**
     * Matches the "#FF0000" wave colour that start passes in.
     */
    private static final int WAVE = Color.RED;
    // Columns on the 320 px wide screen at 160 dpi, where a plotted point advances 1.26 px: 200
    // samples, 100 points, span x 0 to 126.
    private static final int IN_FIRST_200_SAMPLES = 60;
    /**
     * At the same 1.26 px per two samples, samples 200 to 400 span x 126 to 252, so this column
     * falls among them and the next one lies past all 400.
     */
    private static final int IN_NEXT_200_SAMPLES = 190;
    private static final int PAST_THE_SAMPLES = 300;

    @Test
    public void gridIsWhitePaperWithEveryFifthLineFromTheCentreBold() {
        EcgRealTimeView view = show(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ecg_wave_bg_thin_color, "#00FF00")
                .addAttribute(R.attr.ecg_wave_bg_bold_color, "#0000FF")
                .addAttribute(R.attr.ecg_wave_thin_width, "2px")
                .addAttribute(R.attr.ecg_wave_bold_width, "4px").build());
        Bitmap frame = display(view).getShownFrame();
        int centre = view.getHeight() / 2;
        // Truncated to whole pixels: at 160 dpi 1 mm is about 6.3 px, so mm is 6 and the lines
        // checked sit at multiples of 6 px.
        int mm = (int) view.mm2pxX(1);
        // Column 3 lies between two vertical lines, row centre + 3 between two horizontal ones.
        assertEquals(Color.WHITE, frame.getPixel(3, centre + 3));
        // Lines a multiple of five from the centre expect the bold colour; columns are shifted
        // right by 5 mm so that line -5 lands on column 0 rather than off screen.
        for (int line : new int[] {-5, 0, 5}) {
            assertEquals(Color.BLUE, frame.getPixel(3, centre + line * mm));
            assertEquals(Color.BLUE, frame.getPixel(line * mm + 5 * mm, centre + 3));
        }
        for (int line : new int[] {-1, 4}) {
            assertEquals(Color.GREEN, frame.getPixel(3, centre + line * mm));
            assertEquals(Color.GREEN, frame.getPixel(line * mm + 5 * mm, centre + 3));
        }
    }

    @Test
    public void traceDrawsMillivoltsTenMillimetresAboveTheCentreAndMissingSamplesOnIt() {
        // Expects the 200 samples of 1 mV one millivolt up, the 200 nulls on the centre line, and
        // the centre line again past x 252, where the buffer has run out.
        EcgRealTimeView view = start(false, 200, 200);
        shown(view, frame -> frame.getPixel(IN_FIRST_200_SAMPLES, row(view, 1)) == WAVE
                && frame.getPixel(IN_NEXT_200_SAMPLES, row(view, 0)) == WAVE
                && frame.getPixel(PAST_THE_SAMPLES, row(view, 0)) == WAVE);
        // The next sweep, on the empty buffer's centre line, repaints the grid over the old trace.
        shown(view, frame -> frame.getPixel(IN_FIRST_200_SAMPLES, row(view, 1)) != WAVE
                && frame.getPixel(IN_FIRST_200_SAMPLES, row(view, 0)) == WAVE);
        view.stopDrawWave();
    }

    @Test
    public void upsideTraceDrawsMillivoltsTenMillimetresBelowTheCentre() {
        EcgRealTimeView view = start(true, 200, 200);
        shown(view, frame -> frame.getPixel(IN_FIRST_200_SAMPLES, row(view, -1)) == WAVE);
        view.stopDrawWave();
    }

    @Test
    public void stopDrawWaveLeavesABlankGrid() {
        EcgRealTimeView view = start(false, 200, 200);
        assertTrue(view.isRunning());
        shown(view, frame -> frame.getPixel(IN_FIRST_200_SAMPLES, row(view, 1)) == WAVE);
        view.stopDrawWave();
        assertFalse(view.isRunning());
        // A fresh view that was never started gives the frame a stopped view must end up showing,
        // compared pixel by pixel.
        Bitmap blankGrid = display(show(null)).getShownFrame();
        shown(view, blankGrid::sameAs);
    }

    @Test
    public void nextSweepGoesOnFromTheLastSampleHeight() {
        // About 508 samples fill the 320 px sweep (320 / 1.26 points of two samples), so 700
        // samples wrap into a second sweep that still begins at 1 mV.
        EcgRealTimeView view = start(false, 700, 0);
        // Early in the next sweep, which has erased the old trace ahead of it but not further on.
        Bitmap frame = shown(view, next -> next.getPixel(1, row(view, 1)) == WAVE
                && next.getPixel(IN_FIRST_200_SAMPLES, row(view, 1)) != WAVE
                && next.getPixel(PAST_THE_SAMPLES, row(view, 1)) == WAVE);
        // Thirty pixels above the centre lies between the centre and the 1 mV row; wave there
        // would mean the new sweep joined from the centre line.
        assertNotEquals(WAVE, frame.getPixel(1, row(view, 0) - 30));
        view.stopDrawWave();
    }

    @Test
    public void samplesAddedWhileTheTraceIsDrawnAreAllKept() throws Exception {
        EcgRealTimeView view = start(false, 0, 0);
        int added = 0;
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; added++) {
            view.addEcgData(Collections.singletonList(1f));
        }
        // ecgData is private, so it is read by reflection; added minus what remains is the number
        // consumed, which must stay under 32 × 40 = 1280 plus a timing margin, or samples were
        // lost.
        Field buffer = EcgRealTimeView.class.getDeclaredField("ecgData");
        buffer.setAccessible(true);
        // Half a second is about 32 frames of 16 ms, each taking at most 40 samples.
        assertTrue(added - ((List<?>) buffer.get(view)).size() < 2000);
        view.stopDrawWave();
    }

    @Test
    public void framePlotsFourPointsAndAHundredthOfTheBacklogUpToTwenty() {
        // Each expected value is 4 plus backlog / 100, capped at 20: 250 gives 6, and 5000 would
        // give 54 but is capped at 20.
        assertEquals(4, EcgRealTimeView.doSomething1(0));
        assertEquals(6, EcgRealTimeView.doSomething1(250));
        assertEquals(20, EcgRealTimeView.doSomething1(5000));
    }

    @Test
    public void repaintCoversFortyPointsOfAtLeastOnePixelAheadOfTheSweep() {
        // At 160 dpi 0.1 mm is 0.63 px, so a point is 2 samples, 1.26 px: 40 points and 6 px end at 56.
        EcgRealTimeView view = show(null);
        assertArrayEquals(new int[] {-6, 0, 56, view.getHeight()}, EcgRealTimeView.doSomething4(view));
        // At 480 dpi it is 1.89 px, so a point is 1 sample: 40 points and 6 px end at 81.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        view = show(null);
        assertArrayEquals(new int[] {-6, 0, 81, view.getHeight()}, EcgRealTimeView.doSomething4(view));
    }

    private static EcgRealTimeView start(boolean upside, int millivoltSamples, int missingSamples) {
        EcgRealTimeView view = show(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ecg_wave_color, "#FF0000").build());
        view.setUpside(upside);
        List<Float> samples = new ArrayList<>(Collections.nCopies(millivoltSamples, 1f));
        // The cast makes nCopies give a List<Float> of nulls.
        samples.addAll(Collections.nCopies(missingSamples, (Float) null));
        view.addEcgData(samples);
        view.startDrawWave();
        return view;
    }

    private static EcgRealTimeView show(AttributeSet attributes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EcgRealTimeView view = new EcgRealTimeView(activity, attributes);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static int row(EcgRealTimeView view, int millivolts) {
        // Subtracting means positive millivolts lie above the centre, as the upside test expects
        // the reverse.
        return view.getHeight() / 2 - millivolts * Math.round(view.mm2pxY(10));
    }

    private static ShadowDisplaySurfaceView display(EcgRealTimeView view) {
        return Shadow.extract(view);
    }

    private static Bitmap shown(EcgRealTimeView view, Predicate<Bitmap> test) {
        // Polls for up to 10 s, yielding between reads, and returns the accepted frame so the
        // caller can check it further.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            Bitmap frame = display(view).getShownFrame();
            if (test.test(frame)) {
                return frame;
            }
            Thread.yield();
        }
        throw new AssertionError("not shown in 10 s");
    }
}

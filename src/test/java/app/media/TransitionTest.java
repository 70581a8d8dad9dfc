/*
 * These tests drive each Transition the same way: set a solid red old capture and a solid blue new
 * capture, optionally reverse, reset, then alternate step and paint onto a 176x208 image. They
 * check that every named transition finishes within a frame cap. For some transitions they also
 * read single pixels to tell which capture reached the screen.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** Every transition, driven as MultimediaPlayer drives it (old capture = oldScreen, new = newScreen). */
class TransitionTest {
    /**
     * OLD is pure red and NEW is pure blue, so one channel of a pixel is enough to show which
     * capture was painted there.
     */
    private static final int OLD = 0xFF0000, NEW = 0x0000FF;

    private static Image solid(int rgb) {
        Image img = Image.createImage(176, 208);
        Graphics g = img.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, 176, 208);
        return img;
    }

    private static Transition begin(String name, boolean back) {
        Transition t = Transition.create(name);
        t.setOldScreen(solid(OLD));
        t.setNewScreen(solid(NEW));
        if (back) {
            // The back flag is applied before reset, so each name is tried once forward and once
            // reversed.
            t.reverse();
        }
        t.reset();
        return t;
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares directly with the 24-bit OLD and NEW values.
        return p[0] & 0xFFFFFF;
    }

    @Test
    void everyTransitionRunsToItsEndForwardAndBack() {
        MicroEmuTestSupport.init();
        String[] names = {"slide-up", "slide-left", "fade", "fade-1", "fade-0", "curtain", "curtain-open-vertical",
            "curtain-close-horizontal", "curtain-left", "zoomInOut", "mosaic-small", "mosaic-big", "roll",
            "roll-left", "zoom", "unknown"};
        // Each name runs twice. Even i runs forward and odd i runs reversed, and i / 2 picks the
        // name; for example, i = 5 gives names[2], "fade", reversed.
        for (int i = 0; i < names.length * 2; i++) {
            Transition t = begin(names[i / 2], i % 2 == 1);
            Image screen = Image.createImage(176, 208);
            // The cap of 300 frames turns a transition that never finishes into a failed assertion
            // instead of an endless loop.
            for (int frame = 0; frame < 300 && !t.isFinished(); frame++) {
                t.step();
                t.paint(screen.getGraphics());
            }
            assertTrue(t.isFinished(), names[i / 2]);
            // Only the mosaic and roll names must leave the new screen in the bottom-right corner
            // pixel (175, 207) after the last frame.
            if (names[i / 2].startsWith("mosaic") || names[i / 2].startsWith("roll")) {
                assertEquals(NEW, pixel(screen, 175, 207), names[i / 2] + " covers the whole screen");
            }
            t.dispose();
        }
    }

    @Test
    void fadeMapsItsOpacityOntoConfiguredAlphaLevels() throws Exception {
        MicroEmuTestSupport.init();
        java.lang.reflect.Field levels = ImageUtils.class.getDeclaredField("alphaLevels");
        levels.setAccessible(true);
        // Replaces the private static alphaLevels by reflection. The finally block puts null back
        // so later tests do not see these levels.
        levels.set(null, new int[] {64, 128, 192});
        try {
            Transition t = begin("fade", false);
            Image screen = Image.createImage(176, 208);
            t.step();
            t.paint(screen.getGraphics());
            int p = pixel(screen, 10, 10);
            // Blue at alpha 192 over red gives about 0xC0 in the blue channel and about 0x3F in
            // the red, hence the bounds 0xB0 and 0x50.
            assertTrue((p & 0xFF) > 0xB0 && (p >> 16) < 0x50, Integer.toHexString(p) + ": new screen at alpha 192 over the old");
            t.dispose();
        } finally {
            levels.set(null, null);
        }
    }

    @Test
    void curtainSlidesTheNewScreenOverTheOld() {
        MicroEmuTestSupport.init();
        Transition t = begin("curtain-left", false);
        Image screen = Image.createImage(176, 208);
        // The screen is painted only after five steps. By then the left side (x = 10) must already
        // show the new screen and the right side (x = 170) must still show the old one.
        for (int frame = 0; frame < 5; frame++) {
            t.step();
        }
        t.paint(screen.getGraphics());
        assertEquals(NEW, pixel(screen, 10, 100));
        assertEquals(OLD, pixel(screen, 170, 100));
    }
}

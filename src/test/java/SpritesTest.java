import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Sprite's drawing from its byte layout and Sprite2's actions and walking. */
public class SpritesTest extends GameHarness {
    private static final int RED = 0xFF0000, WHITE = 0xFFFFFF;

    private static int at(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void frameAndStringAreDrawnFromTheSpriteBytes() {
        boot();
        byte[] bytes = { 0, 2, // two frames
                1, 2, 0, 0, 0, (byte) 255, 0, 0, // one palette: transparent, red
                0, // line height: the tallest frame
                2, 2, 0, 0, 1, 1, 1, 1, 0, // frame 0: 2 x 2, its bottom right pixel transparent
                3, 3, 1, 1, 0, // frame 1: 3 x 3, blank
                0 }; // no animations
        Sprite s = new Sprite(bytes, 1);
        Image img = Image.createImage(20, 20);
        Graphics g = img.getGraphics();
        s.paintFrame(g, 0, 5, 5, 0, 0, 0);
        assertEquals(RED, at(img, 5, 5));
        assertEquals(RED, at(img, 6, 6 - 1));
        assertEquals("colour 0 is transparent", WHITE, at(img, 6, 6));
        s.paintFrame(g, 0, 10, 10, 1, 0, 0); // mirrored about its origin
        assertEquals(WHITE, at(img, 8, 11));
        assertEquals(RED, at(img, 9, 11));
        byte[] map = Sprite.charMap;
        try {
            Sprite.charMap = new byte[128];
            Sprite.charMap['b'] = 1;
            assertEquals(7, s.stringWidth("aba|a"));
            s.drawString(g, "aba", 0, 15, Graphics.TOP | Graphics.LEFT);
            assertEquals(RED, at(img, 0, 15));
            assertEquals("b is blank", WHITE, at(img, 3, 15));
            assertEquals(RED, at(img, 5, 15));
        } finally {
            Sprite.charMap = map;
        }
    }

    @Test
    public void actorTakesActionsAndWalksToItsTarget() {
        Sprite2 a = new Sprite2(new int[] { 69, 0, 10, 10, 0, 0, 3 }, 0); // facing down, standing
        a.setAction(1);
        assertEquals(1 * 4 + 3, a.anim);
        int speed = Math.max(1, Sprite2.secondarySpeed);
        a.moveTo(160 + 2 * speed, 160);
        a.update();
        assertEquals(160 + speed, a.posX);
        assertEquals("turns right", 2, a.direction);
        assertEquals(1 * 4 + 2, a.anim);
        a.update();
        assertNull("arrived", a.target);
        assertEquals("stands again", 0 * 4 + 2, a.anim);
        Sprite2 b = new Sprite2(new int[] { 69, 0, 0, 0, 0, 0, 3 }, 1);
        b.moveTo(-100, 0);
        b.update();
        assertNull("a blocked step ends the walk", b.target);
        assertEquals(0, b.posX);
    }
}

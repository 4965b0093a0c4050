/*
 * Checks rules that need no device: the LZMA decoder against a stream made by the XZ library, and
 * a font built in memory for text width, wrapping and line counting. It also checks the actors'
 * rectangle tests and the energy check for specials. Several results are not returned but left in
 * static fields of GameCanvas, which the tests read after the call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

// Rules the jobs rest on that need no phone: the LZMA decoder, text layout and the actors' tests.
public class RulesTest {

    @Test
    public void theDecoderReadsAStandardStreamWithLongRepeatedMatches() throws Exception {
        // The first 3000 bytes are random and barely compress. The last 4500 cycle through 'abc'
        // by index, and 3000 modulo 3 is 0, so they start at 'a' and give the decoder long
        // repeated matches.
        byte[] data = new byte[3000 + 4500];
        new Random(1).nextBytes(data);
        for (int i = 3000; i < data.length; i++) {
            data[i] = (byte) "abc".charAt(i % 3);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Passing the known size makes a standard .lzma stream with the size in its header, the
        // form handed to decompressLzma.
        LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.finish();
        // The decoded bytes land in GameCanvas.lzmaOutput rather than being returned.
        GameCanvas.decompressLzma(packed.toByteArray());
        assertArrayEquals(data, GameCanvas.lzmaOutput);
    }

    // A font of 64 glyphs, each 6 pixels wide and 8 high.
    static Sprite font() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(1);
        b.write(new byte[] {2, 0, 0, 0, 0, 0, -1, -1, -1, -1, 64, 0}, 0, 12);
        for (int i = 0; i < 64; i++) {
            // Each glyph is an 8-byte header and 48 zero bytes, six times eight, so every glyph is
            // blank and only the widths matter.
            b.write(new byte[] {6, 0, 8, 0, 0, 0, 0, 0}, 0, 8);
            b.write(new byte[48], 0, 48);
        }
        b.write(0);
        b.write(0);
        Sprite s = new Sprite();
        s.load(b.toByteArray(), 0);
        return s;
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaksAndTheDialogCountsItsLines() {
        Sprite f = font();
        // Twelve characters measure 66, which is eleven glyphs of 6 pixels, so the '}' adds no
        // width.
        assertEquals(66, f.stringWidth("HELLO }WORLD"));
        // 'AAAA BBBB' is 54 pixels and fits in 60. Adding ' CCCC' makes 84, so the break falls at
        // the space, and the newline forces the last break.
        String[] lines = f.wrap("AAAA BBBB CCCC\nDD", 60);
        assertArrayEquals(new String[] {"AAAA BBBB", "CCCC", "DD"}, lines);
        // A 72-pixel word with no space is kept whole on one line rather than split to fit 30.
        assertArrayEquals(new String[] {"ABCDEFGHIJKL"}, f.wrap("ABCDEFGHIJKL", 30));
        // countLines also stores its count in GameCanvas.unreadLines, and the leading '}' does not
        // change the count of 3.
        assertEquals(3, f.countLines("}AAAA BBBB CCCC\nDD", 60));
        assertEquals(3, GameCanvas.unreadLines);
    }

    @Test
    public void rectanglesContainEitherWayAndTouchingEdgesDoNotIntersect() {
        int[] room = {0, 0, 100, 100};
        int[] inside = {10, 10, 20, 20};
        // Containment holds in either argument order, and a null second rectangle gives false.
        assertTrue(Actor.contains(room, inside));
        assertTrue(Actor.contains(inside, room));
        assertFalse(Actor.contains(room, new int[] {90, 90, 110, 110}));
        assertFalse(Actor.contains(room, null));
        // A rectangle that only meets the room's edge at 100 does not intersect it, while one
        // reaching back to 99 does.
        assertTrue(Actor.intersects(room, new int[] {99, 99, 120, 120}));
        assertFalse(Actor.intersects(room, new int[] {100, 0, 120, 100}));
    }

    @Test
    public void aSpecialIsPaidOnlyWhenTheEnergyBarHoldsItsCost() {
        // The bar is a static field, so it is set first. A cost of 31 above the bar fails and
        // leaves it at 30, while a cost of 20 within it is subtracted, leaving 10.
        GameCanvas.barFill2 = 30;
        assertFalse(Actor.trySpend(31));
        assertEquals(30, GameCanvas.barFill2);
        assertTrue(Actor.trySpend(20));
        assertEquals(10, GameCanvas.barFill2);
    }
}

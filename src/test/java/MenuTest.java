/*
 * Drives the suite in the emulator through Phone, presses keys, waits for screen numbers and reads
 * GameCanvas statics by reflection to check each menu flow. Each test opens its own Phone in
 * try-with-resources so that close ends the MIDlet before the next test starts. Most tests begin
 * with toMenu, which answers the sound prompt with RSK, so sound is off on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Start-up, the sound prompt, the title, the main menu, help, about, sound and leaving the app.
public class MenuTest {

    /**
     * Passes 0 as the first argument and the label id as the second, and returns the game's text
     * for that label.
     */
    static String label(Phone p, int id) throws Exception {
        return (String) p.call("GameCanvas", "getLabel", 0, id);
    }

    // Moves the main menu's carousel to the item of this action code.
    static void select(Phone p, int code) throws Exception {
        // Reads the action code at the current menu and index of actionTable each round. It
        // presses RIGHT at most 9 times, so a code that is not in the carousel ends the loop and
        // the assertion below fails instead of the test spinning forever.
        for (int i = 0; i < 9 && ((byte[][]) p.get("GameCanvas", "actionTable"))[p.game("actionMenu")][p.game("actionIndex")] != code; i++) {
            p.press(Phone.RIGHT);
        }
        assertEquals(code, ((byte[][]) p.get("GameCanvas", "actionTable"))[p.game("actionMenu")][p.game("actionIndex")]);
    }

    @Test
    public void startUpShowsTheLogoAndLoadsEverythingBeforeTheSoundPrompt() throws Exception {
        try (Phone p = new Phone()) {
            // until gives up after 100 frames. The banner image must already be loaded while
            // screen 1 is showing.
            p.until("the logo", 100, () -> p.screenNumber() == 1 && p.get("GameCanvas", "bannerImage") != null);
            p.waitScreen(23);
            assertNotNull(p.get("GameCanvas", "font"));
            assertNotNull(((Object[]) p.get("GameCanvas", "sprites"))[33]);
            assertEquals("ENABLE SOUND?", label(p, 22));
            assertEquals(256, ((int[]) p.get("GameCanvas", "sineTable"))[64]);
            assertEquals(96, ((int[][]) p.get("GameCanvas", "stateAnimations")).length);
            assertNotNull(((byte[][]) p.get("GameCanvas", "soundData"))[0]);
        }
    }

    @Test
    public void anEmptyArchiveEntryReadsAsNullAndAnEarlierEntryIsReadAfterALaterOne() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            // Reads entry 5 before entry 1, so the archive must be able to go back to an earlier
            // entry. Entry 0 is expected to be empty and so to read as null.
            p.call("GameCanvas", "openArchive", "/21");
            assertEquals(null, p.call("GameCanvas", "readEntry", 0));
            byte[] five = (byte[]) p.call("GameCanvas", "readEntry", 5);
            byte[] one = (byte[]) p.call("GameCanvas", "readEntry", 1);
            assertEquals(1, one[0]);
            assertEquals(2, five[1]);
            p.call("GameCanvas", "closeArchive");
        }
    }

    @Test
    public void theSoundPromptTurnsSoundOnOrOffAndLeadsToTheTitle() throws Exception {
        try (Phone p = new Phone()) {
            p.waitScreen(23);
            // LSK turns sound on and sets currentSound to 0. In the second Phone below, RSK leaves
            // sound off.
            p.softKey(Phone.LSK);
            p.waitScreen(18);
            assertEquals(1, p.game("soundEnabled"));
            assertEquals(0, p.game("currentSound"));
        }
        try (Phone p = new Phone()) {
            p.waitScreen(23);
            p.softKey(Phone.RSK);
            p.waitScreen(18);
            assertEquals(0, p.game("soundEnabled"));
        }
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() throws Exception {
        try (Phone p = new Phone()) {
            p.waitScreen(23);
            p.softKey(Phone.RSK);
            p.waitScreen(18);
            // The screen is still 18 after 5 frames, so the title waits for a key and does not
            // move on by itself. The key '7' then opens screen 2.
            p.frames(5);
            assertEquals(18, p.screenNumber());
            p.press('7');
            p.waitScreen(2);
        }
    }

    @Test
    public void theMainMenuCyclesItsItemsAndExitEndsTheMidletAfterYes() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            assertEquals(0, p.game("actionMenu"));
            assertEquals(0, p.game("actionIndex"));
            // The hidden items 4 and 5 are stepped over both ways.
            p.press(Phone.RIGHT);
            // From index 0, RIGHT lands on 3. LEFT from 0 wraps to 6, the item that opens the exit
            // box. The MIDlet stays alive until LSK answers that box.
            assertEquals(3, p.game("actionIndex"));
            p.press(Phone.LEFT);
            assertEquals(0, p.game("actionIndex"));
            p.press(Phone.LEFT);
            assertEquals(6, p.game("actionIndex"));
            p.press(Phone.FIRE);
            p.frames(5);
            assertEquals(1, p.game("menuDialogOpen"));
            assertFalse(p.destroyed());
            p.softKey(Phone.LSK);
            p.until("destroyed", 100, p::destroyed);
        }
    }

    @Test
    public void helpPagesThroughFourPagesAndBackReturns() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            select(p, 7);
            // Here '5' acts on the selected item, like FIRE does. On screen 5, RIGHT and LSK both
            // move to the next page, and the pages wrap both ways, 3 to 0 and 0 to 3.
            p.press('5');
            p.frames(5);
            p.waitScreen(5);
            p.press(Phone.RIGHT);
            assertEquals(1, p.game("actionIndex"));
            p.softKey(Phone.LSK);
            assertEquals(2, p.game("actionIndex"));
            p.press(Phone.RIGHT);
            p.press(Phone.RIGHT);
            assertEquals(0, p.game("actionIndex"));
            p.press(Phone.LEFT);
            assertEquals(3, p.game("actionIndex"));
            p.softKey(Phone.RSK);
            p.waitScreen(2);
        }
    }

    @Test
    public void aboutScrollsTheTextWithTheSuiteVersionAndBackReturns() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            select(p, 8);
            p.press(Phone.FIRE);
            p.waitScreen(6);
            String about = label(p, 28);
            // Label 28 must contain the version text and no longer the X.X.X placeholder. A
            // falling headerScrollY over 10 frames shows the text scrolling up.
            assertTrue(about, about.contains("1.0.0") && !about.contains("X.X.X"));
            int y = p.game("headerScrollY");
            p.frames(10);
            assertTrue(p.game("headerScrollY") < y);
            p.softKey(Phone.RSK);
            p.waitScreen(2);
        }
    }

    @Test
    public void theSoundItemTogglesSound() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            select(p, 6);
            // Starts at 0 because toMenu turned sound off. Each FIRE flips it, and label 23 reads
            // ON while sound is on.
            assertEquals(0, p.game("soundEnabled"));
            p.press(Phone.FIRE);
            p.frames(5);
            assertEquals(1, p.game("soundEnabled"));
            assertEquals("ON", label(p, 23));
            p.press(Phone.FIRE);
            p.frames(5);
            assertEquals(0, p.game("soundEnabled"));
            assertEquals(2, p.screenNumber());
        }
    }

    @Test
    public void leavingAndReturningPausesAndResumesOnTheSameScreen() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            p.canvas("hideNotify");
            // hideNotify sets renderPaused. animFrame must stay the same over a 300 ms sleep, and
            // after showNotify it must advance again on screen 2.
            assertEquals(1, p.game("renderPaused"));
            int frame = p.game("animFrame");
            Thread.sleep(300);
            assertEquals(frame, p.game("animFrame"));
            p.canvas("showNotify");
            p.frames(3);
            assertEquals(0, p.game("renderPaused"));
            assertEquals(2, p.screenNumber());
            assertTrue(p.game("animFrame") > 0);
        }
    }
}

/*
 * Checks everything around play: the menu, saving and loading, the stage map, the pause menu, the
 * shop, stage clear, game over, the ending and the debug keys. The save is checked by byte offsets
 * in the buffer that saved fills after a sync. Tests that need a save from an earlier run close
 * the first Phone and start a new one on the same record stores, so the new phone boots from what
 * the first one wrote. The helpers chain the screens in order: clear screen 15, shop 31, map 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Around play: new game, continue, saving, the stage map, pause, shop, stage clear, game over,
// the ending and the debug keys.
public class ProgressTest {

    // Reads the saved record back into the save buffer.
    static byte[] saved(Phone p) throws Exception {
        // The false argument is the direction in which the sync reads the stored record into
        // saveData instead of writing it.
        p.call("GameCanvas", "syncSaveData", false);
        return (byte[]) p.get("GameCanvas", "saveData");
    }

    static int savedShort(Phone p, int offset) throws Exception {
        byte[] b = saved(p);
        // Joins two bytes low byte first into a signed 16-bit value: bytes 0x2C, 0x01 give 300,
        // and 0xFF, 0xFF give -1 through the short cast.
        return (short) (b[offset] & 0xff | b[offset + 1] << 8);
    }

    // Clears stage 0 and leaves its shop: the stage map with stage 1 next.
    static void clearStageZero(Phone p) throws Exception {
        p.toStage(0);
        p.walkTo(745);
        p.waitScreen(15);
        // The left soft key is acted on only once the banner reaches bounce state 3.
        p.until("the banner", 100, () -> p.game("bounceState") == 3);
        p.softKey(Phone.LSK);
        p.waitScreen(31);
        p.softKey(Phone.RSK);
        p.waitScreen(19);
    }

    @Test
    public void aNewGameOverASaveAsksFirstThenResetsTheSaveAndShowsThePrologue() throws Exception {
        // Not in try-with-resources, because its record stores are read after it is closed.
        Phone first = new Phone().toStage(0);
        first.walkTo(410);
        // The checkpoint at x 410 writes 1 at offset 16; the new game must later reset it.
        assertEquals(1, savedShort(first, 16));
        first.close();
        try (Phone p = new Phone(first.recordStores()).toMenu()) {
            // A save exists, so the menu is type 2 with index 1 selected; LEFT then FIRE picks the
            // new game, which opens a confirm dialog first.
            assertEquals(2, p.game("actionMenu"));
            assertEquals(1, p.game("actionIndex"));
            p.press(Phone.LEFT);
            p.press(Phone.FIRE);
            p.frames(5);
            assertEquals(1, p.game("menuDialogOpen"));
            p.softKey(Phone.LSK);
            p.waitScreen(20);
            p.until("the prologue page", 100, () -> p.game("pageWipeState") == 0);
            assertEquals(0, savedShort(p, 16));
            // Offset 16 cleared and 60 at offset 64, the same 60 a fresh life bar starts with.
            assertEquals(60, savedShort(p, 64));
            int y = p.game("headerScrollY");
            p.frames(5);
            // The prologue header scrolls upward as frames pass.
            assertTrue(p.game("headerScrollY") < y);
            p.softKey(Phone.RSK);
            p.waitScreen(2);
            assertEquals(0, p.game("actionMenu"));
        }
    }

    @Test
    public void continueResumesTheSavedStageWithItsCoins() throws Exception {
        Phone first = new Phone();
        clearStageZero(first);
        int coins = first.game("coinPool");
        // Stage 0's two coins are worth at least 200.
        assertTrue(coins >= 200);
        assertEquals(1, first.game("unlockedStages"));
        first.close();
        try (Phone p = new Phone(first.recordStores()).toMenu()) {
            assertEquals(2, p.game("actionMenu"));
            p.press(Phone.FIRE);
            p.waitScreen(9);
            p.play();
            assertEquals(1, p.game("stage"));
            assertEquals(coins, p.game("coinPool"));
            // Moving on in stage 1 and leaving by the pause menu's exit saves where the player is.
            p.walkTo(330);
            p.pauseMenu(5);
            // Exit from the pause menu ends the app, so the wait ends when the phone reports it
            // destroyed.
            p.until("destroyed", 100, p::destroyed);
        }
        // Same record stores again; the position saved on exit must be what this boot restores.
        try (Phone p = new Phone(first.recordStores()).toMenu()) {
            p.press(Phone.FIRE);
            p.waitScreen(9);
            p.play();
            assertEquals(1, p.game("stage"));
            // A 10 pixel margin allows for where the player stopped near 330.
            assertTrue(Math.abs(p.game("player.posX") - 330) < 10);
        }
    }

    @Test
    public void aCheckpointSavesTheStagePositionAndProgress() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(410);
            byte[] b = saved(p);
            assertEquals(0, b[14]);
            assertEquals(1, b[16]);
            // The x position is signed, low byte first; coins at 76 are read unsigned and checked
            // against the live pool.
            int x = (short) (b[18] & 0xff | b[19] << 8);
            assertTrue(String.valueOf(x), x > 380 && x < 420);
            assertEquals(p.game("coinPool"), b[76] & 0xff | (b[77] & 0xff) << 8);
            assertEquals(1, b[786]);
        }
    }

    @Test
    public void theSaveWriterPutsBackWhatTheReadersTakeOut() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // Every field is set, written, clobbered and read back, so any value the writer drops
            // or the readers skip fails its comparison.
            p.set("GameCanvas", "coinPool", 1234);
            p.set("GameCanvas", "barMax1", 70);
            p.set("Actor", "dashUnlocked", true);
            ((int[]) p.get("Actor", "speedLevel"))[1] = 2;
            ((short[]) p.get("GameCanvas", "killedIds"))[0] = 7;
            p.set("GameCanvas", "killedCount", 1);
            p.call("GameCanvas", "writeSaveState");
            p.set("GameCanvas", "coinPool", 0);
            p.set("GameCanvas", "barMax1", 60);
            p.set("Actor", "dashUnlocked", false);
            ((int[]) p.get("Actor", "speedLevel"))[1] = 0;
            p.set("GameCanvas", "killedCount", 0);
            p.call("GameCanvas", "readSaveState");
            // Kill records are restored by a separate call after readSaveState.
            p.call("GameCanvas", "loadKillRecords");
            assertEquals(1234, p.game("coinPool"));
            assertEquals(70, p.game("barMax1"));
            assertEquals(1, p.actor("dashUnlocked"));
            assertEquals(2, ((int[]) p.get("Actor", "speedLevel"))[1]);
            assertEquals(1, p.game("killedCount"));
            assertEquals(7, ((short[]) p.get("GameCanvas", "killedIds"))[0]);
        }
    }

    @Test
    public void theStageMapWalksBetweenUnlockedStagesAcrossPagesAndATapConfirms() throws Exception {
        try (Phone p = new Phone().toMap()) {
            // With only stage 0 unlocked, RIGHT does not move the cursor.
            p.press(Phone.RIGHT);
            assertEquals(0, p.game("cursorIndex"));
            p.set("GameCanvas", "unlockedStages", 3);
            for (int i = 1; i <= 2; i++) {
                p.press(Phone.RIGHT);
                // Each step waits for the page wipe and the path walk to end before the next key.
                p.until("the walk", 100, () -> p.game("pageWipeState") == 0 && p.game("pathPhase") == 2);
                assertEquals(i, p.game("cursorIndex"));
            }
            // Cursor 2 is on page 12; stepping back to cursor 1 shows page 11.
            assertEquals(12, p.game("pageIndex"));
            p.press(Phone.LEFT);
            p.until("the walk back", 100, () -> p.game("pageWipeState") == 0 && p.game("pathPhase") == 2);
            assertEquals(1, p.game("cursorIndex"));
            assertEquals(11, p.game("pageIndex"));
            // The first tap moves the cursor to stage 0, the second starts it on the loading
            // screen.
            p.tap(40, 210);
            assertEquals(0, p.game("cursorIndex"));
            p.tap(40, 210);
            p.frames(6);
            p.waitScreen(9);
            assertEquals(0, p.game("stage"));
        }
    }

    @Test
    public void thePauseMenuResumesRestartsTogglesSoundShowsHelpAndQuitsToTheMenu() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(150);
            // Index 0 resumes, index 1 restarts after a confirm, index 2 changes sound.
            p.pauseMenu(0);
            p.waitScreen(8);
            // Restart, confirmed: the player is back at the stage's start.
            p.pauseMenu(1);
            p.waitScreen(8);
            assertEquals(60, p.game("player.posX"));
            p.pauseMenu(2);
            assertEquals(1, p.game("soundEnabled"));
            // From the next pause item, FIRE opens screen 5 and the right soft key leaves to
            // screen 14.
            p.press(Phone.DOWN);
            p.softKey(Phone.FIRE);
            p.waitScreen(5);
            p.softKey(Phone.RSK);
            p.waitScreen(14);
            // Four steps down reach quit; the left soft key confirms it and returns to menu screen
            // 2 with no player.
            for (int i = 0; i < 4; i++) {
                p.press(Phone.DOWN);
            }
            p.softKey(Phone.FIRE);
            p.softKey(Phone.LSK);
            p.waitScreen(2);
            assertNull(p.get("GameCanvas", "player"));
        }
    }

    @Test
    public void theShopPoursHeldCoinsIntoAnUpgradeAndLeavingAppliesTheCharacter() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(170);
            p.set("GameCanvas", "coinPool", 1000);
            p.set("Actor", "secondCharacterUnlocked", true);
            // The right soft key opens the shop on screen 31 during play.
            p.softKey(Phone.RSK);
            p.waitScreen(31);
            p.press(Phone.RIGHT);
            assertEquals(1, p.game("upgradeCharacter"));
            p.press(Phone.DOWN);
            p.press(Phone.DOWN);
            assertEquals(2, p.game("upgradeCursor"));
            // Holding '5' pours coins into upgrade 2 until the result dialog opens; 1000 coins
            // drop to 500 and the second character's speed level rises to 1.
            p.keyDown('5');
            p.until("bought", 400, () -> p.game("upgradeDialogOpen") == 1);
            p.keyUp('5');
            assertEquals(2, p.game("resultMessage"));
            assertEquals(1, ((int[]) p.get("Actor", "speedLevel"))[1]);
            assertEquals(500, p.game("coinPool"));
            p.press(Phone.FIRE);
            assertEquals(0, p.game("upgradeDialogOpen"));
            p.softKey(Phone.RSK);
            // Leaving the shop makes the chosen character active and gives the player its speed.
            p.waitScreen(8);
            assertEquals(1, p.actor("activeCharacter"));
            assertEquals(1, p.actor("selectedItem"));
            assertEquals(1, p.game("player.speed"));
        }
    }

    @Test
    public void clearingAStageUnlocksTheNextSavesAndOpensTheMap() throws Exception {
        try (Phone p = new Phone()) {
            clearStageZero(p);
            assertEquals(1, p.game("unlockedStages"));
            assertEquals(1, p.game("cursorIndex"));
            byte[] b = saved(p);
            // Offsets 15 and 24 both hold 1 after the first clear.
            assertEquals(1, b[15]);
            assertEquals(1, b[24]);
            // The next stage starts with all its coins, whatever stage 0 left taken.
            p.until("the map page", 100, () -> p.game("pageWipeState") == 0 && p.game("pathPhase") == 2);
            p.softKey(Phone.FIRE);
            p.waitScreen(9);
            p.play();
            assertEquals(4, p.count(PlayTest.COIN));
        }
    }

    @Test
    public void gameOverYesPlaysTheStageAgainAndNoSavesAndOpensTheMap() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // Zero life brings screen 12: the left soft key replays with full life from x 60, the
            // right one returns to the map at stage 0.
            p.set("GameCanvas", "barFill1", 0);
            p.waitScreen(12);
            p.softKey(Phone.LSK);
            p.waitScreen(8);
            assertEquals(60, p.game("barFill1"));
            assertEquals(60, p.game("player.posX"));
            p.set("GameCanvas", "barFill1", 0);
            p.waitScreen(12);
            p.softKey(Phone.RSK);
            p.waitScreen(19);
            assertEquals(0, p.game("cursorIndex"));
        }
    }

    @Test
    public void theLastStageFadesToTheEndingStageWhoseEndShowsTheCredits() throws Exception {
        try (Phone p = new Phone().toStage(10)) {
            p.set("Actor", "infiniteHealth", true);
            p.walkTo(745);
            // Effect 18 is the white fade into stage 16, the ending stage.
            p.until("the white fade", 300, () -> p.game("effectType") == 18);
            p.waitScreen(9);
            assertEquals(16, p.game("stage"));
            p.play();
            assertEquals(60, p.game("player.posX"));
            p.set("Actor", "infiniteHealth", true);
            p.walkTo(745);
            p.until("the ending text", 300, () -> p.game("effectType") == 17);
            p.waitScreen(6);
            // The credits screen 6 records play, screen 8, as the screen it came from.
            assertEquals(8, p.game("previousScreen"));
            // Stage 16's checkpoint left the saved stage at the one cleared before it.
            assertEquals(10, saved(p)[14]);
            p.softKey(Phone.RSK);
            p.waitScreen(2);
        }
    }

    @Test
    public void oneZeroZeroFiveOnTheMenuTurnsOnTheDebugKeys() throws Exception {
        try (Phone p = new Phone().toMenu()) {
            // The keys 1, 0, 0, 5 pressed in order on the menu turn debug mode on.
            for (int k : new int[] {'1', '0', '0', '5'}) {
                p.press(k);
            }
            assertEquals(1, p.game("debugEnabled"));
            // '0' moves the debug stage to 1 and '*' starts it.
            p.press('0');
            assertEquals(1, p.game("stage"));
            p.press('*');
            p.waitScreen(9);
            p.play();
            assertEquals(1, p.game("stage"));
            assertEquals(60, p.game("player.posX"));
            // Without a save the warp starts from a new game's bars.
            assertEquals(60, p.game("barFill1"));
            // In play '*' turns on god mode and sets coins to 50000; '#' turns on no-clip.
            p.press('*');
            assertEquals(1, p.actor("godMode"));
            assertEquals(50000, p.game("coinPool"));
            p.press('#');
            assertEquals(1, p.actor("noClip"));
        }
    }
}

/*
 * Drives the game through a Phone harness, one stage per test, and checks play by reading and
 * setting game fields by name. Each test opens its Phone in try-with-resources so the phone is
 * closed even when an assertion fails. Most steps wait on a screen number or a field value with a
 * frame limit rather than a fixed delay, so a change in timing shows up as a timeout instead of a
 * wrong value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Play: loading a stage, moving, enemies, items, the goal, losing, the twin boss and specials.
public class PlayTest {
    /**
     * Type numbers given to count; ProgressTest reuses COIN to count a new stage's coins.
     */
    static final int WALKER = 10, COIN = 35, PIECE = 48;

    @Test
    public void loadingRunsTheBarToItsEndAndAKeyStartsPlay() throws Exception {
        try (Phone p = new Phone().toMap()) {
            p.softKey(Phone.FIRE);
            // Screen 9 is the loading screen.
            p.waitScreen(9);
            // After 40 frames the bar must still be running, so loading takes time and does not
            // end at once.
            p.frames(40);
            assertEquals(0, p.game("loadingDone"));
            p.until("loaded", 100, () -> p.game("loadingDone") == 1);
            assertTrue(p.game("animFrame") >= 79);
            assertEquals(9, p.screenNumber());
            // '5' leaves loading for play on screen 8, where the player starts at x 60.
            p.press('5');
            p.waitScreen(8);
            assertEquals(60, p.game("player.posX"));
            assertNotNull(p.get("GameCanvas", "goalActor"));
        }
    }

    @Test
    public void thePlayerWalksJumpsAndAttacksWhileTheCameraFollowsAndWallsHold() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.hold(Phone.RIGHT, 25);
            int x = p.game("player.posX");
            assertTrue(x > 100);
            assertTrue(p.game("cameraX") > 0);
            // '6' walks right like the RIGHT key.
            p.hold('6', 30);
            // The step at x 200 stops the player's right side there.
            assertEquals(192, p.game("player.posX"));
            p.press(Phone.UP);
            assertTrue(p.game("player.posY") < 280);
            // The jump from ground y 280 must come back down to 280 within 40 frames.
            p.until("landed", 40, () -> p.game("player.onGround") == 1);
            assertEquals(280, p.game("player.posY"));
            p.press('5');
            assertEquals(16, p.game("player.state"));
        }
    }

    @Test
    public void enemiesHurtOnContactDieToAttacksAndARecordedKillStaysDead() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(300);
            int life = p.game("barFill1");
            // Hint popups can appear during the fight, so each frame clears one before checking
            // whether life has dropped.
            p.until("hurt by the enemy", 200, () -> {
                p.handlePopup();
                return p.game("barFill1") < life;
            });
            // Contact hurts the player without killing either of the two walkers.
            assertEquals(2, p.count(WALKER));
            p.until("the enemy killed", 300, () -> {
                // Attacks only when no popup was cleared that frame, so '5' is not spent on
                // closing a popup.
                if (!p.handlePopup()) {
                    p.press('5');
                }
                return p.count(WALKER) == 1;
            });
            assertEquals(1, p.game("killedCount"));
            // The checkpoint saves the kill; the stage started again keeps that enemy dead.
            p.walkTo(400);
            // The pause menu opens only once the checkpoint's hint effect has ended.
            p.until("the checkpoint's hint ended", 100, () -> p.game("effectActive") == 0);
            p.pauseMenu(1);
            p.waitScreen(8);
            assertEquals(1, p.count(WALKER));
            // A full list of 30 kills is read to its end and no further.
            byte[] save = (byte[]) p.get("GameCanvas", "saveData");
            // With 30 set as the count, the loop fills entries 1 to 29 at even offsets from 114 to
            // 170 with ids 101 to 129. Entry 0 keeps the real kill, so only that walker must stay
            // dead.
            save[90] = 30;
            for (int k = 1; k < 30; k++) {
                save[112 + 2 * k] = (byte) (100 + k);
            }
            p.pauseMenu(1);
            p.waitScreen(8);
            assertEquals(1, p.count(WALKER));
        }
    }

    @Test
    public void coinsAddToThePoolAndABarPieceOpensItsScreen() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(170);
            // Walking to x 170 picks up coins worth 200 in all and leaves 2 coins on the stage.
            assertEquals(200, p.game("coinPool"));
            assertEquals(2, p.count(COIN));
            p.walkTo(440);
            // The piece lies past x 440; walking right until screen 32 opens also takes it, so the
            // bar grows by one step and no piece is left.
            p.walkRightUntil("the piece screen", 200, () -> p.screenNumber() == 32);
            assertEquals(1, p.game("barStep1"));
            assertEquals(0, p.count(PIECE));
            // After 12 frames on the piece screen, '5' returns to play.
            p.frames(12);
            p.press('5');
            p.waitScreen(8);
        }
    }

    @Test
    public void reachingTheGoalClearsTheStage() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(745);
            // Screen 15 is the stage clear screen.
            p.until("stage clear", 200, () -> p.screenNumber() == 15);
        }
    }

    @Test
    public void losingAllLifeEndsOnTheGameOverScreen() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // Life at 5 instead of a full bar lets a few hits from the walker reach zero.
            p.set("GameCanvas", "barFill1", 5);
            p.walkTo(300);
            p.until("game over", 300, () -> {
                p.handlePopup();
                return p.screenNumber() == 12;
            });
            assertEquals(0, p.game("barFill1"));
        }
    }

    @Test
    public void stageFoursTwinBossShowsItsBarAndBeatingItClearsTheStage() throws Exception {
        try (Phone p = new Phone().toStage(4)) {
            assertEquals(60, p.actor("bossMaxHealth"));
            assertNotNull(p.get("Actor", "boss"));
            // Endless life keeps the player standing through the long fight.
            p.set("Actor", "infiniteHealth", true);
            p.walkTo(520);
            p.until("both twins beaten", 600, () -> {
                p.press('5');
                // Ends on either twin outcome: the screen leaves play or the boss field is
                // cleared.
                return p.screenNumber() != 8 || p.get("Actor", "boss") == null;
            });
            p.until("stage clear", 200, () -> p.screenNumber() == 15);
        }
    }

    // Stage 6 (the map's stage 7) scrolls by itself, faster with right held, and stops while a
    // scroller holds the player back.
    @Test
    public void theAutoScrollRunsFasterWithRightAndStopsWhileAScrollerHoldsThePlayer() throws Exception {
        try (Phone p = new Phone().toStage(6)) {
            assertEquals(1, p.actor("autoScroll"));
            // Ten frames without input set the slow rate that the run with right held must beat.
            int start = p.actor("autoScrollOffset");
            p.frames(10);
            int slow = p.actor("autoScrollOffset") - start;
            assertTrue(slow > 0);
            // Right stays held through the wait for the scroller so the offset can be compared
            // while blocked.
            p.keyDown(Phone.RIGHT);
            start = p.actor("autoScrollOffset");
            p.frames(10);
            assertTrue(p.actor("autoScrollOffset") - start > slow);
            p.until("held back", 200, () -> p.actor("scrollBlock") == 1);
            int x = p.game("player.posX");
            start = p.actor("autoScrollOffset");
            p.frames(10);
            p.keyUp(Phone.RIGHT);
            assertEquals(start, p.actor("autoScrollOffset"));
            // A margin of 3 pixels allows for the player's own small movement while held back.
            assertTrue(p.game("player.posX") <= x + 3);
        }
    }

    @Test
    public void theSpecialAfterItsUnlockIsPaidFromTheEnergyBar() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // Before the unlock, '0' leaves the player in state 0.
            p.hold('0', 3);
            assertEquals(0, p.game("player.state"));
            p.walkTo(280);
            p.walkRightUntil("unlocked", 100, () -> p.actor("jumpUnlocked") == 1);
            // Waits until no popup is left and the unlock's effect has ended, so the next key
            // press reaches the player.
            p.until("the unlock shown", 100, () -> !p.handlePopup() && p.game("effectActive") == 0);
            int energy = p.game("barFill2");
            p.hold('0', 4);
            assertEquals(25, p.game("player.state"));
            p.until("summons", 20, () -> p.get("Actor", "summons") != null);
            // The special costs 20 from the energy bar.
            assertEquals(energy - 20, p.game("barFill2"));
        }
    }
}

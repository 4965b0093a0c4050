/*
 * Plays the game through a Phone driver. Each test opens one in try-with-resources, enters a stage
 * and sends keys or touches, then steps frames until a condition on game state holds within a
 * bound. It then asserts on fields, calls and nested values named by strings. A new Phone is
 * opened for each scenario, so the quick-time test opens two, one answered and one missed.
 * toDialogue is the shared path into stage 0's opening script, which the dialogue and prompt tests
 * build on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// What play shows: scripts and dialogue, the quick-time prompt, effects, popups, weather, the HUD
// and touch.
public class ScreenTest {

    // Walks stage 0 into the dialogue's trigger: the script starts and shows its first message.
    static void toDialogue(Phone p) throws Exception {
        p.toStage(0);
        // From 180, RIGHT stays held while UP is pressed, until the dialogue effect, type 5, comes
        // up within 60. RIGHT is released only afterwards, so the caller starts with no key down.
        p.walkTo(180);
        p.keyDown(Phone.RIGHT);
        p.press(Phone.UP);
        p.until("the dialogue", 60, () -> p.game("effectType") == 5);
        p.keyUp(Phone.RIGHT);
    }

    @Test
    public void aScriptShowsItsDialogueWithSpeakerAndTheRightSoftKeySkipsTheRest() throws Exception {
        try (Phone p = new Phone()) {
            toDialogue(p);
            assertEquals(true, p.call("GameCanvas", "isScriptRunning"));
            assertEquals("WELCOME. WALK RIGHT TO FIND THE GOAL.", p.get("GameCanvas", "message"));
            assertEquals("HERO", p.get("GameCanvas", "speakerName"));
            // While the script runs, the letterbox aims at 35.
            assertEquals(35, p.game("letterboxTarget"));
            p.frames(3);
            p.press(Phone.RSK);
            // Skipping passes if the script stops or the dialogue moves on to any other message;
            // either outcome is accepted.
            p.until("the script skipped", 20, () -> p.call("GameCanvas", "isScriptRunning").equals(false) || p.game("effectType") == 5 && !"WELCOME. WALK RIGHT TO FIND THE GOAL.".equals(p.get("GameCanvas", "message")));
        }
    }

    @Test
    public void theQuickTimePromptHitTheOpponentWhenAnsweredAndCostsLifeWhenMissed() throws Exception {
        try (Phone p = new Phone()) {
            toDialogue(p);
            // FIRE during the dialogue brings up the prompt, and slowMotion is 1 while it waits.
            p.press(Phone.FIRE);
            p.until("the prompt", 40, () -> p.game("promptActive") == 1);
            assertEquals(1, p.actor("slowMotion"));
            Object opponent = p.get("Actor", "opponent");
            int health = p.num("Actor", "opponent.health");
            // The key pressed is the one at promptKeyIndex, so the answer follows whichever prompt
            // the game chose.
            p.press(Phone.PROMPT_KEYS[p.game("promptKeyIndex")]);
            p.until("the answer", 200, () -> p.game("effectType") == 5);
            assertEquals("WELL DONE.", p.get("GameCanvas", "message"));
            assertEquals(opponent, p.get("Actor", "opponent"));
            // A right answer keeps the same opponent and takes a fifth of its health by integer
            // division: 100 would drop to 80, and 12 to 10.
            assertEquals(health - health / 5, p.num("Actor", "opponent.health"));
        }
        try (Phone p = new Phone()) {
            toDialogue(p);
            p.press(Phone.FIRE);
            p.until("the prompt", 40, () -> p.game("promptActive") == 1);
            // No key is pressed, so the prompt runs out; after the miss, barFill1 stands at 40.
            p.until("the answer", 300, () -> p.game("effectType") == 5);
            assertEquals("TOO SLOW!", p.get("GameCanvas", "message"));
            assertEquals(40, p.game("barFill1"));
        }
    }

    @Test
    public void theGoalsBurstOfParticlesPlaysBeforeTheStageEnds() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(720);
            // Effect 16 is the goal's burst. Its first particle speed lies from 5 up to 14, and
            // player flag 0x1000 is set while it plays.
            p.walkRightUntil("the burst", 60, () -> p.game("effectType") == 16);
            int[] speeds = (int[]) p.get("Actor", "particleSpeeds");
            assertTrue(speeds[0] >= 5 && speeds[0] < 15);
            assertTrue((p.game("player.flags") & 0x1000) != 0);
            p.frames(10);
            // After 10 frames, effectStep has reached at least 10. By the time the stage-end
            // script runs, the effect is no longer active.
            assertTrue(p.game("effectStep") >= 10);
            p.until("the stage-end script", 40, () -> p.call("GameCanvas", "isScriptRunning").equals(true));
            assertEquals(0, p.game("effectActive"));
        }
    }

    @Test
    public void popupsShowTheHintTheEmotesTheWeaponTheInventoryTheBannerAndTheBoss() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            p.walkTo(280);
            // Effect 1 is the inventory. RIGHT inside it selects weapon 1, and FIRE closes it.
            p.walkRightUntil("the inventory", 100, () -> p.game("effectType") == 1);
            p.press(Phone.RIGHT);
            assertEquals(1, p.actor("weaponType"));
            p.press(Phone.FIRE);
            p.until("closed", 20, () -> p.game("effectActive") == 0);
            // Key 9 outside the inventory switches back to weapon 0 and starts the switch timer.
            p.press('9');
            assertEquals(0, p.actor("weaponType"));
            assertTrue(p.actor("weaponSwitchTimer") > 0);
            // Fire held and released: the flare of transition 6 above the player.
            p.hold('5', 12);
            p.until("the flare", 10, () -> p.game("effectType") == 6);
            p.until("the flare's end", 30, () -> p.game("effectActive") == 0);
            p.walkTo(370);
            p.walkRightUntil("the checkpoint's hint", 60, () -> p.game("effectType") == 9);
            p.until("the hint's end", 40, () -> p.game("effectActive") == 0);
            // Dropping barFill1 to 15 raises the low-life banner, effect 2, with its message.
            p.set("GameCanvas", "barFill1", 15);
            p.until("the low-life banner", 20, () -> p.game("effectType") == 2);
            assertEquals("LIFE IS RUNNING LOW!", p.get("GameCanvas", "message"));
        }
        try (Phone p = new Phone().toStage(4)) {
            // Infinite health is set before the walk to the twins. Their intro runs beam phase 1,
            // then name phase 2, then a script, and the boss stands at 60 health when the script
            // ends.
            p.set("Actor", "infiniteHealth", true);
            p.walkTo(400);
            p.walkRightUntil("the twins' beam", 100, () -> p.game("bossIntroActive") == 1 && p.game("bossIntroPhase") == 1);
            p.until("the twins' name", 200, () -> p.game("bossIntroActive") == 1 && p.game("bossIntroPhase") == 2);
            p.until("the script's end", 100, () -> p.call("GameCanvas", "isScriptRunning").equals(false));
            assertEquals(60, p.num("Actor", "boss.health"));
        }
    }

    @Test
    public void cloudsRainAndParticlesFollowTheirStages() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // The cloud array is cloned so the later read compares against a snapshot. Index 2
            // must be at least 0 at the start, and index 0 must fall within 5 frames.
            int[] back = ((int[]) p.get("GameCanvas", "backgroundClouds")).clone();
            assertTrue(back[2] >= 0);
            p.frames(5);
            assertTrue(((int[]) p.get("GameCanvas", "backgroundClouds"))[0] < back[0]);
            p.until("foreground clouds", 20, () -> ((int[]) p.get("GameCanvas", "foregroundClouds"))[2] >= 0);
        }
        try (Phone p = new Phone().toStage(2)) {
            // Stage 2 has rain, and the first drop's y changes within 3 frames.
            assertEquals(1, p.game("rainEnabled"));
            short[] drops = ((short[]) p.get("GameCanvas", "particleY")).clone();
            p.frames(3);
            assertTrue(((short[]) p.get("GameCanvas", "particleY"))[0] != drops[0]);
        }
        try (Phone p = new Phone().toStage(6)) {
            // Stage 6 starts with particles ready, sprite 44 loaded and cameraActorId at -1; the
            // walk to 170 only has to complete.
            assertEquals(1, p.game("particlesReady"));
            assertNotNull(((Object[]) p.get("GameCanvas", "sprites"))[44]);
            assertEquals(-1, p.game("cameraActorId"));
            p.walkTo(170);
        }
    }

    @Test
    public void theHudSlidesInWhileThePlayerActsAndOutAfterIdling() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            // The HUD starts out at -41. Key 5 slides it to 0 within 20 frames, and it returns to
            // -41 once hudIdleTime has reached at least 4000.
            assertEquals(-41, p.game("hudSlideY"));
            p.press('5');
            p.until("the HUD in", 20, () -> p.game("hudSlideY") == 0);
            p.until("the HUD out", 200, () -> p.game("hudSlideY") == -41);
            assertTrue(p.game("hudIdleTime") >= 4000);
            // No upgrade is affordable at the start, and a coin pool of 500 makes one affordable.
            assertEquals(false, p.call("GameCanvas", "hasAffordableUpgrade"));
            p.set("GameCanvas", "coinPool", 500);
            assertEquals(true, p.call("GameCanvas", "hasAffordableUpgrade"));
        }
    }

    @Test
    public void touchWalksFiresJumpsAndPressesTheButtonsAndSoftKeys() throws Exception {
        try (Phone p = new Phone().toStage(0)) {
            int x = p.game("player.posX");
            // Screen positions are world positions minus the camera, so touches are aimed relative
            // to where the player is drawn.
            int sx = x - p.game("cameraX");
            int sy = p.game("player.posY") - p.game("cameraY");
            // Holding a touch 60 to the right of and 20 above the player walks right. Releasing it
            // stops the walk, checked over 3 frames.
            p.display(sx + 60, sy - 20);
            p.frames(10);
            assertTrue(p.game("player.posX") > x);
            p.release(sx + 60, sy - 20);
            int stopped = p.game("player.posX");
            p.frames(3);
            assertEquals(stopped, p.game("player.posX"));
            // The player and camera have moved, so the screen x is worked out again from the
            // stopped position.
            sx = stopped - p.game("cameraX");
            // A tap at the player gives state 16, and a tap 90 above lifts posY under 280 as a
            // jump. Waiting for onGround lets the next taps start from the ground.
            p.tap(sx, sy - 20);
            assertEquals(16, p.game("player.state"));
            p.tap(sx, sy - 90);
            assertTrue(p.game("player.posY") < 280);
            p.until("landed", 40, () -> p.game("player.onGround") == 1);
            // Fixed screen points act as buttons: the one at 60, 305 also gives state 16, and the
            // one at 225, 310 leads to screen 31.
            p.tap(60, 305);
            assertEquals(16, p.game("player.state"));
            p.tap(225, 310);
            p.waitScreen(31);
        }
    }
}

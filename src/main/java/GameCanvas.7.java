import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

   static Sprite font;
   private static Sprite loadingScreen;
   private static Sprite gameScreen;
   private static Sprite resultScreen;
   private static Sprite pauseScreen;
   public static Sprite[] sprites;
   private static Image backImage;
   public static Random random;
   public static Graphics graphics;
   public static boolean active;
   static int mode;
   static int subMode;
   static int modeTimer;
   public static int[] pixelBuffer;
   public static Image backBuffer;
   public static long lastTime;
   static boolean suspended = false;
   public static int[] diamondPoints = new int[]{
      73, 120, 120, 73, 167, 120, 120, 167,
      73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120
   };
   public static int[] outerDiamondPoints = new int[]{64, 120, 120, 64, 176, 120, 120, 176};
   public static int barLevel;
   public static int lives = 5;
   public static int barFill1 = 60;
   public static int barMax1 = 60;
   public static int barStep1 = 0;
   public static int barFill2 = 60;
   public static int maxTime = 60;
   public static int barStep2 = 0;
   public static int coinPool = 0;
   public static int cosTable;
   public static final int[] screenSizes = new int[]{
      636, 420, 660, 480
   };
   public static int animFrame;
   public static long clearScreen;
   public static int counter;
   public static boolean needsRedraw;
   static int currentLevel = -1;
   static int baseX;
   public static int circleRadius;
   static final int[] dirTableX;
   static final int[] clearStrings;
   public static int selectedSlot;
   public static int[] cameraBounds;
   public static boolean clamped;
   public static boolean clampedBottom;
   public static boolean scrollLocked;
   public static boolean actorsDirty;
   public static boolean bossActive;
   public static int actorState;
   public static boolean hudVisible;
   public static int targetIndex;
   public static int menuIndex;
   public static boolean menuOpen;
   public static int menuOffset;
   public static Actor playerActor;
   public static int[] playerStats;
   public static int stage;
   public static boolean bonusFlag;
   public static int bgMode;
   public static int spawnCount;
   public static Actor player;
   public static Actor boss;
   public static Actor leftBoss;
   public static Actor rightBoss;
   public static Actor goalActor;
   public static int maxActors;
   public static int maxFxActors;
   public static int maxHudActors;
   public static Actor[] actors;
   public static int actorCount;
   public static Actor[] fxActors;
   public static int fxActorCount;
   public static Actor[] chosenUnit;
   public static int chosenUnitCount;
   public static int[] freeSlots;
   public static int freeSlotCount;
   public static int maxCinematicActors;
   public static Actor[] cinematicActors;
   public static int cinematicCount;
   public static byte[] slotStates;
   static short[] actorData;
   public static byte[] levelActorBytes;
   private static String[] resourceNames;
   private static int[] neededFlags;
   public static short[][] killedIdsByStage;
   public static short[] killedIds;
   public static int killedCount;
   public static short[] killedCountByStage;
   private static boolean loadFromSave;
   public static boolean firstRun;
   static byte[] saveData;
   static int saveSlot;
   static boolean dirty;

   private static void drawTile(Graphics graphics, byte[] tiles, byte[] flips, Sprite sprite, int x, int y, int index) {
      if (index < 0 || index >= tiles.length) {
         System.out.println("invalid bottom map index : " + index);
         cosTable = 11;
      }

      // 获取方块图像索引
      if ((tiles[index] & 255) != 255) {
         int transform = 0;
         int frame = tiles[index] & 255;

         // 获取翻转类型
         int flipBits;
         int flipValue;
         // The flips array packs four 2-bit entries per byte, with the first tile in the high
         // bits. For index 6 that is byte 1, shifted right by (3 - 2) << 1 = 2, so bits 2 and 3
         // are used.
         if ((flipValue = (flipBits = flips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            // Bit 1 selects Sprite.TRANS_MIRROR (2) and bit 2 adds TRANS_MIRROR_ROT180 (1). With
            // both set the result is 3, TRANS_ROT180, which flips the tile on both axes.
            if ((flipValue & 1) != 0) {
               transform = 2;
            }

            if ((flipValue & 2) != 0) {
               transform |= 1;
            }
         }

         // 绘制方块
         graphics.drawRegion(sprite.frameImages[sprite.palette][frame], 0, 0, 20, 20, transform, x, y, 20);
      }
   }

   public static final void addActor(Actor actor) {
      // -98 means the actor is not tied to a level slot. removeActor only touches slotStates for
      // other values.
      actor.levelSlot = -98;
      // Freed holes are refilled before the array grows. When it is full, the actor is dropped
      // after the dump is printed.
      if (freeSlotCount > 0) {
         actors[freeSlots[--freeSlotCount]] = actor;
      } else {
         if (actorCount >= maxActors) {
            System.out.println("s_actors_num exceed maxnum" + maxActors);

            for (int i = 0; i < actorCount; ++i) {
               System.out.println(i + " actor == " + actors[i].type + "   anim: " + actors[i].anim);
            }

            return;
         }

         actors[actorCount++] = actor;
      }

   }

   public static final void removeActor(Actor actor) {
      if (actor == null) {
         return;
      }

      actor.setLink((Actor)null);
      actor.target = null;
      actor.source = null;
      actor.parent = null;
      actor.child = null;
      actor.holder = null;
      actor.carried = null;
      actor.route = null;
      actor.routeData = null;
      // An actor with flag 8192 stays in the array and is only marked with 1024. Every other actor
      // is unlinked at once.
      if ((actor.flags & 8192) != 0) {
         actor.flags |= 1024;
      } else {
         if (Actor.lockedActor == actor) {
            Actor.lockedActor = null;
         }

         int i = 0;

         int j;
         while (i < actorCount) {
            if (actors[i] != actor) {
               ++i;
            } else {
               if (actor.levelSlot != -98) {
                  // A -99 slot state tells a later loadLevelActors(true) not to respawn this
                  // actor.
                  slotStates[actor.levelSlot] = -99;
               }

               // remember the id so the actor is not spawned again in this stage
               if ((actors[i].flags & 512) != 0 && !Actor.suppressKillRecord) {
                  killedIds[killedCount++] = (short)actors[i].id;
               }

               actors[i].release();
               actors[i] = null;
               // actorCount is not reduced. The hole is reused by the next addActor, so any loop
               // over actors must skip null entries.
               freeSlots[freeSlotCount++] = i;
               break;
            }
         }

         for (j = 0; j < chosenUnitCount; ++j) {
            if (chosenUnit[j] == actor) {
               chosenUnit[j] = null;
               break;
            }
         }

         int jjj;
         if (Actor.linkedActors != null) {
            for (jjj = 0; jjj < Actor.linkedActors.length; ++jjj) {
               if (Actor.linkedActors[jjj] == actor) {
                  Actor.linkedActors[jjj] = null;
                  break;
               }
            }
         }

         if (Actor.groupedActors != null) {
            for (jjj = 0; jjj < Actor.groupedActors.length; ++jjj) {
               if (Actor.groupedActors[jjj] == actor) {
                  Actor.groupedActors[jjj] = null;
                  break;
               }
            }
         }

         if (Actor.trackedActors != null) {
            for (jjj = 0; jjj < Actor.trackedActors.length; ++jjj) {
               if (Actor.trackedActors[jjj] == actor) {
                  Actor.trackedActors[jjj] = null;
                  break;
               }
            }
         }

         if (Actor.currentTarget == actor) {
            Actor.currentTarget = null;
         }

      }
   }

   /**
    * Returns the first actor whose owner matches, or null.
    */
   public static final Actor findActorOwnedBy(Actor actor) {
      if (actor == null) {
         return null;
      }

      for (int i = 0; i < actorCount; ++i) {
         if (actors[i] != null && actors[i].owner == actor) {
            return actors[i];
         }
      }

      return null;
   }

   /**
    * Search order is player, then the actors array, then the two bosses. The first id match wins.
    */
   public static final Actor findActorById(int i) {
      if (player != null && player.id == i) {
         return player;
      }

      int slot;
      for (slot = 0; slot < actorCount; ++slot) {
         if (actors[slot] != null && actors[slot].id == i) {
            return actors[slot];
         }
      }

      if (leftBoss != null && i == leftBoss.id) {
         return leftBoss;
      }

      if (rightBoss != null && i == rightBoss.id) {
         return rightBoss;
      }

      return null;
   }

   public static final void addCinematicActor(Actor actor) {
      // When the list is full, the actor is silently not added.
      if (cinematicCount >= maxCinematicActors) {
         System.out.print("s_cine_actors_num exceed maxnum" + maxCinematicActors);
         return;
      }

      cinematicActors[cinematicCount++] = actor;
   }

   public static final void clearCinematicActors() {
      for (int i = 0; i < cinematicCount; ++i) {
         cinematicActors[i] = null;
      }

      cinematicCount = 0;
   }

   public static final Actor findCinematicActor(int an) {
      for (int i = 0; i < cinematicCount; ++i) {
         if (cinematicActors[i] != null && cinematicActors[i].id == an) {
            return cinematicActors[i];
         }
      }

      return null;
   }

   // 18 bytes per actor record
   public static final void saveActorSnapshot(Actor actor, int index) {
      Actor.snapshotBuffer[index * 18] = (byte)actor.anim;
      Actor.snapshotBuffer[index * 18 + 1] = (byte)actor.frame;
      writeShort(Actor.snapshotBuffer, index * 18 + 2, (short)actor.posX);
      writeShort(Actor.snapshotBuffer, index * 18 + 4, (short)actor.posY);
      writeInt(Actor.snapshotBuffer, index * 18 + 6, actor.state);
      writeInt(Actor.snapshotBuffer, index * 18 + 10, actor.flags);
      writeInt(Actor.snapshotBuffer, index * 18 + 14, actor.timer);
   }

   public static final void loadActorSnapshot(Actor actor, int index) {
      actor.anim = Actor.snapshotBuffer[index * 18];
      actor.frame = Actor.snapshotBuffer[index * 18 + 1];
      actor.posX = readShort(Actor.snapshotBuffer, index * 18 + 2);
      actor.posY = readShort(Actor.snapshotBuffer, index * 18 + 4);
      actor.state = readInt(Actor.snapshotBuffer, index * 18 + 6);
      actor.flags = readInt(Actor.snapshotBuffer, index * 18 + 10);
      actor.timer = readInt(Actor.snapshotBuffer, index * 18 + 14);
   }

   /**
    * Fourteen shorts, 28 bytes. hasKey is stored as 1 or 0 and read back as true only for 1.
    */
   public static final void savePlayerStats(Actor actor) {
      writeShort(Actor.statsBuffer, 0, (short)actor.health);
      writeShort(Actor.statsBuffer, 2, (short)actor.maxHealth);
      writeShort(Actor.statsBuffer, 4, (short)actor.energy);
      writeShort(Actor.statsBuffer, 6, (short)actor.maxEnergy);
      writeShort(Actor.statsBuffer, 8, (short)actor.power);
      writeShort(Actor.statsBuffer, 10, (short)actor.defense);
      writeShort(Actor.statsBuffer, 12, (short)actor.speed);
      writeShort(Actor.statsBuffer, 14, (short)Actor.skillPoints);
      writeShort(Actor.statsBuffer, 16, (short)Actor.comboCount);
      writeShort(Actor.statsBuffer, 18, (short)Actor.weaponLevel);
      writeShort(Actor.statsBuffer, 20, (short)Actor.armorLevel);
      writeShort(Actor.statsBuffer, 22, (short)Actor.itemCount);
      writeShort(Actor.statsBuffer, 24, (short)(Actor.hasKey ? 1 : 0));
      writeShort(Actor.statsBuffer, 26, (short)Actor.keyCount);
   }

   public static final void loadPlayerStats(Actor actor) {
      actor.health = readShort(Actor.statsBuffer, 0);
      actor.maxHealth = readShort(Actor.statsBuffer, 2);
      actor.energy = readShort(Actor.statsBuffer, 4);
      actor.maxEnergy = readShort(Actor.statsBuffer, 6);
      actor.power = readShort(Actor.statsBuffer, 8);
      actor.defense = readShort(Actor.statsBuffer, 10);
      actor.speed = readShort(Actor.statsBuffer, 12);
      Actor.skillPoints = readShort(Actor.statsBuffer, 14);
      Actor.comboCount = readShort(Actor.statsBuffer, 16);
      Actor.weaponLevel = readShort(Actor.statsBuffer, 18);
      Actor.armorLevel = readShort(Actor.statsBuffer, 20);
      Actor.itemCount = readShort(Actor.statsBuffer, 22);
      Actor.hasKey = readShort(Actor.statsBuffer, 24) == 1;
      Actor.keyCount = readShort(Actor.statsBuffer, 26);
   }

   // 20 bytes per actor record
   public static final void saveActorPosition(Actor actor, int index) {
      writeShort(Actor.positionBuffer, index * 20 + 0, (short)actor.posX);
      writeShort(Actor.positionBuffer, index * 20 + 2, (short)actor.posY);
      writeInt(Actor.positionBuffer, index * 20 + 4, (short)actor.speedX);
      writeInt(Actor.positionBuffer, index * 20 + 8, (short)actor.speedY);
      writeInt(Actor.positionBuffer, index * 20 + 12, actor.state);
      writeInt(Actor.positionBuffer, index * 20 + 16, actor.flags);
   }

   public static final void loadActorPosition(Actor actor, int index) {
      actor.posX = readShort(Actor.positionBuffer, index * 20 + 0);
      actor.posY = readShort(Actor.positionBuffer, index * 20 + 2);
      actor.speedX = readInt(Actor.positionBuffer, index * 20 + 4);
      actor.speedY = readInt(Actor.positionBuffer, index * 20 + 8);
      actor.state = readInt(Actor.positionBuffer, index * 20 + 12);
      actor.flags = readInt(Actor.positionBuffer, index * 20 + 16);
   }

   /**
    * These kinds are not respawned on reload once their slot has been marked -99 by removeActor.
    */
   private static boolean isKeepOnReload(int id) {
      return id == 35 || id == 23 || id == 48 || id == 82;
   }

   private static void loadLevelActors(boolean keepExisting) {
      int pos = 0;
      if (!keepExisting) {
         for (int i = 0; i < maxActors; ++i) {
            slotStates[i] = 0;
         }
      }

      int slot = 0;

      while (pos < levelActorBytes.length) {
         // A record is one count byte followed by that many 16-bit values. Records are read back
         // to back until the byte array ends.
         byte fieldCount = levelActorBytes[pos++];

         int start = pos;
         for (int i = 0; i < fieldCount; ++i) {
            // Each value is little-endian: the low byte is masked unsigned and the high byte keeps
            // its sign, so 0x34, 0xFF reads as -204. Field 0 is the kind and field 1 is the id
            // that is matched against killedIds.
            actorData[i] = (short)((levelActorBytes[pos++] & 255) + (levelActorBytes[pos++] << 8));
         }

         // skip actors already killed in this stage
         boolean removed = false;
         // Stage 16 never skips actors for being killed, matching loadKillRecords, which leaves
         // the kill lists alone for that stage.
         if (stage != 16) {
            for (int i = 0; i <= killedCount; ++i) {
               if (killedIds[i] == actorData[1]) {
                  removed = true;
                  break;
               }
            }
         }

         if (removed) {
            // A killed record still uses up a slot number, so slot indexes keep matching the
            // record order across reloads.
            ++slot;
         } else {
            Actor actor = null;

            int i;
            short kind = actorData[0];
            if (kind != 0) {
               i = slot++;
               if (!keepExisting) {
                  actor = new Actor(actorData, start, fieldCount);
                  actor.levelSlot = i;
               } else {
                  // On reload, a slot that removeActor marked -99 stays gone for the kinds in
                  // isKeepOnReload. The slot number was already taken above, so numbering stays
                  // aligned.
                  if (slotStates[slot - 1] == -99 && isKeepOnReload(kind)) {
                     continue;
                  }
                  slotStates[slot - 1] = 0;
                  actor = new Actor(actorData, start, fieldCount);
                  actor.levelSlot = i;
               }
            }

            // The player (kind 0) never takes a slot number. Kind 69 fills leftBoss and then
            // rightBoss. Neither goes into the actors array, which is why findActorById checks
            // them separately.
            if (kind == 0) {
               if (player == null) {
                  player = new Actor(actorData, start, fieldCount);
               }
            } else if (kind == 69) {
               if (leftBoss == null) {
                  leftBoss = new Actor(actorData, start, fieldCount);
               } else if (rightBoss == null) {
                  rightBoss = new Actor(actorData, start, fieldCount);
               }
            } else {
               // addActor overwrites levelSlot with -98, so the slot is written again just below.
               addActor(actor);
               if (actor.type == 28 && goalActor == null) {
                  goalActor = actor;
               }

               actors[actorCount - 1].levelSlot = slot - 1;
               actor.initParams(actorData);
            }
         }
      }

      setupActorLinks();
   }

   /**
    * Each actor is released before the lists and the global actor references are reset.
    */
   public static final void clearActors() {
      for (int i = 0; i < actorCount; ++i) {
         if (actors[i] != null) {
            actors[i].release();
            actors[i] = null;
         }
      }

      clearActorLists();
      resetEffects();
      Actor.cameraTarget = null;
      Actor.cameraFollow = null;
      actorCount = 0;
      freeSlotCount = 0;
      spawnCount = 0;
      player = null;
      leftBoss = null;
      rightBoss = null;
      boss = null;
      playerActor = null;
      goalActor = null;
      Actor.trackedActors = null;
      Actor.groupedActors = null;
      Actor.linkedActors = null;
      targetIndex = -1;
      bossActive = false;
      resetScene();
   }

   private static void loadTitleSprites() throws Exception {
      openResource("/1");
      font = loadSprite(0);
      closeStream();
   }

   private static void loadMenuSprites() throws Exception {
      // This leaves "/2" open. loadExtraSprites reads from it next and closes it, so the two must
      // run in that order.
      openResource("/2");
      sprites[16] = loadSprite(16);
      sprites[33] = loadSprite(33);
      sprites[31] = loadSprite(31);
      sprites[31].setClip(0, 0, -1, -1);
      sprites[31].update();
   }

   private static void loadExtraSprites() throws Exception {
      sprites[17] = loadSprite(17);
      closeStream();
   }

   private static void loadLevelResources(int level) throws Exception {
      openResource(resourceNames[level]);
      byte[] actorBytes = readResource(0);
      byte[] mapBytes = readResource(1);
      closeStream();
      levelActorBytes = actorBytes;
      parseLevelData(mapBytes);
   }

   /**
    * This walks the same record format as loadLevelActors without creating actors. It only sets
    * neededFlags[0..51] for handleLoadStep.
    */
   private static void scanLevelResources() {
      for (int i = 0; i < 52; ++i) {
         neededFlags[i] = 0;
      }

      short[] params = new short[20];
      int byteIndex = 0;

      while (byteIndex < levelActorBytes.length) {
         byte fieldCount = levelActorBytes[byteIndex++];

         for (int i = 0; i < fieldCount; ++i) {
            params[i] = (short)((levelActorBytes[byteIndex++] & 255) + (levelActorBytes[byteIndex++] << 8));
         }

         // Kinds outside typeToResource, or mapped to -1, need no sprite.
         if (params[0] < Actor.typeToResource.length && Actor.typeToResource[params[0]] != -1) {
            neededFlags[Actor.typeToResource[params[0]]] = 1;
         }

         if (params[0] == 42 || params[0] == 78) {
            markResource(18);
            if (params[0] == 78) {
               markResource(44);
            }

         } else if (params[0] == 41) {
            markResource(29);
            markResource(30);
            markResource(36);
         } else if (params[0] == 38) {
            markResource(20);
         }
      }

      markResource(17);
      markResource(50);
      if (stage <= 1) {
         markResource(22);
      }

      markResource(31);
      markResource(37);
      markResource(16);
      markResource(38);
      markResource(51);
      markResource(42);
      if (stage <= 1) {
         markResource(23);
      }

      if (stage == 0) {
         markResource(35);
         markResource(49);
         markResource(13);
      } else if (stage == 6) {
         markResource(48);
         markResource(49);
         markResource(13);
         markResource(14);
         markResource(11);
      } else if (stage == 8) {
         markResource(48);
         markResource(49);
         markResource(13);
      } else if (stage == 9) {
         markResource(48);
         markResource(49);
      } else if (stage == 4) {
         markResource(49);
      } else if (stage == 16) {
         markResource(39);
         markResource(49);
      } else if (stage == 10) {
         markResource(44);
         markResource(26);
         markResource(48);
      }

      markResource(38);
      if (neededFlags[Actor.typeToResource[14]] == 1) {
         markResource(25);
      }

      if (neededFlags[Actor.typeToResource[73]] == 1 || neededFlags[Actor.typeToResource[83]] == 1 || stage != 4 && stage != 6) {
         markResource(19);
      }

      if (neededFlags[Actor.typeToResource[13]] == 1) {
         markResource(11);
      }

      if (neededFlags[Actor.typeToResource[90]] == 1) {
         markResource(14);
      }

      if (neededFlags[Actor.typeToResource[90]] == 1 || neededFlags[Actor.typeToResource[92]] == 1) {
         markResource(15);
      }

      if (neededFlags[Actor.typeToResource[83]] == 1) {
         markResource(19);
         markResource(44);
      }

      markResource(3);
   }

   public static final void markResource(int resource) {
      // A negative resource, such as the -1 from typeToResource, is ignored.
      if (resource >= 0) {
         neededFlags[resource] = 1;
      }

   }

   /**
    * Callers advance step by one per call. Only a step above 78 returns true, after
    * Actor.startLevel. Any exception is printed and reported as not finished, like a normal step.
    */
   private static boolean handleLoadStep(int step) {
      try {
         if (step == 1) {
            backImage = null;
            bonusFlag = false;
            // Stage 16 loads level 12, and every other stage loads stage + 1 (stage 3 loads level
            // 4). freeAllResources unloads levels 1 to 12.
            loadLevel(1 + (stage == 16 ? 11 : stage));
            if (stage == 8 || stage == 9) {
               bgMode = -1;
            }

            return false;
         }

         if (step == 3) {
            loadCommonAssets();
            return false;
         }

         if (step < 14) {
            loadResource(step - 4, stage);
            return false;
         }

         if (step < 15) {
            prepareImages(stage, true);
            // 120 x 160 = 19200 ARGB pixels, all filled with one colour. The final true keeps the
            // alpha channel.
            pixelBuffer = new int[19200];

            for (int i = 0; i < 19200; ++i) {
               pixelBuffer[i] = 1712008019;
            }

            backBuffer = Image.createRGBImage(pixelBuffer, 120, 160, true);
            return false;
         }

         if (step == 15) {
            loadLevelResources(stage);
            return false;
         }

         if (step == 17) {
            // The "/2" stream stays open for the sprite steps and is closed at step 70.
            openResource("/2");
            scanLevelResources();
            return false;
         }

         if (step < 70 && step > 17) {
            // Steps 18 to 69 map to sprite indexes 0 to 51, the same 52 entries that
            // scanLevelResources flags.
            int idx = step - 18;
            if (neededFlags[idx] == 1) {
               // Sprites 31 and 17 come from loadMenuSprites and loadExtraSprites, and
               // freeAllResources keeps them.
               if (31 != idx && 17 != idx) {
                  sprites[idx] = loadSprite(idx);
               }

               if (idx == 20) {
                  Sprite.tint(sprites[idx], 0, 16768066);
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 30) {
                  // Index 30 is merged into sprite 29 and then dropped. Indexes are loaded in
                  // ascending order, so 29 already exists, and the scan always marks 29 and 30
                  // together.
                  sprites[29].attach(sprites[idx], 0, 0, -1, -1);
                  sprites[29].update();
                  sprites[idx] = null;
                  return false;
               }

               if (idx == 36) {
                  Sprite.tint(sprites[idx], 0, 0);
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 22) {
                  Sprite.tint(sprites[idx], 0, 16777215);
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 38) {
                  Sprite.shade(sprites[idx], 0, 221);
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 50) {
                  Sprite.tint(sprites[idx], 0, -16736257);
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 6 && stage == 0) {
                  sprites[idx].rate = 10;
                  sprites[idx].reset();
                  return false;
               }

               if (idx == 24 || idx == 28 || idx == 27 || idx == 25) {
                  sprites[idx].setClip(0, 0, -1, -1);
                  sprites[idx].update();
               }
            }

            return false;
         }

         if (step == 70) {
            closeStream();
            loadMenuImages();
            return false;
         }

         if (step == 75) {
            return false;
         }

         if (step == 76) {
            System.gc();
            return false;
         }

         if (step == 77) {
            return false;
         }

         if (step == 78) {
            // Kill records must be loaded before loadLevelActors so that killed ids are skipped.
            // When loading from a save, loadLevelActors is not called at this step.
            loadKillRecords();
            if (loadFromSave) {
               resetLevelFlags(true);
               restoreSaveData();
               syncAfterLoad();
               loadFromSave = false;
               return false;
            }

            loadLevelActors(false);
            return false;
         }

         if (step > 78) {
            Actor.startLevel(Actor.progress);
            return true;
         }

         System.gc();
         return false;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   private static void freeAllResources() {
      clearActors();
      levelActorBytes = null;
      dirty = false;
      Actor.clearAll();
      releaseMap();
      releaseFonts();
      releaseImages();
      releaseAudio();
      gameScreen = null;
      resultScreen = null;
      pauseScreen = null;
      loadingScreen = null;
      pixelBuffer = null;
      backBuffer = null;

      for (int i = 0; i < 52; ++i) {
         // Sprites 16, 17, 31 and 33 are loaded by the menu loaders and survive a full unload.
         if (i != 33 && i != 31 && i != 17 && i != 16) {
            sprites[i] = null;
         }
      }

      if (Sprite.cache != null) {
         for (int i = 0; i < Sprite.cache.length; ++i) {
            Sprite.cache[i] = null;
         }

         Sprite.cache = null;
      }

      for (int j = 1; j < 13; ++j) {
         unloadLevel(j);
      }

      System.gc();
   }

   /**
    * listOwner is cleared so that no entry still points at a list that was emptied.
    */
   public static final void clearActorLists() {
      for (int i = 0; i < maxFxActors; ++i) {
         if (fxActors[i] != null) {
            fxActors[i].listOwner = null;
            fxActors[i] = null;
         }
      }

      fxActorCount = 0;
      chosenUnitCount = 0;

      int j;
      for (j = 0; j < maxHudActors; ++j) {
         if (chosenUnit[j] != null) {
            chosenUnit[j].listOwner = null;
            chosenUnit[j] = null;
         }
      }

      cinematicCount = 0;

      for (j = 0; j < maxCinematicActors; ++j) {
         if (cinematicActors[j] != null) {
            cinematicActors[j].listOwner = null;
            cinematicActors[j] = null;
         }
      }

   }

   /**
    * Save layout here: offset 90 holds 11 per-stage counts (bytes 90-111). Offset 112 holds 11 x
    * 30 id shorts (112-771), so stage 2, entry 5 is at 112 + 120 + 10 = 242. Slot states start at
    * 1127, one byte each.
    */
   public static final void loadKillRecords() {
      if (stage != 16) {
         for (int i = 0; i < 11; ++i) {
            killedCountByStage[i] = readShort(saveData, 90 + 2 * i);
         }

         killedCount = killedCountByStage[stage];

         int j;
         for (j = 0; j < 11; ++j) {
            for (int k = 0; k < 30; ++k) {
               killedIdsByStage[j][k] = readShort(saveData, 112 + j * 30 * 2 + k * 2);
            }
         }

         // killedIds aliases the row for this stage, so ids that removeActor appends land directly
         // in killedIdsByStage[stage].
         killedIds = killedIdsByStage[stage];

         for (j = 0; j < maxActors; ++j) {
            slotStates[j] = readByte(saveData, 1127 + j);
         }

      }
   }

   /**
    * These values are the defaults until readSaveState overwrites them.
    */
   private static void resetBars() {
      barFill1 = 60;
      barMax1 = 60;
      barFill2 = 60;
      maxTime = 60;
      barStep1 = 0;
      barStep2 = 0;
      coinPool = 0;
   }

   /**
    * Offsets: 18-25 player position, facing and bonus; 26 player state; 28 checkpoint. For stage
    * 4, 772 is the boss flag byte, then x at 773, y at 775 and state as an int at 777-780. 802-804
    * hold the item flags.
    */
   private static void restoreSaveData() {
      if (stage == 4) {
         Actor.bossPositionsSaved = readByte(saveData, 772) == 1;
         if (leftBoss != null && Actor.bossPositionsSaved) {
            // Both bosses are restored to the same saved position and state.
            rightBoss.posX = leftBoss.posX = readShort(saveData, 773);
            rightBoss.posY = leftBoss.posY = readShort(saveData, 775);
            rightBoss.state = leftBoss.state = readInt(saveData, 777);
         }
      }

      if (player != null && !firstRun) {
         player.posX = readShort(saveData, 18);
         player.posY = readShort(saveData, 20);
         player.flipped = readShort(saveData, 22) == 1;
         bonusFlag = readShort(saveData, 24) == 1;
         // Stages 6 and 9 put the restored player 20 pixels higher than the saved y.
         if (stage == 6) {
            player.posY -= 20;
         }

         if (stage == 9) {
            player.posY -= 20;
         }
      }

      readSaveState();
      Actor.savedCheckpoint = readShort(saveData, 28);
      if (player != null && !firstRun) {
         short state = readShort(saveData, 26);
         player.applySavedState(state);
      }

      for (int i = 0; i < 3; ++i) {
         Actor.itemFlags[i] = readByte(saveData, 802 + i);
      }

   }

   /**
    * Offsets: 30 progress; 32-47 four 2-entry equipment arrays; 48-63 eight player stats; 64-75
    * bar values; 76-79 coinPool as an int; 781-791 one unlock byte each, where only 1 counts as
    * true.
    */
   public static final void readSaveState() {
      Actor.progress = readShort(saveData, 30);

      for (int i = 0; i < 2; ++i) {
         Actor.equipIds[i] = readShort(saveData, 32 + 2 * i);
         Actor.equipCounts[i] = readShort(saveData, 36 + 2 * i);
         Actor.equipLevels[i] = readShort(saveData, 40 + 2 * i);
         Actor.equipAmmo[i] = readShort(saveData, 44 + 2 * i);
      }

      barMax1 = readShort(saveData, 64);
      barFill1 = readShort(saveData, 66);
      barStep1 = readShort(saveData, 68);
      maxTime = readShort(saveData, 70);
      barFill2 = readShort(saveData, 72);
      barStep2 = readShort(saveData, 74);
      coinPool = readInt(saveData, 76);

      for (int i = 0; i < 8; ++i) {
         playerStats[i] = readShort(saveData, 48 + i * 2);
      }

      Actor.introSeen = readByte(saveData, 781) == 1;
      Actor.shopUnlocked = readByte(saveData, 782) == 1;
      Actor.mapUnlocked = readByte(saveData, 783) == 1;
      Actor.skillUnlocked = readByte(saveData, 784) == 1;
      Actor.dashUnlocked = readByte(saveData, 785) == 1;
      Actor.jumpUnlocked = readByte(saveData, 786) == 1;
      Actor.swimUnlocked = readByte(saveData, 787) == 1;
      Actor.climbUnlocked = readByte(saveData, 788) == 1;
      Actor.warpUnlocked = readByte(saveData, 789) == 1;
      Actor.bonusUnlocked = readByte(saveData, 790) == 1;
      Actor.endingUnlocked = readByte(saveData, 791) == 1;
   }
}

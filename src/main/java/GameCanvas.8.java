import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
	// ==================== 静态字段 ====================
	public static Sprite[] sprites;
	public static Random random;
	public static Graphics g;
	public static boolean paused;

	static int barLevel;
	static int barWidth;
	static int approxDistance;

	public static int[] pixelBuffer;
	public static Image backBuffer;
	public static long lastTime;
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int decodeReverseBits = -256;
	static boolean needsRedraw = false;
	public static final int[] colorPalette = {-16711936, -16733696, -16261377, -16759862};
	public static int[] borderPoints = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
			120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
	public static int[] altColors = {64, 120, 120, 64, 176, 120, 120, 176};
	public static boolean optionFlag = false;
	public static int fadeOffset = -41;
	public static int decodeBitTree;

	public static int lives = 5;
	public static int barFill1 = 60;
	public static int barMax1 = 60;
	public static int barStep1 = 0;
	public static int maxTime = 60;
	public static int barStep2 = 0;
	public static int coinPool = 0;

	public static long lastSaveTime = 0L;
	public static int cosTable;
	public static int fadeLevel;
	public static long clearScreen;
	public static int counter;
	static int baseY;
	public static int viewState;
	public static int isSpecialIndex;
	public static int circleRadius;
	static final int[] dirTableX;
	static final int[] clearStrings;

	public static int cameraX2;
	public static int cameraY;
	public static int savedCameraX;
	public static int savedCameraY;
	public static boolean isIntro;
	public static int[] cameraBounds;
	public static boolean pendingFlag;
	public static int actorState;
	public static int markedActorId;
	public static boolean activeFlag;
	public static int cameraCenterY;
	public static int menuChoice;
	public static int subChoice;
	public static int cameraMode;
	public static final int[] easeTable;
	static int[] buttonOrder;
	static int gridX;
	static final int[] comboTable;

	public static int stage;
	public static int animX;
	public static int animY;
	public static int slotIndex;
	public static int slotOffset;
	public static Actor[] actors;
	public static int actorCount;

	private static String[] resourceNames;
	private static boolean forceFreshActors;

	public static int mapWidth;
	public static int mapHeight;
	public static int mapPixelWidth;
	public static int mapHeight2;
	private static byte[] levelLayer1;
	private static byte[] levelLayer1Extra;
	private static byte[] tileMap;
	private static byte[] levelLayer2;
	private static byte[] levelLayer2Extra;
	private static byte[] mapLayer1;
	private static byte[] mapLayer1Extra;
	private static byte[] mapLayer2;
	private static byte[] mapLayer2Extra;

	public static int levelLayer2Width;
	public static int levelLayer1Width;
	public static int levelLayer2Height;
	public static int levelLayer1Height;

	private static final String[] levelFileNames;
	static int[] sineTable;
	public static int[][] animationFrames;
	private static String[][] labels;
	public static final int[] placeholderLabels;
	private static String archivePath;
	private static InputStream archiveStream;
	private static int archiveOffset;
	private static short archiveHeaderSize;
	private static int[] entryOffsets;
	private static short entryCount;
	private static short[] entryStarts;
	private static int currentEntry;
	private static byte[] skipBuffer;

	static byte[] lzmaInput;
	static int lzmaInputLength;
	static long rangeRange;
	static long rangeCode;
	static byte[] lzmaOutput;
	static int lzmaInputPos;
	private static short[] lzmaProbs;

	static boolean busyFlag;
	static byte[] saveData;
	static int saveSlot;
	static int saveCursor;
	static int saveProgress;
	static int saveMode;
	static int deltaX;
	static int deltaY;
	public static final int[] slotTable;
	static byte[] stateBytes;
	private static void applySaveData(boolean flag)
	{
        if (stage == 6 && flag)
		{
			// Stage-specific tables are restored from fixed offsets in saveData before
			// loadLevelActors runs.
			for (int i = 0; i < 3; i++) {
				Actor.actorIds[i] = readShort(saveData, 0x318 + i * 2);
			}
			for (int j = 0; j < 54; j++) {
				Actor.actorOffsets[j] = readByte(saveData, 0x325 + j);
			}
		}
        if (stage == 9 && flag)
		{
			Actor.chainLeaderId = readShort(saveData, 0x361);
			Actor.removedActorId = readShort(saveData, 0x363);
			Actor.attachedActorId = readShort(saveData, 0x365);
			Actor.leaderAngle = readShort(saveData, 0x367);
			if (Actor.chainLeaderId != 0)
			{
				savedCameraX = readShort(saveData, 0x369);
				savedCameraY = readShort(saveData, 0x36b);
				cameraX2 = savedCameraX;
				cameraY = savedCameraY;
				cameraBounds[0] = cameraX2;
				// The camera window is 240 by 320 starting at the saved position.
				cameraBounds[2] = cameraX2 + 240;
				cameraBounds[1] = cameraY;
				cameraBounds[3] = cameraY + 320;
				cameraCenterY = readShort(saveData, 0x36d);
			}
			for (int i = 0; i < 220; i++) {
				Actor.flagTable[i] = readByte(saveData, 0x38b + i);
			}
			for (int i = 0; i < Actor.flagTable2.length; i++) {
				Actor.flagTable2[i] = readByte(saveData, 0x36f + i);
			}
		}
		for (int i = 0; i < 3; i++) {
			Actor.savedStateBytes[i] = readByte(saveData, 0x322 + i);
        }
        if (forceFreshActors)
		{
            loadLevelActors(false);
        } else
		{
			loadLevelActors(flag);
        }
		if (stage == 6 && flag)
		{
			markedActorId = readShort(saveData, 0x35b);
			for (int i = 0; i < actorCount; i++)
			{
				Actor actor = actors[i];
				for (int j = 0; j < 3; j++)
				{
					if (Actor.actorIds[j] != -1 && Actor.actorIds[j] == actor.id)
					{
						Actor.actorSlots[j] = actor;
						loadActor(Actor.actorSlots[j], j);
					}
				}
				if (markedActorId == -1)
				{
					continue;
				}
				if (markedActorId == actor.id)
				{
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
				}
				if (actor.kind == markedActorId)
				{
					short top = readShort(saveData, 0x35d);
					int y = top + readShort(saveData, 0x35f);
					cameraBounds[1] = cameraY = savedCameraY = top - 2;
					actor.deltaY = actor.posY - y;
					actor.posY = y;
					cameraBounds[3] = cameraY + 320;
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
					actorState = 4;
				}
			}
			// Slots whose saved id is -1 are emptied after the match loop.
			for (int i = 0; i < 3; i++) {
				if (Actor.actorIds[i] == -1)
				{
					Actor.actorSlots[i] = null;
				}
			}
		}
		if (stage == 9 && flag)
		{
			markedActorId = readShort(saveData, 0x35b);
			for (int i = 0; i < actorCount; i++)
			{
				Actor actor = actors[i];
				if (Actor.chainLeaderId == actor.id)
				{
					Actor.clearLinks();
					Actor.chain[0] = actor;
					addActor(Actor.chain[0], 0);
				}
				if (markedActorId == -1)
				{
					continue;
				}
				if (markedActorId == actor.id)
				{
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
				}
			}
			loadActorState(Actor.chain[0]);
			if (Actor.chain != null)
			{
				Actor.chain[0].angle = Actor.leaderAngle;
				Actor.chain[0].resetPosition();
				// The chain holds 11 actors. Each of the first 10 is moved onto the position of
				// the one after it.
				for (int i = 1; i < 11; i++) {
					addActor(Actor.chain[i], i);
				}
				for (int i = 0; i < 10; i++) {
					Actor.chain[i].moveTo(Actor.chain[i + 1].posX, Actor.chain[i + 1].posY, Actor.chain[i + 1].unit);
                }
				// A leaderAngle of 1 restores the attached actor; any other value removes the
				// saved one.
				if (Actor.leaderAngle == 1) {
					Actor.chain[0].attached = findActorById(Actor.attachedActorId);
				} else {
					removeActor(findActorById(Actor.removedActorId));
                }
				if (Actor.chain[0].attached != null)
				{
					Actor.chain[0].attached.flags |= 0x10;
					Actor.chain[0].attached.flags &= ~0x20;
				}
			}
		}
	}

	private static void initNewGame()
	{
		resetGame();
		Actor.clearObjects();
		Actor.clearAllActors();
		clearSlots();
		resetObjects();
		readStageTable();
		// Save data is applied only after the stage table has been read. barFill1 is refilled
		// after the restore.
		applySaveData(true);
		restoreSaveData();
		Actor.drawPanel(Actor.chosenUnit);
		barFill1 = barMax1;
		resetCamera();
		resetTimers();
		animY = 0;
		animX = 0;
		setScreen(8);
	}

	// Reads an entry and takes the map size from the entry that follows it.
	private static byte[] readSection(int entry) throws Exception
	{
		byte[] data = readEntry(entry);
		// The entry right after the data holds the width and height as two unsigned shorts.
		seekEntry(entry + 1);
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readSectionRaw(int entry) throws Exception
	{
		byte[] data = readEntry(entry);
		return data;
	}

	private static boolean isSpecialLevel(int levelIndex) {
		if(levelIndex != 0xa && levelIndex != 0xf) {
			return false;
		} else {
			return true;
		}
	}

	private static void loadLevel(int levelIndex, boolean isSpecial) throws Exception {
		// Levels 10 and 15 have no level file, so their levelLayer fields keep whatever they held
		// before.
		if(!isSpecialLevel(levelIndex))
		{
			openArchive(levelFileNames[levelIndex]);
			levelLayer1 = readSection(!isSpecial ? 6 : 11);
			levelLayer1Extra = readSectionRaw(!isSpecial ? 8 : 13);
			levelLayer1Width = mapWidth;
			levelLayer1Height = mapHeight;
			levelLayer2 = readSection(!isSpecial ? 9 : 14);
			levelLayer2Extra = readSectionRaw(!isSpecial ? 11 : 16);
			levelLayer2Width = mapWidth;
			levelLayer2Height = mapHeight;
			closeArchive();
		}
		openArchive(resourceNames[levelIndex]);
		if(isSpecial)
			tileMap = readSection(2);
		mapLayer1 = readSection(isSpecial ? 5 : 0);
		mapLayer1Extra = readSectionRaw(isSpecial ? 7 : 2);
		mapLayer2 = readSection(isSpecial ? 8 : 3);
		mapLayer2Extra = readSectionRaw(isSpecial ? 10 : 5);
		// The size comes from the last readSection (mapLayer2), at 20 pixels per tile.
		mapPixelWidth = mapWidth * 20;
		mapHeight2 = mapHeight * 20;
		closeArchive();
		if(isSpecial)
		{
			for(int j = 0; j < tileMap.length; j++)
				if(tileMap[j] == -1) {
					tileMap[j] = 0;
				}

		}
		gridX = -1;
	}

	private static void clearBuffers()
	{
		levelLayer1 = null;
		levelLayer1Extra = null;
		mapLayer1 = null;
		mapLayer1Extra = null;
		mapLayer2 = null;
		mapLayer2Extra = null;
		tileMap = null;
		levelLayer2 = null;
		levelLayer2Extra = null;
	}

	public static final int getTile(int x, int y)
	{
        // Inside the map width but above row 0, the value is 0 for comboTable type 3 and 24
        // otherwise. Past the sides or the bottom, it is 0 for type 2 and 24 otherwise.
        if(x >= 0 && x < mapWidth && y < mapHeight)
        {
		    if (comboTable[stage] == 3) {
				    if (y < 0) {
						     return 0;
				    }
			} else if(y < 0)
		    {
			    return 24;
		    }
            // tileMap is only filled by loadLevel when isSpecial is true.
            return tileMap[x + y * mapWidth];
        }
        if (comboTable[stage] == 2) {
            return 0;
        } else {
            return 24;
        }
	}

	public static final void setTile(int x, int y, int tile)
	{
		// Writes outside the map are ignored.
		if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
		{
			return;
		} else
		{
			tileMap[x + y * mapWidth] = (byte)tile;
			return;
		}
	}

	private static void loadIndexTable() throws Exception
	{
		openArchive("/22");
		seekEntry(0);
		sineTable = new int[256];
		for(int i = 0; i < 256; i++)
			sineTable[i] = readInt32();

		closeArchive();
	}

	private static void loadAnimationFrames() throws Exception
	{
		openArchive("/23");
		byte data[] = readEntry(0);
		closeArchive();
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// Unlike the archive readers, DataInputStream reads big-endian ints: a frame count, then
		// for each frame a length followed by its values.
		animationFrames = new int[dataStream.readInt()][];
		for(int i = 0; i < animationFrames.length; i++)
		{
			int k = dataStream.readInt();
			animationFrames[i] = new int[k];
			for(int l = 0; l < k; l++)
				animationFrames[i][l] = dataStream.readInt();

		}

	}

	public static final int distance(int deltaX, int deltaY)
	{
		if(deltaX < 0)
			deltaX = -deltaX;
		if(deltaY < 0)
			deltaY = -deltaY;
		int diff1;
		int diff2;
		if(deltaX < deltaY)
		{
			diff1 = deltaX;
			diff2 = deltaY;
		} else
		{
			diff1 = deltaY;
			diff2 = deltaX;
		}
		// Approximate length of the vector: (1007*max + 441*min) / 1024, minus 40*max when max <
		// 16*min, rounded. Example (3,4): 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
		int total = diff2 * 1007 + diff1 * 441;
		if(diff2 < diff1 << 4)
			total -= diff2 * 40;
		return total + 512 >> 10;
	}

	// Looks the angle up in the 256-step table.
	public static final int sinDeg(int degrees)
	{
		// Negative angles are brought into range one turn at a time.
		for(; degrees < 0; degrees += 360);
		// 360 degrees map onto 256 table steps, so 90 maps to index 64.
		return sineTable[degrees % 360 * 0x100 / 360];
	}

	public static final int cosDeg(int degrees)
	{
		return sinDeg(90 - degrees);
	}

	public static final int randomRange(int min, int max)
	{
		if(max == min)
			return max;
		int val = random.nextInt();
		if(val < 0)
			val *= -1;
		// The result lies in min..max-1, except when min equals max, where max is returned.
		return min + val % (max - min);
	}

	public static final int approxMax(int value1, int value2)
	{
		if(value1 == 0 && value2 == 0)
			return 0;
		if(value1 < 0)
			value1 = -value1;
		if(value2 < 0)
			value2 = -value2;
		int value3 = value1 > value2 ? value2 : value1;
		// Gives the larger value plus about 3/8 of the smaller. Example (8,8): 16 - 4 - 2 + 1 =
		// 11.
		return value1 + value2
				- (value3 >> 1)
				- (value3 >> 2)
				+ (value3 >> 3);
	}

	private static Sprite loadSprite(int i) throws Exception
	{
		Sprite sprite = new Sprite();
		sprite.load(readEntry(i), 0);
		return sprite;
	}

	public static final Sprite getSprite(int i)
	{
		return sprites[i];
	}

	private static void loadStrings(int archive) throws Exception {
		openArchive("/20");
		byte srcStream[] = readEntry(archive);
		closeArchive();
		setLabels(archive, srcStream);
		// Label 29 replaces "#SK" in the listed labels and is then cleared, so it is null after
		// this.
		String replacement = labels[0][29];
		for(int i = 0; i < placeholderLabels.length; i++)
		{
			int location = placeholderLabels[i];
			labels[0][location] = replaceAll(labels[0][location], "#SK", replacement);
		}

		labels[0][29] = null;
	}

	private static void releaseLabels(int archive) {
		clearLabels(archive);
	}

	static final void setLabels(int index, byte data[]) {
		if(data == null)
			return;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			// Six header bytes come before the string count. If parsing fails, the exception is
			// swallowed, and labels[index] may be left partly filled.
			dataStream.skip(6L);
			short count = dataStream.readShort();
			labels[index] = new String[count];
			for(int i = 0; i < count; i++)
				labels[index][i] = dataStream.readUTF().toUpperCase().trim();

			dataStream.close();
			byteStream.close();
		} catch(Exception ex) { }
	}

	static final void clearLabels(int index) {
		labels[index] = null;
	}

	static final String getLabel(int archive, int line) {
		return labels[archive][line];
	}


	static final int writeByte(byte buf[], int pos, int i) {
		buf[pos++] = (byte)i;
		return pos;
	}

	static final int writeShort(byte buf[], int pos, short i) {
		buf[pos++] = (byte)(i & 0xff);
		buf[pos++] = (byte)(i >>> 8 & 0xff);
		return pos;
	}

	static final int writeInt(byte buf[], int pos, int i) {
		buf[pos++] = (byte)(i & 0xff);
		buf[pos++] = (byte)(i >>> 8 & 0xff);
		buf[pos++] = (byte)(i >>> 16 & 0xff);
		buf[pos++] = (byte)(i >>> 24 & 0xff);
		return pos;
	}

	static final byte readByte(byte buf[], int pos) {
		return buf[pos];
	}

	static final short readShort(byte buf[], int pos) {
		return (short)((buf[pos++]&0xff) | (buf[pos]&0xff) << 8);
	}

	static final int readInt(byte buf[], int pos) {
		return (buf[pos++]&0xff) | (buf[pos++]&0xff) << 8 | (buf[pos++]&0xff) << 16 | (buf[pos]&0xff) << 24;
	}

	// An archive is split into parts ("name", "name.1", ...); the header lists the first entry of each part.
	static final void openArchive(String name) throws Exception {
		// Asking again for the same name keeps the current state. seekEntry reopens the stream if
		// closeArchive dropped it.
		if(archivePath != null && name.compareTo(archivePath) == 0)
			return;
		if(archiveStream != null)
			closeArchive();
		archivePath = name;
		archiveStream = openStream(archivePath);
		archiveHeaderSize = (short)readUnsignedShort();
		entryCount = (short)readUnsignedShort();
		entryStarts = new short[entryCount];
		for(int i = 0; i < entryCount; i++)
			entryStarts[i] = (short)readUnsignedShort();

		currentEntry = 0;
		loadEntryOffsets();
	}

	private static void loadEntryOffsets() throws Exception {
		int length;
		if(currentEntry == entryCount - 1)
			length = archiveHeaderSize - entryStarts[currentEntry];
		else
			length = entryStarts[currentEntry + 1] - entryStarts[currentEntry];
		// One extra offset, so the size of the last entry in the part can be computed.
		entryOffsets = new int[length + 1];
		for(int i = 0; i < length + 1; i++)
			entryOffsets[i] = readInt32();
	}

	static final void closeArchive() throws Exception {
		if(archiveStream != null) {
			archiveStream.close();
			archiveStream = null;
		}
		archiveOffset = 0;
	}

	static final int seekEntry(int entry) throws Exception {
		int part;
		// Finds the last part whose first entry is at or before the requested one; each part after
		// the first lives in "name.N".
		for(part = entryCount - 1; part >= 0 && entryStarts[part] > entry; part--);

		if(currentEntry != part) {
			currentEntry = part;
			closeArchive();
			if(currentEntry == 0) {
				archiveStream = openStream(archivePath);
				readUnsignedShort();
				readUnsignedShort();
				for(int i = 0; i < entryCount; i++)
					readUnsignedShort();

			} else
			{
				archiveStream = openStream((new StringBuffer()).append(archivePath).append(".").append(currentEntry).toString());
			}
			loadEntryOffsets();
		} else
		if(archiveStream == null)
		{
			if(currentEntry == 0)
				archiveStream = openStream(archivePath);
			else
				archiveStream = openStream((new StringBuffer()).append(archivePath).append(".").append(currentEntry).toString());
		}
		entry -= entryStarts[currentEntry];
		int offset = entryOffsets[entry];
		// The -1 and the readUnsignedByte below skip one leading byte that every entry carries.
		int size = entryOffsets[entry + 1] - entryOffsets[entry] - 1;
		skipTo(offset);
		readUnsignedByte();
		return size;
	}

	static final byte[] readEntry(int entry) throws Exception {
		int size;
		if((size = seekEntry(entry)) < 0) {
			return null;
		} else {
			byte data[] = new byte[size];
			readFully(data, 0, data.length);
			return data;
		}
	}

	static final void skipTo(int offset) throws Exception {
		if(archiveOffset == offset)
			return;
		// Streams only go forward, so seeking back reopens the part and skips from its start.
		// archiveOffset has to match the true position for this to work.
		if(archiveOffset > offset)
		{
			closeArchive();
			if(currentEntry == 0)
				archiveStream = openStream(archivePath);
			else
				archiveStream = openStream((new StringBuffer()).append(archivePath).append(".").append(currentEntry).toString());
		} else
		{
			offset -= archiveOffset;
		}
		skipBytes(offset);
	}

	static final void skipBytes(int i) throws Exception
	{
		if(i == 0)
			return;
		if(skipBuffer == null)
			skipBuffer = new byte[256];
		for(; i > 256; i -= 256)
			readFully(skipBuffer, 0, skipBuffer.length);

		if(i > 0)
			readFully(skipBuffer, 0, i);
	}

	static final int readUnsignedByte() throws Exception
	{
		int i;
		// At end of stream it returns -1 and does not advance archiveOffset.
		if((i = archiveStream.read()) >= 0)
			archiveOffset++;
		return i;
	}

	static final int readUnsignedShort() throws Exception
	{
		// Archive numbers are little-endian. For example, bytes 34 12 read as 0x1234.
		return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8;
	}

	static final int readInt32() throws Exception
	{
		return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8 | ((readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24);
	}

	static final int readFully(byte buf[], int off, int len) throws Exception {
		int pos = off;
		for(int remaining = len; remaining > 0;) {
			int count = archiveStream.read(buf, pos, remaining);
			remaining -= count;
			pos += count;
		}

		archiveOffset += len;
		return len;
	}

	static final int nextRangeByte() {
		// Past the end of the input it feeds 255 bytes instead of failing.
		if(lzmaInputPos == lzmaInputLength) {
			return 255;
		} else {
			return lzmaInput[lzmaInputPos++] & 0xff;
		}
	}

	static final void initRangeDecoder(byte input[], int length) {
		lzmaInput = input;
		lzmaInputLength = length;
		lzmaInputPos = 0;
		rangeCode = 0L;
		rangeRange = 0xffffffffL;
		// The decoder state starts from the first 5 input bytes.
		for(int i = 0; i < 5; i++)
			rangeCode = rangeCode << 8 | nextRangeByte();

	}

	static final int decodeBit(int index) {
		// Probabilities are 11-bit (out of 2048) and move by 1/32 of the gap after each bit. The
		// range is topped up a byte at a time whenever it drops under 2^24.
		long bound = (rangeRange >> 11) * lzmaProbs[index];
		if(rangeCode < bound) {
			rangeRange = bound;
			int delta = 2048 - lzmaProbs[index];
			lzmaProbs[index] += delta >> 5;
			if(rangeRange < 0x1000000L) {
				rangeCode = rangeCode << 8 | nextRangeByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		lzmaProbs[index] -= lzmaProbs[index] >> 5;
		if(rangeRange < 0x1000000L) {
			rangeCode = rangeCode << 8 | nextRangeByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	static final int decodeMatchedLiteral(int index, byte lastByte) {
		int symbol = 1;
		do {
			int matchBit = lastByte >> 7 & 1;
			lastByte <<= 1;
			int bit = decodeBit(index + ((1 + matchBit) << 8) + symbol);
			symbol = symbol << 1 | bit;
			if(matchBit != bit) {
				while(symbol < 256)  {
					symbol = symbol << 1 | decodeBit(index + symbol);
				}
				break;
			}
		} while(symbol < 256);
		return symbol;
	}

	static final int decodeBitTreeValue(int index) {
		int symbol;
		// Reads 8 bits MSB first through a bit tree. The result keeps the leading 1, so it is
		// 256..511; callers mask it with 0xff.
		for(symbol = 1; symbol < 256; symbol = symbol << 1 | decodeBit(index + symbol));
		return symbol;
	}

	static final int decodeBits(int index, int count) {
		int symbol = 1;
		for(int i = count; i > 0; i--)
			symbol = (symbol << 1) + decodeBit(index + symbol);

		// Removes the leading tree bit. With count = 3 the result is 0..7.
		return symbol - (1 << count);
	}

	static final int decodeLength(int index, int posState) {
		int length;
		// Three length bands: 0..7 and 8..15 with 3 bits per posState, or 16..271 with 8 bits.
		if(decodeBit(index + 0) == 0)
			length = decodeBits(((2 + index) + (posState << 3)), 3);
		else if(decodeBit(index + 1) == 0)
			length = 8 + decodeBits(((2 + index + 128) + (posState << 3)), 3);
		else
			length = 16 + decodeBits(((2 + index) + 256), 8);
		return length;
	}

	/**
	 * Same tree walk, but the bits are assembled LSB first.
	 */
	static final int reverseBits(int index, int count) {
		int m = 1;
		int result = 0;
		for(int i = 0; i < count; i++) {
			int bit = decodeBit(index + m);
			m = (m << 1) + bit;
			result |= bit << i;
		}

		return result;
	}

	/**
	 * Bits with a fixed even chance, taken straight from range and code without a model.
	 */
	static final int decodeDirect(int count) {
		long range = rangeRange;
		long code = rangeCode;
		int result = 0;
		for(int i = count; i > 0; i--) {
			range >>= 1;
			result <<= 1;
			if(code >= range) {
				code -= range;
				result |= 1;
			}
			if(range < 0x1000000L) {
				range <<= 8;
				code = code << 8 | nextRangeByte();
			}
		}
		rangeRange = range;
		rangeCode = code;
		return result;
	}

	// LZMA decoder: unpacks input into lzmaOutput using the lzmaProbs model.
	static final void decodeLzma(int workSize, int lc, int lp, int pb, byte input[], int outlen) {
		int inlen = input.length;
		int probsetEnd = 0x716 + (0x300 << lc + lp);
		short probset[] = lzmaProbs;
		int state = 0;
		int matchFlag = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outCount = 0;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		if(workSize < probsetEnd * 2)
			return;
		// 1024 is half of the 2048 scale used by decodeBit, so every bit starts out equally
		// likely.
		for(int i = 0; i < probsetEnd; i++)
			probset[i] = 1024;

		initRangeDecoder(input, inlen);
		while(outCount < outlen)  {
			int posState = outCount & posMask;
			// Every index in this method is a fixed offset of one probability group inside
			// lzmaProbs. Literals start at 0x716, and each literal context takes 0x300 slots.
			if(decodeBit(0 + (state << 4) + posState) == 0) {
				int offset = 0x716 + 0x300 * (((outCount & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
				if(state < 4)
					state = 0;
				else if(state < 10)
					state -= 3;
				else
					state -= 6;
				if(matchFlag != 0) {
					// After a match, the next literal is decoded against the byte at distance
					// rep0, until the first bit that differs.
					prevByte = decodeMatchedLiteral(offset, lzmaOutput[outCount - rep0]) & 0xff;
					matchFlag = 0;
				} else {
					prevByte = decodeBitTreeValue(offset) & 0xff;
				}
				lzmaOutput[outCount++] = (byte)prevByte;
			} else {
				matchFlag = 1;
				int length;
				if(decodeBit(192 + state) == 1) {
					if(decodeBit(204 + state) == 0) {
						if(decodeBit(240 + (state << 4) + posState) == 0) {
							state = state >= 7 ? 11 : 9;
							prevByte = lzmaOutput[outCount - rep0] & 0xff;
							lzmaOutput[outCount++] = (byte)prevByte;
							continue;
						}
					} else {
						int distance;
						if(decodeBit(216 + state) == 0) {
							distance = rep1;
						} else {
							if(decodeBit(228 + state) == 0) {
								distance = rep2;
							} else {
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					length = decodeLength(1332, posState);
					state = state >= 7 ? 11 : 8;
				} else {
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state >= 7 ? 10 : 7;
					length = decodeLength(818, posState);
					int slot;
					// A slot below 4 is the distance itself. Otherwise slot 6 gives bits = 2 and
					// base = 8, so the distance is 8..11 before the increment below.
					if((slot = decodeBits(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
						int bits = (slot >> 1) - 1;
						int base = (2 | slot & 1) << bits;
						if(slot < 14) {
							rep0 = base + reverseBits(688 + base - slot - 1, bits);
						} else {
							rep0 = base + (decodeDirect(bits - 4) << 4) + reverseBits(802, 4);
						}
					} else {
						rep0 = slot;
					}
					// rep0 holds distance + 1, so the copy reads lzmaOutput[outCount - rep0]
					// directly.
					rep0++;
				}
				// Matches are at least 2 bytes long, so with decodeLength's 0..271 the total
				// length is 2..273. The copy still stops at outlen.
				length += 2;
				do {
					prevByte = lzmaOutput[outCount - rep0] & 0xff;
					lzmaOutput[outCount++] = (byte)prevByte;
				} while(--length > 0 && outCount < outlen);
			}
		}
	}

}

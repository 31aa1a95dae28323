import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

	// ANIM consts
	public static final byte[][] frameTable = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1}, {6, 16, 1}, {7, 16, 1}};

	public static final byte[][] EMPTY_FRAMES = new byte[0][];

	public static int[] actorFlags;
	static Sprite[] fontSprites = new Sprite[2];
	static Sprite font = null;
	public static boolean paused;
	public static String[] stringTable;
	public static int currentLevel = -1;
	public static Geometry[] hudActors = new Geometry[3];
	static boolean assetsLoaded;
	static boolean initialized;
	static int frameCounter;
	static int[] innerBoundsFx = new int[4];
	static int currentSoundId = -1;

	public static long clockStart;
	public static int frameCount;

	public static Graphics screenGraphics;
	static final byte[] PATH_OFFSETS = new byte[]{0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
	public static int currentState = 0;
	public static int counter;
	/**
	 * Reads the static field through a null reference, which does not throw; currentState is
	 * already 0 here.
	 */
	public static int defaultMode = ((MainCanvas) null).currentState;
	public static boolean dirty2 = false;
	public static int lastMenuChoice = -1;
	public static int cursorIndex = 0;
	public static boolean animating;
	public static int frameIndex;
	public static int auxValue;
	public static int pendingTile;
	public static int offsetX;
	public static int maxFields = 20;

	public static int maxActors = 400;
	public static int maxSprites = 22;
	
	// CAMERA
	public static int cameraMode;
	public static int cameraX;     //-----------------------------主画面相对于地图移动的距离
	public static int cameraY;
	public static int bonusTimer;
	public static int lifeCount;

	public static int activeMode;



	static int[] outerBoundsFx = new int[4];
	static int[] innerBounds = new int[4];

	static int activeScreen;
	static int camFxY;

	//滑动屏幕变量
	private static int dragDx;
	private static int dragDy;
	private static int stepX;
	private static int stepY;
	public static int scoreTotal;
	
	//关卡的Actor数据
	public static byte[] levelData;
	//进入关卡的时候，各种资源加载，结束
	public static int levelTimer;
	public static int bestTime;
	
	// ---------- DATA ----------
	public static boolean[] hasExtra = new boolean[]{false, false, true, false, false, true, false, false};
	public static byte[] extraIds = new byte[]{-1, -1, (byte) 0, -1, -1, (byte) 1, -1, -1};
	
	static final int[] buttonRowsA = {0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1};
	static final int[] buttonRowsB = {1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1};
	static final int[] cursorOffsets = new int[]{0, 0, 0, 1, 0, 0, 0, 0};
	static final int[] cursorSteps = new int[]{0, 9, 18, 24, 30, 39, 48, 57};
	
	public static int actorCount;
	
	public static int[] actorIds;
	public static int bufferHeight;
	private static Sprite[] loadedSprites;


    public static byte[][] layerTiles; // tile attribute bytes per layer, indexed by tile

    public static short[][] layerTileFlags;//-----------------------------------------地图有什么瓦片(层数，瓦片)
    public static byte[][] layerMaps;//-----------------------------------------------地图块(层数，地图块)

    public static Image[][] frameImages;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;

    // ---------- TILED MAP ----------
    public static byte[] tileData;

    public static byte[] collisionBits;
    public static byte[] collisionBase;
    public static byte[] collisionExtra;

	public static int mapWidth;
	public static int mapHeight;
    
    static int bgMode;

    // ---------- DOUBLE BUFFER ----------
    static Image backBuffer;
	static Graphics backGraphics;

    public static Sprite[] sprites;

	static byte[] levelActorData;
	static Geometry[] actors;
	static int[] actorAux;
	static Geometry effectSpriteB;
    static int[] effectsExtra = new int[31];

    public static int animBudget = 0;
	private static int[] savedState;
    public static int spawnX;
    public static int currentSegment;

	public static Sprite hudSprite = null;
    public static byte musicVolume = 0;

	public static Geometry cursorSprite = null;
	public static int[][] cursorRange = new int[][]{{103167, 290921}, {133887, 334441}};
	
	public static Geometry bossActor = null;
	public static Geometry helperActor = null;
	public static Image logoImage2;
	public static int cityIndex;
	public static int bestLevel2;
	private static int lastLevel;
	private static int lastScore;
	static int[][] hitBoxes;
	static int[][] hitBoxSources;
	static int[] mapSize;
	static short levelCount2;

	private static void updateCamera() {

		// With movement disabled, the camera and all bounds arrays stay as they were.
		if(GameWorld.player.disableMovement == 1)
		{
			return;
		}
        updateShake();
        switch (cameraMode) {

            case 0:
                updateCameraTarget(false);
                moveCamera(GameWorld.player.jetpackActive   == false,
                        GameWorld.player.jetpackActive  == false,
						GameWorld.player.jumpTimer == 0);
                break;

            case 1:
                resetCamera();
                moveCamera(false, false, false);
                break;


            case 2:
                stepCameraSlide();
                break;

            case 3:
                updateCameraTarget(true);
                moveCamera(true, true, false);
                // Mode 3 hands back to mode 0 once the camera is within one pixel of the target on
                // both axes.
                if (Math.abs(bonusTimer - cameraX) <= 1 && Math.abs(lifeCount - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            default:
                Log.print("Unknown camer mode in UpdateCamera");
                break;
        }
            // innerBounds is the view inset by 10 pixels. The Fx arrays are in 8-bit fixed point,
            // with the outer set widened by 39 pixels.
            innerBounds[0] = cameraX + 10;
            innerBounds[1] = cameraY + 10;
            innerBounds[2] = cameraX + 132 - 10;
            innerBounds[3] = cameraY + 147 - 10;
            innerBoundsFx[0] = cameraX << 8;
            innerBoundsFx[1] = cameraY << 8;
            innerBoundsFx[2] = (cameraX + 132) << 8;
            innerBoundsFx[3] = (cameraY + 147) << 8;
            //screenBounds 屏幕上看见的东西
            outerBoundsFx[0] = (cameraX - 39) << 8;
            outerBoundsFx[1] = (cameraY - 39) << 8;
            outerBoundsFx[2] = (cameraX + 132 + 39) << 8;
            outerBoundsFx[3] = (cameraY + 176 + 39) << 8;

	}

	public static void startCameraSlide(int x, int y, int time) {
		if (time > 0) {
			// The offsets 66 and 73 are about half of the 132 by 147 view, so the slide ends with
			// (x, y) near the screen centre. A time of zero or less leaves the slide unchanged.
			dragDx = x - cameraX - 66;
			dragDy = y - cameraY - 73;
			scoreTotal = time;
			// Per-frame step in 16.16 fixed point; dividing by 2 and shifting back clears the
			// lowest bit. For example, dragDx 10 over 3 frames gives 655360 / 3 = 218453, then
			// 218452, about 3.33 pixels per frame.
			stepX = (dragDx << 16) / scoreTotal / 2 << 1;
			stepY = (dragDy << 16) / scoreTotal / 2 << 1;
			activeScreen = cameraX << 16;
			camFxY = cameraY << 16;
		}
	}

	private static void stepCameraSlide() 	{
		if (scoreTotal > 0) {
			activeScreen += stepX;
			camFxY += stepY;
			scoreTotal--;
		}
		// The short cast and clamps keep the view inside the map: 0 to mapWidth*8 - 132
		// horizontally and 0 to mapHeight*8 - 147 vertically. Once scoreTotal is 0, the last
		// position is held.
		cameraX = (short) (activeScreen >> 16);
		cameraY = (short) (camFxY >> 16);
		cameraX = (short) Math.min(mapWidth * 8 - 132, cameraX);
		cameraX = (short) Math.max(cameraX, 0);
		cameraY = (short) Math.min(mapHeight * 8 - 147, cameraY);
		cameraY = (short) Math.max(cameraY, 0);
	}

	/**
	 * Loads a level over many calls, one stage per call, with levelTimer serving as both stage key
	 * and progress value. Stages 0, 4 and 8 load graphics, actor data and maps; 12 to 50 load
	 * sprites; 51 to 95 only advance; 95 to 99 build bounds, tile images, back buffer, grid and
	 * text. From 100 on it does nothing.
	 */
	private static void loadLevelStep(int mode) {
		activeMode = mode;
		if (levelTimer == 0) {
			Sprite.reset();
			if (lastMenuChoice == 0) {
				lastLevel = cityIndex;
				lastScore = bestLevel2;
			}
			// Keeps cursorIndex at least cityIndex before saving.
			cursorIndex = (cursorIndex >= cityIndex) ? cursorIndex : cityIndex;
			saveGame();

			openResource("/c", false);
			// number of map layers
			bufferHeight = 3;
			if (activeMode == 6) {
				Geometry.currentTheme = Geometry.specialTheme;
				Geometry.currentThemeAlt = Geometry.specialThemeAlt;
			} else {
				Geometry.currentTheme = Geometry.normalTheme;
				Geometry.currentThemeAlt = Geometry.normalThemeAlt;
			}

			loadedSprites = new Sprite[bufferHeight];
			layerTiles = new byte[bufferHeight][];
			for (int j = 0; j < bufferHeight; j++) {
				// There are three entries per mode, one per layer; -1 marks a layer the mode does
				// not have.
				if (buttonRowsA[(mode * 3) + j] >= 0) {
					loadedSprites[j] = new Sprite();
					loadedSprites[j].load(readResourceEntry(buttonRowsA[(mode * 3) + j], false), 0, 0);
					if (j == 0 || j == 1) {
						loadedSprites[j].setPalette(cursorOffsets[mode]);
					}
					byte[] arr = readResourceEntry(buttonRowsB[(mode * 3) + j], false);
					if (arr != null) {
						layerTiles[j] = arr;
					}
				}
			}
			closeResource();
			if (hasExtra[activeMode]) {
				try {
					loadHitBoxes(extraIds[activeMode]);
				} catch (Exception e) {
				}
			}
			levelTimer += 4;
			return;
		} else if (levelTimer == 4) {
			openResource("/b", false);
			levelActorData = readResourceEntry((mode * 2) + 1, false);
			closeResource();

			levelTimer += 4;
			return;
		} else if (levelTimer == 8) {
			layerMaps = new byte[bufferHeight][];
			layerTileFlags = new short[bufferHeight][];
			layerWidths = new int[bufferHeight];
			layerHeights = new int[bufferHeight];
			layerSizes = new int[bufferHeight];

			openResource("/a", false);
			for (int j = 0; j < bufferHeight; j++) {
				if (buttonRowsA[(mode * 3) + j] >= 0) {
					// Each layer has three entries starting at cursorSteps[mode]: header, cell map
					// and flip bits.
					byte[] subData = readResourceEntry((cursorSteps[mode]) + (j * 3), false);
					if (subData != null) {
						layerMaps[j] = readResourceEntry((cursorSteps[mode]) + (j * 3) + 1, false);
						// Header layout: width and height as little-endian shorts at offsets 0 and
						// 2, a tile count byte at 4 (0 to 255), then that many little-endian
						// shorts from offset 5, each giving a tile's sprite frame.
						layerWidths[j] = readShortLE(subData, 0);
						layerHeights[j] = readShortLE(subData, 2);
						layerSizes[j] = layerWidths[j] * layerHeights[j];
						layerTileFlags[j] = new short[subData[4] & 0xff];
						int count = 0;
						for (int off = 5; count < layerTileFlags[j].length; off += 2) {
							layerTileFlags[j][count] = readShortLE(subData, off);
							count++;
						}
						byte[] subBytes = readResourceEntry((cursorSteps[mode]) + (j * 3) + 2, false);
						if (j == 0) {
							tileData = new byte[subBytes.length];
						}
						for (int off = 0; off < subBytes.length; off++) {
                            // Packs the per-cell flip bits of every layer into one byte, two bits
                            // per layer starting at bit 2*j. Only layer 0 allocates tileData, so
                            // layer 0 must be present and loaded first.
                            tileData[off] |= subBytes[off] << (j * 2);
						}
					}
				}
			}
			closeResource();
			if (hasExtra[activeMode]) {
				mapWidth = mapSize[0];
				mapHeight = mapSize[1];
			} else {
				mapWidth = layerWidths[0];
				mapHeight = layerHeights[0];
			}

			sprites = new Sprite[maxSprites];
			openResource("/spr", false);
			levelTimer += 4;
			bestTime = 0;
			return;
		} else if (levelTimer < 50) {
			loadSprite(bestTime);
			// Each call loads one sprite id and closes part of the gap to 50. The divisor reaches
			// 1 only when bestTime is 20, so exactly 21 calls (ids 0 to 20) land levelTimer on 50.
			// Starting from 12, the first step adds 38 / 21 = 1.
			levelTimer += (50 - levelTimer) / (21 - (bestTime++));
			return;
		} else if (levelTimer == 50) {
			closeResource();
			bestTime = 0;
			levelTimer++;
			return;
		}  else if (levelTimer < 95) {
			// This is the same ramp with no loading. bestTime was reset, so 21 more calls bring
			// levelTimer from 51 to exactly 95, and the divisor never reaches zero first.
			levelTimer += (95 - levelTimer) / (21 - (bestTime++));
			return;
		} else if (levelTimer == 95) {
			initMapBounds();
			levelTimer++;
			return;
		} else if (levelTimer == 96) {
			buildTileImages();
			levelTimer++;
			return;
		} else if (levelTimer == 97) {
			initBackBuffer();
			levelTimer++;
			return;
		} else if (levelTimer == 98) {
			Geometry.gridBuilt = false;
			if (!(hasExtra[activeMode] || activeMode == 7)) {
				Geometry.buildGrid(mapWidth, mapHeight, 8, 8, collisionBits);
				Geometry.gridBuilt = true;
			}
			levelTimer++;
			return;
		} else if (levelTimer == 99) {
			clearStrings();
			loadText(2 + activeMode);
			stringTable = stringRange(0, levelCount2 - 1);
			clearStrings();
			levelTimer++;
			return;
		}
		return;
	}

	private static void resetLevelState() {
		currentLevel = -1;
		GameWorld.levelEnded = false;

		cameraX = 0;

		cameraY = 0;
		beginGame();
		// Reads the player actor's energy, so beginGame must have set the player actor.
		animBudget = Geometry.playerActor.energy;
	}

	private static void unloadLevel() {
		levelActorData = null;
		stopScript();
		clearLayerData();
		clearGlobals();
		releaseTileBuffer();
		closeResource();
		sprites = null;
		Geometry.releaseResources();
		stringTable = null;
		savedState = null;
	}

	private static void clearLayerData() {
		loadedSprites = null;
		layerTiles = (byte[][]) null;
		layerTileFlags = (short[][]) null;
		layerMaps = (byte[][]) null;
		frameImages = (Image[][]) null;
		layerWidths = null;
		layerHeights = null;
		layerSizes = null;
		tileData = null;
		collisionBits = null;
		collisionBase = null;
		collisionExtra = null;
		hitBoxes = (int[][]) null;
		hitBoxSources = (int[][]) null;
		mapSize = null;
		Geometry.collisionMap = null;
		savedState = null;
		backBuffer = null;
		backGraphics = null;
		logoImage2 = null;
	}

	private static void clearGlobals() {
		GameWorld.instance = null;
		GameWorld.player = null;
		Geometry.playerActor = null;
		Geometry.levelActors = null;
		Geometry.resetStatics();
		GameWorld.reset();
		Enemy.reset();
		bossActor = null;
		cursorSprite = null;
		hudSprite = null;
		hudActors = null;
		helperActor = null;
		actors = null;
		actorAux = null;
		effectSpriteB = null;
		levelData = null;
	}

	private static void loadLevelHeader() 	{
		openResource("/b", false);
		levelData = readResourceEntry(activeMode * 2, false);
		closeResource();
	}

	private static void loadActors() {
		int offset = 0;
		int[] fields = new int[(maxFields + 4)];
		if (levelData == null) {
			loadLevelHeader();
		}
		byte[] subData = levelData;
		Geometry.levelActors = new Geometry[maxActors];
		if (Geometry.pathPoints == null) {
			Geometry.pathPoints = new int[255][];
		}
		actorIds = new int[maxActors];
		actorCount = 0;
		// Each record is a field-count byte k followed by k little-endian 16-bit fields,
		// sign-extended: type, id, x, y, then k - 4 extras. A k below 4 or above maxFields + 4
		// throws here, outside the per-actor try.
		while (offset < subData.length) {
			int k;
			for (k = 0; k < maxFields + 4; k++) {
				fields[k] = 0;
			}
			k = subData[offset++] & 0xff;
			for (int j = 0; j < k; j++) {
				fields[j] = (short)	((subData[offset++] & 0xff) + ((subData[offset++] & 0xff) << 8));
			}
			int type = fields[0];
			int id = fields[1];
			int x = fields[2];
			int y = fields[3];
			int[] extra = new int[(k - 4)];
			for (int j = 0; j < k - 4; j++) {
				extra[j] = fields[j + 4];
			}
			new StringBuffer("actorID:").append(id).toString();
			Log.print(new StringBuffer("actorID:").append(id).toString());

			// A failing actor is logged and skipped. offset already points at the next record, so
			// parsing continues.
			try {
                if (type == 0) {
                    actorIds[actorCount] = id;
                    actorCount++;
                    Geometry.levelActors[id] = new Geometry(type, x, y, extra);
                    if (1 == Geometry.levelActors[id].kind) {
                        GameWorld player = new GameWorld(type, x, y, extra);
                        Geometry.levelActors[id] = player;
                        Geometry.playerActor = Geometry.levelActors[id];
                        if (Geometry.levelActors[id].properties[4] >= 0) {
                            player.jetpackActive = true;
                            player.jetpack = Geometry.spawn(13, 0, x << 8, y << 8, 0, -1, player);
                            // Energy depends on bestLevel2: 0 doubles it, and 2 or 3 halves it, so
                            // 40 becomes 80 or 20. The jetpack copies the result as its own energy
                            // and maximum.
                            if (bestLevel2 == 0) {
                                player.energy <<= 1;
                            } else if (bestLevel2 == 2 || bestLevel2 == 3) {
                                player.energy >>= 1;
                            }
                            player.maxEnergy = player.energy;
                            player.jetpack.maxEnergy = player.maxEnergy;
                            player.jetpack.energy = player.energy;
                            player.actionState = 2;
                            player.depth = player.jetpack.depth;
                            player.refresh();
                            player.linked = Geometry.lookup(6);
                            if (!hasExtra[activeMode]) {
                                player.equip();
                            }
                        }
                        GameWorld.player.refresh();
                        restoreCamera();
                        // The player skips the kind-9 replacement below.
                        continue;
                    }
                    if (9 == Geometry.levelActors[id].kind) {
                    	Geometry.levelActors[id] = new GameWorld(type, x, y, extra);
                    }
                    continue;
                }
                // Types 1, 5 and 205 become Enemy. Type 100 is a path point stored by id, which
                // must be below 255. Type 11 creates nothing.
                if (type != 1 && type != 5 && type != 205) {
                	if (type == 100) {
                		if (id < Geometry.pathPoints.length) {
                			Geometry.pathPoints[id] = Geometry.makePathPoint(x, y, extra);
                			continue;
                		}
                		Log.print(new StringBuffer("PP out of bounds").append(id).toString());
                		continue;
                	}
                	if (type != 11) {
                		Geometry.levelActors[id] = new Geometry(type, x, y, extra);
                		actorIds[actorCount] = id;
                		actorCount++;
                	}
                	continue;
                }
                Geometry.levelActors[id] = new Enemy(type, x, y, extra);
                actorIds[actorCount] = id;
                actorCount++;
			} catch (Exception e) {
				Log.print(new StringBuffer("Actor '").append(id).append("' Error").toString());
			}
		}
		Log.print(new StringBuffer("s_levelActorNum:").append(actorCount).toString());
		if (Geometry.levelActors != null) {
			for (int j = 0; j < Geometry.levelActors.length; j++) {
				// Kinds 100, 101 and 104 are cast to Enemy, so actors of those kinds must come
				// from the Enemy branch. Linking runs only after all records are read.
				if (Geometry.levelActors[j] != null && (Geometry.levelActors[j].kind == 100 || Geometry.levelActors[j].kind == 101 || Geometry.levelActors[j].kind == 104)) {
					Enemy enemy = (Enemy) Geometry.levelActors[j];
					Log.print(new StringBuffer("id:").append(j).toString());
					enemy.linkPath();
				}
			}
		}
		if (hudActors == null) {

            hudActors = new Geometry[3];
		}
		if (hudActors != null) {
			hudActors[0] = new Geometry(14, 0, 0, 0, 0, 33);
			hudActors[1] = new Geometry(14, 0, 0, 0, 0, 34);
			hudActors[2] = new Geometry(14, 0, 0, 0, 0, 35);
			for (int j = 0; j < 3; j++) {
				hudActors[j].active = false;
			}
		}
		levelData = null;
		new Geometry(14, 0, 0, 0, 0, 0);
	}

	public static Sprite getSprite(int state)
	{
		// Ids 0 to 99 and 200 and up select sprites[id % 100], so 205 gives sprites[5]. Ids 100 to
		// 199 and negative ids give null.
		if(state < 0 || (state % 100) >= sprites.length) return null;
		if(state <=99 || state >=200)
		{
			state = state % 100;
			return sprites[state];
		}
		return null;
	}
	
	private static Sprite loadFontSprite(int mode) {
		if (fontSprites[mode] == null) {
			openResource("/font_spr", false);
			fontSprites[mode] = new Sprite(mode);
			fontSprites[mode].load(readResourceEntry(mode, false), 0);
			closeResource();
		}
		return fontSprites[mode];
	}
	
	private static void buildFlagMasks() {
        actorFlags = new int[flagLists.length];
        // Turns each mode's list of sprite ids into a bitmask over ids 0 to 20; for example, the
        // list {0, 3} gives 9. flagLists is dropped at the end, so this can run only once.
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < flagLists.length; j++) {
                boolean found = false;
                for (int t = 0; t < flagLists[j].length; t++) {
                    if (i == flagLists[j][t]) {
                        found = true;
                        break;
                    } else {
                        found = false;
                    }
                }
                if (found) {
                    actorFlags[j] |= 1 << i;
                }
            }
        }
        flagLists = (byte[][]) null;
    }


	private static boolean hasBit(int value, int bit) {
		if ((value & (1 << bit)) != 0) {
			return true;
		}
		return false;
	}
	
	private static void loadSprite(int mode) {
		if (sprites[mode] == null) {
			// Sprite ids not flagged for the active mode stay null.
			if (!hasBit(actorFlags[activeMode], mode)) {
				return;
			}
			sprites[mode] = new Sprite(mode);
			sprites[mode].load(readResourceEntry(mode, false), 0);
			if (isHighlightSprite(sprites[mode])) {
				sprites[mode].setPalette(cursorOffsets[activeMode]);
			}
		}
	}
	
	static boolean isHighlightSprite(Sprite sprite) 	{
		if (sprite != sprites[16] && sprite != sprites[3] && sprite != sprites[8] && sprite != sprites[4]) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns offset + 4 so writes can chain.
	 */
	private static int writeIntLE(byte[] result, int offset, int value) {
		result[offset++] = (byte) (value & 0xff);
		result[offset++] = (byte) ((value >>> 8) & 0xff);
		result[offset++] = (byte) ((value >>> 16) & 0xff);
		result[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}
	
	private static short readShortLE(byte[] data, int offset) 	{
		// The result is sign-extended, so bytes 0x00 0x80 give -32768.
		return (short) ((data[offset++] & 0xff) | ((data[offset] & 0xff) << 8));
	}
	
	private static short readShortBE(byte[] data, int offset) {
		return (short) (((data[offset++] & 0xff) << 8) | (data[offset] & 0xff));
	}
	
	private static int readIntLE(byte[] data, int offset) {
		return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8)
				| ((data[offset++] & 0xff) << 16) | ((data[offset] & 0xff) << 24);
	}
	
	private static int readIntBE(byte[] data, int offset) {
		return ((data[offset++] & 0xff) << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset] & 0xff);
	}
	
	/**
	 * Expects layerTiles already remapped by buildTileImages, so attributes are indexed by the
	 * same tile id as layerMaps. Layers 0 and 1 are ORed into collisionBase, and tiles with a
	 * negative frame contribute nothing.
	 */
	private static void buildCollisionMaps() {
		collisionBase = new byte[layerMaps[0].length];
		for (int i = 0; i < layerMaps[0].length; i++) {
			if (layerTileFlags[0][layerMaps[0][i] & 0xff] >= 0) {
				collisionBase[i] = layerTiles[0][layerMaps[0][i] & 0xff];
			} else {
				collisionBase[i] = (byte) 0;
			}
		}
		for (int i = 0; i < layerMaps[1].length; i++) {
			if (layerTileFlags[1][layerMaps[1][i] & 0xff] >= 0) {
				byte[] base = collisionBase;
				base[i] = (byte) (base[i] | layerTiles[1][layerMaps[1][i] & 0xff]);
			}
		}
		if (buttonRowsB[(activeMode * 3) + 2] >= 0) {
			collisionExtra = new byte[layerMaps[0].length];
			if (layerTiles[2] == null) {
				return;
			}
			for (int i = 0; i < layerMaps[2].length; i++) {
				// In the extra map, a layer-2 tile with a negative frame still ORs in 12.
				if (layerTileFlags[2][layerMaps[2][i] & 0xff] >= 0) {
					byte[] extra = collisionExtra;
					extra[i] = (byte) (extra[i] | layerTiles[2][layerMaps[2][i] & 0xff]);
				} else {
					byte[] extra = collisionExtra;
					extra[i] = (byte) (extra[i] | 12);
				}
			}
		}
		collisionBits = collisionBase;
	}
	
	/**
	 * Geometry.collisionMap always points at the base map; only collisionBits follows
	 * altMapActive.
	 */
	static void selectCollisionMap() {
		if (GameWorld.altMapActive) {
			collisionBits = collisionExtra;
		} else {
			collisionBits = collisionBase;
		}
		Geometry.collisionMap = collisionBase;
	}
	
		/**
		 * Replaces each layer's attribute table, indexed by sprite frame, with one indexed by map
		 * tile id. For example, the frame list {5, 2} gives entries oldTiles[5] and oldTiles[2].
		 * Layers without frames keep their old table and get no images.
		 */
		private static void buildTileImages() {
			frameImages = new Image[bufferHeight][];
			for (int k = 0; k < bufferHeight; k++) {
				if (loadedSprites[k] != null && loadedSprites[k].frameCount > 0) {
					frameImages[k] = new Image[layerTileFlags[k].length];
					byte[] oldTiles = layerTiles[k];
					layerTiles[k] = new byte[layerTileFlags[k].length];
					for (int i = 0; i < layerTileFlags[k].length; i++) {
						if (layerTileFlags[k][i] >= 0) {
							frameImages[k][i] = loadedSprites[k].getFrameImage(layerTileFlags[k][i]);
							layerTiles[k][i] = oldTiles[layerTileFlags[k][i]];
						}
					}
				}
			}
			loadedSprites = null;
		}
		
	
	private static void drawTile(Graphics g, int idx, int z, int tile2Z, int layerIndex) {
        int tileId;
        if (idx < 0) {
            return;
        }
        int tileX = idx % mapWidth;
        int tileY = idx / mapWidth;
        int layer = layerIndex;
        int cell;
        if ((cell = mapIndexAt(layerIndex, tileX, tileY)) < 0) {
            return;
        }
        if ((tileId = layerMaps[layer][cell] & 255) >= 0 && tileId != 255 && frameImages[layer][tileId] != null) {
            // Reads this layer's two flip bits. With neither set the tile draws as is. Bit 0 alone
            // uses TRANS_MIRROR, bit 1 alone TRANS_MIRROR_ROT180, and both together TRANS_ROT180.
            // Anchor 20 is TOP|LEFT, and tiles are 8 by 8 pixels.
            if (((tileData[cell] >> (layer * 2)) & 3) == 0) {
                g.drawImage(frameImages[layer][tileId], z, tile2Z, 20);
            } else if (((tileData[cell] >> (layer * 2)) & 1) != 0) {
                if (((tileData[cell] >> (layer * 2)) & 2) != 0) {
                    g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 3, z, tile2Z, 20);
                } else {
                    g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 2, z, tile2Z, 20);
                }
            } else if (((tileData[cell] >> (layer * 2)) & 2) != 0) {
                g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 1, z, tile2Z, 20);
            }
        }
    }



	
	private static void drawTileAllLayers(Graphics g, int idx, int z, int x) {
		if (idx < 0) {
            return;
        }
		for (int i = 0; i < bufferHeight; i++) {
            // Layer 2 is never drawn here.
            if (i != 2) {
                drawTile(g, idx, z, x, i);
            }
        }
	}




    public static boolean isPathClear(int x1, int y1, int x2, int y2, int dir) 	{
		return sweepPath(x1, y1, x2, y2, dir, null);
	}
	
	public static boolean sweepPath(int x1, int y1, int x2, int y2, int dir, int[] result) {
		if (result != null) {
			result[0] = x1;
			result[1] = y1;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Samples about one tile (8 pixels) apart in 20.12 fixed point, starting one step past the
		// start point. From (0,0) to (20,4) this takes 3 steps, sampling (6,1), (13,2) and (19,3);
		// truncation may stop a pixel short of the end.
		int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) + 1;
		int xIncrement = (dx << 12) / steps;
		int yIncrement = (dy << 12) / steps;
		int x = x1 << 12;
		int y = y1 << 12;
		for (int i = 0; i < steps; i++) {
            x += xIncrement;
            y += yIncrement;
            if (hasTileFlagsAtPixel(x >> 12, y >> 12, dir)) {
                if (result != null) {
                    result[0] = x >> 12;
                    result[1] = y >> 12;
                }
                // result receives the first blocked sample.
                return false;
            }
        }
		return true;
	}

	public static void setCollisionFlag(int x, int y, int flag) {
		// x and y are tile coordinates; anything outside the map is ignored.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int index = x + (y * mapWidth);
			collisionBits[index] = (byte) (collisionBits[index] | flag);
		}
	}

	public static void clearCollisionFlag(int x, int y, int flag) 	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int index = x + (y * mapWidth);
			collisionBits[index] = (byte) (collisionBits[index] & (~ flag));
		}
	}

	public static void refreshTile(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int col = x + (y * mapWidth);
			if (layerTileFlags[0][layerMaps[0][col] & 0xff] > 0) {
				collisionBits[col] = layerTiles[0][layerMaps[0][col] & 0xff];
			} else {
				collisionBits[col] = (byte) 0;
			}
			if (layerTileFlags[1][layerMaps[1][col] & 0xff] > 0) {
				byte[] bits = collisionBits;
				bits[col] = (byte) (bits[col] | layerTiles[1][layerMaps[1][col] & 0xff]);
			}
		}
	}

}

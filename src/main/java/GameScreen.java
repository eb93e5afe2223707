/*
 * Runs the game on its own thread: it shows splash images, loads images, tables and music while
 * drawing a progress bar, builds the controller, map view, tile set, score table, config and level
 * state, and then loops until exitGame. Each pass of the loop dispatches queued commands and input
 * to GameController, steps a two-pass transition through transitionState and locked, advances
 * MapView, and paints the offscreen image frames[1] to the canvas. The key and pointer callbacks
 * run on the event thread and only translate input into keyAction, pendingKeyEvent and cursor
 * fields that the loop and the controller read later. The repaintPending flag links the two
 * threads: the loop sets it and waits, and paint clears it. Pointer callbacks return early until
 * run has created the controller.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A full-screen Canvas that is also the Runnable for the game loop thread; most of its
 * package-private fields are read and written directly by GameController through its screen
 * reference.
 */
public final class GameScreen extends Canvas implements Runnable{
	GameMidlet midlet;
 	
	private boolean running;
    /**
     * run resets this to 0 just before the main loop starts.
     */
    int tick = 23154512;
    byte stageIndex = 0;
    byte phase = 0;
    byte subPhase = 0;
   
	private long frameStartTime = 0;
    private long lastDrawTime = 0;
    
    short[][] tileGrid = new short[18][10];  

    /**
     * paint draws frames[1] shifted by these offsets, plus shakeX and shakeY while scrollEnabled
     * is true, so the image's top 10 rows and left 15 columns fall outside the canvas.
     */
    static final int FRAME_OFFSET_X = -15;     
    static final int FRAME_OFFSET_Y = -10;     

    /**
     * keyToAction accepts these codes, their negations, and -3 or -4, producing actions 10 and 11.
     */
    private int keyCodeLeft = -6;     
    private int keyCodeRight = -7;     

    /**
     * Jitter added to the frame position for one paint only, because paint resets both offsets to
     * 0 after drawing.
     */
    int shakeX = 0;     
    int shakeY = 0;     
  
    /**
     * run creates index 1 (270x340) first, because the splash screens and the loading bar draw
     * into it, and it is the only image paint shows; index 0 is another 270x340 buffer and index 2
     * is 51x51.
     */
    Image[] frames = new Image[3];    
    Graphics[] frameGraphics = new Graphics[3];    
     
    byte menuIndex = 2; 
    byte soundLevel = 0; 
    
    /**
     * Static, so it outlives a GameScreen instance; the constructor resets it and lastMusicTrack
     * so a new screen starts from track 0.
     */
    static byte musicTrack = 0; 
    /**
     * updateMusic compares the current track with this to decide whether the player must be
     * rebuilt.
     */
    private static byte lastMusicTrack = 0; 
    
    /**
     * When true, paint applies the shake offsets, the pointer handlers use 320 rather than 290 and
     * skip the 15-pixel shift in the row formula, and battle mode runs two 50 ms half-frames per
     * loop pass; syncController sets it false when displayMode is 2, and nothing in this class
     * sets it back to true.
     */
    boolean scrollEnabled = true; 
    boolean showHud = true; 
    boolean showMap = true; 
    boolean showMenu =true; 
    boolean showDialog = true; 
    boolean showPanel = true; 
    boolean active = true; 
    
    byte difficulty = 0; 
    byte[] skillTable = new byte[2]; 
   
    byte cameraX = 0; 
    byte cameraY = 0;  
     
    byte gameMode = 0; 
   
    private int loadCursor = 0; 
   
    byte altFlag = 1 ; 
    byte menuFlag = 0; 
   
    byte formatVersion = 0; 
   
    byte selectedIndex = 0; 
    /**
     * Field initializers run in textual order, so altFlag is already 1 here and cooldown starts at
     * 1 ^ 1 = 0; the loop's transition logic only runs while cooldown is negative.
     */
    int cooldown = (altFlag ^1); 
    int comboCount = 0; 
   
    String message = new String(); 
    int levelNumber = 0; 
    
    int selectedSlot; 

    final static String markers = "m600";
    
    /**
     * Filled by loadResources: blocks of bytes laid end to end, with sceneOffsets[i] giving the
     * start of block i.
     */
    byte[] sceneData;     
    /**
     * 160 entries: sceneOffsets[i + 1] is the start of the block after i, so block i spans
     * sceneOffsets[i] up to sceneOffsets[i + 1].
     */
    short[] sceneOffsets;     
    /**
     * Nine sub-tables of shorts laid end to end; sub-table i starts at dataOffsets[i].
     */
    short[] sceneTable;     
    short[] dataOffsets;     

    byte[][] tileMap = new byte[128][128];       
    short[][] heightMap = new short[128][128];    
    int[][][][] colorCache;    
    
    byte[][] spriteFrames = new byte[5][51];   
    byte[][] mapBuffer;    
    byte[] rowBuffer;     
    byte[][] rowBuffers;     

    byte[] bitmapData = new byte[7272]; 

    byte[][] itemTable = new byte[7][50]; 

    byte[][] monsterTable = new byte[18][11]; 
    byte skillTable1 = 0; 

    short[][] statTable = new short[2][11]; 

    byte[][] dialogTable = new byte[5][19]; 
    
    byte[][] animFrames = new byte[3][25]; 

    String []labels ; 
    
    String [][] textTable = new String[4][5]; 
    byte[]      colorIndices = new byte[5]; 
    /**
     * Current input action: -1 means none, 0 to 11 are set by keyToAction or by the pointer hit
     * tests, and the controller consumes it.
     */
    byte keyAction = -1; 
    
    /**
     * Cleared on every press or drag and set on release, so it tells whether the action is still
     * held.
     */
    boolean keyUp = true; 
     
     /**
      * Reset to 0 on every accepted press; release clears a non-latching action only when this is
      * above 0.
      */
     int holdTicks = 0; 
    
     /**
      * In battle mode (gameMode 1) the first qualifying press or drag start sets 6 and later ones
      * set 7; pointerPressed resets it to 0 when a tap does not start a drag.
      */
     byte pendingKeyEvent = 0; 
    
    Image [][] spriteImages; 

    short[][] animSequences;
    short[][] animFrameData;
    byte[][] itemData;
    short[][] levelData;

    /**
     * Five layers of the loading bar, drawn in index order; layer i uses paletteColors[i], is
     * offset by barOffsetX[i] and barOffsetY[i], and is barValues[i] wide and barHeights[i] tall,
     * with layers 2 to 4 overwritten by the progress value.
     */
    private int[] paletteColors = {0, 5251341, 16704820, 16033043, 12010496};
    private byte[] barOffsetX = {0, 1, 1, 1, 1};
    private byte[] barOffsetY = {0, 1, 1, 2, 3};
    private byte[] barValues = {100, 98, 0, 0, 0};
    private byte[] barHeights = {5, 3, 1, 1, 1};

      private  InputStream is ;
    /**
     * Set before each repaint request and cleared at the end of paint, so the loop thread can wait
     * until a frame has actually been drawn.
     */
    private boolean repaintPending=false; 
    // placeholder for the XOR key of the "n" table resource
    private byte[] cipherKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Position in cipherKey for the next decoded byte; it is reset to 0 before each resource is
     * decoded, so each stream is decoded from the start of the key.
     */
    private int keyIndex;
    /**
     * loadImages uses paramBytes[0] as the image count; '*' has the char value 42.
     */
    private byte[] paramBytes = { '*', '*', '*' };
    
    /**
     * Set by pauseGame and cleared by resumeGame; updateFrame blocks the loop thread while this is
     * true after a pause request.
     */
    private boolean paused=false; 
    /**
     * Tells updateFrame that a pause arrived since its last pass, so it sends the pause event and
     * then waits.
     */
    private boolean pendingPause=false; 
    /**
     * Set only once loading has finished, so a hide during loading does not touch music.
     */
    private boolean started;
	
    static short[] noteTable;
    static short[] noteOffsets;
  
    static byte [] musicData;
	/**
	 * Keeps pauseGame from stopping music again before updateFrame has handled the earlier pause.
	 */
	private boolean pendingPauseHandled;

    /**
     * Command queued for the main loop, which dispatches it only while levelState.state is -1; -1
     * means none.
     */
    byte pendingCommand = -1;
    boolean actionPending;
    MapView mapView;

    private TileSet tileSet;
    GameController controller;
    GameConfig config;
    ScoreTable scoreTable;
    private MusicPlayer musicPlayer;
    private LevelState levelState;
    String dataText;
    /**
     * Transition step: 0 idle, 1 after the first half of a transition, 2 after the second half;
     * the loop returns it to 0 after the map has been updated.
     */
    byte transitionState = 0;
    /**
     * Set when a transition step ran in this pass; it blocks further input, drawing and frame
     * updates until the next pass, where it is cleared.
     */
    private boolean locked = false;
    boolean playing = false;
    boolean readyForEvent = false;
    /**
     * Time of the last finished transition; in battle mode with levelState.state 2, event 71 is
     * sent on every pass once more than 1 s has passed since then.
     */
    private long lastActionTime;
    private long lastInputTime;

       /**
        * Switches to full-screen mode and stores the midlet; all loading happens later in run.
        */
       public GameScreen(GameMidlet midlet) {
    	    setFullScreenMode(true);
    	    this.midlet = midlet;
    	    musicTrack = 0;
    	    lastMusicTrack = 0;
    	}
    
    /**
     * Ends both loops through their running flags before destroying the midlet; the run loop exits
     * after its current pass.
     */
    public final void exitGame() {
    	   running = false;
    	   levelState.running = false;
    	   midlet.notifyDestroyed(); 
    	}
    
   
    /**
     * Progress above 98 is capped so the progress layers never exceed the 98-pixel layer 1 drawn
     * under them; drawLoadingBar(100) draws 98 pixels. Requires frameGraphics[1] to exist and
     * blocks until the frame has been painted.
     */
    private void drawLoadingBar(int progressPercent) {
    	    if (progressPercent > 98) {
    	        progressPercent = 98;
    	    }

    	    // Layers 2, 3 and 4 take the progress as their width; for drawLoadingBar(50) each is
    	    // 50 pixels wide at x 86 and y 313, 314 or 315.
    	    barValues[2] = barValues[3] = barValues[4] = (byte) progressPercent;

    	    // The bar is anchored at (85, 312) within frames[1]; each layer is painted over the
    	    // one before it.
    	    for (int layerIndex = 0; layerIndex < paletteColors.length; layerIndex++) {
    	        frameGraphics[1].setColor(paletteColors[layerIndex]);  
    	        frameGraphics[1].fillRect(85 + barOffsetX[layerIndex], 312 + barOffsetY[layerIndex], barValues[layerIndex], barHeights[layerIndex]);  
    	    }

    	    repaintAndWait(true);
    	}

    /**
     * Fills sceneData, sceneOffsets, sceneTable and dataOffsets from the resources /a and /d.
     * IOExceptions are swallowed, so after a read error the arrays keep whatever had been read so
     * far.
     */
    private void loadResources() {
    	    System.gc();
    	    Thread.yield();
    	    
    	    // Fixed capacities: 0x1644 bytes of block data, 0xa0 (160) block offsets, 1000 table
    	    // shorts and 9 table starts.
    	    sceneData = new byte[0x1644];  
    	    sceneOffsets = new short[0xa0];  
    	    sceneTable = new short[1000];
    	    dataOffsets = new short[9];
    	    
    	    is = null;
    	    try {
    	        is = getClass().getResourceAsStream("/a");
    	        if (is != null) {
    	            // Blocks 0 to 156 come from /a; each starts with a two-byte little-endian
    	            // length.
    	            sceneOffsets[0] = 0;
    	            // 157 length-prefixed scene blocks
    	            for (int i = 0; i < 0x9d; i++) {
    	                int low, high, size;
    	                low = is.read() & 0xFF;  
    	                high = is.read() & 0xFF; 
    	                // Low byte first: the bytes 0x34 then 0x01 give size (0x01 << 8) + 0x34 =
    	                // 308.
    	                size = (high << 8) + low;  
    	                 
    	                // Offsets are running sums, so the offsets of empty blocks equal those of
    	                // the block after them and nothing is read for them.
    	                sceneOffsets[i + 1] = (short)(sceneOffsets[i] + size);
    	                if (size > 0) {
    	                    new DataInputStream(is).readFully(sceneData, sceneOffsets[i], size);
    	                }
    	            }
    	            // 9 tables of little-endian shorts
    	            for (int i = 0; i < 9; i++) {
    	                // Each of the 9 sub-tables starts with a little-endian count, followed by
    	                // that many little-endian shorts.
    	                int low, high, count;
    	                low = is.read() & 0xFF;  
    	                high = is.read() & 0xFF; 
    	                count = (high << 8) + low;  
    	                 
    	                // dataOffsets has only 9 entries, so the end of the last sub-table is not
    	                // recorded; dataOffsets[0] keeps its default of 0.
    	                if (i < 8) {
    	                    dataOffsets[i + 1] = (short)(dataOffsets[i] + count);
    	                }
    	                 
    	                for (int j = 0; j < count; j++) {
    	                    int low2, high2, value;
    	                    low2 = is.read() & 0xFF;  
    	                    high2 = is.read() & 0xFF; 
    	                    value = (high2 << 8) + low2;  
    	                    // Values above 32767 wrap to negative shorts when stored.
    	                    sceneTable[dataOffsets[i] + j] = (short)value;
    	                }
    	            }
    	        }
    	        is.close();
    	        is = null;
    	         
    	        is = getClass().getResourceAsStream("/d");
    	        // /d supplies the last three blocks (157, 158 and 159) after a 4-byte header that
    	        // is read and discarded.
    	        if (is != null) {
    	            for (int i = 0; i < 4; i++) {
    	                is.read();  
    	            }
    	            // The lengths are fixed in code rather than read: 0x2f (47) for block 157,
    	            // 0x2e (46) for 158 and 0x81 (129) for 159.
    	            for (int idx = 0x9d; idx < 0xa0; idx++) {
    	                int length = 0x2f;
    	                switch (idx) {
    	                    case 0x9e:
    	                        length = 0x2e;
    	                        break;
    	                    case 0x9f:
    	                        length = 0x81;
    	                        break;
    	                
    	                }
    	                 
    	                // Each following block starts 10 bytes past the end of this one:
    	                // sceneOffsets[158] = sceneOffsets[157] + 47 + 10. Block 159 is last and
    	                // there is no entry for its end.
    	                if (idx < 0x9f) {
    	                    sceneOffsets[idx + 1] = (short)(sceneOffsets[idx] + length + 10);
    	                }
    	                 
    	                // readFully reads exactly length bytes and throws EOFException if /d ends
    	                // first, which the outer catch swallows.
    	                new DataInputStream(is).readFully(sceneData, sceneOffsets[idx], length);
    	            }
    	        }
    	        is.close();
    	        is = null;
    	    } catch (IOException ex) {
    	    }
    	}

    
    /**
     * Copies the whole named resource byte by byte into controller.resourceData starting at index
     * 0, so the controller must already exist. Any exception during copying, such as running past
     * the array's end, ends the copy silently.
     */
    final void readTextResource(String resourceName) {
    	    System.gc();
    	    Thread.yield();
    	    
    	    is = null;
    	    try {
    	        is = getClass().getResourceAsStream(resourceName);
    	        if (is != null) {
    	            try {
    	                int b;
    	                // loadCursor ends as the number of bytes copied.
    	                loadCursor = 0;

    	                while (true) {
    	                    if ((b = is.read()) == -1) {
    	                        break;
    	                    }
    	                    controller.resourceData[loadCursor++] = (byte) b;
    	                }
    	            } catch (Exception e) {
    	            }
    	        }
    	        is.close();
    	        is = null;
    	    } catch (IOException ex) {
    	    }
    	}

    
    /**
     * Decodes resource n through readXorByte. op 0 keeps the group names in labels; op 1 keeps the
     * texts and colour indices of the group at selectedIndex only; op 2 reads past the texts and
     * then appends tile ids and attributes for the selected group to tileSet. Every byte is read
     * in each mode, so the key position stays aligned with the stream.
     */
    final void loadTables(int op) {
    	    System.gc();
    	    Thread.yield();
    	    is = null;
    	    // The key position restarts at 0 because decoding must start at the first key byte.
    	    keyIndex = 0;
    	    
    	    try {
    	        is = getClass().getResourceAsStream("n");
    	        if (is != null) {
    	            try {
    	                // The stream starts with a version byte and then the number of groups.
    	                formatVersion = (byte) readXorByte();
    	                int max = readXorByte();
    	                // Only op 0 allocates labels, so other modes leave the names from an
    	                // earlier op 0 call in place.
    	                if (op == 0) {
    	                    labels = new String[max];
    	                }
    	                for (int i = 0; i < max; i++) {
    	                    if (op == 0) {
    	                        labels[i] = new String();
    	                    }
    	                    int len = readXorByte();
    	                    for (int j = 0; j < len; j++) {
    	                        if (op == 0) {
    	                            labels[i] = labels[i] + (char) readXorByte();
    	                        } else {
    	                            readXorByte();
    	                        }
    	                    }
    	                    // Each group holds its number of entries; each entry is an index byte,
    	                    // four length-prefixed texts and one colour byte.
    	                    int entries = readXorByte();
    	                    for (int k = 0; k < entries; k++) {
    	                        int entryIndex = readXorByte();
    	                        boolean keep = false;
    	                        // only the selected group's texts are kept
    	                        if (op == 1 && i == selectedIndex) {
    	                            // entryIndex is used directly as the column of textTable and
    	                            // colorIndices, which have 5 slots.
    	                            keep = true;
    	                        }
    	                        // The four texts of an entry go to rows 0 to 3 of textTable at the
    	                        // same column.
    	                        for (int m = 0; m < 4; m++) {
    	                            if (keep) {
    	                                textTable[m][entryIndex] = new String();
    	                            }
    	                            int textLen = readXorByte();
    	                            for (int n = 0; n < textLen; n++) {
    	                                if (keep) {
    	                                    textTable[m][entryIndex] = textTable[m][entryIndex] + (char) readXorByte();
    	                                } else {
    	                                    readXorByte();
    	                                }
    	                            }
    	                        }
    	                        if (keep) {
    	                            colorIndices[entryIndex] = (byte) readXorByte();
    	                        } else {
    	                            readXorByte();
    	                        }
    	                    }
    	                }
    	                // The trailing section follows all the groups and is parsed only in op 2.
    	                if (op == 2) {
    	                    for (int i = 0; i < max; i++) {
    	                        int selected = i == selectedIndex ? 1 : 0;
    	                        int count;
    	                        // Java evaluates the left operand first, so the first byte read is
    	                        // the high byte: bytes 0x01 then 0x02 give 258. This is
    	                        // big-endian, unlike the little-endian counts in loadResources.
    	                        count = (readXorByte() << 8) + readXorByte();
    	                        for (int j = 0; j < count; j++) {
    	                            int type;
    	                            if (selected == 1) {
    	                                type = readXorByte();
    	                                // Each type byte is an index into scene blocks 0x8b and
    	                                // 0x8c, and the results are stored after the
    	                                // counts[1][218] entries already present.
    	                                tileSet.tileIds[1][j + tileSet.counts[1][218]] = sceneData[sceneOffsets[0x8b] + type];
    	                                tileSet.tileAttrs[1][j + tileSet.counts[1][218]] = sceneData[sceneOffsets[0x8c] + type];
    	                            } else {
    	                                readXorByte();
    	                            }
    	                        }
    	                        if (selected == 1) {
    	                            // The count is advanced only once the whole group has been
    	                            // stored, and the loop stops there, so groups after the
    	                            // selected one are never read.
    	                            tileSet.counts[1][218] += count;
    	                            break;
    	                        }
    	                    }
    	                }
    	            } catch (Exception ex) {
    	                // If decoding fails, the URL from config is opened through the platform
    	                // and the game exits.
    	                midlet.platformRequest(config.getUrl());
    	                exitGame();
    	            }
    	        }
    	        is.close();
    	        is = null;
    	    } catch (Exception ex) {
    	        try {
    	            midlet.platformRequest(config.getUrl());
    	        } catch (Exception e) {
    	        }
    	        exitGame();
    	    }
    	}

    /**
     * Reads one byte and XORs it with the key byte at keyIndex, then advances keyIndex cyclically;
     * with an 8-byte key, index 7 wraps to 0. On IOException it returns 0 and keyIndex does not
     * advance.
     */
    private int readXorByte() {
        int value = 0;
        try {
            value = is.read() ^ cipherKey[keyIndex];
            keyIndex = (keyIndex + 1) % cipherKey.length;
        } catch (IOException ex) {
        }
        return value;
    }

    /**
     * Runs once from run after every helper object exists: it links the controller, map view, tile
     * set, score table and level state to one another, reads resource f into dataText, initializes
     * config, and loads three tile sets.
     */
    private void initGame() {
        controller.mapView = mapView;
        controller.tileSet = tileSet;
        mapView.controller = controller;
        controller.scoreTable = scoreTable;
        // Memory is collected before the read, as every loader in this class does.
        System.gc();
        Thread.yield();
        is = null;
        keyIndex = 0;
        try {
            is = getClass().getResourceAsStream("f");
            if (is != null) {
                try {
                    // Each byte from 0 to 255 becomes the char with the same code; the string is
                    // rebuilt for every byte.
                    dataText = "";
                    int read;
                    while ((read = is.read()) != -1) {
                        dataText = dataText + (char) (read & 0xff);
                    }
                } catch (Exception ex) {
                }
            }
            is.close();
            is = null;
        } catch (Exception ex) {
        }
        // dataText has been read before config.init is called.
        config.init();
        controller.busy = false;
        scoreTable.controller = controller;
        controller.levelState = levelState;
        levelState.data = controller.resourceData; 
        levelNumber = config.getLevel();
        message = config.title;

        // Sets bit 3 (value 8) of the first byte of scene block 90.
        sceneData[sceneOffsets[90]] |= 8;

        // Tile sets 0, 1 and 2 are loaded in order.
        for (int i = 0; i < 3; i++) {
            tileSet.load(i);
        }
    }

	    public final void run() {
	    	try {
	       // Each key byte is XORed in place with the characters of markers, cycling every 4
	       // bytes. This runs once, before anything that decodes resource n.
	       for (int i = 0; i < cipherKey.length; i++) {
	            cipherKey[i] ^= (byte) markers.charAt(i % markers.length());
	        }
	          // frames[1] must exist before the splash loop and drawLoadingBar, since both draw
	          // into it.
	          frames[1] = Image.createImage(270, 340);
	          frameGraphics[1] = frames[1].getGraphics(); 
	        Image loadImg;
	        boolean loaded;
	         
	        // Splash images /l0 to /l2 are drawn centred at (135, 170) on a fill of 0xffffff, or
	        // 0x103c for index 1. A missing image skips that splash's repaint and wait.
	        for (byte index = 0; index < 3; index++) {
	            loaded = true;
	             try { 
	                 frameGraphics[1].setColor(index != 1 ? 0xffffff : 0x103c);
	                 frameGraphics[1].fillRect(0, 0, 270, 340);
	                loadImg = Image.createImage("/l" + index);
	                frameGraphics[1].drawImage(loadImg, 135, 170, Graphics.VCENTER | Graphics.HCENTER);
	             } catch (IOException ex) {
	                loaded = false;
	            }
	            // The first pass makes this canvas current, which brings its first paint; later
	            // passes only request a repaint.
	            if (index == 0) {
	                midlet.display.setCurrent(this);
	            } else if (loaded) {
	                 repaint();
	            }
	            // Splashes 0 and 1 stay up for 2000 ms and splash 2 for 50 ms.
	            if (loaded) {
	                sleep(index == 0 ? 2000 : index == 1 ? 2000 : 50);
	            }
	        }
         
	        // Loading runs in a fixed order, with the bar advancing from 5 to 100 percent between
	        // steps.
	        drawLoadingBar(5);
     
	       loadImages();
	        System.gc();
	        sleep(10);
         
	        loadTileData();
	        System.gc();
	        sleep(10);
         
	        loadAnimData();
	         
	        frames[0] = Image.createImage(270, 340);
	        frameGraphics[0] = frames[0].getGraphics();
	        frames[2] = Image.createImage(51, 51);
	        frameGraphics[2] = frames[2].getGraphics();
	        mapBuffer = new byte[128][128];
	        rowBuffer = new byte[90];  
	        rowBuffers = new byte[7][90];  
	         
	        // colorCache is allocated only when difficulty is below 2.
	        if (difficulty < 2) {
	            colorCache = new int[2][2][4][128];
	        }
	        loadResources();
	        drawLoadingBar(50);

	        // Each helper receives this screen; the controller is created before the map view,
	        // tile set and config.
	        controller = new GameController(this);
	        drawLoadingBar(60);

	        mapView = new MapView(this);
	        drawLoadingBar(70);

	        tileSet = new TileSet(this);
	        drawLoadingBar(80);

	        scoreTable = new ScoreTable();
	        drawLoadingBar(90);

	        config = new GameConfig(midlet, this);
	        drawLoadingBar(95);

	        soundLevel = 0;

	           try {
	              System.gc();
	              Thread.yield();
	               
	              // The three tracks are packed end to end in musicData: offsets 0, 10550 and
	              // 10550 + 7710 = 18260, and 18260 + 8424 = 26684, which is exactly the buffer
	              // size read from /s0.
	              noteTable = new short[] { 10550, 7710, 8424 };
	              noteOffsets = new short[] { 0, 10550, 18260 };
	              musicData = new byte[26684];
	              InputStream musicStream = getClass().getResourceAsStream("/s0");
	              new DataInputStream(musicStream).readFully(musicData, 0, 26684);
	              musicStream.close();

	           } catch (Exception ex) {
	           }
	       
	           // levelState is created after the music data; the main loop reads its state and
	           // timer.
	           levelState = new LevelState(this);
 	 
	        drawLoadingBar(100);

	        // initGame needs levelState, so it must come after the line above; the controller then
	        // builds its menu and first screen before the loop starts.
	        initGame();
	         
	        controller.initMenu();
	         controller.initScreen();
	         
	        // started lets pauseGame stop music from now on; running keeps the loop below going.
	        started = true;
	        running = true;
	        tick  = 0;
	      
	        // One pass per frame: frame update, command dispatch, input and transitions, map
	        // update, paint, then a sleep that pads the pass to its frame time.
	        while (running) {
	            long now = System.currentTimeMillis();

	            // While a level is in play and cooldown is negative, the backlight is refreshed at
	            // most every 5 s.
	            if (playing && cooldown < 0 && lastInputTime + 5000L < now) {
	                // Backlight 0 at level 100; lastInputTime is reused as the timer so the call
	                // repeats at most every 5 s.
	                DeviceControl.setLights(0, 100);
	                lastInputTime = now;
	            }
	            // lastActionTime is not updated here, so event 71 is sent on every pass until
	            // something else changes the state or the time.
	            if (lastActionTime + 1000L < now && gameMode == 1) {
	                if (levelState.state == 2) {
	                    controller.handleEvent((byte) 71);
	                }
	            }
	            // updateFrame runs only when no transition is in progress, and it may block here
	            // during a pause; the camera copies follow the map view after it.
	            if (!locked && transitionState == 0) {
	                frameStartTime = now;
	                updateFrame();
	                cameraX = mapView.viewX;
	                cameraY = mapView.viewY;
	            }

	        	try {
	            // Queued commands are dispatched only while levelState.state is -1.
	            if (levelState.state == -1) {
	                if (pendingCommand != -1) {
	                    // A negative timer resets the level and returns to menu screen 74;
	                    // pendingCommand becomes -1, so the switch below then matches no case.
	                    if (levelState.timer < 0) {
	                        levelState.timer = 0;
	                        levelState.reset();
	                        gameMode = 0;
	                        controller.showScreen(74, true);
	                        pendingCommand = -1;
	                        actionPending = true;
	                        transitionState = 0;
	                        keyAction = -1;
	                    }
	                    // Commands 0 and 7 can queue another command (8 or 3) and set the state to
	                    // 2, which delays it until the state is -1 again. Commands 9, 8, 10, 11
	                    // and 1 do not clear pendingCommand here, so they are dispatched again on
	                    // the next pass unless the called method changes it.
	                    switch (pendingCommand) {
	                        case 0: {
	                            controller.levelState.state = 2;
	                            controller.screen.pendingCommand = 8;
	                            break;
	                        }
	                        case 3: {
	                            controller.applyLoadResult();
	                            pendingCommand = -1;
	                            break;
	                        }
	                        case 2: {
	                            controller.screen.actionPending = false;
	                            if (controller.screenId != 71) {
	                                controller.showScreen(9, true);
	                            } else {
	                                controller.screen.playing = true;
	                            }
	                            pendingCommand = -1;
	                            break;
	                        }
	                        case 9: {
	                            controller.deliverMission();
	                            break;
	                        }
	                        case 8: {
	                            controller.showLogo();
	                            break;
	                        }
	                        case 7: {
	                            if (controller.screenId == 73) {
	                                controller.levelState.reset();
	                                controller.screen.pendingCommand = -1;
	                            } else {
	                                controller.levelState.state = 2;
	                                controller.screen.pendingCommand = 3;
	                            }
	                            break;
	                        }
	                        case 10: {
	                            controller.shiftRow();
	                            break;
	                        }
	                        case 11: {
	                            controller.startLevel();
	                            break;
	                        }
	                        case 1: {
	                            controller.explodeGems();
	                            break;
	                        }
	                        case 6: {
	                            if (controller.levelState.ready) {
	                                controller.screen.selectedSlot = controller.slot;
	                                controller.startLevel();
	                            } else {
	                                controller.showScreen(68, true);
	                                controller.screen.pendingCommand = -1;
	                            }
	                            break;
	                        }
	                        // Repeats on every pass until advanceAnimation reports that it has
	                        // finished.
	                        case 5: {
	                            if (controller.advanceAnimation()) {
	                                pendingCommand = -1;
	                            }
	                            break;
	                        }
	                    }
	                }
	            }
	            // Cleared on every pass, so a lock set during a transition step lasts for the rest
	            // of that pass only.
	            locked = false;
	            // In play with a negative cooldown, input and transitions alternate across passes.
	            // With menuFlag 0: handleInput and beginTransition (0 to 1), then finishTransition
	            // and sync (1 to 2) on the next pass. With menuFlag set: finishTransition (0 to
	            // 1), then on the next pass handleInput and beginTransition (1 to 2) and sync.
	            if ((playing && cooldown < 0 && !actionPending && (!controller.overlayActive || levelState.state == -1))) {
	                if (levelState.state == -1 && cooldown < 0) {
	                    if (transitionState == 0) {
	                        if (menuFlag != 0) {
	                            controller.finishTransition();
	                            transitionState = 1;
	                            locked = true;
	                            lastActionTime = System.currentTimeMillis();
	                        }
	                    }
	                }
	                // Input is taken only when unlocked and at the step that matches menuFlag, so
	                // it is never handled twice within one transition.
	                if (levelState.state == -1 && !locked && (cooldown >= 0 || transitionState == 0 && menuFlag == 0 || transitionState == 1 && menuFlag != 0)) {
	                    controller.handleInput();
	                }
	                // Each step sets locked, so at most one transition step runs per pass, and the
	                // drawing and map update below are skipped for that pass.
	                if (levelState.state == -1 && cooldown < 0) {
	                    if (!locked) {
	                        if (menuFlag == 0) {
	                            if (transitionState == 0) {
	                                controller.beginTransition();
	                                transitionState = 1;
	                                locked = true;
	                            } else if (transitionState == 1) {
	                                controller.finishTransition();
	                                transitionState = 2;
	                                locked = true;
	                                lastActionTime  = System.currentTimeMillis();
	                                syncController();
	                            }
	                        } else if (transitionState == 1) {
	                            controller.beginTransition();
	                            transitionState = 2;
	                            locked = true;
	                            syncController();
	                        }
	                    }
	                }
	            } else {
	                // Outside the transition path, input is handled on every pass. Leaving the
	                // menu (gameMode 0 to another mode) with comboCount 0 skips that pass's mode
	                // update.
	                boolean wasMenu = gameMode == 0;
	                controller.handleInput();
	                boolean skipUpdate = false;
	                if (wasMenu && gameMode != 0) {
	                    if (comboCount == 0) {
	                        skipUpdate = true;
	                    }
	                }
	                if (!skipUpdate) {
	                    syncController();
	                }
	            }
	        	} catch (Exception ex) {
	        	}
	            // Once a transition completes on menu screen 71 and readyForEvent is set, the game
	            // switches to battle mode; items 139 and 137 set specialItem, and item 139 also
	            // saves the current level.
	            if (levelState.state == -1 && !locked && cooldown < 0 && transitionState == 2) {
	                if (gameMode == 0 && controller.screenId == 71 && readyForEvent) {
	                    gameMode = 1;
	                    controller.phaseCounter = 4;
	                    if (controller.activeItem >= 0) {
	                        controller.screenId = -1;
	                        if (controller.activeItem == 139) {
	                            controller.itemFlag = true;
	                            controller.savedLevel = controller.currentLevel;
	                        }
	                        controller.selection = controller.savedSelection;
	                        if (controller.activeItem == 139 || controller.activeItem == 137) {
	                            controller.specialItem = true;
	                        }
	                    }
	                }
	            }
	            // The map advances, and transitionState returns to 0, whenever no level is in play or
	            // a transition has completed.
	            if (!playing || actionPending || (levelState.state == -1 && !locked && (cooldown >= 0 || transitionState == 2))) {
	                 // Exceptions from the map update are swallowed inside updateMapView, so the
	                 // step always returns to 0.
	                 updateMapView();
	                transitionState = 0;
	            }
	            // The frame is drawn and the loop waits for paint, unless a transition step locked
	            // this pass; an active overlay still draws while the state is not -1.
	            if (!locked && (transitionState == 0 || (controller.overlayActive && levelState.state != -1))) {
	                repaintAndWait(true);
	                 lastDrawTime  = System.currentTimeMillis();
	            }
	            if (!locked && (transitionState == 0 || (controller.overlayActive && levelState.state != -1))) {
	                // Battle mode with scrolling runs two 50 ms half-frames per pass: pad out to
	                // 50 ms, update the battle, request a paint without waiting, render and flush
	                // the map, wait for the paint, then pad the second half.
	                if (scrollEnabled && gameMode == 1) {
	                    // The remainder is measured from frameStartTime: if drawing took 30 ms the
	                    // thread sleeps 20 ms, and an overrun becomes a 1 ms sleep inside sleep.
	                    sleep(50L - (lastDrawTime  - frameStartTime));
	                    frameStartTime = System.currentTimeMillis();
	                    controller.updateBattle(true);
	                    repaintAndWait(false);
	                    mapView.render(false);
	                    mapView.flushFrame();
	                    while (repaintPending) {
	                        Thread.yield();
	                    }
	                      lastDrawTime  = System.currentTimeMillis();
	                    sleep(50L - (lastDrawTime  - frameStartTime));
	                } else {
	                    // Other modes use a 100 ms frame, padded the same way.
	                    sleep(100L - (lastDrawTime  - frameStartTime));
	                }
	            } else {
	                // A locked or mid-transition pass sleeps only 1 ms so the next step follows at
	                // once.
	                sleep(1);
	            }
	        }
	    	} catch (Exception ex) {
	    	}
	    }

 
    /**
     * Calls the controller update that matches gameMode: 0 menu, 1 battle, 2 event; any other mode
     * does nothing.
     */
    private void syncController() {
        // Display mode 2 turns scrolling off for good, because nothing in this class turns it back
        // on.
        if (controller.displayMode == 2) {
            scrollEnabled = false;
        }

        switch (gameMode) {
            case 0:
                controller.updateMenu();
                break;
            case 1:
                controller.updateBattle(true);
                break;
            case 2:
                controller.updateEvent();
                break;
        }
    }

    /**
     * Update map state during gameplay.
     */
    private void updateMapView() {
        
            try {
        // Menu mode (0) never advances the map; event mode (2) advances it only while cooldown is
        // negative. Exceptions are swallowed so the main loop continues.
        switch (gameMode) {
            case 1:
                mapView.update();
                break;
            case 2:
                if (cooldown < 0) {
                    mapView.update();
                }
                break;
        }
            }    catch (Exception ex) {
    		}
    }

    /**
     * With wait true, the calling thread yields until paint clears repaintPending; with wait false
     * it returns at once and the caller waits later.
     */
    private void repaintAndWait(final boolean wait) {
        repaintPending = true;
        repaint();
        if (wait) {
            // This busy-wait ends only when the platform calls paint.
            while (repaintPending) {
                Thread.yield();
            }
        }
    }
    /**
     * Only frames[1] is ever shown; all drawing happens into it beforehand.
     */
    protected final void paint(final Graphics g) {
        if (scrollEnabled) {
            g.drawImage(frames[1], FRAME_OFFSET_X + shakeX, FRAME_OFFSET_Y + shakeY, 0);
        } else {
            g.drawImage(frames[1], FRAME_OFFSET_X, FRAME_OFFSET_Y, 0);
        }

        // The shake is cleared after each paint, so it lasts one frame unless it is set again.
        shakeY = shakeX = 0;
        repaintPending = false;
    }
 
    /**
     * Maps the key and records it as a held action. Unmapped keys leave the previous action and
     * the hold state unchanged but still refresh lastInputTime, which the backlight timer uses.
     */
    protected final void keyPressed(final int keyCode) {
        final byte previous = keyAction;
        keyAction = keyToAction(keyCode);
        // Only actions 1, 3, 5, 7 and 9 in battle mode count as key events.
        if ((keyAction == 5 || keyAction == 1 || keyAction == 3 || keyAction == 7 || keyAction == 9) && gameMode == 1) {
            if (pendingKeyEvent == 0) {
                pendingKeyEvent = 6;
            } else {
                pendingKeyEvent = 7;
            }
        }
        // A new press restarts the hold count at 0.
        if (keyAction != -1) {
            keyUp = false;
            holdTicks = 0;
        } else {
            keyAction = previous;
        }
          lastInputTime = System.currentTimeMillis();
    }

    /**
     * A release of any key other than the one behind the current action is ignored.
     */
    protected final void keyReleased(final int keyCode) {
        if (keyAction != keyToAction(keyCode)) {
            return;
        }
        keyUp = true;
        if (holdTicks > 0 && keyAction != -1) {
            // 0xeaa has bits 1, 3, 5, 7, 9, 10 and 11 set, so only those actions stay latched
            // after a release. Action 4 tests bit 0x10, gets 0 and is cleared; action 5 tests
            // 0x20, which is set, so it stays. If holdTicks is still 0, every action stays so the
            // loop can consume it.
            if ((0x00000eaa & 1 << keyAction) == 0) {
                keyAction = -1;
            }
        }
    }

    /**
     * Returns -1 for unmapped keys. The soft-key codes (and -3 or -4) take priority, then the
     * fixed codes, then the canvas game actions with their alternative codes: FIRE or 1087 gives
     * 5, up 2, down 8, left 4 and right 6.
     */
    private byte keyToAction(final int keyCode) {
        int action = -1;
        if (keyCode == keyCodeLeft || keyCode == -keyCodeLeft || keyCode == -3) {
            action = 10;
        } else if (keyCode == keyCodeRight || keyCode == -keyCodeRight || keyCode == -4) {
            action = 11;
        } else {
            switch (keyCode) {
                case 32:
                	action = 0;
                	break;
                case 1075:
                    action = 3;
                    break;
                case 1090:
                    action = 9;
                    break;
                case 1091:
                    action = 1;
                    break;
                case 1095:
                    action = 7;
                    break;
            }
            if (action == -1) {
                // Game actions are consulted only when no fixed code matched.
                final int gameKey = getGameAction(keyCode);
                if (gameKey != Canvas.FIRE && keyCode != 1087) {
                    if (gameKey == Canvas.UP || keyCode == 1077) {
                        action = 2;
                    } else if (gameKey == Canvas.DOWN || keyCode == 1084) {
                        action = 8;
                    } else if (gameKey == Canvas.LEFT || keyCode == 1074) {
                        action = 4;
                    } else if (gameKey == Canvas.RIGHT || keyCode == 1086) {
                        action = 6;
                    }
                } else {
                    action = 5;
                }
            }
        }
        return (byte) action;
    }

    /**
     * Requests of 0 ms or less become 1 ms, so negative frame remainders still yield; interruption
     * is ignored.
     */
    static void sleep(final long milliseconds) {
        long delay = milliseconds;
        if (delay <= 0L) {
            delay = 1L;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Reads /i0 as length-prefixed entries in pairs: each even entry is an encoded image, and each
     * odd entry is a mask whose pixels supply the alpha of the image before it. The buffers limit
     * each image to 17415 pixels and each entry to 33000 bytes.
     */
    private void loadImages() {
        final byte imageCount = paramBytes[0];
        spriteImages = new Image[1][imageCount];
        int frameIndex = 0;

        int length = 0;
        // Reused for every image, so w times h must not exceed 17415.
        int[] rgb = new int[17415];
        byte[] alpha = new byte[17415];
        final byte[] data = new byte[33000];
        
        // The loop covers only resource /i0.
        for (int i = 0; i < 1; i++) {
             try {
                 DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/i" + i));
                 // imageCount is the char value of paramBytes[0] ('*' is 42). Each image takes two
                 // entries, and a leading byte of 0xFF ends the list early.
                 for (int j = 0; j < (imageCount << 1); j++) {
                     // Each length is 3 bytes, big-endian; a first byte of 0xFF ends the list
                     // early.
                     int lengthHigh = dis.readByte() & 0xFF;
                     if (lengthHigh == 0xFF) {
                         break;
                     }
                     // For example, the bytes 0x00 0x01 0x2C give 300.
                     length = (lengthHigh << 16)
                             | ((dis.readByte() & 0xFF) << 8)
                             | (dis.readByte() & 0xFF);

                     if (length > 0) {
                         dis.readFully(data, 0, length);
                     }
                     try {
                         if (length > 0) {
                             // even entries are images, odd entries carry the alpha mask of the previous one
                             if ((frameIndex & 1) == 0) {
                                 // frameIndex >> 1 maps entries 2k and 2k + 1 to image k.
                                 spriteImages[i][frameIndex >> 1] = Image.createImage(data, 0, length);
                             } else {
                                 Image mask = Image.createImage(data, 0, length);
                                 int w = spriteImages[i][frameIndex >> 1].getWidth();
                                 int h = spriteImages[i][frameIndex >> 1].getHeight();
                                 // The mask is read at the image's width and height, so it must be
                                 // at least that large.
                                 mask.getRGB(rgb, 0, w, 0, 0, w, h);
                                 for (int k = 0; k < (w * h); k++) {
                                     // The cast keeps the low 8 bits of each mask pixel: a pixel
                                     // of 0x00FFFFFF gives -1, which the shift below turns into
                                     // alpha 0xFF000000, fully opaque.
                                     alpha[k] = (byte) rgb[k];
                                 }
                                 spriteImages[i][frameIndex >> 1].getRGB(rgb, 0, w, 0, 0, w, h);
                                 for (int k = 0; k < (w * h); k++) {
                                     // Shifting by 24 discards the sign-extended bits of the byte,
                                     // leaving only the alpha byte on top of the image's own RGB.
                                     rgb[k] = (alpha[k] << 24) | (rgb[k] & 0xffffff);
                                 }
                                 // The old image is released and memory collected before the RGB
                                 // copy is allocated.
                                 spriteImages[i][frameIndex >> 1] = null;
                                 System.gc();
                                 sleep(10);
                                 spriteImages[i][frameIndex >> 1] = Image.createRGBImage(rgb, w, h, true);
                             }
                         }
                     } catch (Exception ex) {
                     }
                     System.gc();
                     sleep(10);
                     Thread.yield();
                     // frameIndex advances even for entries of length 0 and failed decodes, so the
                     // image and mask pairing stays intact.
                     frameIndex++;
                 }
                 dis.close();
                 System.gc();
             } catch (Exception ex) {
             }
         }
    }
  
 
       /**
        * Reads /d0 with DataInputStream, so every value is big-endian: 26 byte arrays, then 18
        * short arrays, each prefixed by a short count. Any failure is swallowed and leaves the
        * later arrays null.
        */
       private void loadTileData() {
    	   try {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/d0"));
        itemData = new byte[26][];
        levelData = new short[18][];
         
         // itemData rows 18 and 19 are read by the pointer handlers as the width and height of
         // held items below 121.
         for (int i = 0; i < 26; i++) {
             short count = dis.readShort();
             itemData[i] = new byte[count];
             for (int j = 0; j < count; j++) {
                 itemData[i][j] = dis.readByte();
             }
         }
         for (int i = 0; i < 18; i++) {
             short count = dis.readShort();
             levelData[i] = new short[count];
             for (int j = 0; j < count; j++) {
                 levelData[i][j] = dis.readShort();
             }
         }
         dis.close();
         System.gc();
    	   }catch (Exception e) {
    	   }
     }
 
       /**
        * Reads /ml: a count byte, then for each sequence a short length with that many shorts,
        * followed by exactly 30 shorts for animFrameData. Any failure is swallowed.
        */
       private void loadAnimData() {
    	 try {
         DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/ml"));
         byte count = dataInputStream.readByte();
         animSequences = new short[count][];
         animFrameData = new short[count][30];
         for (int i = 0; i < count; i++) {
             short length = dataInputStream.readShort();
             animSequences[i] = new short[length];
             for (int j = 0; j < length; j++) {
                 animSequences[i][j] = dataInputStream.readShort();
             }
             for (int j = 0; j < 30; j++) {
                 animFrameData[i][j] = dataInputStream.readShort();
             }
         }
         dataInputStream.close();
    	 }catch (Exception ex) {
   	   }
     }
	/**
	 * The platform calls this when the canvas is hidden, which starts the pause path.
	 */
	public final void hideNotify() {
        pauseGame();
    }

    /**
     * Showing the canvas clears paused, which releases the loop blocked in updateFrame.
     */
    public final void showNotify() {
         resumeGame();
    }
    
    
    /**
     * Sets both pause flags and stops music at most once per pause. started prevents this during
     * loading, and pendingPauseHandled stays set until updateFrame clears it.
     */
    public final void pauseGame() {
        paused = true;
        pendingPause = true;
				if (started&& !pendingPauseHandled)
				{
					stopMusic();
				}
				
				pendingPauseHandled=true;
    }    
    
    /**
     * Clears only paused; pendingPause is cleared by updateFrame after it has waited.
     */
    public final void resumeGame() {
		paused = false;
	}
    
    
    /**
     * Level 3 is the level updateFrame watches to restart music.
     */
    final void startMusic() {
        soundLevel = 3;
        updateMusic();
    }

    /**
     * Picks the track, rebuilds the player when it is missing, unrealized or the track changed,
     * and then sets the volume and starts playback, or stops it when soundLevel is 0. Exceptions
     * are swallowed.
     */
    private void updateMusic() {
    	 // The new track is the parity of five low bits, so it is 0 or 1. For example, track 0,
    	 // screenId 71, selection 2, cursorX 3 and cursorY 0 give 0 ^ 1 ^ 0 ^ 1 ^ 0 = 0.
    	 if (musicTrack < 2 || gameMode == 0) {
             musicTrack = (byte) ((musicTrack & 1) ^ (controller.screenId & 1) ^ (controller.selection & 1) ^ (controller.cursorX & 1) ^ (controller.cursorY & 1));
         }
        // In the CLOSED and UNREALIZED states, or after a track change, the player is rebuilt.
        if (musicPlayer == null || musicPlayer.getState() <= Player.UNREALIZED
                || musicTrack != lastMusicTrack) {
            // The track is recorded before the rebuild so the next call does not rebuild again.
            lastMusicTrack = musicTrack;
            stopMusic();
            musicPlayer = new MusicPlayer("audio/midi");
        }
        MusicPlayer music = musicPlayer;
        try {
            // If the player could not be created, nothing further is done.
            if (music.midiPlayer == null) {
                return;
            }
            music.volumeControl = (VolumeControl) music.midiPlayer.getControl("VolumeControl");
            if (soundLevel == 0) {
                music.stop();
                return;
            }
            // Volume is soundLevel * 20. For example, level 3 gives 60. Level 0 stops playback
            // instead.
            music.volumeControl.setLevel(soundLevel * 20);
            if (music.midiPlayer.getState() != Player.STARTED) {
                music.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * After this, musicPlayer is null, so the next updateMusic always builds a new player.
     */
    final void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            // The player is closed unless it is already CLOSED.
            if (musicPlayer.midiPlayer != null && musicPlayer.midiPlayer.getState() != Player.CLOSED) {
                musicPlayer.midiPlayer.close();
            }
            musicPlayer = null;
        }
    }

    /**
     * Called once per loop pass before any drawing. It handles a pending pause by sending event 1
     * to the controller and then blocking the loop thread until resumeGame clears paused, and
     * after that it restarts music if it is due.
     */
    private void updateFrame() { 
        sleep(10);
        if (pendingPause) {
            controller.handleEvent((byte) 1);
        }
        if (pendingPause) {
            // This blocks the game thread only; the event thread keeps running and can call
            // resumeGame.
            while (paused) {
                Thread.yield();
                sleep(10);
            }
        
        } 
        // Clearing both flags allows the next hide to send the pause event and stop music again.
        pendingPause = false;
        pendingPauseHandled=false;
        // Sound level 3 restarts music whenever no player exists or it is not STARTED.
        if (soundLevel == 3
                && (musicPlayer == null || (musicPlayer != null
                && musicPlayer.getState() != Player.STARTED))) {
            // This covers a player that was stopped and released by a pause.
            updateMusic();
        }
    }
    /**
     * Resets the press and drag state and turns a tap into keyAction: the two bottom corner
     * buttons first, then hit tests that depend on gameMode. Before loading creates the
     * controller, taps are ignored.
     */
    protected final void pointerPressed(final int x, final int y) {
        if (controller == null) {
            return;
        }
        GameController c = controller;
        // Each tap starts out as not pressed, not moved and outside the map until the battle
        // branch finds a map cell.
        c.pressCellX = -1;
        c.pressed = false;
        c.moved = false;
        c.outsideMap = true;
        c.dragging = false;
        // buttons rows are x, y, width and height; buttons 10 and 11 are hit by x and y bounds
        // alone, so they cover the bottom-left and bottom-right corners.
        if (x < c.buttons[2][10] && y >= c.buttons[1][10]) {
            c.screen.keyAction = 10;
        } else if (x >= c.buttons[0][11] && y >= c.buttons[1][11]) {
            c.screen.keyAction = 11;
        } else {
            switch (c.screen.gameMode) {
                case 0:
                    // In the menu the first of buttons 0 to 11 whose rectangle contains the point
                    // wins.
                    for (byte b = 0; b < 12; b++) {
                        if (x >= c.buttons[0][b] && x < c.buttons[0][b] + c.buttons[2][b] && y >= c.buttons[1][b]
                                && y < c.buttons[1][b] + c.buttons[3][b]) {
                            c.screen.keyAction = b;
                            break;
                        }
                    }
                    // Screen 8 turns buttons 1, 3 and 7 into selecting the first, second or third
                    // visible row and firing.
                    if (c.screenId == 8) {
                        switch (c.screen.keyAction) {
                            case 1:
                                c.selection = c.firstVisible;
                                c.screen.keyAction = 5;
                                c.listOffset = 0;
                                break;
                            case 3:
                                c.selection = c.firstVisible + 1;
                                c.screen.keyAction = 5;
                                c.listOffset = 0;
                                break;
                            case 7:
                                c.selection = c.firstVisible + 2;
                                c.screen.keyAction = 5;
                                c.listOffset = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // When the bit for screenId in table block 89 is clear, a tap in the list area
                    // (x 70 to 169, 12-pixel rows) selects a row. y equal to listY + 30 gives 30 /
                    // 12 = 2 steps from firstVisible.
                    if ((c.table[c.tableOffsets[89] + (c.screenId >> 3)] & 1 << (c.screenId & 7)) == 0 && y >= c.listY
                            && y < c.listY + Math.min(c.listSize, c.visibleRows) * 12 && x >= 70 && x < 170) {
                        c.selection = c.firstVisible;
                        // Rows are stepped through nextIndex rather than added, so the row after a
                        // given one is decided by the controller.
                        for (int i = 0; i < (y - c.listY) / 12; i++) {
                            c.selection = c.nextIndex(c.selection, 1);
                        }
                        c.screen.keyAction = 5;
                        c.listOffset = 0;
                    }
                    break;
                case 1:
                    if (c.activeItem == -1) {
                        // The map area is y 15 to 304, with cells 30 pixels wide and 20 tall.
                        if (y >= 15 && y < 305) {
                            c.prevCursorX = c.cursorX;
                            c.prevCursorY = c.cursorY;
                            c.cursorX = (byte) (x / 30 + c.mapView.viewX);
                            // When the view reaches the last map row, 10 pixels are added if
                            // scrolling is off (290 % 20 = 10) and 0 if it is on. With scrolling
                            // off, at the bottom, y = 100 gives (100 + 10 - 15) / 20 = 4, which is
                            // row viewY + 4.
                            c.cursorY = (byte) ((y + (c.mapView.viewY + c.mapView.viewRows == c.mapView.mapRows
                                    ? (20 - (c.screen.scrollEnabled ? 320 : 290) % 20) % 20 : 0) - (c.screen.scrollEnabled ? 0 : 15)) / 20
                                    + c.mapView.viewY);
                            // tapping inside the held item keeps its position
                            if (c.heldItem >= 0 && c.cursorX >= c.prevCursorX
                                    && c.cursorX < c.prevCursorX + (c.heldItem >= 121 ? 1 : c.screen.itemData[18][c.heldItem])
                                    && c.cursorY >= c.prevCursorY
                                    && c.cursorY < c.prevCursorY + (c.heldItem >= 121 ? 1 : c.screen.itemData[19][c.heldItem])) {
                                c.cursorX = c.prevCursorX;
                                c.cursorY = c.prevCursorY;
                            }
                            // The press cell is recorded only when nothing is held and heldState
                            // is 0; pointerDragged later turns it into the drag cell.
                            if (c.heldItem < 0 && c.heldState == 0) {
                                c.pressCellX = c.cursorX;
                                c.pressCellY = c.cursorY;
                            }
                            // Taps past the scroll margins become direction actions instead of
                            // starting a press.
                            if (x < c.scrollLeft) {
                                c.screen.keyAction = 4;
                                break;
                            }
                            if (y < c.scrollTop) {
                                c.screen.keyAction = 2;
                                break;
                            }
                            if (x > c.scrollRight) {
                                c.screen.keyAction = 6;
                                break;
                            }
                            if (y > c.scrollBottom) {
                                c.screen.keyAction = 8;
                                break;
                            }
                            // Otherwise the tap starts a press at this point, which pointerDragged
                            // and pointerReleased continue.
                            c.dragging = true;
                            c.outsideMap = false;
                            c.pressed = true;
                            c.pressPointX = x;
                            c.pressPointY = y;
                            break;
                        }
                        // The bottom bar (y 305 and above) checks only the x range of the four
                        // buttons listed in table block 66.
                        if (y >= 305) {
                            for (int i = 0; i < 4; i++) {
                                if (x >= c.buttons[0][c.table[c.tableOffsets[66] + i]] && x
                                        < c.buttons[0][c.table[c.tableOffsets[66] + i]] + c.buttons[2][c.table[c.tableOffsets[66] + i]]) {
                                    c.screen.keyAction = c.table[c.tableOffsets[66] + i];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // While an item is active, battle taps use the general hit test of buttons 0
                    // to 11.
                    for (byte b = 0; b < 12; b++) {
                        if (x >= c.buttons[0][b] && x < c.buttons[0][b] + c.buttons[2][b] && y >= c.buttons[1][b]
                                && y < c.buttons[1][b] + c.buttons[3][b]) {
                            c.screen.keyAction = b;
                            break;
                        }
                    }
                    break;
                case 2:
                    // In event mode the bottom bar checks only x, so the first button whose x
                    // range contains the tap wins.
                    if (y >= 305) {
                        for (byte b = 0; b < 12; b++) {
                            if (x >= c.buttons[0][b] && x < c.buttons[0][b] + c.buttons[2][b]) {
                                c.screen.keyAction = b;
                                break;
                            }
                        }
                    }
                    // A tap inside the grid selects the cell under it, offset by the grid scroll,
                    // and fires.
                    if (x >= c.gridX && x < c.gridX + c.gridWidth && y >= c.gridY && y < c.gridY + c.gridHeight) {
                        c.gridCol = c.gridScrollX + (x - c.gridX) / c.cellSize;
                        c.gridRow = c.gridScrollY + (y - c.gridY) / c.cellSize;
                        c.screen.keyAction = 5;
                    }
                    break;
                default:
                    break;
            }
        }
        // A battle tap that does not start a drag clears pendingKeyEvent; one that does counts as
        // a key event, like a key press.
        if (gameMode == 1) {
            if (!controller.dragging) {
                pendingKeyEvent = 0;
            } else if (pendingKeyEvent == 0) {
                pendingKeyEvent = 6;
            } else {
                pendingKeyEvent = 7;
            }
        }
        if (keyAction != -1) {
            keyUp = false;
            holdTicks = 0;
        }
    }

    /**
     * Completes a battle press that began on the map: it recomputes the cell from the release
     * point and fires, except when an item is held and the finger moved or landed outside the
     * item. Then it applies the same latching rules as keyReleased.
     */
    protected final void pointerReleased(final int x, final int y) {
        if (controller == null) {
            return;
        }
        GameController c = controller;
        if (c.screen.gameMode == 1 && c.activeItem == -1 && !c.outsideMap) {
            // The y position is passed through MapView.clamp with bounds 15 and 304 before the row
            // is computed.
            int clampedY = MapView.clamp(y, 15, 304);
            c.cursorX = (byte) (x / 30 + c.mapView.viewX);
            c.cursorY = (byte) ((clampedY
                    + (c.mapView.viewY + c.mapView.viewRows == c.mapView.mapRows ? (20 - (c.screen.scrollEnabled ? 320 : 290) % 20) % 20 : 0)
                    - (c.screen.scrollEnabled ? 0 : 15)) / 20 + c.mapView.viewY);
            // Items 121 and above take one cell; smaller ids take their width and height from
            // itemData rows 18 and 19.
            if (c.heldItem >= 0) {
                // A release inside the held item's footprint without a drag fires at the item's
                // own origin cell.
                if (!c.moved && c.cursorX >= c.prevCursorX
                        && c.cursorX < c.prevCursorX + (c.heldItem >= 121 ? 1 : c.screen.itemData[18][c.heldItem])
                        && c.cursorY >= c.prevCursorY
                        && c.cursorY < c.prevCursorY + (c.heldItem >= 121 ? 1 : c.screen.itemData[19][c.heldItem])) {
                    c.cursorX = c.prevCursorX;
                    c.cursorY = c.prevCursorY;
                    c.screen.keyAction = 5;
                }
            } else {
                c.screen.keyAction = 5;
            }
        }
        // Releases and key releases share one latch rule: 0xeaa keeps actions 1, 3, 5, 7, 9, 10
        // and 11.
        keyUp = true;
        if (holdTicks > 0 && keyAction != -1) {
            if ((0x00000eaa & 1 << keyAction) == 0) {
                keyAction = -1;
            }
        }
    }

    /**
     * Continues a battle press: it moves the cursor cell, scrolls at the edges, records a drag
     * after 10 pixels of movement, and keeps a held item inside the 8-column view.
     */
    protected final void pointerDragged(final int x, final int y) {
        if (controller == null) {
            return;
        }
        // While a drag is in progress the action counts as held.
        keyUp = false;
        GameController c = controller;
        if (c.screen.gameMode == 1 && c.pressed && c.activeItem == -1) {
            c.moved = true;
            // The row uses the same formula as pointerPressed, with y passed through MapView.clamp
            // with bounds 15 and 304.
            int clampedY = MapView.clamp(y, 15, 304);
            c.cursorX = (byte) (x / 30 + c.mapView.viewX);
            c.cursorY = (byte) ((clampedY
                    + (c.mapView.viewY + c.mapView.viewRows == c.mapView.mapRows ? (20 - (c.screen.scrollEnabled ? 320 : 290) % 20) % 20 : 0)
                    - (c.screen.scrollEnabled ? 0 : 15)) / 20 + c.mapView.viewY);
            if (x < c.scrollLeft) {
                c.screen.keyAction = 4;
            } else if (clampedY < c.scrollTop) {
                c.screen.keyAction = 2;
            } else if (x > c.scrollRight) {
                c.screen.keyAction = 6;
            } else if (clampedY > c.scrollBottom) {
                c.screen.keyAction = 8;
            } else {
                c.screen.keyAction = -1;
                // The press cell becomes the drag cell once the point has moved 10 pixels or more
                // along either axis.
                if (c.pressCellX >= 0 && (Math.abs(c.pressPointX - x) >= 10 || Math.abs(c.pressPointY - clampedY) >= 10)) {
                    c.dragCellX = c.pressCellX;
                    c.dragCellY = c.pressCellY;
                }
            }
            // For a held item of width 2 with viewX 0, the right-scroll test fires at cursorX 6,
            // and the clamp below limits cursorX to 0 + 8 - 2 = 6.
            if (c.heldItem >= 0) {
                byte itemWidth = c.heldItem >= 121 ? 1 : c.screen.itemData[18][c.heldItem];
                byte itemHeight = c.heldItem >= 121 ? 1 : c.screen.itemData[19][c.heldItem];
                // scroll when the held item reaches the view edge, then keep it inside the view
                if (c.cursorX + itemWidth - 1 >= c.mapView.viewX + 8 - 1) {
                    c.screen.keyAction = 6;
                } else if (c.cursorY + itemHeight - 1 >= c.mapView.viewY + c.mapView.viewRows - 1) {
                    c.screen.keyAction = 8;
                }
                // Clamping keeps the whole item inside the view even while a scroll action is
                // pending.
                c.cursorX = (byte) Math.min(c.cursorX, c.mapView.viewX + 8 - itemWidth);
                c.cursorY = (byte) Math.min(c.cursorY, c.mapView.viewY + c.mapView.viewRows - itemHeight);
            }
            // The controller is told about the new cursor after every battle drag step.
            c.updateCursor();
        }
    }


}

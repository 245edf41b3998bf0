/*
 * Runs a J2ME racing game on one full-screen GameCanvas. A single thread runs the frame loop: it
 * takes the keys caught by keyPressed, advances the current screen in update, paints it in draw,
 * flushes, then sleeps out the rest of the frame. Screens are byte codes. A screen asks to switch
 * by setting nextScreen, and changeScreen makes the switch only after any blinds transition has
 * ended, freeing the old screen's images and loading the new one's. Most race and settings state
 * is static, alongside the Car, SceneRenderer and ChaseCamera objects the race drives. Settings,
 * best laps and championship progress persist as one HiScore record, and sound plays through one
 * MMAPI Player at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that a thread can run the game loop in run. CarTables supplies the shared tables
 * read and written throughout, such as menu sizes, hint flags, gear speeds and sound sequences.
 */
public final class RacingCanvas extends GameCanvas
implements Runnable, CarTables
{
    /**
     * Sheet and font loader. run creates it before loadAssets because that method already uses it.
     */
    public static ImageUtil imageUtil;
    /**
     * Held open only for a single read or write. loadAssets and saveHiScore close it again, so no
     * handle stays open between saves.
     */
    public static RecordStore hiScoreStore;
    /**
     * When 1, vibrate() buzzes. The options page flips it between 0 and 1.
     */
    public static int vibrateOn;
    /**
     * Option volume from 0 to 5. At 0, playMusic plays nothing and neither processQueuedAction nor
     * playTrackSound starts a sound.
     */
    public static int volumeLevel;
    /**
     * 1 while in-race hints are enabled. update checks it before showing a queued hint.
     */
    public static byte hintsOn;
    /**
     * Laps per race chosen on the options page, kept between 3 and 9 by updateMenu.
     */
    public static byte lapSetting;
    /**
     * -1 while no championship is in progress. Otherwise it is the circuit on which the saved
     * championship resumes.
     */
    public static byte savedCircuit;
    /**
     * Best lap per circuit in milliseconds, one entry for each of the three circuits. Lower is
     * better, and circuit select shows them.
     */
    public static int[] bestScores;
    /**
     * Six saved values copied from the even entries of CHAMPIONSHIP_STANDINGS after each
     * championship main race, one per car.
     */
    public static int[] savedPoints;
    /**
     * Six saved values copied from the odd entries of CHAMPIONSHIP_STANDINGS, stored beside
     * savedPoints and restored with them.
     */
    public static int[] savedBonuses;
    /**
     * Resource paths indexed by sound number, filled in prepareSounds. A null entry makes
     * playSound return without playing.
     */
    public String[] soundFileNames;
    public static Random random;
    public static Graphics canvasGraphics;
    /**
     * Nineteen byte blocks read from /paletas.bin. Each block is sized by its leading short plus
     * four.
     */
    public static byte[][] paletteData;
    /**
     * Frames left in the loading countdown of screens 2 and 14. On screen 14 it also selects which
     * loadStep case runs.
     */
    private byte transitionTimer;
    /**
     * Starting value of transitionTimer, so drawSplash can draw the finished fraction of the
     * loading bar.
     */
    private byte transitionTotal;
    public static Image[] splashImages;
    public static Image[] circuitIcons;
    /**
     * Soft key texts cached by drawMenuButtons and cleared by changeScreen, so each label is
     * looked up once per screen.
     */
    public static String leftLabel;
    public static String rightLabel;
    private Image menuBackground;
    private Image coverImage;
    public static Image[] menuImages;
    /**
     * Values of the MoreGames and ClubGames application properties, read once. "off" hides the
     * matching top menu item, and "wap" enables the link question on the promotion screen.
     */
    private String moreGamesUrl = null;
    private String clubGamesUrl = null;
    /**
     * Page shown on the promotion screen, from 0 to PROMO_PAGE_LINES.length - 1. The last page has
     * no picture.
     */
    private int promoIndex = 0;
    private Image[] promoImages = null;
    /**
     * Nonzero while a hint box is on screen. While it is, the lights, the flash and the readout
     * counters stop advancing and the race update is skipped.
     */
    public static byte hintTimer = 0;
    /**
     * Even index into HINTS of the hint on screen. The odd entry after it holds that hint's line
     * count.
     */
    public static byte hintIndex;
    /**
     * Nonzero once no hint flag is still 0. The next hint to close then switches hints off for
     * good.
     */
    public static byte allHintsShown;
    /**
     * X centre of the menu bars: 120 at rest, moved left by 48 per frame while the page slides
     * out.
     */
    private int scrollX;
    /**
     * Highest y on screen that a menu row may reach. It rises by 30 per frame while a page slides
     * in, so rows unfold downward.
     */
    private int scrollTarget;
    /**
     * Selected item on the current menu page. It is always moved past disabled items and missing
     * languages.
     */
    private byte menuIndex;
    /**
     * Menu phase: 0 idle, 1 sliding in, 2 blinking the chosen item, 3 sliding out. Input is read
     * only in phase 0.
     */
    private byte menuState;
    /**
     * Menu page, as the branches of activateMenuItem show: 0 the top page, 1 options, 2 language,
     * 3 game mode, 4 continue or restart a championship.
     */
    private byte menuId;
    /**
     * Texts for the current screen. changeScreen reloads them, and so does a language change.
     */
    private String[] labels;
    /**
     * Frames left in the blink of a chosen menu item, starting at 4.
     */
    private byte animCounter;
    /**
     * Half the visible item count, rounded up. drawMenu measures every row from it, so the list is
     * centred.
     */
    private int pageOffset;
    /**
     * Rows drawn on the current page: the enabled items, or the available languages on page 2.
     */
    private int itemCount;
    /**
     * One flag per item of the current page, 1 when selectable. Only the top page ever disables
     * items.
     */
    private byte[] itemEnabled = null;
    /**
     * Soft key code (-21 or -22) seen this frame. It is copied from pendingKeyRaw at the start of
     * the frame and cleared by the handler that uses it.
     */
    private byte pendingKey;
    /**
     * Written by keyPressed under the canvas lock and moved into pendingKey by run, so each press
     * is seen in exactly one frame.
     */
    private byte pendingKeyRaw;
    /**
     * Soft key request: 1 for the left key or select, 2 for the right key, 0 for none.
     */
    private byte pendingAction;
    /**
     * True from a direction or fire press until every key is up, so pollKeys reports a single step
     * per press.
     */
    private boolean keyHeld;
    /**
     * Y of the first line in the scrolling list. Scrolling keeps it between -scrollMax and
     * scrollLimit.
     */
    private int scrollOffset;
    private int scrollLimit;
    /**
     * Chooses the question screen's text group (subMode + 4) and what its two answers do.
     */
    private byte subMode;
    /**
     * 0 for the paged game list, 1 for the single club page on the promotion screen.
     */
    private byte linkMode;
    private short scrollMax;
    /**
     * 0 for the opening blinds, any other value for the closing ones.
     */
    private static byte transitionType;
    /**
     * Progress of the blinds in steps of 5, where 0 means no transition. update holds back any
     * screen switch until it is 0.
     */
    private static short transitionFrames;
    /**
     * Width of each blinds column: 26 pixels, so the ten columns spaced 24 pixels apart overlap
     * slightly.
     */
    private static byte transitionWidth;
    /**
     * Frames over which one column opens or closes. It always equals transitionWidth.
     */
    private static byte transitionSpan;
    /**
     * Row of TRANSITION_ORDERS that gives the order in which the ten columns move.
     */
    private static byte transitionRow;
    /**
     * HUD digit images, filled by loadStep. Slots 0-13 and 14-27 each hold digits 0-9 and then the
     * separators and signs at offsets 10 to 13. Slots 28-37 hold the digits of the speed readout.
     */
    public static Image[] numberImages;
    /**
     * -1 while the pause menu is up. A paused race stops tickCount and the race update, and is
     * redrawn and flushed every frame.
     */
    public static byte paused;
    /**
     * Pause menu choice: 0 resumes, 1 quits to the menu.
     */
    public static byte pauseChoice;
    /**
     * Countdown that finishRace lowers while it is nonzero. When it reaches 1 the results are
     * fixed.
     */
    public static short gameTimer;
    /**
     * Laps in the current race: lapSetting, or 1 for the one-lap championship race.
     */
    public static byte raceLaps;
    /**
     * Circuit 0 to 2. It selects the track file, the best-time slot and the circuit name.
     */
    public static byte circuitIndex;
    /**
     * Circuit name shown on the results screen.
     */
    private String titleText;
    /**
     * Whether this race set a new best lap. While set, the player's result row alternates with the
     * record line.
     */
    private boolean newRecord;
    public static ChaseCamera chaseCamera;
    /**
     * Car followed by the camera and the HUD. startRace sets it and playerCar to the same slot.
     */
    public static byte playerIndex;
    public static SceneRenderer renderer;
    /**
     * Frames since the last fps measurement, reset every 10.
     */
    private int frameCounter;
    private long lastFpsTime;
    /**
     * Frames per second measured over the last 10 race frames. It scales the computer cars'
     * reaction at the start.
     */
    private long fps;
    /**
     * During a race, only every frameSkip-th tick is rendered and flushed. run sets it to 2.
     */
    private byte frameSkip;
    /**
     * Key input for this frame. On menu screens it holds a key code such as 50 or 56. Inside
     * readKeys and updateResults it holds the raw getKeyStates bit mask instead.
     */
    private int keyState;
    /**
     * Last key code from keyPressed, moved into keyState at the start of a frame.
     */
    private int lastKey;
    /**
     * getKeyStates bit for the game action mapped to key code 55. readKeys uses it both to steer
     * left and to brake.
     */
    public static int leftKeyMask;
    /**
     * getKeyStates bit for the game action mapped to key code 57. readKeys uses it both to steer
     * right and to brake.
     */
    public static int rightKeyMask;
    /**
     * Steering input: 0 none, 1 right, 2 left.
     */
    public static byte steerState;
    /**
     * Brake input: 3 while held, 0 when released. A value of 4, set elsewhere, is cleared only
     * once the player's driftTimer equals DRIFT_TIME.
     */
    public static byte brakeState;
    private long startTime;
    private long frameStart;
    /**
     * Frames since the last screen change. Menus, the intro and blinking texts time their
     * animation by it.
     */
    public static int tickCount;
    /**
     * Four bitmap fonts matching the drawText styles: 0 normal, 1 small, 2 bold, 3 small bold.
     */
    public static Image fontNormal;
    public static Image fontBold;
    public static Image fontSmall;
    public static Image fontSmallBold;
    /**
     * Row of the chosen language in /lang.txt. After a first run it is -1 until loadLanguage picks
     * one.
     */
    public static byte languageIndex = 0;
    /**
     * Number of language text files found by loadLanguage. It sets the row count of the language
     * page.
     */
    public static byte languageCount = 0;
    /**
     * Resource name of the current language's text file, built by tryLanguage and read by every
     * getText call.
     */
    public static String textFile;
    /**
     * Flag of 1 for each of the six languages whose text file exists.
     */
    public byte[] languageAvailable;
    /**
     * 0 when the language came from the device locale and has not yet been confirmed on the
     * language page, 1 otherwise.
     */
    public static byte languageSet = 1;
    /**
     * Player that processQueuedAction polls to chain sound steps. stopSound sets it to null.
     */
    public static Player musicPlayer = null;
    /**
     * Time of the last key release on the options page, used to delay the volume sample.
     */
    public static long lastKeyReleaseTime = 0L;
    /**
     * True once the volume sample has started, so it is not restarted every frame.
     */
    public static boolean soundTestPlaying;
    /**
     * Queued race sound request. A value k asks for sound sequence k - 1, and 0 means none.
     */
    public static byte nextAction;
    /**
     * Sound sequence now playing, or -1 at race start.
     */
    public static byte trackIndex;
    /**
     * Loop count of the current sound step: 1, or 20 for a looping step.
     */
    public static byte soundMode;
    /**
     * Next step to play within the current sound sequence.
     */
    private byte stepIndex;
    /**
     * Set by startRace. processQueuedAction does nothing until a race has started.
     */
    private boolean raceStarted = false;
    /**
     * Maps sound sequence entries 0 to 7 to soundFileNames indexes 4 to 11.
     */
    public static int[] soundIds;
    /**
     * Current screen code. update and draw branch on it.
     */
    private byte screen;
    /**
     * Requested screen: 0 for none, or 127 for the next screen in the fixed sequence that
     * changeScreen follows.
     */
    private byte nextScreen;
    /**
     * Cars in the race: 6, or 1 when gameMode is 0.
     */
    public static byte carCount;
    public static Car[] cars;
    /**
     * Pairs of (camera depth, car index) built by computeRanks and sorted from far to near.
     */
    public static int[] carSortKeys;
    /**
     * Number of cars kept in carSortKeys this frame. Only these cars are tested for collisions.
     */
    public static byte activeCars;
    /**
     * Car indexes in race order, rebuilt by sortCars.
     */
    public static byte[] rankOrder;
    /**
     * Car indexes in order of championship points, rebuilt by sortByScore.
     */
    public static byte[] displayOrder;
    /**
     * Car driven by the player, always the same slot as playerIndex.
     */
    public static byte playerCar;
    /**
     * 13 shorts per track segment, read by loadTrack.
     */
    public static short[] trackSegments;
    /**
     * 6 shorts per segment. loadTrack fills all but the last segment's six.
     */
    public static short[] trackLinks;
    /**
     * For each segment, a count followed by that many shorts, packed back to back. The array holds
     * 4000 entries for all segments together.
     */
    public static short[] segmentItems = new short[4000];
    /**
     * 7 shorts per track point.
     */
    public static short[] trackPoints;
    /**
     * Segments in the loaded track. computeRanks counts one lap as this many segments when
     * comparing distances.
     */
    public static long trackLength;
    /**
     * Cubic Bezier weights, four per step, for 20 evenly spaced values of t.
     */
    public static float[] bezierTable;
    public static int segmentItemsIndex;
    /**
     * Value returned by the renderer when the track pieces are loaded in loadStep.
     */
    public static short trackMeshBase;
    /**
     * Frames the lap time or gap readout stays on screen. It is started elsewhere and counted down
     * in drawGapIndicator.
     */
    public static short boostTimer;
    /**
     * 0 for a single car without lights, 1 for a six-car race with lights, 2 for a championship.
     */
    public static byte gameMode;
    /**
     * Time shown by the gap readout, in milliseconds, always stored as a positive value.
     */
    public static int gapValue;
    /**
     * What the readout shows: 0 the last lap time, 1 the gap to the car ahead, 2 the gap to the
     * car behind.
     */
    public static byte overtakeState;
    /**
     * In a championship, 1 for the one-lap race run before each main race and 0 for the main race.
     * The game mode page sets it to 0 for the other modes.
     */
    public static byte gameSubMode;
    /**
     * Result line chosen by updateStatusText from the game mode.
     */
    public static String statusText;
    /**
     * 0 while the results screen shows the race, 1 while it shows the championship standings.
     */
    public static byte raceLevel;
    /**
     * Frames the icon flash has been showing, capped at 25. 0 means hidden.
     */
    public static byte flashTimer;
    /**
     * Bit 0 asks updateFlash to clear the flash. A value of 2 or 3 arms it.
     */
    public static byte buttonState;
    /**
     * Pair index into SIGN_ICONS, choosing the flash icon and whether it is mirrored.
     */
    public static byte flashIndex;
    /**
     * Player progress that must be passed before an armed flash starts.
     */
    public static byte threshold;
    /**
     * When nonzero, selects the fading colour of the flash and its second hint.
     */
    public static byte flashAlt;
    /**
     * Needle angle drawn this frame, in degrees before the 150-degree drawing offset.
     */
    public static float currentAngle;
    /**
     * Angle the needle steps toward each frame.
     */
    public static float targetAngle;
    /**
     * Frames since the start lights appeared, counting from 1. At 0 the lights are not used.
     */
    public static short lightsTimer;
    /**
     * Value of lightsTimer at which the light turns green: 40 to 60 when lights are used, 0
     * otherwise.
     */
    public static short greenLightTime;
    /**
     * Speed taken from the player at the start. Each early press adds 4, capped at GEAR_SPEEDS[1].
     */
    public static byte jumpStartPenalty;
    /**
     * Ten HUD images cut from one PNG blob by loadGaugeImages.
     */
    public Image[] gaugeImages;
    /**
     * The canvas instance, kept for static code that needs its class to open resources.
     */
    public static RacingCanvas instance;
    /**
     * Cleared by update handlers when nothing changed, so run skips drawing that frame.
     */
    public boolean redrawNeeded;
    /**
     * Parsed text as [group][line] of the file last read by getText.
     */
    private static String[][] textTable;
    /**
     * Hash of the name of the file whose contents are in textTable.
     */
    public static int textHash;
    /**
     * Start time of the current hint, set by markTime and checked by hasElapsed.
     */
    private static long startMillis;
    /**
     * Volume copied from volumeLevel for playMusic, 0 to 5.
     */
    public static int soundVolume;
    /**
     * The single active Player. playMusic replaces it and stopMusic closes it.
     */
    public static Player currentPlayer;
    /**
     * Sound paths used by playMusic, the same array as soundFileNames.
     */
    public static String[] soundPaths;
    /**
     * Index of the started sound, -1 when nothing is playing.
     */
    public static int currentSound = -1;
    
    /**
     * Records itself in instance so static helpers such as createPlayer can open resources through
     * the canvas class.
     */
    public RacingCanvas(final boolean fullScreen) {
        super(fullScreen);
        instance = this;
    }
    
    /**
     * Reads the saved record or, on a first run, writes defaults. Then it sets the key masks and
     * loads the palettes, the splash sheet and the four fonts.
     */
    private void loadAssets() {
        try {
            RacingCanvas.hiScoreStore = RecordStore.openRecordStore("HiScore", true);
            RacingCanvas.bestScores = new int[3];
            RacingCanvas.savedPoints = new int[6];
            RacingCanvas.savedBonuses = new int[6];
            // An empty store means a first run. Defaults are saved with addRecord, because record
            // 1 does not exist yet and setRecord would fail.
            if (RacingCanvas.hiScoreStore.getNumRecords() == 0) {
                // -1 tells loadLanguage to pick the language from the device locale.
                RacingCanvas.languageIndex = -1;
                RacingCanvas.volumeLevel = 3;
                RacingCanvas.vibrateOn = 1;
                RacingCanvas.hintsOn = 1;
                RacingCanvas.lapSetting = 3;
                // -1 marks that no championship is saved.
                RacingCanvas.savedCircuit = -1;
                for (int i = 0; i < 3; ++i) {
                    RacingCanvas.bestScores[i] = CarTables.DEFAULT_BEST_TIMES[i];
                }
                for (int i = 0; i < 6; ++i) {
                    RacingCanvas.savedPoints[i] = 0;
                    RacingCanvas.savedBonuses[i] = 0;
                }
                // Closed here because saveHiScore opens the store itself.
                RacingCanvas.hiScoreStore.closeRecordStore();
                saveHiScore((byte)1);
            }
            else {
                // Fields are read in exactly the order saveHiScore writes them: 1 byte, 2 ints, 1
                // byte, 9 hint bytes, 2 bytes, then 15 ints, 81 bytes in all. Any new field has to
                // be added to both methods in the same place.
                final byte[] array = RacingCanvas.hiScoreStore.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
                RacingCanvas.languageIndex = dataInputStream.readByte();
                RacingCanvas.volumeLevel = dataInputStream.readInt();
                RacingCanvas.vibrateOn = dataInputStream.readInt();
                RacingCanvas.hintsOn = dataInputStream.readByte();
                // Only the even HINTS entries, the shown flags, are stored. The odd ones hold line
                // counts and come from the table itself.
                for (int j = 0; j < 9; ++j) {
                    CarTables.HINTS[j * 2] = dataInputStream.readByte();
                }
                RacingCanvas.lapSetting = dataInputStream.readByte();
                RacingCanvas.savedCircuit = dataInputStream.readByte();
                for (int k = 0; k < 3; ++k) {
                    RacingCanvas.bestScores[k] = dataInputStream.readInt();
                }
                for (int l = 0; l < 6; ++l) {
                    RacingCanvas.savedPoints[l] = dataInputStream.readInt();
                }
                for (int n = 0; n < 6; ++n) {
                    RacingCanvas.savedBonuses[n] = dataInputStream.readInt();
                }
                dataInputStream.close();
                RacingCanvas.hiScoreStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            // A read error leaves every field read before it as it is, and every later field keeps
            // its previous value. The store is then closed quietly.
            closeHiScoreStore();
        }
        // getGameAction gives the action assigned to key codes 55 and 57. Shifting 1 by that
        // action gives the same bit that getKeyStates sets while the action's key is held.
        RacingCanvas.leftKeyMask = 1 << this.getGameAction(55);
        RacingCanvas.rightKeyMask = 1 << this.getGameAction(57);
        try {
            final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/paletas.bin"));
            RacingCanvas.paletteData = new byte[19][];
            for (int n2 = 0; n2 < RacingCanvas.paletteData.length; ++n2) {
                // Each block is stored as a length short followed by its data. The array is made
                // four bytes longer than that length.
                RacingCanvas.paletteData[n2] = new byte[dataInputStream2.readShort() + 4];
                dataInputStream2.read(RacingCanvas.paletteData[n2]);
            }
        }
        catch (Exception ex2) {}
        // The intro screen needs the splash sheet at once. The menu images are loaded later, after
        // the intro's first 30 ticks.
        RacingCanvas.splashImages = RacingCanvas.imageUtil.loadSheet("/topgam.bin", (short)2, (short)0, CarTables.LOGO_FRAMES, CarTables.SHEET_INFO);
        RacingCanvas.fontNormal = RacingCanvas.imageUtil.loadFontSheet("/typo.bin", (byte)2, true);
        RacingCanvas.fontBold = RacingCanvas.imageUtil.loadFontSheet("/typo.bin", (byte)3, true);
        RacingCanvas.fontSmall = RacingCanvas.imageUtil.loadFontSheet("/typo_small.bin", (byte)4, true);
        RacingCanvas.fontSmallBold = RacingCanvas.imageUtil.loadFontSheet("/typo_small.bin", (byte)14, true);
    }
    
    /**
     * Writes every setting, the hint flags, the best laps and the saved championship into one
     * 81-byte array and stores it as record 1. b == 1 adds the record; any other value overwrites
     * it.
     */
    private static void saveHiScore(final byte b) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(RacingCanvas.languageIndex);
            dataOutputStream.writeInt(RacingCanvas.volumeLevel);
            dataOutputStream.writeInt(RacingCanvas.vibrateOn);
            dataOutputStream.writeByte(RacingCanvas.hintsOn);
            for (int i = 0; i < 9; ++i) {
                dataOutputStream.writeByte(CarTables.HINTS[i * 2]);
            }
            dataOutputStream.writeByte(RacingCanvas.lapSetting);
            dataOutputStream.writeByte(RacingCanvas.savedCircuit);
            for (int j = 0; j < 3; ++j) {
                dataOutputStream.writeInt(RacingCanvas.bestScores[j]);
            }
            for (int k = 0; k < 6; ++k) {
                dataOutputStream.writeInt(RacingCanvas.savedPoints[k]);
            }
            for (int l = 0; l < 6; ++l) {
                dataOutputStream.writeInt(RacingCanvas.savedBonuses[l]);
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Reopened here because every caller leaves the store closed between saves.
            RacingCanvas.hiScoreStore = RecordStore.openRecordStore("HiScore", true);
            if (b == 1) {
                RacingCanvas.hiScoreStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                RacingCanvas.hiScoreStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            RacingCanvas.hiScoreStore.closeRecordStore();
        }
        catch (Exception ex) {
            // After a failure the store is closed, and the values written in this call exist only
            // in memory.
            closeHiScoreStore();
        }
    }
    
    /**
     * Closing a store that is not open throws, and that error is swallowed.
     */
    private static void closeHiScoreStore() {
        try {
            RacingCanvas.hiScoreStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the whole 18237-byte blob, then cuts ten PNG images from it. Image i starts at
     * GAUGE_PNG_OFFSETS[2i] and is GAUGE_PNG_OFFSETS[2i+1] bytes long.
     */
    private void loadGaugeImages() {
        final byte[] array = new byte[18237];
        try {
            DataInputStream dataInputStream = null;
            // Asks for the stream again until getResourceAsStream returns one.
            while (dataInputStream == null) {
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/png_24_bits.bin"));
            }
            dataInputStream.readFully(array);
            dataInputStream.close();
            this.gaugeImages = new Image[10];
        }
        catch (Exception ex) {}
        for (int i = 0; i < 10; ++i) {
            this.gaugeImages[i] = Image.createImage(array, CarTables.GAUGE_PNG_OFFSETS[i << 1], CarTables.GAUGE_PNG_OFFSETS[(i << 1) + 1]);
        }
    }
    
    /**
     * Loads the start-up resources once, then runs the frame loop forever on this thread.
     */
    @Override
    public final void run() {
        this.setFullScreenMode(true);
        // Waits briefly after switching to full screen mode, before the first loads.
        sleep(500);
        RacingCanvas.imageUtil = new ImageUtil();
        this.loadAssets();
        System.gc();
        // loadLanguage probes every language file and leaves textFile on the last one probed.
        // tryLanguage then builds it again for the chosen language.
        this.loadLanguage();
        this.tryLanguage();
        RacingCanvas.canvasGraphics = this.getGraphics();
        RacingCanvas.random = new Random();
        this.frameCounter = 0;
        this.startTime = System.currentTimeMillis();
        this.frameStart = this.startTime;
        this.lastFpsTime = this.startTime;
        this.fps = 0L;
        this.frameSkip = 2;
        RacingCanvas.transitionFrames = 0;
        RacingCanvas.tickCount = 0;
        RacingCanvas.paused = 0;
        RacingCanvas.hintTimer = 0;
        RacingCanvas.circuitIndex = 0;
        // Six Car objects are created once and reused by every race. startRace sets them up again
        // each time.
        buildBezierTable();
        RacingCanvas.carCount = 6;
        RacingCanvas.cars = new Car[RacingCanvas.carCount];
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            RacingCanvas.cars[i] = new Car();
        }
        RacingCanvas.carSortKeys = new int[RacingCanvas.carCount * 2];
        RacingCanvas.rankOrder = new byte[RacingCanvas.carCount];
        RacingCanvas.displayOrder = new byte[RacingCanvas.carCount];
        // The intro screen begins the chain 5, 12, 2, 1, which is driven by nextScreen 127.
        this.changeScreen((byte)5);
        this.nextScreen = 0;
        while (true) {
            this.frameStart = System.currentTimeMillis();
            this.redrawNeeded = true;
            try {
                // keyPressed is synchronized on this canvas, so the keys are taken and cleared in
                // one step and no press is lost or read twice.
                synchronized (this) {
                    this.keyState = this.lastKey;
                    this.pendingKey = this.pendingKeyRaw;
                    this.lastKey = 0;
                    this.pendingKeyRaw = 0;
                }
                // Any exception from update is swallowed below, so one bad frame does not stop the
                // loop.
                this.update();
            }
            catch (Exception ex) {}
            try {
                // Handlers clear redrawNeeded when nothing changed. A paused race is always drawn.
                if (this.redrawNeeded || RacingCanvas.paused != 0) {
                    this.redrawNeeded = false;
                    this.draw();
                }
            }
            catch (Exception ex2) {}
            // With frameSkip 2 the race flushes only on even ticks, the same ticks on which
            // drawGame renders the scene.
            if (this.screen != 4 || this.frameSkip == 1 || RacingCanvas.tickCount % this.frameSkip == 0 || RacingCanvas.paused != 0) {
                this.flushGraphics();
            }
            // the race runs as fast as possible up to the 50 ms a frame that its lap clock counts, the menus at a fixed 80 ms per frame
            final int n = (this.screen == 4) ? 50 : 80;
            // sleep waits at least 1 ms. For example, a menu frame that took 30 ms sleeps for 50
            // ms.
            sleep((int)(n - (System.currentTimeMillis() - this.frameStart)));
        }
    }
    
    /**
     * Advances one frame of the current screen, or makes a pending screen switch instead.
     */
    private void update() {
        // A requested switch waits until the blinds are done and then takes the whole frame.
        // tickCount is not incremented on that frame, so the draw that follows sees 0.
        if (this.nextScreen != 0 && RacingCanvas.transitionFrames == 0) {
            this.changeScreen(this.nextScreen);
            this.nextScreen = 0;
            return;
        }
        // Outside the race, any soft key press stops the current sound.
        if (this.screen != 4 && this.pendingAction != 0) {
            stopSound();
        }
        if (RacingCanvas.paused == 0) {
            // tickCount stops during a pause. If it overflows to 0 it jumps to 5000, so it does
            // not repeat the 0 that drawSplash treats as the first frame.
            ++RacingCanvas.tickCount;
            if (RacingCanvas.tickCount == 0) {
                RacingCanvas.tickCount = 5000;
            }
        }
        if (this.screen == 5) {
            // At 80 ms per frame the intro lasts about 2.4 seconds. The menu sheets are then
            // loaded, only the first time, and the question screen follows.
            if (RacingCanvas.tickCount > 30) {
                if (RacingCanvas.menuImages == null) {
                    // Slots 0-7 hold the normal menu parts, 8 and 9 the highlighted bar parts, and
                    // 10 and 11 the pressed left and right soft keys.
                    RacingCanvas.menuImages = new Image[12];
                    final Image[] array = RacingCanvas.imageUtil.loadSheet("/menu.bin", (short)8, (short)0, CarTables.MENU_FRAMES, CarTables.MENU_SHEET_INFO);
                    for (int i = 0; i < array.length; ++i) {
                        RacingCanvas.menuImages[i] = array[i];
                    }
                    final Image[] array2 = RacingCanvas.imageUtil.loadSheet("/menu.bin", (short)2, (short)0, CarTables.MENU_SELECTED_FRAMES, CarTables.MENU_SHEET_INFO);
                    for (int j = 0; j < array2.length; ++j) {
                        RacingCanvas.menuImages[j + 8] = array2[j];
                    }
                    final Image[] array3 = RacingCanvas.imageUtil.loadSheet("/menu.bin", (short)1, (short)4, CarTables.LEFT_KEY_PRESSED_FRAME, CarTables.MENU_SHEET_INFO);
                    RacingCanvas.menuImages[10] = array3[0];
                    final Image[] array4 = RacingCanvas.imageUtil.loadSheet("/menu.bin", (short)1, (short)4, CarTables.RIGHT_KEY_PRESSED_FRAME, CarTables.MENU_SHEET_INFO);
                    RacingCanvas.menuImages[11] = array4[0];
                    System.gc();
                }
                this.nextScreen = 127;
            }
        }
        else if (this.screen == 2) {
            // prepareSounds counts transitionTimer down from 5, one step per frame, and the menu
            // follows.
            if (this.transitionTimer != 0) {
                this.prepareSounds();
            }
            else {
                this.nextScreen = 127;
            }
        }
        else if (this.screen == 14) {
            // loadStep runs once per frame with transitionTimer going from 9 down to 1, then the
            // race starts.
            if (this.transitionTimer != 0) {
                this.loadStep();
                --this.transitionTimer;
            }
            else {
                this.nextScreen = 4;
            }
        }
        else if (this.screen == 1) {
            this.updateMenu();
        }
        else if (this.screen == 4) {
            // Pause handling runs first. While paused, nothing else in the race advances.
            this.updatePause();
            if (RacingCanvas.paused == 0) {
                // A hint queued with -1 in HINTS is shown here. hintTimer only marks the hint as
                // up; its duration is measured in wall-clock time from markTime.
                if (RacingCanvas.hintsOn == 1 && RacingCanvas.hintTimer == 0 && this.checkHints()) {
                    RacingCanvas.hintTimer = 40;
                    markTime();
                }
                if (RacingCanvas.hintTimer > 0) {
                    // the hint stays on screen for a time that grows with its line count
                    if (hasElapsed(2200 + CarTables.HINTS[RacingCanvas.hintIndex + 1] * 1200)) {
                        // For a two-line hint the wait is 2200 + 2 × 1200 = 4600 ms.
                        RacingCanvas.hintTimer = 0;
                        if (RacingCanvas.hintTimer == 0) {
                            // If no flag was 0 when the hint was chosen, hints switch off for
                            // good. The flags are saved either way.
                            if (RacingCanvas.allHintsShown != 0) {
                                RacingCanvas.hintsOn = 0;
                            }
                            saveHiScore((byte)0);
                            // checkHints stopped the sound, so the step before stepIndex is played
                            // again.
                            --this.stepIndex;
                            this.playTrackSound(RacingCanvas.trackIndex, this.stepIndex);
                        }
                    }
                }
                else {
                    this.updateRace();
                    // Hints are queued only while no transition runs. In races with lights, hint 2
                    // is queued once the lights have run 20 frames; in other races, hint 0.
                    if (RacingCanvas.transitionFrames == 0) {
                        if (RacingCanvas.gameMode != 0 && RacingCanvas.gameSubMode != 1) {
                            if (RacingCanvas.lightsTimer > 20 && CarTables.HINTS[2] == 0) {
                                CarTables.HINTS[2] = -1;
                            }
                        }
                        else if (CarTables.HINTS[0] == 0) {
                            CarTables.HINTS[0] = -1;
                        }
                    }
                }
            }
        }
        else if (this.screen == 8) {
            this.updateChampionshipEnd();
        }
        else if (this.screen == 9 || this.screen == 10) {
            this.updateInfoScreen();
        }
        else if (this.screen == 12) {
            this.updateQuestion();
        }
        else if (this.screen == 13) {
            this.updatePromo();
        }
        else if (this.screen == 11) {
            this.updateCircuitSelect();
        }
        else if (this.screen == 7) {
            this.updateResults();
        }
    }
    
    /**
     * Paints the current screen into the canvas's off-screen graphics, which run then flushes. It
     * is synchronized with keyPressed.
     */
    private synchronized void draw() {
        if (this.screen == 5) {
            this.drawIntro(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 2 || this.screen == 14) {
            // The splash screen and the race loading screen share one drawing.
            this.drawSplash(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 1) {
            this.drawMenu(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 8) {
            this.drawChampionshipEnd(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 4) {
            this.drawGame(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 10) {
            this.drawAbout(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 9) {
            this.drawScrollList(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 12) {
            this.drawQuestion(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 13) {
            this.drawPromo(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 11) {
            this.drawCircuitSelect(RacingCanvas.canvasGraphics);
        }
        else if (this.screen == 7) {
            this.drawResults(RacingCanvas.canvasGraphics);
        }
    }
    
    /**
     * Draws the scene and its overlays only on ticks that run will flush. Because drawFlash,
     * drawStartLights and drawGapIndicator advance their counters here, those counters count
     * rendered frames.
     */
    private void drawGame(final Graphics graphics) {
        if (this.frameSkip == 1 || RacingCanvas.tickCount % this.frameSkip == 0 || RacingCanvas.paused != 0) {
            // Layers are painted back to front: the 3D scene, the icon flash, the HUD and lights,
            // then the pause menu or a hint box on top.
            RacingCanvas.renderer.render(graphics);
            this.drawFlash(graphics);
            this.drawHud(graphics);
            this.drawStartLights();
            if (RacingCanvas.paused != 0) {
                this.drawPauseMenu(graphics);
            }
            else if (RacingCanvas.hintTimer > 0) {
                this.drawHint(graphics);
            }
        }
        // The blinds advance every frame, even on ticks that are not flushed.
        drawTransition(graphics);
    }
    
    /**
     * Switches to target, or with 127 to the screen that follows the current one. It first clears
     * the per-screen input, cached labels and images.
     */
    private void changeScreen(final byte target) {
        RacingCanvas.tickCount = 0;
        this.menuBackground = null;
        RacingCanvas.circuitIcons = null;
        this.promoImages = null;
        RacingCanvas.leftLabel = null;
        RacingCanvas.rightLabel = null;
        this.keyState = 0;
        this.pendingKey = 0;
        this.pendingAction = 0;
        this.keyHeld = false;
        // Leaving the race loading screen keeps the renderer, camera and HUD images that loadStep
        // built for the race. Every other switch drops them.
        if (this.screen != 14) {
            this.freeImages();
        }
        System.gc();
        // menuPage is the menu page opened on arriving at screen 1: 3 from circuit select, 2 for
        // the language page when the language came from the locale, 1 after a subMode 1 question,
        // and 0 otherwise.
        int menuPage = 0;
        // Records whether the switch starts on the menu screen; if it does, label loading below is
        // skipped.
        final boolean b = this.screen == 1;
        if (this.screen == 11) {
            menuPage = 3;
        }
        // 127 follows a fixed chain: 5 to 12 (the first question, subMode 0), 2 to 1, 1 to 14, 8
        // to 1 and 12 to 1. From any other screen the call returns without setting anything up.
        if (target != 127) {
            this.screen = target;
        }
        else if (this.screen == 5) {
            this.screen = 12;
            this.subMode = 0;
        }
        else if (this.screen == 2) {
            this.screen = 1;
            if (RacingCanvas.languageSet == 0) {
                menuPage = 2;
            }
        }
        else if (this.screen == 1) {
            this.screen = 14;
            RacingCanvas.tickCount = 0;
        }
        else if (this.screen == 8) {
            this.screen = 1;
        }
        else {
            if (this.screen != 12) {
                return;
            }
            this.screen = 1;
            if (this.subMode == 1) {
                menuPage = 1;
            }
        }
        if (this.screen != 5) {
            if (this.screen == 2) {
                RacingCanvas.splashImages = null;
                this.coverImage = ImageUtil.loadImage("/Cover_SCR.png");
                System.gc();
                // Five prepareSounds frames fill the loading bar before the menu.
                this.transitionTimer = 5;
                this.transitionTotal = 5;
            }
            else if (this.screen == 14) {
                this.coverImage = ImageUtil.loadImage("/Cover_SCR.png");
                System.gc();
                // Nine loadStep frames, one for each case.
                this.transitionTimer = 9;
                this.transitionTotal = 9;
            }
            else if (this.screen == 1) {
                stopSound();
                if (!b) {
                    this.labels = null;
                    // All menu labels are loaded at once: the sizes of all pages added up, plus
                    // two extra texts. drawMenu reads these two after the last page as the words
                    // for the values 0 and 1.
                    int n = 2;
                    for (int i = 0; i < CarTables.MENU_ITEM_COUNTS.length; ++i) {
                        n += CarTables.MENU_ITEM_COUNTS[i];
                    }
                    this.labels = new String[n];
                    for (byte b2 = 0; b2 < this.labels.length; ++b2) {
                        this.labels[b2] = getText(RacingCanvas.textFile, b2, 1);
                    }
                }
                this.openMenu((byte)menuPage, CarTables.MENU_DEFAULT_ITEMS[menuPage]);
            }
        }
        if (this.screen == 4) {
            // startRace sets up the cars, then the opening blinds begin.
            this.startRace();
            setTransition((byte)0, (byte)0);
        }
        else if (this.screen == 9) {
            this.initScrollList();
        }
        else if (this.screen == 12) {
            this.menuBackground = ImageUtil.loadImage("/Menu_SCR.png");
            // Three question lines come from text group subMode + 4.
            this.labels = new String[3];
            for (int j = 0; j < this.labels.length; ++j) {
                this.labels[j] = getText(RacingCanvas.textFile, (byte)j, (byte)(this.subMode + 4));
            }
        }
        else if (this.screen == 11) {
            this.menuBackground = ImageUtil.loadImage("/Menu_SCR.png");
            // Icons 0-2 are the plain circuit pictures and 3-5 the selected ones. Labels 0-3 come
            // from group 0, ids 27 to 30, and labels 4-6 are the circuit names from group 14.
            RacingCanvas.circuitIcons = new Image[6];
            final Image[] array = RacingCanvas.imageUtil.loadSheet("/circuitos.bin", (short)3, (short)0, CarTables.CIRCUIT_ICON_FRAMES, CarTables.CIRCUIT_SHEET_INFO);
            for (int k = 0; k < 3; ++k) {
                RacingCanvas.circuitIcons[k] = array[k];
            }
            final Image[] array2 = RacingCanvas.imageUtil.loadSheet("/circuitos.bin", (short)3, (short)0, CarTables.CIRCUIT_ICON_SELECTED_FRAMES, CarTables.CIRCUIT_SHEET_INFO);
            for (int l = 0; l < 3; ++l) {
                RacingCanvas.circuitIcons[3 + l] = array2[l];
            }
            this.labels = new String[7];
            for (int n2 = 0; n2 < 4; ++n2) {
                this.labels[n2] = getText(RacingCanvas.textFile, (byte)(27 + n2), 0);
            }
            for (int n3 = 0; n3 < 3; ++n3) {
                this.labels[4 + n3] = getText(RacingCanvas.textFile, (byte)n3, 14);
            }
            this.playSound(1, 1);
        }
        else if (this.screen == 7) {
            this.updateStatusText();
        }
        else if (this.screen == 8) {
            this.labels = new String[8];
            for (byte b3 = 0; b3 < this.labels.length; ++b3) {
                this.labels[b3] = getText(RacingCanvas.textFile, b3, 16);
            }
            this.playSound(1, 1);
        }
        else if (this.screen == 13) {
            this.promoIndex = 0;
            // One image per promotion page except the last, named /promo0.png upward. If one fails
            // to load, the rest are not loaded either, and the error is swallowed.
            this.promoImages = new Image[CarTables.PROMO_PAGE_LINES.length - 1];
            try {
                for (int n4 = 0; n4 < this.promoImages.length; ++n4) {
                    this.promoImages[n4] = Image.createImage(new StringBuffer().append("/promo").append(Integer.toString(n4)).append(".png").toString());
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * One race frame in order: input, fps, car motion, flash, camera, finish check, then sound
     * requests.
     */
    private void updateRace() {
        this.readKeys();
        this.updateFps();
        // once finishRace has fixed the results, the bikes stand still while the screen closes
        if (this.nextScreen == 0) {
            this.updateCars();
        }
        updateFlash();
        // The camera follows the player after the cars have moved, so it uses this frame's
        // positions.
        RacingCanvas.chaseCamera.update(RacingCanvas.cars[RacingCanvas.playerIndex]);
        this.finishRace();
        this.processQueuedAction();
        checkStartBoost();
    }
    
    /**
     * Counts gameTimer down. When it reaches 1, the results are fixed and the results screen is
     * requested.
     */
    private void finishRace() {
        if (RacingCanvas.gameTimer != 0) {
            --RacingCanvas.gameTimer;
            if (RacingCanvas.gameTimer == 1) {
                setTransition((byte)1, (byte)0);
                // Each car still racing gets a finishing total: its current lap time plus 0 to 50
                // times 100 ms, so up to 5 seconds extra.
                for (byte b = 0; b < RacingCanvas.carCount; ++b) {
                    if (RacingCanvas.cars[b].lapState == 0) {
                        final Car car = RacingCanvas.cars[b];
                        car.totalTime += RacingCanvas.cars[b].lapTime + randomUpTo(50) * 100;
                    }
                }
                this.sortCars((byte)1);
                // The winner's total is clamped so it never shows as slower than second place.
                if (RacingCanvas.cars[RacingCanvas.rankOrder[0]].totalTime > RacingCanvas.cars[RacingCanvas.rankOrder[1]].totalTime) {
                    RacingCanvas.cars[RacingCanvas.rankOrder[0]].totalTime = RacingCanvas.cars[RacingCanvas.rankOrder[1]].totalTime;
                }
                // Only the championship main race awards points: POSITION_POINTS by finishing
                // rank, and a win to the winner. The standings are then sorted again.
                if (RacingCanvas.gameMode == 2 && RacingCanvas.gameSubMode == 0) {
                    final Car car2 = RacingCanvas.cars[RacingCanvas.rankOrder[0]];
                    ++car2.wins;
                    for (byte b2 = 0; b2 < RacingCanvas.carCount; ++b2) {
                        final Car car3 = RacingCanvas.cars[RacingCanvas.rankOrder[b2]];
                        car3.points += CarTables.POSITION_POINTS[b2];
                    }
                    sortByScore();
                }
                // raceLevel 0 makes the results screen show this race first.
                this.nextScreen = 7;
                RacingCanvas.raceLevel = 0;
            }
        }
    }
    
    /**
     * Loads the circuit, places the cars, resets the race counters and decides whether start
     * lights are used.
     */
    private void startRace() {
        loadTrack();
        RacingCanvas.carCount = 6;
        // In the championship main race the grid follows the one-lap race: slot j gets the driver
        // who finished j-th, and driver index 0 marks the player's car.
        if (RacingCanvas.gameMode == 2 && RacingCanvas.gameSubMode == 0) {
            final byte[] array = new byte[RacingCanvas.carCount];
            for (int i = 0; i < RacingCanvas.carCount; ++i) {
                array[i] = RacingCanvas.cars[RacingCanvas.rankOrder[i]].driverIndex;
            }
            for (int j = 0; j < RacingCanvas.carCount; ++j) {
                byte b = 0;
                if (array[j] == 0) {
                    b = 1;
                    RacingCanvas.playerIndex = (byte)j;
                    RacingCanvas.playerCar = (byte)j;
                }
                RacingCanvas.cars[j].setup(b, (byte)j, array[j], RacingCanvas.circuitIndex);
            }
        }
        else {
            // Otherwise car 0 is the player, and mode 0 keeps a single car.
            if (RacingCanvas.gameMode == 0) {
                RacingCanvas.carCount = 1;
            }
            for (int k = 0; k < RacingCanvas.carCount; ++k) {
                byte b3 = 0;
                // Each car's second setup value is its slot minus one. It is 5 for the player, and
                // for every car in mode 0 or the one-lap race.
                byte b2 = (byte)(k - 1);
                if (k == 0) {
                    b2 = 5;
                    b3 = 1;
                    RacingCanvas.playerCar = (byte)k;
                    RacingCanvas.playerIndex = (byte)k;
                }
                if (RacingCanvas.gameMode == 0 || RacingCanvas.gameSubMode == 1) {
                    b2 = 5;
                }
                RacingCanvas.cars[k].setup(b3, b2, (byte)k, RacingCanvas.circuitIndex);
            }
        }
        // The camera is reset and aimed at the player before the first frame.
        RacingCanvas.chaseCamera.resetDistances(220);
        RacingCanvas.chaseCamera.update(RacingCanvas.cars[RacingCanvas.playerIndex]);
        RacingCanvas.flashTimer = 0;
        RacingCanvas.buttonState = 0;
        RacingCanvas.raceLaps = (RacingCanvas.gameMode == 2 && RacingCanvas.gameSubMode == 1) ? 1 : RacingCanvas.lapSetting;
        RacingCanvas.boostTimer = 0;
        RacingCanvas.gameTimer = 0;
        RacingCanvas.trackIndex = -1;
        this.raceStarted = true;
        RacingCanvas.soundMode = 1;
        RacingCanvas.nextAction = 1;
        RacingCanvas.hintTimer = 0;
        RacingCanvas.lightsTimer = 0;
        RacingCanvas.greenLightTime = 0;
        // Lights are used in mode 1 and in the championship main race, and turn green 40 to 60
        // frames after they appear. Without lights, lightsTimer stays 0 and the player may start
        // at once.
        if (RacingCanvas.gameMode == 1 || (RacingCanvas.gameMode == 2 && RacingCanvas.gameSubMode == 0)) {
            RacingCanvas.lightsTimer = 1;
            RacingCanvas.greenLightTime = (short)(40 + randomUpTo(20));
        }
        RacingCanvas.jumpStartPenalty = 0;
        RacingCanvas.currentAngle = 0.0f;
        RacingCanvas.targetAngle = 0.0f;
        RacingCanvas.renderer.setupBackground();
    }
    
    /**
     * Returns 0 to n from a value in 0 to 99 split into bands of 101 / (n + 1). For n = 4 the
     * bands are 20 wide, so 0-19 returns 0 and 80-99 returns 4. Any result past n is clamped to n.
     */
    public static int randomUpTo(final int n) {
        final int n2 = Math.abs(RacingCanvas.random.nextInt()) % 100;
        int n3;
        if ((n3 = n2 / (101 / (n + 1))) > n) {
            n3 = n;
        }
        return n3;
    }
    
    // cubic Bezier basis weights for 20 steps of t
    private static void buildBezierTable() {
        // 20 steps of 4 weights each. t runs 0, 0.05 up to 0.95, so t = 1 is not stored.
        RacingCanvas.bezierTable = new float[80];
        float n = 0.0f;
        final float n2 = 0.05f;
        for (int i = 0; i < 20; ++i) {
            final float n3 = 1.0f - n;
            RacingCanvas.bezierTable[i * 4] = n3 * n3 * n3;
            RacingCanvas.bezierTable[i * 4 + 1] = 3.0f * n * n3 * n3;
            RacingCanvas.bezierTable[i * 4 + 2] = 3.0f * (n * n) * n3;
            RacingCanvas.bezierTable[i * 4 + 3] = n * n * n;
            // For example, step 10 has t = 0.5 and weights 0.125, 0.375, 0.375, 0.125.
            n += n2;
        }
    }
    
    /**
     * Reads the circuit file in order: segment count, 13 shorts per segment, 6 link shorts for
     * every segment except the last, each segment's item list with its own count, then the point
     * count and 7 shorts per point. An I/O error leaves the arrays read so far.
     */
    private static void loadTrack() {
        try {
            final InputStream inputStream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(CarTables.TRACK_FILES[RacingCanvas.circuitIndex]).toString());
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            RacingCanvas.trackLength = dataInputStream.readShort();
            RacingCanvas.trackSegments = new short[(int)RacingCanvas.trackLength * 13];
            RacingCanvas.trackLinks = new short[(int)RacingCanvas.trackLength * 2 * 3];
            for (int i = 0; i < RacingCanvas.trackLength * 13L; ++i) {
                RacingCanvas.trackSegments[i] = dataInputStream.readShort();
            }
            for (int j = 0; j < (RacingCanvas.trackLength - 1L) * 2L * 3L; ++j) {
                RacingCanvas.trackLinks[j] = dataInputStream.readShort();
            }
            int n = 0;
            for (int k = 0; k < RacingCanvas.trackLength; ++k) {
                final short short1 = dataInputStream.readShort();
                // The count is stored as well, so a reader walks the lists by skipping count + 1
                // entries per segment.
                RacingCanvas.segmentItems[n++] = short1;
                for (int l = 0; l < short1; ++l) {
                    RacingCanvas.segmentItems[n++] = dataInputStream.readShort();
                }
            }
            RacingCanvas.trackPoints = new short[dataInputStream.readShort() * 7];
            for (int n2 = 0; n2 < RacingCanvas.trackPoints.length; ++n2) {
                RacingCanvas.trackPoints[n2] = dataInputStream.readShort();
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Every 10 frames, fps = 10000 / elapsed ms. For example, 10 frames in 500 ms give 20.
     */
    private void updateFps() {
        ++this.frameCounter;
        if (this.frameCounter == 10) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.fps = 10000L / (currentTimeMillis - this.lastFpsTime);
            this.lastFpsTime = currentTimeMillis;
            this.frameCounter = 0;
        }
    }
    
    /**
     * Moves every car, ranks them, and sorts the visible cars by depth. In multi-car main races it
     * then tests every pair of active cars for a collision.
     */
    private void updateCars() {
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            RacingCanvas.cars[i].update();
        }
        this.sortCars((byte)0);
        computeRanks();
        if (RacingCanvas.gameMode != 0 && RacingCanvas.gameSubMode == 0 && RacingCanvas.activeCars > 1) {
            // Each pair is tested once: j against every k below it, both taken from the
            // depth-sorted slots.
            for (int j = RacingCanvas.activeCars - 1; j >= 0; --j) {
                for (int k = j - 1; k >= 0; --k) {
                    RacingCanvas.cars[RacingCanvas.carSortKeys[(j << 1) + 1]].collideWith(RacingCanvas.cars[RacingCanvas.carSortKeys[(k << 1) + 1]]);
                }
            }
        }
    }
    
    /**
     * Bubble sorts rankOrder using isBefore, then writes each car's position. b 1 orders by total
     * time for the final results; b 0 orders by distance covered. It stops early after a pass with
     * no swap.
     */
    private void sortCars(final byte b) {
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            RacingCanvas.rankOrder[i] = (byte)i;
        }
        for (byte b2 = 0; b2 <= RacingCanvas.carCount - 1; ++b2) {
            int n = 0;
            for (byte b3 = 0; b3 < RacingCanvas.carCount - 1 - b2; ++b3) {
                if (isBefore(b3, b3 + 1, b)) {
                    final byte b4 = RacingCanvas.rankOrder[b3];
                    RacingCanvas.rankOrder[b3] = RacingCanvas.rankOrder[b3 + 1];
                    RacingCanvas.rankOrder[b3 + 1] = b4;
                    n = 1;
                }
            }
            if (n == 0) {
                break;
            }
        }
        for (int j = 0; j < RacingCanvas.carCount; ++j) {
            RacingCanvas.cars[RacingCanvas.rankOrder[j]].position = (byte)j;
        }
    }
    
    /**
     * Orders displayOrder by points, highest first, and by wins when points are equal. Cars still
     * equal keep their index order.
     */
    private static void sortByScore() {
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            RacingCanvas.displayOrder[i] = (byte)i;
        }
        for (byte b = 0; b < RacingCanvas.carCount - 1; ++b) {
            int n = 0;
            for (byte b2 = 0; b2 < RacingCanvas.carCount - 1 - b; ++b2) {
                if (RacingCanvas.cars[RacingCanvas.displayOrder[b2]].points < RacingCanvas.cars[RacingCanvas.displayOrder[b2 + 1]].points || (RacingCanvas.cars[RacingCanvas.displayOrder[b2]].points == RacingCanvas.cars[RacingCanvas.displayOrder[b2 + 1]].points && RacingCanvas.cars[RacingCanvas.displayOrder[b2]].wins < RacingCanvas.cars[RacingCanvas.displayOrder[b2 + 1]].wins)) {
                    final byte b3 = RacingCanvas.displayOrder[b2];
                    RacingCanvas.displayOrder[b2] = RacingCanvas.displayOrder[b2 + 1];
                    RacingCanvas.displayOrder[b2 + 1] = b3;
                    n = 1;
                }
            }
            if (n == 0) {
                return;
            }
        }
    }
    
    // true when the car at rank n must be swapped with the one at rank n2
    private static boolean isBefore(final int n, final int n2, final byte b) {
        // A finished car (lapState 1) always ranks ahead of an unfinished one.
        if (RacingCanvas.cars[RacingCanvas.rankOrder[n2]].lapState == 1 && RacingCanvas.cars[RacingCanvas.rankOrder[n]].lapState == 0) {
            return true;
        }
        if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].lapState == 1 && RacingCanvas.cars[RacingCanvas.rankOrder[n2]].lapState == 0) {
            return false;
        }
        // Two finished cars keep the order of their positions from the previous sort, so the
        // finishing order stays frozen.
        if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].lapState == 1 && RacingCanvas.cars[RacingCanvas.rankOrder[n2]].lapState == 1) {
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n2]].position < RacingCanvas.cars[RacingCanvas.rankOrder[n]].position) {
                return true;
            }
            return false;
        }
        else if (b == 1) {
            // For the final results, a higher total time ranks lower.
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].totalTime > RacingCanvas.cars[RacingCanvas.rankOrder[n2]].totalTime) {
                return true;
            }
            return false;
        }
        else {
            // For live ranking, more laps rank higher, then a later segment, then a larger
            // fraction of the segment.
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].lapCount < RacingCanvas.cars[RacingCanvas.rankOrder[n2]].lapCount) {
                return true;
            }
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].lapCount > RacingCanvas.cars[RacingCanvas.rankOrder[n2]].lapCount) {
                return false;
            }
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].segment < RacingCanvas.cars[RacingCanvas.rankOrder[n2]].segment) {
                return true;
            }
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].segment > RacingCanvas.cars[RacingCanvas.rankOrder[n2]].segment) {
                return false;
            }
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].segmentFraction < RacingCanvas.cars[RacingCanvas.rankOrder[n2]].segmentFraction) {
                return true;
            }
            if (RacingCanvas.cars[RacingCanvas.rankOrder[n]].segmentFraction > RacingCanvas.cars[RacingCanvas.rankOrder[n2]].segmentFraction) {
                return false;
            }
            // On a full tie, the cars' x and z offset is dotted with this car's direction (dirX,
            // dirZ). The pair swaps when minus that product is negative.
            final float n3 = RacingCanvas.cars[RacingCanvas.rankOrder[n]].transform.m[3] - RacingCanvas.cars[RacingCanvas.rankOrder[n2]].transform.m[3];
            final float n4 = RacingCanvas.cars[RacingCanvas.rankOrder[n]].transform.m[11] - RacingCanvas.cars[RacingCanvas.rankOrder[n2]].transform.m[11];
            if (-(RacingCanvas.cars[RacingCanvas.rankOrder[n]].dirX * n3) - RacingCanvas.cars[RacingCanvas.rankOrder[n]].dirZ * n4 < 0.0f) {
                return true;
            }
            return false;
        }
    }
    
    // computes camera depth of every car, culls far ones and sorts the rest back to front
    private static void computeRanks() {
        RacingCanvas.activeCars = 0;
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            // Depth is the car's offset from the camera position, dotted with the camera axis in
            // entries 2, 6 and 10 and then negated. It goes into the next free slot of
            // carSortKeys.
            RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] = (int)(-(RacingCanvas.chaseCamera.viewportMatrix.m[2] * (RacingCanvas.cars[i].transform.m[3] - RacingCanvas.chaseCamera.viewportMatrix.m[3]) + RacingCanvas.chaseCamera.viewportMatrix.m[6] * (RacingCanvas.cars[i].transform.m[7] - RacingCanvas.chaseCamera.viewportMatrix.m[7]) + RacingCanvas.chaseCamera.viewportMatrix.m[10] * (RacingCanvas.cars[i].transform.m[11] - RacingCanvas.chaseCamera.viewportMatrix.m[11])));
            // Each frame, pace mode, top speed, the racing flag and the detail level are reset
            // before the rules below may change them.
            RacingCanvas.cars[i].paceMode = 9;
            RacingCanvas.cars[i].maxSpeed = RacingCanvas.cars[i].baseMaxSpeed;
            RacingCanvas.cars[i].racing = true;
            RacingCanvas.cars[i].detailLevel = 0;
            // Computer cars (controlType 1) nearer than 110 or farther than 1000 get detail level
            // 2, those beyond 350 get level 1, and the rest level 0.
            if (RacingCanvas.cars[i].controlType == 1) {
                if (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] > 1000 || RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] < 110) {
                    RacingCanvas.cars[i].detailLevel = 2;
                }
                else if (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] > 350) {
                    RacingCanvas.cars[i].detailLevel = 1;
                }
            }
            if (RacingCanvas.cars[i].controlType == 1 && RacingCanvas.cars[RacingCanvas.playerCar].driveState != 5) {
                // n is how many segments this car is ahead of the player, counting whole laps. For
                // example, one lap ahead on the same segment of a 100-segment track gives 100.
                final int n = (int)(RacingCanvas.cars[i].lapCount * RacingCanvas.trackLength + RacingCanvas.cars[i].segment - (RacingCanvas.cars[RacingCanvas.playerCar].lapCount * RacingCanvas.trackLength + RacingCanvas.cars[RacingCanvas.playerCar].segment));
                if (RacingCanvas.cars[RacingCanvas.playerCar].raceStatus == 2 && RacingCanvas.cars[RacingCanvas.playerCar].driveState != 5) {
                    // A car from 2 segments behind to 3 ahead stays unless it is deeper than 6000
                    // or behind the camera. Any car farther away drops out.
                    if (n <= 3 && n >= -2) {
                        if (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] > 6000 || RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] < 0) {
                            RacingCanvas.cars[i].racing = false;
                        }
                    }
                    else {
                        RacingCanvas.cars[i].racing = false;
                    }
                }
                // Until the results are being fixed, the car directly ahead of the player in a
                // main race is slowed when it is more than 3000 deep: 0.001 per unit, so 4000 deep
                // lowers maxSpeed by 1, never below minSpeed. If that car has been culled, it gets
                // pace mode 10 instead.
                if (RacingCanvas.gameTimer == 0) {
                    if (RacingCanvas.cars[i].position == RacingCanvas.cars[RacingCanvas.playerCar].position - 1) {
                        if (RacingCanvas.gameSubMode == 0) {
                            if (!RacingCanvas.cars[i].racing) {
                                if (RacingCanvas.gameSubMode == 0) {
                                    RacingCanvas.cars[i].paceMode = 10;
                                }
                            }
                            else if (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] > 3000) {
                                RacingCanvas.cars[i].paceMode = 11;
                                final Car car = RacingCanvas.cars[i];
                                car.maxSpeed -= (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] - 3000) * 0.001f;
                                if (RacingCanvas.cars[i].maxSpeed < RacingCanvas.cars[i].minSpeed) {
                                    RacingCanvas.cars[i].maxSpeed = RacingCanvas.cars[i].minSpeed;
                                }
                            }
                        }
                    }
                    else if (RacingCanvas.cars[i].position == RacingCanvas.cars[RacingCanvas.playerCar].position + 1) {
                        // The car directly behind gets 0.1 extra top speed per unit nearer than
                        // 220 (120 deep adds 10), capped at GEAR_SPEEDS[5]. If culled with
                        // curveDir and isCurve both 0, it gets pace mode 12 instead.
                        if (!RacingCanvas.cars[i].racing) {
                            if (RacingCanvas.cars[i].curveDir == 0 && RacingCanvas.cars[i].isCurve == 0) {
                                RacingCanvas.cars[i].paceMode = 12;
                            }
                        }
                        else if (RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1] < 220) {
                            RacingCanvas.cars[i].paceMode = 13;
                            final Car car2 = RacingCanvas.cars[i];
                            car2.maxSpeed += (220 - RacingCanvas.carSortKeys[RacingCanvas.activeCars << 1]) * 0.1f;
                            if (RacingCanvas.cars[i].maxSpeed > CarTables.GEAR_SPEEDS[5]) {
                                RacingCanvas.cars[i].maxSpeed = CarTables.GEAR_SPEEDS[5];
                            }
                        }
                    }
                }
            }
            // The car index is written beside its depth. A culled car's slot is reused by the next
            // car, because activeCars is not advanced.
            RacingCanvas.carSortKeys[(RacingCanvas.activeCars << 1) + 1] = i;
            if (RacingCanvas.cars[i].racing) {
                ++RacingCanvas.activeCars;
            }
            else {
                // A culled car and both of its overtaking partners get partnerState 6.
                RacingCanvas.cars[i].partnerState = 6;
                if (RacingCanvas.cars[i].overtakeRival != null) {
                    RacingCanvas.cars[i].overtakeRival.partnerState = 6;
                }
                if (RacingCanvas.cars[i].overtakeTarget != null) {
                    RacingCanvas.cars[i].overtakeTarget.partnerState = 6;
                }
            }
        }
        // Bubble sorts the active pairs by depth, largest first, moving each car index with its
        // depth.
        if (RacingCanvas.activeCars > 1) {
            for (int j = 0; j < RacingCanvas.activeCars - 1; ++j) {
                int n2 = 0;
                for (int k = 0; k < RacingCanvas.activeCars - 1 - j; ++k) {
                    if (RacingCanvas.carSortKeys[k << 1] < RacingCanvas.carSortKeys[k + 1 << 1]) {
                        final int n3 = RacingCanvas.carSortKeys[k << 1];
                        RacingCanvas.carSortKeys[k << 1] = RacingCanvas.carSortKeys[k + 1 << 1];
                        RacingCanvas.carSortKeys[k + 1 << 1] = n3;
                        final int n4 = RacingCanvas.carSortKeys[(k << 1) + 1];
                        RacingCanvas.carSortKeys[(k << 1) + 1] = RacingCanvas.carSortKeys[(k + 1 << 1) + 1];
                        RacingCanvas.carSortKeys[(k + 1 << 1) + 1] = n4;
                        n2 = 1;
                    }
                }
                if (n2 == 0) {
                    return;
                }
            }
        }
    }
    
    /**
     * Draws the player's position out of carCount, the lap out of raceLaps, the current lap time
     * and the best lap, then the speedometer and the gap readout.
     */
    private void drawHud(final Graphics graphics) {
        this.drawSpeedometer();
        graphics.drawImage(this.gaugeImages[0], 2, 3, 20);
        drawDigits(graphics, RacingCanvas.cars[RacingCanvas.playerIndex].position + 1, 1, 36, 6, (byte)0);
        drawDigits(graphics, RacingCanvas.carCount, 1, 62, 6, (byte)0);
        byte n;
        // A lapCount of 0 is shown as 1, and laps past the last are shown as raceLaps.
        if ((n = (RacingCanvas.cars[RacingCanvas.playerIndex].lapCount == 0) ? 1 : RacingCanvas.cars[RacingCanvas.playerIndex].lapCount) > RacingCanvas.raceLaps) {
            n = RacingCanvas.raceLaps;
        }
        graphics.drawImage(this.gaugeImages[1], 2, 17, 20);
        drawDigits(graphics, n, 1, 36, 20, (byte)0);
        drawDigits(graphics, RacingCanvas.raceLaps, 1, 62, 20, (byte)0);
        graphics.drawImage(this.gaugeImages[2], 238, 3, 24);
        this.drawTime(graphics, RacingCanvas.cars[RacingCanvas.playerCar].lapTime, 176, 6, (byte)0, (byte)0);
        int n2 = 0;
        // Integer.MAX_VALUE means no lap has been finished yet, and it is shown as 0.
        if (RacingCanvas.cars[RacingCanvas.playerCar].bestLapTime != Integer.MAX_VALUE) {
            n2 = RacingCanvas.cars[RacingCanvas.playerCar].bestLapTime;
        }
        graphics.drawImage(this.gaugeImages[2], 238, 17, 24);
        this.drawTime(graphics, n2, 176, 20, (byte)0, (byte)0);
        this.drawGapIndicator();
    }
    
    /**
     * Formats milliseconds as minutes, two-digit seconds and tenths. For example, 83450 gives "1 '
     * 23 '' 4".
     */
    private static String formatTime(final int n) {
        final byte b = (byte)(n % 1000 / 100);
        final byte b2 = (byte)(n / 60000);
        final byte b3 = (byte)(n % 60000 / 10000);
        final byte b4 = (byte)(n % 60000 % 10000 / 1000);
        return new StringBuffer().append(Integer.toString(b2)).append(" ' ").append(Integer.toString(b3)).append(Integer.toString(b4)).append(" '' ").append(Integer.toString(b)).toString();
    }
    
    /**
     * Draws the dial, steps the needle toward its target angle, and prints the speed scaled so
     * that GEAR_SPEEDS[5] reads 330.
     */
    private void drawSpeedometer() {
        RacingCanvas.canvasGraphics.drawImage(this.gaugeImages[9], 0, 299 - this.gaugeImages[9].getHeight(), 20);
        if (RacingCanvas.cars[RacingCanvas.playerIndex].raceStatus == 0) {
            // before the start the needle wanders while the engine is revved
            if (RacingCanvas.currentAngle == RacingCanvas.targetAngle) {
                RacingCanvas.targetAngle = randomUpTo(100) + 50;
            }
        }
        else {
            // Each gear sweeps the needle from GEAR_ANGLES[gear] up to 160 as speed rises through
            // that gear's band. For example, halfway through a band that starts at 100 degrees
            // gives 130.
            float n = CarTables.GEAR_SPEEDS[RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex];
            float n2 = RacingCanvas.cars[RacingCanvas.playerIndex].speed;
            if (RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex > 0) {
                n -= CarTables.GEAR_SPEEDS[RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex - 1];
                n2 -= CarTables.GEAR_SPEEDS[RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex - 1];
            }
            RacingCanvas.targetAngle = CarTables.GEAR_ANGLES[RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex] + n2 * (160 - CarTables.GEAR_ANGLES[RacingCanvas.cars[RacingCanvas.playerIndex].speedIndex]) / n;
        }
        float n4;
        if ((n4 = RacingCanvas.targetAngle - RacingCanvas.currentAngle) < 0.0f) {
            n4 = -n4;
        }
        // The step is 10 degrees when the needle is over 30 away, 6 when over 10 away, 1 when
        // under 3 away, and 3 otherwise.
        int n3 = 3;
        if (n4 > 30.0f) {
            n3 = 10;
        }
        else if (n4 > 10.0f) {
            n3 = 6;
        }
        else if (n4 < 3.0f) {
            n3 = 1;
        }
        if (RacingCanvas.targetAngle > RacingCanvas.currentAngle) {
            RacingCanvas.currentAngle += (float)n3;
        }
        else if (RacingCanvas.targetAngle < RacingCanvas.currentAngle) {
            RacingCanvas.currentAngle -= (float)n3;
        }
        // The needle pivots at (37, 270) and is 32 long. With the 150-degree offset and y growing
        // downward, angle 0 points down-left and 160 points up-right.
        final float n7 = RacingCanvas.currentAngle + 150.0f;
        final double radians = n7 * 3.141592653589793 / 180.0;
        final int n8 = (int)(Math.cos(radians) * 32.0) + 37;
        final int n9 = (int)(Math.sin(radians) * 32.0) + 270;
        RacingCanvas.canvasGraphics.setColor(-65536);
        RacingCanvas.canvasGraphics.drawLine(37, 270, n8, n9);
        int n10 = 0;
        if (RacingCanvas.cars[RacingCanvas.playerIndex].raceStatus != 0) {
            // For example, a speed equal to GEAR_SPEEDS[5] reads 330. Before the start the readout
            // shows 0.
            n10 = (int)(RacingCanvas.cars[RacingCanvas.playerIndex].speed * 330.0f / CarTables.GEAR_SPEEDS[5]);
        }
        drawDigits(RacingCanvas.canvasGraphics, n10, 3, 59, 281, (byte)28);
    }
    
    /**
     * While boostTimer runs, shows the last lap time. In multi-car main races the readout then
     * shows the gap to the car ahead, then the gap to the car behind, each for 30 frames.
     */
    private void drawGapIndicator() {
        int n = -1;
        if (RacingCanvas.boostTimer != 0) {
            if (RacingCanvas.hintTimer == 0) {
                // Frozen while a hint is on screen.
                --RacingCanvas.boostTimer;
            }
            n = RacingCanvas.cars[RacingCanvas.playerCar].lastLapTime;
            if (CarTables.HINTS[12] == 0) {
                CarTables.HINTS[12] = -1;
            }
            final byte position = RacingCanvas.cars[RacingCanvas.playerCar].position;
            if (RacingCanvas.gameMode != 0 && RacingCanvas.gameSubMode == 0) {
                if (RacingCanvas.overtakeState == 0) {
                    RacingCanvas.gapValue = RacingCanvas.cars[RacingCanvas.playerCar].lastLapTime;
                    // On the last frame of the lap time, the readout switches to the gap ahead.
                    // For the leader it switches to the gap behind, if that car is on the same
                    // lap.
                    if (RacingCanvas.boostTimer == 0) {
                        if (position != 0) {
                            if (CarTables.HINTS[16] == 0) {
                                CarTables.HINTS[16] = -1;
                            }
                            // The gap is the difference of the two total times, made positive.
                            RacingCanvas.gapValue = RacingCanvas.cars[RacingCanvas.playerCar].totalTime - RacingCanvas.cars[RacingCanvas.rankOrder[position - 1]].totalTime;
                            if (RacingCanvas.gapValue < 0) {
                                RacingCanvas.gapValue = -RacingCanvas.gapValue;
                            }
                            RacingCanvas.boostTimer = 30;
                            RacingCanvas.overtakeState = 1;
                        }
                        else if (position != RacingCanvas.carCount - 1 && RacingCanvas.cars[RacingCanvas.playerCar].lapCount == RacingCanvas.cars[RacingCanvas.rankOrder[position + 1]].lapCount) {
                            if (CarTables.HINTS[14] == 0) {
                                CarTables.HINTS[14] = -1;
                            }
                            RacingCanvas.gapValue = RacingCanvas.cars[RacingCanvas.rankOrder[position + 1]].totalTime - RacingCanvas.cars[RacingCanvas.playerCar].totalTime;
                            if (RacingCanvas.gapValue < 0) {
                                RacingCanvas.gapValue = -RacingCanvas.gapValue;
                            }
                            RacingCanvas.boostTimer = 30;
                            RacingCanvas.overtakeState = 2;
                        }
                    }
                }
                else if (RacingCanvas.overtakeState == 1 && RacingCanvas.boostTimer == 0 && position != RacingCanvas.carCount - 1 && RacingCanvas.cars[RacingCanvas.playerCar].lapCount == RacingCanvas.cars[RacingCanvas.rankOrder[position + 1]].lapCount) {
                    // After the gap ahead, the gap behind follows if that car is on the same lap.
                    if (CarTables.HINTS[14] == 0) {
                        CarTables.HINTS[14] = -1;
                    }
                    RacingCanvas.gapValue = RacingCanvas.cars[RacingCanvas.rankOrder[position + 1]].totalTime - RacingCanvas.cars[RacingCanvas.playerCar].totalTime;
                    if (RacingCanvas.gapValue < 0) {
                        RacingCanvas.gapValue = -RacingCanvas.gapValue;
                    }
                    RacingCanvas.overtakeState = 2;
                    RacingCanvas.boostTimer = 30;
                }
                n = RacingCanvas.gapValue;
            }
        }
        // The gap ahead is drawn with the negative sign and the gap behind with the positive sign.
        // Each is drawn twice, one pixel apart, in two digit sets.
        if (n != -1) {
            byte b = 0;
            if (RacingCanvas.overtakeState == 1) {
                n = -n;
                b = 1;
            }
            else if (RacingCanvas.overtakeState == 2) {
                b = 1;
            }
            this.drawTime(RacingCanvas.canvasGraphics, n, 70, 149, (byte)0, b);
            this.drawTime(RacingCanvas.canvasGraphics, n, 69, 148, (byte)1, b);
        }
    }
    
    /**
     * Turns the held keys into steering, start and brake input for the player.
     */
    private void readKeys() {
        this.keyState = this.getKeyStates();
        // Right wins when both directions are held. The 7 and 9 keys steer as well.
        if ((this.keyState & 0x20) == 0x20 || (this.keyState & RacingCanvas.rightKeyMask) == RacingCanvas.rightKeyMask) {
            if (RacingCanvas.steerState != 1) {
                RacingCanvas.steerState = 1;
            }
        }
        else if ((this.keyState & 0x4) == 0x4 || (this.keyState & RacingCanvas.leftKeyMask) == RacingCanvas.leftKeyMask) {
            if (RacingCanvas.steerState != 2) {
                RacingCanvas.steerState = 2;
            }
        }
        else {
            RacingCanvas.steerState = 0;
        }
        // Up held alone starts the car once the light is green, minus any early-press penalty;
        // without lights it starts at once. In races without lights the computer cars start too,
        // and the camera's direction vector is negated.
        if (this.keyState == 2 && RacingCanvas.cars[RacingCanvas.playerCar].raceStatus == 0) {
            if (RacingCanvas.lightsTimer >= RacingCanvas.greenLightTime) {
                RacingCanvas.cars[RacingCanvas.playerCar].raceStatus = 1;
                final Car car = RacingCanvas.cars[RacingCanvas.playerCar];
                car.speed -= RacingCanvas.jumpStartPenalty;
                if (RacingCanvas.gameMode == 0 || RacingCanvas.gameSubMode == 1) {
                    for (int i = 0; i < RacingCanvas.carCount; ++i) {
                        if (RacingCanvas.cars[i].controlType == 1 && RacingCanvas.cars[i].raceStatus == 0) {
                            RacingCanvas.cars[i].raceStatus = 1;
                        }
                    }
                    RacingCanvas.chaseCamera.dirX = -RacingCanvas.chaseCamera.dirX;
                    RacingCanvas.chaseCamera.dirY = -RacingCanvas.chaseCamera.dirY;
                    RacingCanvas.chaseCamera.dirZ = -RacingCanvas.chaseCamera.dirZ;
                }
                RacingCanvas.nextAction = 6;
                RacingCanvas.steerState = 0;
            }
            else {
                // Each early press costs 4 speed at the start, up to GEAR_SPEEDS[1].
                RacingCanvas.jumpStartPenalty += 4;
                if (RacingCanvas.jumpStartPenalty > CarTables.GEAR_SPEEDS[1]) {
                    RacingCanvas.jumpStartPenalty = (byte)(int)CarTables.GEAR_SPEEDS[1];
                }
            }
        }
        // Fire, down, 7 or 9 brake. The first frame of braking queues sound request 2.
        if ((this.keyState & 0x100) == 0x100 || (this.keyState & 0x40) == 0x40 || (this.keyState & RacingCanvas.leftKeyMask) == RacingCanvas.leftKeyMask || (this.keyState & RacingCanvas.rightKeyMask) == RacingCanvas.rightKeyMask) {
            if (RacingCanvas.brakeState != 3) {
                RacingCanvas.brakeState = 3;
                RacingCanvas.nextAction = 2;
            }
        }
        else if (RacingCanvas.brakeState != 4 || (RacingCanvas.brakeState == 4 && RacingCanvas.cars[RacingCanvas.playerCar].driftTimer == CarTables.DRIFT_TIME)) {
            // Releasing clears the brake, except that state 4 waits until driftTimer equals
            // DRIFT_TIME.
            RacingCanvas.brakeState = 0;
        }
    }
    
    /**
     * Applies buttonState. Bit 0 clears the flash; a value of 2 or 3 starts it once the player's
     * progress passes threshold.
     */
    private static void updateFlash() {
        if ((RacingCanvas.buttonState & 0x1) == 0x1) {
            RacingCanvas.flashTimer = 0;
            RacingCanvas.buttonState &= (byte)254;
        }
        if (RacingCanvas.buttonState >> 1 == 1 && RacingCanvas.flashTimer == 0 && RacingCanvas.cars[RacingCanvas.playerCar].progress > RacingCanvas.threshold) {
            RacingCanvas.flashTimer = 1;
        }
    }
    
    /**
     * Shows the icon flash until buttonState clears it. It is hidden while the results are being
     * fixed.
     */
    private void drawFlash(final Graphics graphics) {
        if (RacingCanvas.gameTimer != 0) {
            return;
        }
        if (RacingCanvas.flashTimer != 0) {
            int n = -16742145;
            if (RacingCanvas.flashAlt != 0) {
                // The alternate colour is red plus a green part of 255 - 10 × flashTimer, so it
                // shifts from yellow toward red as the timer grows.
                n = 0xFFFF0000 | 255 - 10 * RacingCanvas.flashTimer << 8;
            }
            graphics.setColor(n);
            graphics.fillRect(99, 59, 42, 42);
            // Each SIGN_ICONS pair gives a gauge image and a mirror flag. Transform 2 draws the
            // image mirrored.
            final byte b = CarTables.SIGN_ICONS[RacingCanvas.flashIndex << 1];
            int b2 = 0;
            if (CarTables.SIGN_ICONS[(RacingCanvas.flashIndex << 1) + 1] == 1) {
                b2 = 2;
            }
            graphics.drawRegion(this.gaugeImages[b], 0, 0, this.gaugeImages[b].getWidth(), this.gaugeImages[b].getHeight(), b2, 120, 59, 17);
            if (RacingCanvas.hintTimer == 0) {
                ++RacingCanvas.flashTimer;
            }
            // The timer holds at 25, so the flash stays up until buttonState clears it.
            if (RacingCanvas.flashTimer > 25) {
                RacingCanvas.flashTimer = 25;
            }
            // On its eighth frame the flash queues hint 6, or hint 8 for the alternate colour.
            if (RacingCanvas.flashTimer == 8) {
                if (RacingCanvas.flashAlt == 0) {
                    if (CarTables.HINTS[6] == 0) {
                        CarTables.HINTS[6] = -1;
                    }
                }
                else if (CarTables.HINTS[8] == 0) {
                    CarTables.HINTS[8] = -1;
                }
            }
        }
    }
    
    /**
     * Advances the start lights, releases each computer car after its reaction delay, and draws
     * the light that slides in from the right.
     */
    private void drawStartLights() {
        if (RacingCanvas.lightsTimer == 0) {
            return;
        }
        if (RacingCanvas.hintTimer == 0) {
            ++RacingCanvas.lightsTimer;
        }
        if (RacingCanvas.lightsTimer == RacingCanvas.greenLightTime) {
            // each opponent gets its own reaction delay, scaled to the frame rate
            for (int i = 0; i < RacingCanvas.carCount; ++i) {
                if (RacingCanvas.cars[i].controlType == 1 && RacingCanvas.cars[i].raceStatus == 0) {
                    // For example, at 18 fps the delay is 6 to 10 frames.
                    RacingCanvas.cars[i].reactionDelay = (byte)(int)(6L * this.fps / 18L + randomUpTo(4) * this.fps / 18L);
                }
            }
        }
        else if (RacingCanvas.lightsTimer > RacingCanvas.greenLightTime) {
            for (int j = 0; j < RacingCanvas.carCount; ++j) {
                if (RacingCanvas.cars[j].controlType == 1 && RacingCanvas.cars[j].raceStatus == 0) {
                    final Car car = RacingCanvas.cars[j];
                    --car.reactionDelay;
                    if (RacingCanvas.cars[j].reactionDelay == 0) {
                        RacingCanvas.cars[j].raceStatus = 1;
                    }
                }
            }
        }
        // The player is started automatically at three times the green time, for example at frame
        // 150 when green came at 50.
        if (RacingCanvas.lightsTimer >= RacingCanvas.greenLightTime * 3 && RacingCanvas.cars[RacingCanvas.playerCar].raceStatus == 0) {
            RacingCanvas.cars[RacingCanvas.playerCar].raceStatus = 1;
        }
        short a;
        // The light slides in from the right edge by one pixel per frame, up to 20 pixels.
        if ((a = RacingCanvas.lightsTimer) > 20) {
            a = 20;
        }
        final int n = 240 - a - this.gaugeImages[7].getWidth();
        if (RacingCanvas.cars[RacingCanvas.playerCar].raceStatus == 0) {
            // Image 7 is shown before green and image 8 after. The light is hidden once the player
            // has started.
            int n2 = 7;
            if (RacingCanvas.lightsTimer > RacingCanvas.greenLightTime) {
                n2 = 8;
            }
            RacingCanvas.canvasGraphics.drawImage(this.gaugeImages[n2], n, 98, 20);
        }
    }
    
    /**
     * Chooses the result line for the mode, checks for a new best lap, loads the circuit name and
     * plays sound 1.
     */
    private void updateStatusText() {
        if (RacingCanvas.gameMode == 0) {
            RacingCanvas.statusText = getText(RacingCanvas.textFile, 21, 0);
        }
        else if (RacingCanvas.gameMode == 1) {
            RacingCanvas.statusText = getText(RacingCanvas.textFile, 22, 0);
        }
        else if (RacingCanvas.raceLevel == 1 || RacingCanvas.gameSubMode != 1) {
            RacingCanvas.statusText = getText(RacingCanvas.textFile, 24, 0);
        }
        else {
            RacingCanvas.statusText = getText(RacingCanvas.textFile, 23, 0);
        }
        this.newRecord = this.checkNewRecord();
        this.titleText = getText(RacingCanvas.textFile, RacingCanvas.circuitIndex, 14);
        this.playSound(1, 1);
    }
    
    /**
     * Left soft key, or fire held alone, moves on. Modes 0 and 1 return to the menu. In a
     * championship, the one-lap race leads to the main race on the same circuit, the main race to
     * its standings, and the standings to the next circuit, or after circuit 2 to the final
     * screen.
     */
    private void updateResults() {
        this.keyState = this.getKeyStates();
        if (this.pendingKey == -21 || this.keyState == 256) {
            if (RacingCanvas.gameMode == 0 || RacingCanvas.gameMode == 1) {
                this.nextScreen = 1;
            }
            else if (RacingCanvas.gameMode == 2 && RacingCanvas.raceLevel == 0) {
                if (RacingCanvas.gameSubMode == 1) {
                    // The main race is loaded again through screen 14 and takes its grid from this
                    // race's rankOrder.
                    RacingCanvas.gameSubMode = 0;
                    this.nextScreen = 14;
                }
                else {
                    // Reopening screen 7 runs updateStatusText again. The stored best lap already
                    // equals the player's, so the same lap is not flagged a second time.
                    this.nextScreen = 7;
                    RacingCanvas.raceLevel = 1;
                }
            }
            else if (RacingCanvas.gameMode == 2 && RacingCanvas.raceLevel == 1) {
                if (RacingCanvas.circuitIndex == 2) {
                    RacingCanvas.circuitIndex = 0;
                    RacingCanvas.savedCircuit = -1;
                    saveHiScore((byte)0);
                    this.nextScreen = 8;
                }
                else {
                    ++RacingCanvas.circuitIndex;
                    RacingCanvas.savedCircuit = RacingCanvas.circuitIndex;
                    // The cars save their standings. Then the pairs in CHAMPIONSHIP_STANDINGS are
                    // copied to the saved arrays and persisted with the next circuit, so a
                    // championship that is left can resume there.
                    for (int i = 0; i < 6; ++i) {
                        RacingCanvas.cars[i].saveStandings();
                    }
                    for (int j = 0; j < 6; ++j) {
                        RacingCanvas.savedPoints[j] = CarTables.CHAMPIONSHIP_STANDINGS[j << 1];
                        RacingCanvas.savedBonuses[j] = CarTables.CHAMPIONSHIP_STANDINGS[(j << 1) + 1];
                    }
                    saveHiScore((byte)0);
                    RacingCanvas.gameSubMode = 1;
                    this.nextScreen = 11;
                }
            }
        }
    }
    
    /**
     * Lists the race times, or the points on the standings page. The player's row switches to bold
     * every 4 ticks.
     */
    private void drawResults(final Graphics graphics) {
        int n = 20;
        if (RacingCanvas.raceLevel == 1) {
            n = 25;
        }
        this.drawHeader(graphics, (byte)n, (byte)(-2), (byte)(-1));
        this.drawText(graphics, RacingCanvas.statusText, 120, 41, 1, (byte)1);
        this.drawText(graphics, this.titleText, 120, 59, 1, (byte)1);
        for (int i = 0; i < RacingCanvas.carCount; ++i) {
            byte b = 1;
            String s;
            String s2;
            if (RacingCanvas.raceLevel == 1) {
                // The standings follow displayOrder; the race results follow rankOrder.
                if (RacingCanvas.cars[RacingCanvas.displayOrder[i]].controlType == 0 && RacingCanvas.tickCount / 4 % 2 == 0) {
                    b = 3;
                }
                s2 = Integer.toString(RacingCanvas.cars[RacingCanvas.displayOrder[i]].points);
                s = RacingCanvas.cars[RacingCanvas.displayOrder[i]].driverName;
            }
            else {
                if (RacingCanvas.cars[RacingCanvas.rankOrder[i]].controlType == 0 && RacingCanvas.tickCount / 4 % 2 == 0) {
                    b = 3;
                }
                int n2 = RacingCanvas.cars[RacingCanvas.rankOrder[i]].totalTime;
                // Mode 0 has a single car, so its row shows the best lap rather than a total.
                if (RacingCanvas.gameMode == 0) {
                    n2 = RacingCanvas.cars[RacingCanvas.rankOrder[i]].bestLapTime;
                }
                s2 = formatTime(n2);
                s = RacingCanvas.cars[RacingCanvas.rankOrder[i]].driverName;
            }
            // Rows sit at 30 % of the screen height plus 6 % per row: y 89 for the first and 179
            // for the sixth.
            if (this.newRecord && RacingCanvas.tickCount / 4 % 2 == 0 && RacingCanvas.cars[RacingCanvas.rankOrder[i]].controlType == 0) {
                this.drawText(graphics, new StringBuffer().append(getText(RacingCanvas.textFile, 31, 0)).append(formatTime(RacingCanvas.cars[RacingCanvas.rankOrder[i]].bestLapTime)).toString(), 120, 299 * (30 + i * 6) / 100, 1, b);
            }
            else {
                this.drawText(graphics, s, 48, 299 * (30 + i * 6) / 100, 4, b);
                this.drawText(graphics, s2, 192, 299 * (30 + i * 6) / 100, 8, b);
            }
        }
    }
    
    /**
     * A best lap lower than the stored one for this circuit is saved at once. The one-lap
     * championship race never counts.
     */
    private boolean checkNewRecord() {
        boolean b = false;
        if (((RacingCanvas.gameMode == 2 && RacingCanvas.gameSubMode == 0) || RacingCanvas.gameMode != 2) && RacingCanvas.cars[RacingCanvas.playerCar].bestLapTime < RacingCanvas.bestScores[RacingCanvas.circuitIndex]) {
            b = true;
            RacingCanvas.bestScores[RacingCanvas.circuitIndex] = RacingCanvas.cars[RacingCanvas.playerCar].bestLapTime;
            saveHiScore((byte)0);
        }
        return b;
    }
    
    /**
     * n indexes soundFileNames. n2 is the loop count; negative values become 0, which playMusic
     * treats as endless looping, like any value under 1.
     */
    private void playSound(final int n, final int n2) {
        if (this.soundFileNames[n] == null) {
            return;
        }
        RacingCanvas.soundVolume = RacingCanvas.volumeLevel;
        playMusic(n, (n2 < 0) ? 0 : n2);
        try {
            // musicPlayer keeps the new player so processQueuedAction can see when it stops.
            RacingCanvas.musicPlayer = RacingCanvas.currentPlayer;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops and releases the current sound, and forgets the polled player.
     */
    private static void stopSound() {
        RacingCanvas.musicPlayer = null;
        stopMusic();
    }
    
    /**
     * Starts the queued sound sequence, or plays the next step of the current one when a one-shot
     * step has finished.
     */
    private void processQueuedAction() {
        if (this.raceStarted && RacingCanvas.volumeLevel != 0 && RacingCanvas.paused == 0) {
            // Brake request 2 plays even after the player finishes. Other requests stay queued
            // once the player has finished.
            if (RacingCanvas.nextAction != 0 && (RacingCanvas.nextAction == 2 || RacingCanvas.cars[RacingCanvas.playerCar].lapState != 1)) {
                // A request for the sequence already playing is dropped, except requests 4 and 5,
                // which restart it.
                if (RacingCanvas.trackIndex != RacingCanvas.nextAction - 1 || RacingCanvas.nextAction == 5 || RacingCanvas.nextAction == 4) {
                    RacingCanvas.trackIndex = (byte)(RacingCanvas.nextAction - 1);
                    RacingCanvas.nextAction = 0;
                    this.stepIndex = 0;
                    this.playTrackSound(RacingCanvas.trackIndex, this.stepIndex);
                }
                RacingCanvas.nextAction = 0;
            }
            else if (RacingCanvas.musicPlayer != null && RacingCanvas.musicPlayer.getState() == 300 && RacingCanvas.soundMode == 1) {
                // State 300 is PREFETCHED, which a started player returns to when its media ends.
                // For a one-shot step that moves on to the next step.
                this.playTrackSound(RacingCanvas.trackIndex, this.stepIndex);
            }
        }
    }
    
    /**
     * Plays step n2 of sequence n. The entry goes through soundIds to a soundFileNames index; for
     * example, -1 loops soundIds[1] = 5, the sixth file, 20 times. stepIndex advances even when
     * the file entry is null.
     */
    private void playTrackSound(final int n, final int n2) {
        if (RacingCanvas.volumeLevel != 0) {
            int n3 = CarTables.SOUND_SEQUENCES[n][n2];
            RacingCanvas.soundMode = 1;
            // a negative entry marks a sound that loops
            if (n3 < 0) {
                n3 *= -1;
                RacingCanvas.soundMode = 20;
            }
            this.playSound(RacingCanvas.soundIds[n3], RacingCanvas.soundMode);
            ++this.stepIndex;
        }
    }
    
    /**
     * While sequence 1 (from brake request 2) plays and the player's brakeMode is 0, queues
     * request 3. It does so when curveDir and isCurve are both 0, or once the player's segment is
     * past curveMidSegment.
     */
    private static void checkStartBoost() {
        if (RacingCanvas.volumeLevel != 0 && RacingCanvas.paused == 0 && RacingCanvas.cars[RacingCanvas.playerCar].brakeMode == 0 && RacingCanvas.trackIndex == 1) {
            if (RacingCanvas.cars[RacingCanvas.playerCar].curveDir == 0 && RacingCanvas.cars[RacingCanvas.playerCar].isCurve == 0) {
                RacingCanvas.nextAction = 3;
            }
            else if (RacingCanvas.cars[RacingCanvas.playerCar].curveDir != 0 && RacingCanvas.cars[RacingCanvas.playerCar].segment > RacingCanvas.cars[RacingCanvas.playerCar].curveMidSegment) {
                RacingCanvas.nextAction = 3;
            }
        }
    }
    
    /**
     * Vibrates only when the option is on.
     */
    public static void vibrate(final int n) {
        if (RacingCanvas.vibrateOn == 1) {
            Display.getDisplay(MainClass.midlet).vibrate(n);
        }
    }
    
    // text files hold groups separated by '|', one entry per line
    private static String getText(final String s, final int n, final int n2) {
        // A file is parsed only when its name differs from the last one parsed, so alternating
        // between two files parses each one again on every switch.
        if (s.hashCode() != RacingCanvas.textHash) {
            final String[] array = new String[150];
            final byte[] array2;
            if ((array2 = readResource(s)) != null) {
                final String s2 = new String(array2);
                RacingCanvas.textTable = null;
                System.gc();
                int n3 = 0;
                for (int i = 0; i < array2.length; ++i) {
                    // 124 is '|'. There is one more group than separators.
                    if (array2[i] == 124) {
                        ++n3;
                    }
                }
                RacingCanvas.textTable = new String[n3 + 1][];
                int length = 0;
                int n4 = 0;
                int n5 = 0;
                int n6 = 0;
                while (true) {
                    // A line ends at '\r', and the character after it is skipped, so every line,
                    // including a group's last, needs a CR LF ending. A group holds at most 150
                    // lines.
                    if (length < s2.length() - 1 && s2.charAt(length) != '|') {
                        if (s2.charAt(length) != '\n' && s2.charAt(length) == '\r') {
                            array[n5++] = s2.substring(n6, length);
                            ++length;
                            n6 = length + 1;
                        }
                    }
                    else {
                        // At '|' or the end of the text, the lines collected so far become the
                        // next group.
                        RacingCanvas.textTable[n4] = new String[n5];
                        while (--n5 >= 0) {
                            RacingCanvas.textTable[n4][n5] = array[n5];
                        }
                        ++n4;
                        n5 = 0;
                        n6 = length + 1;
                        if (length >= s2.length() - 1) {
                            break;
                        }
                    }
                    ++length;
                }
            }
            RacingCanvas.textHash = s.hashCode();
        }
        // A missing group or line gives an empty string.
        if (n2 < RacingCanvas.textTable.length && n < RacingCanvas.textTable[n2].length) {
            return RacingCanvas.textTable[n2][n];
        }
        return "";
    }
    
    /**
     * Probes all six language files and counts those found. It then restores the saved choice or,
     * on a first run, picks the first /lang.txt entry that the locale string starts with.
     */
    private void loadLanguage() {
        final byte savedIndex = RacingCanvas.languageIndex;
        this.languageAvailable = new byte[6];
        RacingCanvas.languageCount = 0;
        RacingCanvas.languageIndex = 0;
        while (RacingCanvas.languageIndex < 6) {
            this.languageAvailable[RacingCanvas.languageIndex] = 1;
            // tryLanguage clears this flag when the file cannot be opened.
            this.tryLanguage();
            if (this.languageAvailable[RacingCanvas.languageIndex] == 1) {
                ++RacingCanvas.languageCount;
            }
            ++RacingCanvas.languageIndex;
        }
        RacingCanvas.languageIndex = savedIndex;
        if (RacingCanvas.languageIndex < 0) {
            // no saved language: pick the one matching the device locale
            final String property = System.getProperty("microedition.locale");
            if (property == null) {
                RacingCanvas.languageIndex = 0;
            }
            else {
                String s = getText("/lang.txt", 0, 0);
                RacingCanvas.languageIndex = 0;
                while (RacingCanvas.languageIndex < 6 && !property.startsWith(s)) {
                    ++RacingCanvas.languageIndex;
                    s = getText("/lang.txt", RacingCanvas.languageIndex, 0);
                }
                // languageSet 0 makes the menu open on the language page so the choice can be
                // confirmed.
                RacingCanvas.languageSet = 0;
            }
            // If no entry matches, language 0 is used.
            if (RacingCanvas.languageIndex >= 6) {
                RacingCanvas.languageIndex = 0;
            }
        }
        else {
            RacingCanvas.languageSet = 1;
        }
    }
    
    /**
     * Builds /text_<entry>.txt from the /lang.txt entry and reads one byte to check that the file
     * exists. getResourceAsStream returns null for a missing file, and the exception that follows
     * marks the language unavailable.
     */
    private void tryLanguage() {
        try {
            RacingCanvas.textFile = new StringBuffer().append("/text_").append(getText("/lang.txt", RacingCanvas.languageIndex, 0)).append(".txt").toString();
            final InputStream probe = this.getClass().getResourceAsStream(RacingCanvas.textFile);
            probe.read(new byte[1]);
            probe.close();
        }
        catch (Exception ex) {
            this.languageAvailable[RacingCanvas.languageIndex] = 0;
        }
    }
    
    /**
     * The right soft key returns to the top menu. On the list screen, up and down scroll by 16
     * pixels within the scroll limits.
     */
    private void updateInfoScreen() {
        if (this.pendingAction == 2) {
            this.nextScreen = 1;
            this.menuId = 0;
            this.pendingKey = 0;
            RacingCanvas.tickCount = 0;
            return;
        }
        if (this.screen == 9) {
            this.pollKeys();
            if (this.keyState == 56) {
                // Key 56 (down) moves the text up, but no further than -scrollMax.
                this.scrollOffset = Math.max(this.scrollOffset - 16, -this.scrollMax);
            }
            else if (this.keyState == 50) {
                this.scrollOffset = Math.min(this.scrollOffset + 16, this.scrollLimit);
            }
            else {
                this.redrawNeeded = false;
            }
        }
    }
    
    /**
     * Draws the common frame: background, a title bar with text b from group 0, a translucent
     * panel with a white border, and soft keys b2 and b3.
     */
    private void drawHeader(final Graphics graphics, final byte b, final byte b2, final byte b3) {
        if (this.menuBackground == null) {
            this.menuBackground = ImageUtil.loadImage("/Menu_SCR.png");
        }
        ImageUtil.drawImage(graphics, this.menuBackground, 0, 299, 36, 0);
        drawBar(graphics, 120, 2, 240 + (RacingCanvas.menuImages[0].getWidth() << 1), 17, (byte)1);
        this.drawText(graphics, getText(RacingCanvas.textFile, b, 0), 120, 2, 1, (byte)2);
        ImageUtil.fillAlpha(graphics, -872415232, 12, 29, 216, 224);
        graphics.setColor(16777215);
        graphics.drawRect(12, 29, 216, 224);
        this.drawMenuButtons(graphics, b2, b3, 0);
    }
    
    // soft key bar: -2 shows the icon, -1 nothing, otherwise a text id in the given group
    private void drawMenuButtons(final Graphics graphics, final int left, final int right, final int group) {
        // Soft key images 10 and 11 replace image 4 while the matching key's action is pending.
        int b4 = 4;
        int b3 = 4;
        final int n5 = RacingCanvas.menuImages[4].getWidth() >> 1;
        final int n6 = RacingCanvas.menuImages[4].getHeight() >> 1;
        if (this.pendingAction == 1) {
            b4 = 10;
        }
        else if (this.pendingAction == 2) {
            b3 = 11;
        }
        // The strip behind the keys is drawn on every screen except the menu, list and promotion
        // screens.
        if (this.screen != 9 && this.screen != 13 && this.screen != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 299 - RacingCanvas.menuImages[4].getHeight(), 240, RacingCanvas.menuImages[4].getHeight());
            graphics.setColor(3364181);
            graphics.fillRect(0, 300 - RacingCanvas.menuImages[4].getHeight(), 240, RacingCanvas.menuImages[4].getHeight());
        }
        if (left == -2) {
            // On the options page the left icon is hidden except on items 3 and 4, the only ones
            // confirmed with that key.
            if (this.screen != 1 || this.menuState != 0 || this.menuId != 1 || (this.menuIndex > 2 && this.menuIndex < 5)) {
                ImageUtil.drawImage(graphics, RacingCanvas.menuImages[b4], 0, 299, 36, 0);
                ImageUtil.drawImage(graphics, RacingCanvas.menuImages[5], n5, 299 - n6, 3, 0);
            }
        }
        else if (left != -1) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[b4], 0, 299, 36, 0);
            // Labels are looked up once and cached until changeScreen clears them.
            if (RacingCanvas.leftLabel == null) {
                RacingCanvas.leftLabel = getText(RacingCanvas.textFile, (byte)left, (byte)group);
            }
            this.drawText(graphics, RacingCanvas.leftLabel, n5, 299 - n6 - (CarTables.SMALL_FONT_CELL[1] >> 1), 1, (byte)1);
        }
        if (right == -2) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[b3], 240, 299, 40, 0);
            // The top menu page shows icon 7 on the right key; every other screen shows icon 6.
            if (this.screen == 1 && this.menuId == 0) {
                ImageUtil.drawImage(graphics, RacingCanvas.menuImages[7], 240 - n5, 299 - n6, 3, 0);
            }
            else {
                ImageUtil.drawImage(graphics, RacingCanvas.menuImages[6], 240 - n5, 299 - n6, 3, 0);
            }
        }
        else if (right != -1) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[b3], 240, 299, 40, 0);
            if (RacingCanvas.rightLabel == null) {
                RacingCanvas.rightLabel = getText(RacingCanvas.textFile, (byte)right, (byte)group);
            }
            this.drawText(graphics, RacingCanvas.rightLabel, 240 - n5, 299 - n6 - (CarTables.SMALL_FONT_CELL[1] >> 1), 1, (byte)1);
        }
    }
    
    /**
     * Draws a bar width pixels wide from an end piece, filler tiles and a second end piece. b 1
     * uses the highlighted images 8 and 9. The anchor bits follow Graphics: 8 right, 1 horizontal
     * centre, 2 vertical centre, 32 bottom.
     */
    private static void drawBar(final Graphics graphics, int x, int y, final int width, final int anchor, final byte b) {
        final int tileWidth = RacingCanvas.menuImages[0].getWidth();
        final int n5 = width - (tileWidth << 1);
        int n6 = 0;
        if (b == 1) {
            n6 = 8;
        }
        if ((anchor & 0x8) == 0x8) {
            x -= width;
        }
        else if ((anchor & 0x1) == 0x1) {
            x -= width / 2;
        }
        if ((anchor & 0x2) == 0x2) {
            y -= RacingCanvas.menuImages[0].getHeight() >> 1;
        }
        else if ((anchor & 0x20) == 0x20) {
            y -= RacingCanvas.menuImages[0].getHeight();
        }
        ImageUtil.drawImage(graphics, RacingCanvas.menuImages[n6 + 1], x, y, 20, 2);
        int n7 = x + tileWidth;
        // Leftover pixels are covered by filler tiles placed one pixel apart, followed by whole
        // tiles. For example, 166 pixels with 7-pixel tiles take 5 one-pixel steps and 23 tiles.
        for (int i = 0; i < n5 % tileWidth; ++i) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[n6], n7, y, 20, 0);
            ++n7;
        }
        for (int j = 0; j < n5 / tileWidth; ++j) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[n6], n7, y, 20, 0);
            n7 += tileWidth;
        }
        ImageUtil.drawImage(graphics, RacingCanvas.menuImages[n6 + 1], n7, y, 20, 0);
    }
    
    /**
     * Draws s in bitmap font style b (0 normal, 1 small, 2 bold, 3 small bold) at x n, y n2.
     * Anchor bit 8 aligns right and bit 1 centres; otherwise the text starts at n.
     */
    private void drawText(final Graphics graphics, final String s, int n, final int n2, final int n3, final byte b) {
        final short[] array = new short[s.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)s.charAt(i);
        }
        final int measureText = measureText(array, b);
        if ((n3 & 0x8) == 0x8) {
            n -= measureText;
        }
        else if ((n3 & 0x1) == 0x1) {
            n -= measureText / 2;
        }
        for (int j = 0; j < array.length; ++j) {
            if (n > -10 || n < 240) {
                final short n5 = array[j];
                final short n4;
                // Codes above 126 map through EXTENDED_CHARS starting at code 161; other codes
                // count from space. The sheet holds 8 glyphs per column, so 'A' (65) becomes glyph
                // 33 at column 4, row 1.
                if (n5 > 126) {
                    n4 = (short)(CarTables.EXTENDED_CHARS[n5 - 161] % 256);
                }
                else {
                    n4 = (short)(n5 - 32);
                }
                if (b == 0) {
                    graphics.drawRegion(RacingCanvas.fontNormal, n4 / 8 * CarTables.FONT_CELL[0], n4 % 8 * CarTables.FONT_CELL[1], CarTables.FONT_CELL[0], CarTables.FONT_CELL[1], 0, n, n2, 20);
                    n += CarTables.FONT_WIDTHS[n4];
                }
                else if (b == 1) {
                    graphics.drawRegion(RacingCanvas.fontSmall, n4 / 8 * CarTables.SMALL_FONT_CELL[0], n4 % 8 * CarTables.SMALL_FONT_CELL[1], CarTables.SMALL_FONT_CELL[0], CarTables.SMALL_FONT_CELL[1], 0, n, n2, 20);
                    n += CarTables.SMALL_FONT_WIDTHS[n4];
                }
                else if (b == 2) {
                    graphics.drawRegion(RacingCanvas.fontBold, n4 / 8 * CarTables.FONT_CELL[0], n4 % 8 * CarTables.FONT_CELL[1], CarTables.FONT_CELL[0], CarTables.FONT_CELL[1], 0, n, n2, 20);
                    n += CarTables.FONT_WIDTHS[n4];
                }
                else if (b == 3) {
                    graphics.drawRegion(RacingCanvas.fontSmallBold, n4 / 8 * CarTables.SMALL_FONT_CELL[0], n4 % 8 * CarTables.SMALL_FONT_CELL[1], CarTables.SMALL_FONT_CELL[0], CarTables.SMALL_FONT_CELL[1], 0, n, n2, 20);
                    n += CarTables.SMALL_FONT_WIDTHS[n4];
                }
            }
        }
    }
    
    /**
     * Adds up glyph widths using the same character mapping as drawText.
     */
    private static int measureText(final short[] array, final byte b) {
        int n = 0;
        for (final short n2 : array) {
            final short n3;
            if (n2 > 126) {
                n3 = (short)(CarTables.EXTENDED_CHARS[n2 - 161] % 256);
            }
            else {
                n3 = (short)(n2 - 32);
            }
            if (b != 0 && b != 2) {
                if (b == 1 || b == 3) {
                    n += CarTables.SMALL_FONT_WIDTHS[n3];
                }
            }
            else {
                n += CarTables.FONT_WIDTHS[n3];
            }
        }
        return n;
    }
    
    /**
     * Measures a String by converting it to the short codes that measureText expects.
     */
    private int measureString(final String s, final byte b) {
        final short[] array = new short[s.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)s.charAt(i);
        }
        return measureText(array, b);
    }
    
    /**
     * Loads the list lines from group 2 and sets the scroll range, starting at y 35.
     */
    private void initScrollList() {
        int n = 0;
        for (int i = 0; i < CarTables.CREDITS_SECTION_LINES.length; ++i) {
            n += CarTables.CREDITS_SECTION_LINES[i];
        }
        this.labels = new String[n];
        for (int j = 0; j < this.labels.length; ++j) {
            this.labels[j] = getText(RacingCanvas.textFile, (byte)j, 2);
        }
        this.scrollLimit = (this.scrollOffset = 35);
        // scrollMax = (n - (299 - 35) / n) × line height + 1. For example, 40 lines give (40 - 6)
        // × height + 1.
        this.scrollMax = (short)((n - (299 - this.scrollOffset) / n) * CarTables.SMALL_FONT_CELL[1] + 1);
    }
    
    /**
     * Draws the list clipped to the panel. Only lines whose y lies from 29 to 269 are drawn, a
     * blank line follows each section, and arrows show where more text lies.
     */
    private void drawScrollList(final Graphics graphics) {
        this.drawHeader(graphics, (byte)4, (byte)(-1), (byte)(-2));
        graphics.setClip(12, 29, 216, 224);
        int scrollOffset = this.scrollOffset;
        int n = 0;
        for (int i = 0; i < CarTables.CREDITS_SECTION_LINES.length; ++i) {
            for (int j = 0; j < CarTables.CREDITS_SECTION_LINES[i]; ++j) {
                final boolean b = scrollOffset >= 29 && scrollOffset <= 269;
                // lines containing '$' are skipped
                if (this.labels[n + j].indexOf(36) == -1) {
                    if (b) {
                        this.drawText(graphics, this.labels[n + j], 120, scrollOffset, 1, (byte)1);
                    }
                    // Skipped lines take no space.
                    scrollOffset += CarTables.SMALL_FONT_CELL[1] + 1;
                }
            }
            n += CarTables.CREDITS_SECTION_LINES[i];
            scrollOffset += CarTables.SMALL_FONT_CELL[1] + 1;
        }
        graphics.setClip(0, 0, 240, 299);
        if (this.scrollOffset > -this.scrollMax) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[1], CarTables.ARROW_Y[2], 20, 3);
        }
        if (this.scrollOffset < this.scrollLimit) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[1], CarTables.ARROW_Y[0], 20, 0);
        }
    }
    
    /**
     * Opens menu page b with item menuIndex selected, or keeps the current selection when it is
     * 127, and starts the slide-in.
     */
    private void openMenu(final byte b, final byte menuIndex) {
        if (menuIndex != 127) {
            this.menuIndex = menuIndex;
        }
        this.menuState = 1;
        this.scrollX = 120;
        this.scrollTarget = -9;
        this.menuId = b;
        this.pendingAction = 0;
        RacingCanvas.soundTestPlaying = false;
        this.itemEnabled = new byte[CarTables.MENU_ITEM_COUNTS[this.menuId]];
        for (int i = 0; i < this.itemEnabled.length; ++i) {
            this.itemEnabled[i] = 1;
        }
        // On the top page, items 4 and 5 are disabled when the MoreGames or ClubGames property is
        // missing, blank or "off". Each value is read only once.
        if (this.menuId != 1 && this.menuId == 0) {
            if (this.moreGamesUrl == null) {
                this.moreGamesUrl = getAppProperty("MoreGames");
                if (this.moreGamesUrl.equals(" ")) {
                    this.moreGamesUrl = "off";
                }
            }
            if (this.moreGamesUrl.compareTo("off") == 0) {
                this.itemEnabled[4] = 0;
            }
            if (this.clubGamesUrl == null) {
                this.clubGamesUrl = getAppProperty("ClubGames");
                if (this.clubGamesUrl.equals(" ")) {
                    this.clubGamesUrl = "off";
                }
            }
            if (this.clubGamesUrl.compareTo("off") == 0) {
                this.itemEnabled[5] = 0;
            }
        }
        // The selection moves forward past disabled items, so at least one item must be enabled.
        while (this.itemEnabled[this.menuIndex] == 0) {
            this.menuIndex = (byte)((this.menuIndex + 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
        }
        this.itemCount = CarTables.MENU_ITEM_COUNTS[this.menuId];
        // Page 2 shows as many rows as there are language files.
        if (this.menuId == 2) {
            this.itemCount = RacingCanvas.languageCount;
        }
        else {
            this.itemCount = 0;
            for (int j = 0; j < this.itemEnabled.length; ++j) {
                if (this.itemEnabled[j] == 1) {
                    ++this.itemCount;
                }
            }
            if (this.menuId == 0) {
                this.playSound(2, 1);
            }
        }
        // pageOffset = ceil(itemCount / 2). For example, 7 items give 4.
        this.pageOffset = this.itemCount;
        if (this.pageOffset % 2 != 0) {
            ++this.pageOffset;
        }
        this.pageOffset >>= 1;
        this.menuBackground = null;
    }
    
    /**
     * Turns held keys into one menu key per press, using the digit codes 54 for right, 52 left, 50
     * up and 56 down. Fire acts as the left soft key. keyState is overwritten here, so on these
     * screens direction input comes only from getKeyStates.
     */
    private void pollKeys() {
        final int keyStates = this.getKeyStates();
        this.keyState = 0;
        if ((keyStates & 0x20) == 0x20 && !this.keyHeld) {
            this.keyState = 54;
            this.keyHeld = true;
        }
        else if ((keyStates & 0x4) == 0x4 && !this.keyHeld) {
            this.keyState = 52;
            this.keyHeld = true;
        }
        else if ((keyStates & 0x2) == 0x2 && !this.keyHeld) {
            this.keyState = 50;
            this.keyHeld = true;
        }
        else if ((keyStates & 0x40) == 0x40 && !this.keyHeld) {
            this.keyState = 56;
            this.keyHeld = true;
        }
        else if ((keyStates & 0x100) == 0x100 && !this.keyHeld) {
            stopSound();
            this.pendingKey = -21;
            this.pendingAction = 1;
            this.keyHeld = true;
        }
        else if (keyStates == 0 && this.keyHeld) {
            // Another press is reported only after every key has been released.
            this.keyHeld = false;
        }
    }
    
    /**
     * Runs the menu state machine: slide-in, idle input, a 4-frame blink after a confirm, then a
     * slide-out that ends in activateMenuItem.
     */
    private void updateMenu() {
        this.pollKeys();
        // An idle page with no input skips drawing, except the top page every 8 ticks, so its
        // labels with '/' variants can cycle.
        if (this.menuState == 0 && this.keyState == 0 && (this.menuId != 0 || RacingCanvas.tickCount % 8 != 0)) {
            this.redrawNeeded = false;
        }
        if (this.menuState == 1) {
            // Starting from -9 in steps of 30, the slide-in ends after 8 frames, at 231.
            this.scrollTarget += 30;
            if (this.scrollTarget > 223) {
                this.menuState = 0;
            }
        }
        else if (this.menuState == 3) {
            // Starting from 120 in steps of 48, the slide-out ends after 8 frames, at -264.
            this.scrollX -= 48;
            if (this.scrollX < -240) {
                this.activateMenuItem();
            }
        }
        else if (this.menuState == 2) {
            --this.animCounter;
            if (this.animCounter == 0) {
                this.menuState = 3;
            }
        }
        else if (this.pendingAction != 0) {
            // The right soft key goes straight to the slide-out, but only once the language has
            // been confirmed.
            if (this.pendingAction == 2 && RacingCanvas.languageSet == 1) {
                this.menuState = 3;
            }
            else if (this.pendingAction == 1 && (this.menuId != 1 || this.menuIndex == 3 || this.menuIndex == 4)) {
                // The left soft key confirms anywhere except options items 0-2 and 5, which are
                // changed with left and right instead.
                this.menuState = 2;
                this.animCounter = 4;
            }
            else {
                this.pendingAction = 0;
            }
            this.pendingKey = 0;
        }
        else if (this.keyState == 50) {
            // Up wraps to the last item. Adding count - 1 before the modulo keeps the index from
            // going negative.
            this.menuIndex = (byte)((this.menuIndex + CarTables.MENU_ITEM_COUNTS[this.menuId] - 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
            if (this.menuId == 2) {
                while (this.languageAvailable[this.menuIndex] == 0) {
                    this.menuIndex = (byte)((this.menuIndex + CarTables.MENU_ITEM_COUNTS[this.menuId] - 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
                }
            }
            else {
                while (this.itemEnabled[this.menuIndex] == 0) {
                    this.menuIndex = (byte)((this.menuIndex + CarTables.MENU_ITEM_COUNTS[this.menuId] - 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
                }
            }
            this.keyState = 0;
        }
        else if (this.keyState == 56) {
            this.menuIndex = (byte)((this.menuIndex + 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
            if (this.menuId == 2) {
                while (this.languageAvailable[this.menuIndex] == 0) {
                    this.menuIndex = (byte)((this.menuIndex + 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
                }
            }
            else {
                while (this.itemEnabled[this.menuIndex] == 0) {
                    this.menuIndex = (byte)((this.menuIndex + 1) % CarTables.MENU_ITEM_COUNTS[this.menuId]);
                }
            }
            this.keyState = 0;
        }
        else if ((this.keyState == 52 || this.keyState == 54) && this.menuId == 1 && (this.menuIndex <= 2 || this.menuIndex >= 5)) {
            // Left and right change the values of options items 0-2 and 5.
            if (this.menuIndex == 0) {
                // Toggles between 0 and 1 and buzzes for 500 ms as a sample.
                RacingCanvas.vibrateOn = (byte)(~RacingCanvas.vibrateOn & 0x1);
                vibrate(500);
            }
            else if (this.menuIndex == 1) {
                RacingCanvas.soundTestPlaying = false;
                if (this.keyState == 52) {
                    RacingCanvas.volumeLevel = (byte)Math.max(0, RacingCanvas.volumeLevel - 1);
                }
                else if (this.keyState == 54) {
                    RacingCanvas.volumeLevel = (byte)Math.min(5, RacingCanvas.volumeLevel + 1);
                }
            }
            else if (this.menuIndex == 2) {
                RacingCanvas.hintsOn = (byte)(~RacingCanvas.hintsOn & 0x1);
                // Turning hints on marks every hint unseen (0); turning them off marks every hint
                // shown (1).
                for (int i = 0; i < 9; ++i) {
                    CarTables.HINTS[i << 1] = (byte)(1 - RacingCanvas.hintsOn);
                }
            }
            else if (this.menuIndex == 5) {
                if (this.keyState == 52) {
                    // Laps stay between 3 and 9.
                    RacingCanvas.lapSetting = (byte)Math.max(3, RacingCanvas.lapSetting - 1);
                }
                else if (this.keyState == 54) {
                    RacingCanvas.lapSetting = (byte)Math.min(9, RacingCanvas.lapSetting + 1);
                }
            }
            this.keyState = 0;
        }
        else if (this.menuState == 0 && this.menuId == 1 && this.menuIndex == 1 && !RacingCanvas.soundTestPlaying && System.currentTimeMillis() - RacingCanvas.lastKeyReleaseTime > 300L) {
            // plays a sample at the chosen volume once the key has been released for a moment
            RacingCanvas.soundTestPlaying = true;
            this.playSound(0, 1);
        }
    }
    
    /**
     * Acts on the chosen item once the slide-out has finished, by opening another page or
     * requesting a screen.
     */
    private void activateMenuItem() {
        if (this.menuId == 0) {
            // The right soft key on the top page asks the exit question (subMode 3), as item 6
            // does.
            if (this.pendingAction == 2) {
                this.nextScreen = 12;
                this.subMode = 3;
            }
            else if (this.menuIndex == 0) {
                this.openMenu((byte)3, CarTables.MENU_DEFAULT_ITEMS[3]);
            }
            else if (this.menuIndex == 1) {
                this.openMenu((byte)1, CarTables.MENU_DEFAULT_ITEMS[1]);
            }
            else if (this.menuIndex == 2) {
                this.nextScreen = 9;
            }
            else if (this.menuIndex == 3) {
                this.nextScreen = 10;
            }
            else if (this.menuIndex == 4) {
                this.nextScreen = 13;
                this.linkMode = 0;
            }
            else if (this.menuIndex == 5) {
                this.nextScreen = 13;
                this.linkMode = 1;
            }
            else if (this.menuIndex == 6) {
                this.nextScreen = 12;
                this.subMode = 3;
            }
        }
        else if (this.menuId == 1) {
            // Leaving the options page saves the settings.
            if (this.pendingAction == 2 || this.menuIndex <= 2) {
                this.openMenu((byte)0, CarTables.MENU_DEFAULT_ITEMS[0]);
                saveHiScore((byte)0);
            }
            if (this.menuIndex == 3) {
                this.openMenu((byte)2, CarTables.MENU_DEFAULT_ITEMS[2]);
            }
            else if (this.menuIndex == 4) {
                this.nextScreen = 12;
                this.subMode = 1;
            }
        }
        else if (this.menuId == 2) {
            // Choosing a language reloads every menu label. On a first run it then opens the top
            // page and marks the language as set; otherwise it returns to the options page.
            if (this.pendingAction == 1) {
                RacingCanvas.languageIndex = this.menuIndex;
                this.tryLanguage();
                saveHiScore((byte)0);
                this.labels = null;
                int n = 2;
                for (int i = 0; i < CarTables.MENU_ITEM_COUNTS.length; ++i) {
                    n += CarTables.MENU_ITEM_COUNTS[i];
                }
                this.labels = new String[n];
                for (byte b = 0; b < this.labels.length; ++b) {
                    this.labels[b] = getText(RacingCanvas.textFile, b, 1);
                }
                if (RacingCanvas.languageSet == 0) {
                    RacingCanvas.languageSet = 1;
                    this.openMenu((byte)0, CarTables.MENU_DEFAULT_ITEMS[0]);
                }
                else {
                    this.openMenu((byte)1, CarTables.MENU_DEFAULT_ITEMS[1]);
                }
            }
            else if (this.pendingAction == 2 && RacingCanvas.languageSet == 1) {
                this.openMenu((byte)1, CarTables.MENU_DEFAULT_ITEMS[1]);
            }
        }
        else if (this.menuId == 3) {
            // Modes 0 and 1 go straight to circuit selection. The championship starts a new one
            // when none is saved; otherwise page 4 asks whether to continue.
            RacingCanvas.gameSubMode = 0;
            if (this.pendingAction == 2) {
                this.openMenu((byte)0, CarTables.MENU_DEFAULT_ITEMS[0]);
            }
            else if (this.menuIndex == 0) {
                RacingCanvas.gameMode = 0;
                this.nextScreen = 11;
            }
            else if (this.menuIndex == 1) {
                RacingCanvas.gameMode = 1;
                this.nextScreen = 11;
            }
            else if (this.menuIndex == 2) {
                // A new championship starts on circuit 0 with the one-lap race and cleared
                // standings.
                if (RacingCanvas.savedCircuit == -1) {
                    RacingCanvas.savedCircuit = 0;
                    RacingCanvas.circuitIndex = 0;
                    RacingCanvas.gameMode = 2;
                    RacingCanvas.gameSubMode = 1;
                    for (int j = 0; j < 6; ++j) {
                        CarTables.CHAMPIONSHIP_STANDINGS[j << 1] = 0;
                        CarTables.CHAMPIONSHIP_STANDINGS[(j << 1) + 1] = 0;
                    }
                    saveHiScore((byte)0);
                    this.nextScreen = 11;
                }
                else {
                    this.openMenu((byte)4, CarTables.MENU_DEFAULT_ITEMS[4]);
                }
            }
        }
        else if (this.menuId == 4) {
            if (this.pendingAction == 2) {
                this.openMenu((byte)0, CarTables.MENU_DEFAULT_ITEMS[0]);
            }
            else if (this.menuIndex == 0) {
                // Continuing restores the saved standings and the saved circuit.
                RacingCanvas.gameMode = 2;
                RacingCanvas.gameSubMode = 1;
                RacingCanvas.circuitIndex = RacingCanvas.savedCircuit;
                for (int k = 0; k < 6; ++k) {
                    CarTables.CHAMPIONSHIP_STANDINGS[k << 1] = RacingCanvas.savedPoints[k];
                    CarTables.CHAMPIONSHIP_STANDINGS[(k << 1) + 1] = (byte)RacingCanvas.savedBonuses[k];
                }
                this.nextScreen = 11;
            }
            else if (this.menuIndex == 1) {
                // Restarting clears the standings, then asks for confirmation with question
                // subMode 4.
                RacingCanvas.gameMode = 2;
                RacingCanvas.gameSubMode = 1;
                for (int l = 0; l < 6; ++l) {
                    CarTables.CHAMPIONSHIP_STANDINGS[l << 1] = 0;
                    CarTables.CHAMPIONSHIP_STANDINGS[(l << 1) + 1] = 0;
                }
                saveHiScore((byte)0);
                this.nextScreen = 12;
                this.subMode = 4;
            }
        }
        this.pendingAction = 0;
    }
    
    // labels may hold several variants separated by '/', shown in turn
    private String getMenuLabel(final int n) {
        final String s = this.labels[n];
        final String[] array = new String[10];
        int n2 = 0;
        int beginIndex = 0;
        boolean b = false;
        do {
            if (s.indexOf("/", beginIndex) != -1) {
                array[n2] = s.substring(beginIndex, s.indexOf("/", beginIndex));
                beginIndex = s.indexOf("/", beginIndex) + 1;
            }
            else {
                array[n2] = s.substring(beginIndex, s.length());
                b = true;
            }
            ++n2;
        } while (n2 < array.length && !b);
        // For example, "A/B" shows A for ticks 0-7 and B for ticks 8-15. A label may hold at most
        // 10 variants.
        return array[RacingCanvas.tickCount / 8 % n2];
    }
    
    /**
     * Draws the current page's bars from the bottom row up, so the rows unfold downward as
     * scrollTarget rises.
     */
    private void drawMenu(final Graphics graphics) {
        if (this.menuBackground == null) {
            this.menuBackground = ImageUtil.loadImage("/Menu_SCR.png");
        }
        ImageUtil.drawImage(graphics, this.menuBackground, 0, 299, 36, 0);
        int n = 0;
        int n2 = 0;
        // n is the first label of this page (the sizes of the earlier pages added up), and n2 is
        // the total, where the two value words start.
        for (int i = 0; i < CarTables.MENU_ITEM_COUNTS.length; ++i) {
            n2 += CarTables.MENU_ITEM_COUNTS[i];
            if (i < this.menuId) {
                n += CarTables.MENU_ITEM_COUNTS[i];
            }
        }
        int length = this.itemCount - 1;
        for (int j = CarTables.MENU_ITEM_COUNTS[this.menuId] - 1; j >= 0; --j) {
            String text = this.getMenuLabel(n + j);
            int n3 = 0;
            int b = 0;
            // Row y is 45 % of the screen height plus 8 % per row away from the centre, but never
            // lower on screen than scrollTarget. For example, with 7 rows and pageOffset 4, row 0
            // sits at 38 and row 6 at 182.
            final int min = Math.min(299 * (45 + (length - this.pageOffset) * 8) / 100, this.scrollTarget);
            if (this.itemEnabled[j] != 0) {
                if (this.menuId == 1) {
                    if (j == 0) {
                        text = new StringBuffer().append(text).append(": ").append(this.labels[n2 + RacingCanvas.vibrateOn]).toString();
                    }
                    else if (j == 1) {
                        text = new StringBuffer().append(text).append(": ").append(Integer.toString(RacingCanvas.volumeLevel)).toString();
                    }
                    else if (j == 2) {
                        text = new StringBuffer().append(text).append(": ").append(this.labels[n2 + RacingCanvas.hintsOn]).toString();
                    }
                    else if (j == 5) {
                        text = new StringBuffer().append(text).append(": ").append(Integer.toString(RacingCanvas.lapSetting)).toString();
                    }
                    // The selected adjustable option is framed by "< >".
                    if (this.menuState == 0 && this.menuIndex == j && (this.menuIndex <= 2 || this.menuIndex >= 5)) {
                        text = new StringBuffer().append("< ").append(text).append(" >").toString();
                    }
                }
                else if (this.menuId == 2 && this.languageAvailable[j] == 0) {
                    // Languages without a file are skipped and take no row.
                    continue;
                }
                // The highlight is hidden while the page slides, and blinks on odd counts after a
                // confirm.
                if (this.menuState != 1 && this.menuState != 3 && j == this.menuIndex && (this.menuState != 2 || this.animCounter % 2 != 0)) {
                    n3 = 2;
                    b = 1;
                    ImageUtil.fillAlpha(graphics, -2013265665, 0, min - 1, 240, RacingCanvas.menuImages[0].getHeight() + 2);
                }
                drawBar(graphics, this.scrollX, min + 0, 180, 17, (byte)b);
                this.drawText(graphics, text, this.scrollX - 76, min, 4, (byte)n3);
                --length;
            }
        }
        ImageUtil.drawImage(graphics, RacingCanvas.menuImages[2], CarTables.ARROW_X[1], CarTables.ARROW_Y[1], 20, 0);
        ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[1], CarTables.ARROW_Y[0], 20, 0);
        ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[1], CarTables.ARROW_Y[2], 20, 3);
        if (this.menuId == 1 && (this.menuIndex <= 2 || this.menuIndex >= 5)) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[0], CarTables.ARROW_Y[1], 20, 6);
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[2], CarTables.ARROW_Y[1], 20, 5);
        }
        // Until the language is confirmed, only the left key is shown on the language page.
        if (this.menuId == 2 && RacingCanvas.languageSet != 1) {
            this.drawMenuButtons(graphics, -2, -1, 0);
        }
        else {
            this.drawMenuButtons(graphics, -2, -2, 0);
        }
    }
    
    // sound tables are set up on the last step of the splash countdown
    private void prepareSounds() {
        if (this.transitionTimer == 1) {
            RacingCanvas.soundIds = new int[8];
            for (int i = 0; i < 8; ++i) {
                RacingCanvas.soundIds[i] = 4 + i;
            }
            // Entries 6 to 9 are null, so sequence values 2 to 5, which map to them, play nothing.
            this.soundFileNames = new String[] { "/soundtest.mid", "/record.mid", "/menu.mid", "/Navegacion.amr", "/salidaShort.amr", "/Acelerones.amr", null, null, null, null, "/DerrapeShort.amr", "/ChoqueShort.amr" };
            setSoundPaths(this.soundFileNames);
        }
        --this.transitionTimer;
    }
    
    /**
     * The first frame draws the cover picture and the loading text, then frees the picture. Later
     * frames only lengthen the bar over what is already drawn.
     */
    private void drawSplash(final Graphics graphics) {
        if (RacingCanvas.tickCount == 0) {
            ImageUtil.drawImage(graphics, this.coverImage, 0, 0, 20, 0);
            this.coverImage = null;
            System.gc();
            this.drawText(graphics, getText(RacingCanvas.textFile, 3, 0), 4, 275, 4, (byte)2);
        }
        graphics.setColor(-65536);
        // The bar grows by LOADING_BAR_SIZE[0] / transitionTotal per finished step, with the
        // division rounding down first.
        graphics.fillRect(this.measureString(getText(RacingCanvas.textFile, 3, 0), (byte)0) + 9, 281, CarTables.LOADING_BAR_SIZE[0] / this.transitionTotal * (this.transitionTotal - this.transitionTimer), CarTables.LOADING_BAR_SIZE[1]);
    }
    
    /**
     * The left soft key (-21) accepts and the right soft key (-22) declines the question for
     * subMode 0 (sound), 1 (reset best laps), 2 (open link), 3 (quit) and 4 (new championship).
     */
    private void updateQuestion() {
        if (this.pendingKey == -21) {
            if (this.subMode == 0) {
                // Accepting with volume 0 sets it to 3; declining mutes the game.
                if (RacingCanvas.volumeLevel == 0) {
                    RacingCanvas.volumeLevel = 3;
                    saveHiScore((byte)0);
                }
                this.nextScreen = 2;
            }
            else if (this.subMode == 1) {
                for (int i = 0; i < 3; ++i) {
                    RacingCanvas.bestScores[i] = CarTables.DEFAULT_BEST_TIMES[i];
                }
                // 127 returns to the menu, opening the options page.
                this.nextScreen = 127;
                saveHiScore((byte)0);
            }
            else if (this.subMode == 2) {
                this.openUrl();
            }
            else if (this.subMode == 3) {
                MainClass.quit();
            }
            else if (this.subMode == 4) {
                this.nextScreen = 11;
                RacingCanvas.savedCircuit = 0;
                RacingCanvas.circuitIndex = 0;
            }
            this.pendingKey = 0;
        }
        else if (this.pendingKey == -22) {
            if (this.subMode == 0) {
                RacingCanvas.volumeLevel = 0;
                this.nextScreen = 2;
            }
            else if (this.subMode == 1) {
                this.nextScreen = 127;
            }
            else if (this.subMode == 2) {
                this.nextScreen = 13;
            }
            else if (this.subMode == 3) {
                this.nextScreen = 127;
            }
            else if (this.subMode == 4) {
                this.nextScreen = 1;
            }
            // Declining always saves the settings.
            saveHiScore((byte)0);
            this.pendingKey = 0;
        }
    }
    
    /**
     * Draws three question lines at 35, 40 and 45 % of the height (y 104, 119 and 134), with soft
     * keys 1 and 2 from group 0.
     */
    private void drawQuestion(final Graphics graphics) {
        ImageUtil.drawImage(graphics, this.menuBackground, 0, 299, 36, 0);
        ImageUtil.fillAlpha(graphics, -872415232, 36, 59, 168, 149);
        graphics.setColor(16777215);
        graphics.drawRect(36, 59, 168, 149);
        for (int i = 0; i < this.labels.length; ++i) {
            this.drawText(graphics, this.labels[i], 120, 299 * (35 + 5 * i) / 100, 1, (byte)1);
        }
        this.drawMenuButtons(graphics, 1, 2, 0);
    }
    
    /**
     * Picks the club link, or the link for the current page numbered from 1, or MoreGames_URLT on
     * the last page. It hands the link to platformRequest unless the property is unset.
     */
    private void openUrl() {
        try {
            final String s;
            if (this.linkMode == 1) {
                s = getAppProperty("ClubGames_URL");
            }
            else if (this.promoIndex < CarTables.PROMO_PAGE_LINES.length - 1) {
                s = getAppProperty(new StringBuffer().append("MoreGames_URL").append(this.promoIndex + 1).toString());
            }
            else {
                s = getAppProperty("MoreGames_URLT");
            }
            if (!s.equals(" ")) {
                ((MIDlet)MainClass.midlet).platformRequest(s);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Left and right change pages in the game list. The left soft key asks about opening a link
     * only when the property is "wap"; the right soft key returns to the top menu.
     */
    private void updatePromo() {
        this.pollKeys();
        if (this.keyState == 52 && this.promoIndex > 0 && this.linkMode == 0) {
            --this.promoIndex;
            this.keyState = 0;
        }
        else if (this.keyState == 54 && this.promoIndex < CarTables.PROMO_PAGE_LINES.length - 1 && this.linkMode == 0) {
            ++this.promoIndex;
            this.keyState = 0;
        }
        else if (this.pendingKey == -21) {
            if ((this.linkMode == 0 && this.moreGamesUrl.compareTo("wap") == 0) || (this.linkMode == 1 && this.clubGamesUrl.compareTo("wap") == 0)) {
                this.nextScreen = 12;
                this.subMode = 2;
            }
            this.pendingKey = 0;
        }
        else if (this.pendingKey == -22) {
            this.nextScreen = 1;
            this.menuId = 0;
            this.pendingKey = 0;
        }
        else {
            this.redrawNeeded = false;
        }
    }
    
    /**
     * Draws the current page's lines. The left soft key icon appears only in "wap" mode.
     */
    private void drawPromo(final Graphics graphics) {
        int n = -1;
        int n2 = 12;
        if (this.linkMode == 1) {
            n2 = 19;
        }
        if ((this.linkMode == 0 && this.moreGamesUrl.compareTo("wap") == 0) || (this.linkMode == 1 && this.clubGamesUrl.compareTo("wap") == 0)) {
            n = -2;
        }
        this.drawHeader(graphics, (byte)n2, (byte)n, (byte)(-2));
        int n3 = 41;
        if (this.linkMode == 0) {
            for (byte b = 0; b < CarTables.PROMO_PAGE_LINES[this.promoIndex]; ++b) {
                final String text = getText(RacingCanvas.textFile, b, (byte)(9 + this.promoIndex));
                // Without "wap", the last line of every page except the last one is hidden.
                if (this.moreGamesUrl.compareTo("wap") == 0 || this.promoIndex >= CarTables.PROMO_PAGE_LINES.length - 1 || b != CarTables.PROMO_PAGE_LINES[this.promoIndex] - 1) {
                    // a '$' in the line marks where the promo picture goes
                    if (text.indexOf(36) == -1) {
                        this.drawText(graphics, text, 120, n3, 1, (byte)1);
                        n3 += CarTables.SMALL_FONT_CELL[1] + 1;
                    }
                    else {
                        ImageUtil.drawImage(graphics, this.promoImages[this.promoIndex], 120, n3, 17, 0);
                        n3 += this.promoImages[this.promoIndex].getHeight() + CarTables.SMALL_FONT_CELL[1] + 1;
                    }
                }
            }
        }
        else if (this.linkMode == 1) {
            for (byte b2 = 0; b2 < 7; ++b2) {
                this.drawText(graphics, getText(RacingCanvas.textFile, b2, 13), 120, n3, 1, (byte)1);
                n3 += CarTables.SMALL_FONT_CELL[1] + 1;
            }
        }
        if (this.linkMode == 0 && this.promoIndex > 0) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[0], CarTables.ARROW_Y[1], 20, 6);
        }
        if (this.linkMode == 0 && this.promoIndex < CarTables.PROMO_PAGE_LINES.length - 1) {
            ImageUtil.drawImage(graphics, RacingCanvas.menuImages[3], CarTables.ARROW_X[2], CarTables.ARROW_Y[1], 20, 5);
        }
    }
    
    /**
     * The left soft key returns to the menu.
     */
    private void updateChampionshipEnd() {
        this.pollKeys();
        if (this.pendingKey == -21) {
            this.nextScreen = 1;
            this.pendingKey = 0;
        }
    }
    
    private void drawChampionshipEnd(final Graphics graphics) {
        this.drawHeader(graphics, (byte)26, (byte)(-2), (byte)(-1));
        // position of the player in the final standings
        int position = 0;
        while (position < RacingCanvas.carCount && RacingCanvas.cars[RacingCanvas.displayOrder[position]].controlType != 0) {
            ++position;
        }
        int style = 1;
        this.drawText(graphics, this.labels[5], 120, 179, 1, (byte)1);
        this.drawText(graphics, this.labels[6], 120, 194, 1, (byte)1);
        if (position > 0) {
            this.drawText(graphics, this.labels[7], 120, 209, 1, (byte)1);
        }
        if (position == 0 && RacingCanvas.tickCount / 2 % 2 == 0) {
            style = 3;
        }
        this.drawText(graphics, this.labels[1], 120, 104, 1, (byte)style);
        this.drawText(graphics, this.labels[2], 120, 119, 1, (byte)style);
        this.drawText(graphics, new StringBuffer().append(this.labels[3]).append(this.labels[4]).append(" ").append(Integer.toString(position + 1)).toString(), 120, 134, 1, (byte)style);
        if (RacingCanvas.tickCount / 2 % 2 == 0) {
            style = 3;
        }
        this.drawText(graphics, this.labels[0], 120, 59, 1, (byte)style);
    }
    
    /**
     * Slides one logo in from the left and one from the right over 6 ticks, then shows three text
     * lines from group 3.
     */
    private void drawIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 299);
        int n;
        // The left logo starts one width off screen and stops at x 8.
        if ((n = -RacingCanvas.splashImages[1].getWidth() + (RacingCanvas.splashImages[1].getWidth() + 8) * RacingCanvas.tickCount / 6) > 8) {
            n = 8;
        }
        ImageUtil.drawImage(graphics, RacingCanvas.splashImages[1], n, 63, 20, 0);
        int n2;
        // The right logo moves 187/6 pixels per tick from 240 to 53, reached on tick 6. For
        // example, tick 3 gives 147.
        if ((n2 = 240 - RacingCanvas.tickCount * 187 / 6) < 53) {
            n2 = 53;
        }
        ImageUtil.drawImage(graphics, RacingCanvas.splashImages[0], n2, 80, 20, 0);
        if (RacingCanvas.tickCount > 6 && RacingCanvas.tickCount <= 12) {
            ImageUtil.fillAlpha(graphics, 0xFFFFFF | (6 - RacingCanvas.tickCount) * 255 / 6 << 24, 0, 0, 240, 299);
        }
        if (RacingCanvas.tickCount > 6) {
            for (byte b = 0; b < 3; ++b) {
                this.drawText(graphics, getText(RacingCanvas.textFile, b, 3), 120, 299 - CarTables.FONT_CELL[1] * (3 - b), 65, (byte)1);
            }
        }
    }
    
    /**
     * Shows the name, version and vendor from the application properties, with text lines between
     * them. The support line appears only when that property is set.
     */
    private void drawAbout(final Graphics graphics) {
        this.drawHeader(graphics, (byte)8, (byte)(-1), (byte)(-2));
        this.drawText(graphics, getAppProperty("MIDlet-Name"), 120, 59, 1, (byte)1);
        this.drawText(graphics, getAppProperty("MIDlet-Version"), 120, 74, 1, (byte)1);
        this.drawText(graphics, getText(RacingCanvas.textFile, 9, 0), 120, 104, 1, (byte)1);
        this.drawText(graphics, getAppProperty("MIDlet-Vendor"), 120, 119, 1, (byte)1);
        this.drawText(graphics, getText(RacingCanvas.textFile, 10, 0), 120, 149, 1, (byte)1);
        this.drawText(graphics, getText(RacingCanvas.textFile, 11, 0), 120, 164, 1, (byte)1);
        final String appProperty2 = getAppProperty("Support");
        if (!appProperty2.equals(" ")) {
            this.drawText(graphics, appProperty2, 120, 209, 1, (byte)1);
        }
    }
    
    /**
     * Up and down cycle the three circuits, except in a championship, where the order is fixed.
     * The left soft key loads the race; the right soft key returns to the game mode page.
     */
    private void updateCircuitSelect() {
        this.pollKeys();
        if (this.keyState == 50 && RacingCanvas.gameMode != 2) {
            RacingCanvas.circuitIndex = (byte)((RacingCanvas.circuitIndex + 3 - 1) % 3);
        }
        else if (this.keyState == 56 && RacingCanvas.gameMode != 2) {
            RacingCanvas.circuitIndex = (byte)((RacingCanvas.circuitIndex + 1) % 3);
        }
        else if (this.pendingKey == -21) {
            this.nextScreen = 14;
            this.pendingKey = 0;
        }
        else if (this.pendingKey == -22) {
            this.nextScreen = 1;
            this.pendingKey = 0;
        }
        else {
            this.redrawNeeded = false;
        }
    }
    
    /**
     * Rows sit at 15.6 % of the height plus 20.6 % per circuit: y 46, 108 and 169.
     */
    private void drawCircuitSelect(final Graphics graphics) {
        ImageUtil.drawImage(graphics, this.menuBackground, 0, 299, 36, 0);
        drawBar(graphics, 120, 5, 225, 1, (byte)1);
        if (RacingCanvas.gameMode != 2) {
            this.drawText(graphics, this.labels[0], 28, 5, 4, (byte)2);
        }
        else {
            this.drawText(graphics, new StringBuffer().append(this.labels[1]).append(" ").append(Integer.toString(RacingCanvas.circuitIndex + 1)).toString(), 28, 5, 4, (byte)2);
        }
        for (int i = 0; i < 3; ++i) {
            int n = 0;
            int n2 = 0;
            int n3 = 1;
            int n4 = 7838139;
            int n5 = 0;
            // The selected circuit gets the highlighted frame colour, bar, bold text and selected
            // icon.
            if (i == RacingCanvas.circuitIndex) {
                n = 1;
                n2 = 2;
                n3 = 3;
                n4 = 16763904;
                n5 = 3;
            }
            graphics.setColor(n4);
            graphics.fillRect(7, (156 + 206 * i) * 299 / 1000, RacingCanvas.circuitIcons[0].getWidth() + 2, RacingCanvas.circuitIcons[0].getHeight() + 2);
            ImageUtil.drawImage(graphics, RacingCanvas.circuitIcons[n5 + i], 8, (156 + 206 * i) * 299 / 1000 + 1, 20, 0);
            drawBar(graphics, 86, (156 + 206 * i) * 299 / 1000, 144, 20, (byte)n);
            this.drawText(graphics, this.labels[4 + i], 102, (156 + 206 * i) * 299 / 1000, 20, (byte)n2);
            this.drawText(graphics, new StringBuffer().append(this.labels[2]).append(" ").append(Integer.toString(CarTables.CIRCUIT_LENGTHS[i])).append(" m.").toString(), 97, 299 * (237 + 206 * i) / 1000, 4, (byte)n3);
            this.drawText(graphics, new StringBuffer().append(this.labels[3]).append(" ").append(formatTime(RacingCanvas.bestScores[i])).toString(), 97, 299 * (294 + 206 * i) / 1000, 4, (byte)n3);
        }
        this.drawMenuButtons(graphics, -2, -2, 0);
    }
    
    /**
     * Any soft key pauses the race. While paused, up and down choose, and a soft key or fire
     * confirms.
     */
    private void updatePause() {
        if (RacingCanvas.paused == 0) {
            if (this.pendingKey != 0) {
                stopSound();
                RacingCanvas.paused = -1;
                RacingCanvas.pauseChoice = 0;
                this.pendingAction = 0;
            }
        }
        else {
            this.pollKeys();
            // Resuming replays the interrupted sound step, unless a hint is up.
            if (this.pendingKey != 0) {
                if (RacingCanvas.pauseChoice == 1) {
                    setTransition((byte)1, (byte)0);
                    this.nextScreen = 1;
                    this.menuId = 0;
                    RacingCanvas.paused = 0;
                }
                else if (RacingCanvas.pauseChoice == 0) {
                    RacingCanvas.paused = 0;
                    if (RacingCanvas.hintTimer == 0 && this.stepIndex != 0) {
                        --this.stepIndex;
                        this.playTrackSound(RacingCanvas.trackIndex, this.stepIndex);
                    }
                }
            }
            else if (this.keyState == 50 && RacingCanvas.paused != 0 && RacingCanvas.pauseChoice != 0) {
                RacingCanvas.pauseChoice = 0;
                this.keyState = 0;
            }
            else if (this.keyState == 56 && RacingCanvas.paused != 0 && RacingCanvas.pauseChoice != 1) {
                RacingCanvas.pauseChoice = 1;
                this.keyState = 0;
            }
            else {
                this.redrawNeeded = false;
            }
        }
        // Cleared so that a press cannot act again in the next frame.
        this.pendingKey = 0;
    }
    
    /**
     * Draws the hint box sized to its line count, with text from group hintIndex / 2 + 17. For
     * example, hint 2 uses group 18.
     */
    private void drawHint(final Graphics graphics) {
        int y = 59;
        graphics.setColor(0);
        graphics.fillRect(0, 59, 240, CarTables.HINTS[RacingCanvas.hintIndex + 1] * (CarTables.SMALL_FONT_CELL[1] + 1) + 8);
        graphics.setColor(-12566464);
        graphics.fillRect(0, 60, 240, CarTables.HINTS[RacingCanvas.hintIndex + 1] * (CarTables.SMALL_FONT_CELL[1] + 1) + 6);
        y += 3;
        for (int i = 0; i < CarTables.HINTS[RacingCanvas.hintIndex + 1]; ++i) {
            this.drawText(graphics, getText(RacingCanvas.textFile, (byte)i, (byte)(RacingCanvas.hintIndex / 2 + 17)), 120, y, 1, (byte)1);
            y += CarTables.SMALL_FONT_CELL[1] + 1;
        }
    }
    
    // hint flags: 0 unseen, -1 waiting to be shown, 1 shown
    private boolean checkHints() {
        // ANDs all nine flags together. The result is nonzero only when no flag is still 0.
        RacingCanvas.allHintsShown = CarTables.HINTS[0];
        for (int i = 0; i < 18; i += 2) {
            RacingCanvas.allHintsShown &= CarTables.HINTS[i];
        }
        // The first queued hint in table order is shown: it is marked shown and the sound is
        // stopped.
        for (int j = 0; j < 18; j += 2) {
            if (CarTables.HINTS[j] == -1) {
                RacingCanvas.hintIndex = (byte)j;
                CarTables.HINTS[j] = 1;
                stopSound();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Dims the scene and draws both options, with the chosen one highlighted. Choice 0 sits at y
     * 89 with text 18; choice 1 sits at y 119 with text 7.
     */
    private void drawPauseMenu(final Graphics graphics) {
        if (RacingCanvas.paused != 0) {
            ImageUtil.fillAlpha(graphics, Integer.MIN_VALUE, 0, 0, 240, 299);
            final int other = 1 - RacingCanvas.pauseChoice;
            drawBar(graphics, 120, 299 * (30 + other * 10) / 100 + 0, 180, 17, (byte)0);
            this.drawText(graphics, getText(RacingCanvas.textFile, (byte)(18 - 11 * other), 0), 48, 299 * (30 + other * 10) / 100, 4, (byte)0);
            ImageUtil.fillAlpha(graphics, -2013265665, 0, 299 * (30 + RacingCanvas.pauseChoice * 10) / 100 - 1, 240, RacingCanvas.menuImages[0].getHeight() + 2);
            drawBar(graphics, 120, 299 * (30 + RacingCanvas.pauseChoice * 10) / 100 + 0, 180, 17, (byte)1);
            this.drawText(graphics, getText(RacingCanvas.textFile, (byte)(18 - 11 * RacingCanvas.pauseChoice), 0), 48, 299 * (30 + RacingCanvas.pauseChoice * 10) / 100, 4, (byte)2);
        }
    }
    
    /**
     * Runs on the system event thread and only records the key. update acts on it in the next
     * frame.
     */
    public final synchronized void keyPressed(final int n) {
        // -21 and -20 request the left action; -22 requests the right action.
        if (n == -21 || n == -20) {
            this.pendingAction = 1;
        }
        else if (n == -22) {
            this.pendingAction = 2;
        }
        // Soft keys are ignored while a menu page animates.
        if (this.screen == 1 && this.menuState != 0) {
            this.pendingAction = 0;
        }
        // In a running race, -20 counts as key 53; elsewhere it acts as the left soft key.
        if (n == -20) {
            if (this.screen == 4 && RacingCanvas.paused == 0) {
                this.lastKey = 53;
            }
            else {
                this.pendingKeyRaw = -21;
            }
        }
        else if (n == -21 || n == -22) {
            this.pendingKeyRaw = (byte)n;
        }
        else if (this.getGameAction(n) == 1 || n == 50) {
            // The game actions UP, DOWN, LEFT and RIGHT, or the digits 2, 8, 4 and 6, become codes
            // 50, 56, 52 and 54. The digits 1, 3 and 5 become 53.
            this.lastKey = 50;
        }
        else if (this.getGameAction(n) == 6 || n == 56) {
            this.lastKey = 56;
        }
        else if (this.getGameAction(n) == 2 || n == 52) {
            this.lastKey = 52;
        }
        else if (this.getGameAction(n) == 5 || n == 54) {
            this.lastKey = 54;
        }
        else if (n == 49 || n == 51 || n == 53) {
            this.lastKey = 53;
        }
        else {
            this.lastKey = (byte)n;
        }
    }
    
    /**
     * Only the options page uses release times, to delay the volume sample.
     */
    public final synchronized void keyReleased(final int n) {
        if (this.screen == 1 && this.menuId == 1) {
            RacingCanvas.lastKeyReleaseTime = System.currentTimeMillis();
        }
    }
    
    /**
     * When the canvas is hidden during a race, the sound stops and the pause menu opens.
     */
    public final void hideNotify() {
        if (this.screen == 4) {
            stopSound();
            RacingCanvas.paused = -1;
            RacingCanvas.pauseChoice = 0;
        }
    }
    
    /**
     * Starts a blinds effect with 26-pixel columns. transitionFrames starts at 5, and
     * drawTransition adds 5 per frame.
     */
    public static void setTransition(final byte transitionType, final byte transitionRow) {
        RacingCanvas.transitionWidth = 26;
        RacingCanvas.transitionSpan = RacingCanvas.transitionWidth;
        RacingCanvas.transitionFrames = 5;
        RacingCanvas.transitionType = transitionType;
        RacingCanvas.transitionRow = transitionRow;
    }
    
    // vertical blinds effect: type 0 opens the screen, any other type closes it
    private static void drawTransition(final Graphics graphics) {
        if (RacingCanvas.transitionFrames == 0) {
            return;
        }
        graphics.setColor(0);
        // Opening: a column stays black until the effect reaches its place in the order, then
        // narrows around its centre. The effect ends once the stagger reaches 50, after 16 frames.
        if (RacingCanvas.transitionType == 0) {
            short n = 0;
            short n2;
            if ((n2 = RacingCanvas.transitionFrames) > RacingCanvas.transitionSpan) {
                n = (short)(RacingCanvas.transitionFrames - RacingCanvas.transitionSpan);
                n2 = (short)RacingCanvas.transitionSpan;
            }
            for (int i = 0; i < 10; ++i) {
                // Columns are placed 24 pixels apart (240 / 10), in the order given by the table
                // row.
                final int n3 = 240 * (CarTables.TRANSITION_ORDERS[RacingCanvas.transitionRow][i] % 10) / 10;
                if (i >= n) {
                    final int n4;
                    if ((n4 = n2 - (i - n)) >= 0) {
                        graphics.fillRect(n3 + (n4 >> 1), 0, RacingCanvas.transitionWidth - n4, 299);
                    }
                    else {
                        graphics.fillRect(n3, 0, RacingCanvas.transitionWidth, 299);
                    }
                }
            }
            RacingCanvas.transitionFrames += 5;
            if (n >= 50) {
                RacingCanvas.transitionFrames = 0;
            }
        }
        else {
            // Closing: columns grow from their centres in order and then stay black. The effect
            // ends once the stagger reaches 10, after 8 frames.
            short n5 = 0;
            short n6;
            if ((n6 = RacingCanvas.transitionFrames) > RacingCanvas.transitionSpan) {
                n5 = (short)(RacingCanvas.transitionFrames - RacingCanvas.transitionSpan);
                n6 = (short)RacingCanvas.transitionSpan;
            }
            for (int j = 0; j < 10; ++j) {
                final int n7 = 240 * (CarTables.TRANSITION_ORDERS[RacingCanvas.transitionRow][j] % 10) / 10;
                if (j < n5) {
                    graphics.fillRect(n7, 0, RacingCanvas.transitionWidth, 299);
                }
                else {
                    final int n8;
                    if ((n8 = n6 - (j - n5)) >= 0) {
                        final int n9 = RacingCanvas.transitionSpan - n8;
                        graphics.fillRect(n7 + (n9 >> 1), 0, RacingCanvas.transitionWidth - n9, 299);
                    }
                }
            }
            RacingCanvas.transitionFrames += 5;
            if (n5 >= 10) {
                RacingCanvas.transitionFrames = 0;
            }
        }
    }
    
    // draws a time in milliseconds as m'ss''d, optionally with a +/- sign
    private void drawTime(final Graphics graphics, int time, final int x, final int y, final byte b, final byte b2) {
        // b 1 draws with the second digit set (offset 14). b2 1 adds a sign image, 12 for a
        // positive time and 13 for a negative one; 0 gets no sign.
        int n3 = 0;
        int n4 = x;
        if (b == 1) {
            n3 = 14;
        }
        if (b2 == 1) {
            if (time > 0) {
                ImageUtil.drawImage(graphics, RacingCanvas.numberImages[n3 + 12], n4, y, 20, 0);
                n4 += RacingCanvas.numberImages[n3 + 12].getWidth() + 3;
            }
            else if (time < 0) {
                ImageUtil.drawImage(graphics, RacingCanvas.numberImages[n3 + 13], n4, y, 20, 0);
                n4 += RacingCanvas.numberImages[n3 + 13].getWidth() + 3;
                time = -time;
            }
        }
        // For example, 83450 ms draws 1, a separator, 23, a separator, then 4.
        final byte b3 = (byte)(time % 1000 / 100);
        final byte b4 = (byte)(time / 60000);
        final byte b5 = (byte)(time % 60000 / 1000);
        drawDigits(graphics, b4, 1, n4, y, (byte)n3);
        final int n6 = n4 + (RacingCanvas.numberImages[0].getWidth() + 1);
        ImageUtil.drawImage(graphics, RacingCanvas.numberImages[n3 + 10], n6, y, 20, 0);
        final int n7 = n6 + (RacingCanvas.numberImages[10].getWidth() + 1);
        drawDigits(graphics, b5, 2, n7, y, (byte)n3);
        final int n8 = n7 + ((RacingCanvas.numberImages[0].getWidth() + 1 << 1) + 1);
        ImageUtil.drawImage(graphics, RacingCanvas.numberImages[n3 + 11], n8, y, 20, 0);
        drawDigits(graphics, b3, 1, n8 + (RacingCanvas.numberImages[11].getWidth() + 1), y, (byte)n3);
    }
    
    /**
     * Draws n with exactly n2 digits, zero-padded, from digit set b. For example, n 7 with 3
     * digits draws 0, 0, 7. n must be below 10^n2 for the first image to be a digit.
     */
    private static void drawDigits(final Graphics graphics, int n, final int n2, final int x, final int y, final byte b) {
        int divisor = 1;
        int i = 0;
        while (i < n2 - 1) {
            ++i;
            divisor *= 10;
        }
        int drawX = x;
        int j = 0;
        while (j < n2 - 1) {
            graphics.drawImage(RacingCanvas.numberImages[b + n / divisor], drawX, y, 20);
            ++j;
            n %= divisor;
            divisor /= 10;
            drawX += RacingCanvas.numberImages[b].getWidth() + 2;
        }
        graphics.drawImage(RacingCanvas.numberImages[b + n], drawX, y, 20);
    }
    
    // loads one part of the race resources per call, counting down
    private void loadStep() {
        System.gc();
        // Order matters. Case 9 builds the camera and case 8 the renderer that cases 6, 2 and 1
        // use. Case 5 allocates numberImages before cases 4 and 3 fill slots from 14 and from 28
        // upward.
        switch (this.transitionTimer) {
            case 1: {
                RacingCanvas.renderer.loadImages("/TexNames.txt", (short)22, (short)(-1));
                break;
            }
            case 2: {
                RacingCanvas.trackMeshBase = RacingCanvas.renderer.loadMeshes("/piezas_circuitos.bin", (short)85, (short)0, (short)(-1));
                break;
            }
            case 3: {
                final Image[] array = RacingCanvas.imageUtil.loadSheet("/nums_marcador.bin", (short)10, (short)14, CarTables.DIGIT_FRAMES, CarTables.SHEET_INFO);
                for (int i = 0; i < array.length; ++i) {
                    RacingCanvas.numberImages[28 + i] = array[i];
                }
                break;
            }
            case 4: {
                final Image[] array2 = RacingCanvas.imageUtil.loadSheet("/nums_marcador.bin", (short)14, (short)0, CarTables.DIGIT_SHADOW_FRAMES, CarTables.SHEET_INFO);
                for (int j = 0; j < array2.length; ++j) {
                    RacingCanvas.numberImages[14 + j] = array2[j];
                }
                break;
            }
            case 5: {
                // Slots 0-13 take the first 14 frames; cases 4 and 3 add slots 14-27 and 28-37.
                RacingCanvas.numberImages = new Image[38];
                final Image[] array3 = RacingCanvas.imageUtil.loadSheet("/nums_marcador.bin", (short)14, (short)0, CarTables.DIGIT_FRAMES, CarTables.SHEET_INFO);
                for (int k = 0; k < array3.length; ++k) {
                    RacingCanvas.numberImages[k] = array3[k];
                }
                break;
            }
            case 6: {
                RacingCanvas.renderer.loadMeshes("/motos.bin", (short)42, (short)0, (short)(-1));
                break;
            }
            case 7: {
                this.loadGaugeImages();
                break;
            }
            case 8: {
                RacingCanvas.renderer = new SceneRenderer();
                break;
            }
            case 9: {
                this.menuBackground = null;
                RacingCanvas.chaseCamera = new ChaseCamera();
                RacingCanvas.chaseCamera.configure(120, 220, 10.0f, 50, 1, 6000);
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Drops the race camera, renderer and HUD images so their memory can be reclaimed.
     */
    private void freeImages() {
        System.gc();
        RacingCanvas.chaseCamera = null;
        RacingCanvas.renderer = null;
        System.gc();
        this.gaugeImages = null;
        RacingCanvas.numberImages = null;
        System.gc();
    }
    
    /**
     * Returns " " for a missing or empty property, so callers compare against " ".
     */
    private static String getAppProperty(final String s) {
        String s2 = ((MIDlet)MainClass.midlet).getAppProperty(s);
        if (s2 == null || s2.length() == 0) {
            s2 = " ";
        }
        return s2;
    }
    
    /**
     * Rescales n from a range of n2 to a range of n3. For example, volume 3 of 5 becomes 60.
     */
    private static int scale(final int n, final int n2, final int n3) {
        return n * n3 / n2;
    }
    
    private static void markTime() {
        RacingCanvas.startMillis = System.currentTimeMillis();
    }
    
    /**
     * True once n ms have passed since markTime.
     */
    private static boolean hasElapsed(final int n) {
        if (n - (int)(System.currentTimeMillis() - RacingCanvas.startMillis) <= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Waits at least 1 ms, so a frame that ran over still yields.
     */
    private static void sleep(final int n) {
        try {
            Thread.sleep((n < 1) ? 1L : n);
        }
        catch (Exception ex) {}
    }
    
    // reads the resource twice: once to measure it, once to fill the buffer
    static byte[] readResource(final String s) {
        System.gc();
        final InputStream inputStream = new Object().getClass().getResourceAsStream(s);
        final byte[] array2 = new byte[1024];
        final byte[] array;
        try {
            int n = 0;
            int read;
            // The first pass counts bytes until read returns 0 or less.
            while ((read = inputStream.read(array2, 0, array2.length)) > 0) {
                n += read;
            }
            inputStream.close();
            System.gc();
            array = new byte[n];
            final InputStream inputStream2 = new Object().getClass().getResourceAsStream(s);
            int i = inputStream2.read(array, 0, array.length);
            // The second pass reads repeatedly, because one read may return fewer bytes than asked
            // for.
            while (i < array.length) {
                i += inputStream2.read(array, i, array.length - i);
            }
            inputStream2.close();
        }
        catch (Exception ex) {
            // Any error, including a missing resource, gives null.
            return null;
        }
        System.gc();
        return array;
    }
    
    /**
     * playMusic indexes this array by sound number.
     */
    private static void setSoundPaths(final String[] array) {
        RacingCanvas.soundPaths = array;
    }
    
    /**
     * The content type comes from the file ending: audio/amr for names ending in "amr", audio/midi
     * otherwise. Returns null when the player cannot be created.
     */
    private static Player createPlayer(final String s) {
        Player playerFor = null;
        try {
            playerFor = Manager.createPlayer(RacingCanvas.instance.getClass().getResourceAsStream(s), new StringBuffer().append("audio/").append(s.endsWith("amr") ? "amr" : "midi").toString());
        }
        catch (Exception ex) {}
        return playerFor;
    }
    
    /**
     * Replaces the current sound. Volume 0 plays nothing, and a loop count under 1 means endless
     * looping.
     */
    private static void playMusic(final int n, int loopCount) {
        stopMusic();
        if (RacingCanvas.soundVolume != 0) {
            if (loopCount < 1) {
                loopCount = -1;
            }
            try {
                RacingCanvas.currentPlayer = createPlayer(RacingCanvas.soundPaths[n]);
                RacingCanvas.currentPlayer.realize();
                RacingCanvas.currentPlayer.prefetch();
                final VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl)RacingCanvas.currentPlayer.getControl("VolumeControl")) != null) {
                    // Volume 0-5 maps to 0-100.
                    volumeControl.setLevel(scale(RacingCanvas.soundVolume, 5, 100));
                }
                RacingCanvas.currentPlayer.setLoopCount(loopCount);
                RacingCanvas.currentPlayer.start();
                // Set only after start succeeds, so stopMusic acts only on a player that was
                // started.
                RacingCanvas.currentSound = n;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Stops, deallocates and closes the player, so that only one exists at a time.
     */
    private static void stopMusic() {
        if (RacingCanvas.currentSound != -1) {
            try {
                RacingCanvas.currentPlayer.stop();
                RacingCanvas.currentPlayer.deallocate();
                RacingCanvas.currentPlayer.close();
                RacingCanvas.currentPlayer = null;
            }
            catch (Exception ex) {}
            RacingCanvas.currentSound = -1;
        }
    }
}

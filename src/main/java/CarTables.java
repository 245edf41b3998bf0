/**
 * Constant tables of the game, shared by every class that implements it.
 * HINTS and CHAMPIONSHIP_STANDINGS are written while the game runs.
 */
public interface CarTables
{
	// speed at the top of each gear; km/h shown is speed * 330 / GEAR_SPEEDS[5]
	float[] GEAR_SPEEDS = { 15.0f, 30.0f, 45.0f, 60.0f, 75.0f, 90.0f };
	/**
	 * The three names share one array, so a write through any of them shows in all three. At the
	 * top of gear 0, 15 shows as 15 * 330 / 90 = 55 km/h; in gear 5, 90 shows as 330.
	 */
	float[] speedLevels = GEAR_SPEEDS;
	/**
	 * Same array as GEAR_SPEEDS, not a copy.
	 */
	float[] speedThresholds = GEAR_SPEEDS;
	// speedometer needle angle at the start of each gear
	short[] GEAR_ANGLES = { 0, 40, 60, 80, 100, 120 };
	// speed gained per frame in each gear, lost per frame at each brake level
	float[] accelTable = { 1.2f, 1.0f, 0.8f, 0.6f, 0.4f, 0.25f };
	/**
	 * Nine brake levels, each taking 0.5 more per frame than the one before.
	 */
	float[] brakeTable = { 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f };
	// pull of the heading toward the track: steering the wrong way, the right way, going straight
	float[] gripTable = { 0.05f, 0.25f, 0.15f };
	// gears in which a wheelie may start
	byte[] wheelieGears = { 0, 0, 1, 1, 0, 0 };

	// frames a full drift lasts, and the bike's yaw through it
	byte DRIFT_TIME = 10;
	/**
	 * Same value as DRIFT_TIME; the yaw table below has DRIFT_TIME + 1 entries.
	 */
	byte driftSteps = DRIFT_TIME;
	/**
	 * Indexed by drift frame 0..DRIFT_TIME, turning 3 more per frame to 30 at frame 10.
	 */
	byte[] driftAngles = { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30 };

	// per driver; driver 0 is the player's
	String[] driverNames = { "YOU", "ROSSO", "LORENZ", "PEDRAS", "STONER", "HAYDEN" };
	/**
	 * One entry per driver, in driverNames order; only the player's entry differs.
	 */
	byte[] controlTypes = { 0, 1, 1, 1, 1, 1 };
	/**
	 * One per driver, rising by 1.0 from the player's 0.0.
	 */
	float[] speedHandicaps = { 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f };
	/**
	 * Colour c's textures are colorTable[3c..3c+2]; colour 2 gives 2, 6, 10.
	 */
	byte[] colorIndices = { 0, 1, 2, 3, 4, 5 };
	// texture of bike, rider and distant marker for each colour
	byte[] colorTable = { 0, 6, 8, 1, 6, 9, 2, 6, 10, 3, 6, 11, 4, 6, 12, 5, 6, 8 };
	// championship points and wins of each driver
	int[] CHAMPIONSHIP_STANDINGS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Points by finishing place, first place first; one race hands out 10+8+6+4+2+1 = 31 in all.
	 */
	int[] POSITION_POINTS = { 10, 8, 6, 4, 2, 1 };

	// x, -y, -z of the six grid places on each circuit, behind its start line
	short[] startPositions = {
		-60, -10, -100, 60, -10, -180, -60, -10, -260, 60, -10, -340, -60, -10, -420, 60, -10, -500,
		-60, -10, -100, 60, -10, -180, -60, -10, -260, 60, -10, -340, -60, -10, -420, 60, -10, -500,
		-60, -10, -100, 60, -10, -180, -60, -10, -260, 60, -10, -340, -60, -10, -420, 60, -10, -500 };
	// preferred lane, then the two others: 0 left, 1 middle, 2 right
	byte[][] laneOrders = { { 1, 0, 2 }, { 0, 1, 2 }, { 2, 1, 0 }, { 1, 2, 0 }, { 0, 2, 1 }, { 2, 0, 1 }, { 1, 0, 2 }, { 1, 2, 0 } };

	// up and forward offsets of the front wheel, then of the rear wheel
	float[] wheelOffsets = { 14.0f, 30.0f, 14.0f, -30.0f };
	// mesh of each trail point by its age
	byte[] trailMeshOffsets = { 0, 0, 1, 1, 2, 2 };
	// per track piece a pair, the second its texture
	byte[] itemTextures = {
		0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16,
		0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18,
		0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16,
		0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18,
		0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15, 0, 16, 0, 17, 0, 18, 0, 15 };
	// entries of TexNames.txt that are the three circuits' backgrounds
	byte[] backgroundImageSlots = { 19, 20, 21 };

	/**
	 * The circuit tables are indexed by circuit number 0..2 and must keep the same length.
	 */
	String[] TRACK_FILES = { "circuit0.bin", "circuit1.bin", "circuit2.bin" };
	int[] CIRCUIT_LENGTHS = { 1686, 2431, 1953 };
	/**
	 * Resetting the records in the options copies these back into the records.
	 */
	int[] DEFAULT_BEST_TIMES = { 27000, 34000, 30000 };
	// sounds played in turn for each race event, negative ones loop
	byte[][] SOUND_SEQUENCES = { { -1 }, { -1 }, { -1 }, { 6, -1 }, { 7, -1 }, { 0, -1 } };

	// state (0 unseen, -1 due, 1 shown) and line count of each hint
	byte[] HINTS = { 0, 4, 0, 3, 0, 2, 0, 3, 0, 3, 0, 2, 0, 2, 0, 2, 0, 2 };

	// menus: 0 main, 1 options, 2 languages, 3 game mode, 4 championship
	byte[] MENU_ITEM_COUNTS = { 7, 6, 2, 3, 2 };
	/**
	 * Start item of each menu, in MENU_ITEM_COUNTS order.
	 */
	byte[] MENU_DEFAULT_ITEMS = { 0, 0, 0, 0, 0 };
	/**
	 * Four sections of credits and four promo pages, lines per section and page.
	 */
	byte[] CREDITS_SECTION_LINES = { 5, 5, 4, 4 };
	byte[] PROMO_PAGE_LINES = { 4, 4, 4, 3 };
	/**
	 * Three arrow positions, x and y by the same index.
	 */
	short[] ARROW_X = { 4, 114, 224 };
	short[] ARROW_Y = { 14, 128, 206 };
	// gauge image of each curve sign, and 1 where it is mirrored
	byte[] SIGN_ICONS = { 3, 0, 3, 1, 4, 0, 4, 1, 5, 0, 5, 1, 6, 0, 6, 1 };
	/**
	 * Ten steps from the middle outward: 4 and 5 first, 0 and 9 last.
	 */
	byte[][] TRANSITION_ORDERS = { { 4, 5, 3, 6, 2, 7, 1, 8, 0, 9 } };
	/**
	 * Width and height.
	 */
	short[] LOADING_BAR_SIZE = { 108, 8 };
	// offset and length of the ten images in png_24_bits.bin
	int[] GAUGE_PNG_OFFSETS = { 0, 81, 81, 81, 162, 91, 253, 103, 356, 103, 459, 103, 562, 103, 665, 88, 753, 87, 840, 158 };

	// width and height of a glyph cell, and each glyph's advance
	byte[] FONT_CELL = { 10, 14 };
	/**
	 * Advance of each glyph, indexed by glyph number: 111 entries, glyphs 0..110. These are the
	 * glyphs EXTENDED_CHARS can name.
	 */
	byte[] FONT_WIDTHS = {
		5, 5, 7, 9, 9, 9, 9, 4, 6, 6, 7, 9, 5, 7, 5, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9, 9, 9,
		10, 10, 10, 10, 10, 9, 9, 10, 10, 5, 9, 10, 9, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 9, 6, 7, 6, 9, 9,
		5, 9, 9, 9, 9, 9, 7, 9, 9, 5, 5, 9, 5, 10, 9, 9, 9, 9, 7, 9, 7, 9, 9, 10, 9, 9, 9, 6, 5, 6, 9,
		5, 9, 10, 9, 5, 10, 10, 10, 10, 9, 9, 5, 9, 9, 9, 9 };
	/**
	 * Cell of the small font; its widths match FONT_WIDTHS entry for entry, one or two pixels
	 * narrower.
	 */
	byte[] SMALL_FONT_CELL = { 8, 11 };
	byte[] SMALL_FONT_WIDTHS = {
		4, 4, 6, 7, 7, 7, 7, 3, 5, 5, 6, 7, 4, 6, 4, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 7, 7, 7, 7,
		8, 8, 8, 8, 8, 7, 7, 8, 8, 4, 7, 8, 7, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 7, 5, 6, 5, 7, 7,
		4, 7, 7, 7, 7, 7, 6, 7, 7, 4, 4, 7, 4, 8, 7, 7, 7, 7, 6, 7, 6, 7, 7, 8, 7, 7, 7, 5, 4, 5, 7,
		4, 7, 8, 7, 4, 8, 8, 8, 8, 7, 7, 4, 7, 7, 7, 7 };
	// glyph of each character from 161 on: ¡ ¿ Á É Í Ñ Ó Ú Ü á é í ñ ó ú ü, the rest blank
	short[] EXTENDED_CHARS = {
		95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 0,
		97, 0, 0, 0, 0, 0, 0, 0, 98, 0, 0, 0, 99, 0, 0, 0, 100, 0, 101, 0, 0, 0, 0, 0, 0, 102, 0, 103, 0, 0,
		0, 0, 104, 0, 0, 0, 0, 0, 0, 0, 105, 0, 0, 0, 106, 0, 0, 0, 107, 0, 108, 0, 0, 0, 0, 0, 0, 109, 0, 110, 0, 0, 0 };

	// sheet frames: x, y, width and height each; a sheet's info is the palette it is drawn in
	short[] LOGO_FRAMES = { 0, 0, 180, 40, 180, 0, 44, 56 };
	/**
	 * Palette 0 of /paletas.bin.
	 */
	byte[] SHEET_INFO = { 0 };
	short[] MENU_FRAMES = { 0, 0, 8, 18, 8, 0, 8, 18, 16, 0, 12, 8, 28, 0, 12, 8, 40, 0, 48, 24, 88, 0, 12, 12, 100, 0, 12, 12, 112, 0, 12, 12 };
	/**
	 * Selected forms of the first two menu frames.
	 */
	short[] MENU_SELECTED_FRAMES = { 124, 0, 8, 18, 132, 0, 8, 18 };
	// the menu frames as drawn while the left or right soft key is held: the key is frame 4
	short[] LEFT_KEY_PRESSED_FRAME = { 0, 0, 8, 18, 8, 0, 8, 18, 16, 0, 12, 8, 28, 0, 12, 8, 140, 0, 48, 24 };
	/**
	 * Only frame 4 differs from LEFT_KEY_PRESSED_FRAME.
	 */
	short[] RIGHT_KEY_PRESSED_FRAME = { 0, 0, 8, 18, 8, 0, 8, 18, 16, 0, 12, 8, 28, 0, 12, 8, 188, 0, 48, 24 };
	byte[] MENU_SHEET_INFO = { 1 };
	/**
	 * One 72 x 56 icon per circuit, in circuit order.
	 */
	short[] CIRCUIT_ICON_FRAMES = { 0, 0, 72, 56, 72, 0, 72, 56, 144, 0, 72, 56 };
	short[] CIRCUIT_ICON_SELECTED_FRAMES = { 216, 0, 72, 56, 288, 0, 72, 56, 360, 0, 72, 56 };
	/**
	 * Drawn in palette 5.
	 */
	byte[] CIRCUIT_SHEET_INFO = { 5 };
	// digits 0-9, minute and second marks, plus and minus, then the speedometer digits 0-9
	short[] DIGIT_FRAMES = {
		0, 0, 8, 12, 8, 0, 8, 12, 16, 0, 8, 12, 24, 0, 8, 12, 32, 0, 8, 12, 40, 0, 8, 12, 48, 0, 8, 12, 56, 0, 8, 12,
		64, 0, 8, 12, 72, 0, 8, 12, 80, 0, 4, 12, 84, 0, 6, 12, 90, 0, 8, 12, 98, 0, 8, 12,
		0, 24, 6, 9, 6, 24, 6, 9, 12, 24, 6, 9, 18, 24, 6, 9, 24, 24, 6, 9, 30, 24, 6, 9, 36, 24, 6, 9, 42, 24, 6, 9,
		48, 24, 6, 9, 54, 24, 6, 9 };
	/**
	 * Shadows of the first 14 digit frames, with the same x and width, 12 pixels lower.
	 */
	short[] DIGIT_SHADOW_FRAMES = {
		0, 12, 8, 12, 8, 12, 8, 12, 16, 12, 8, 12, 24, 12, 8, 12, 32, 12, 8, 12, 40, 12, 8, 12, 48, 12, 8, 12, 56, 12, 8, 12,
		64, 12, 8, 12, 72, 12, 8, 12, 80, 12, 4, 12, 84, 12, 6, 12, 90, 12, 8, 12, 98, 12, 8, 12 };
}

/*
 * Tests the race rules by calling the game's own methods through reflection instead of playing a
 * race. onCircuit loads a track for a circuit, mode and sub-mode. bike sets up a Car on a grid
 * slot of that circuit. update steps a Car frame by frame, and position reads its place from its
 * transform. Each test then sets fields directly to build an exact case and checks one rule: lap
 * timing, ranking, bumps, lane choice, edge interpolation, mesh loading, leaving the asphalt and
 * championship scoring. All tests share the one game started in startTheGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race rules, on the game's own bikes and circuits while the game waits in its main menu.
 */
public class RulesTest
{
	@BeforeClass
	public static void startTheGame() throws Exception
	{
		GameDriver.start();
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		// Vibration is turned off once for every test in the class.
		GameDriver.set("RacingCanvas", "vibrateOn", 0);
	}

	private static void onCircuit(int circuit, int mode, int subMode) throws Exception
	{
		// The three fields are set first, and loadTrack then builds the track from them.
		GameDriver.set("RacingCanvas", "circuitIndex", (byte)circuit);
		GameDriver.set("RacingCanvas", "gameMode", (byte)mode);
		GameDriver.set("RacingCanvas", "gameSubMode", (byte)subMode);
		GameDriver.call(null, "RacingCanvas", "loadTrack");
	}

	// driver 1 to 5 rides by itself
	private static Object bike(int index, int gridSlot) throws Exception
	{
		final Object bike = GameDriver.car(index);
		// The bike is set up on the circuit currently held in circuitIndex, so onCircuit must run
		// first.
		GameDriver.call(bike, "Car", "setup", (byte)0, (byte)gridSlot, (byte)index, GameDriver.get("RacingCanvas", "circuitIndex"));
		return bike;
	}

	private static void update(Object bike, int frames) throws Exception
	{
		for (int i = 0; i < frames; ++i)
			GameDriver.call(bike, "Car", "update");
	}

	private static float[] position(Object bike) throws Exception
	{
		// The matrix is read as a 4x4 row-major array, so elements 3, 7 and 11 are its x, y and z
		// translation.
		final float[] m = (float[])GameDriver.field(GameDriver.field(bike, "transform"), "m");
		return new float[] { m[3], m[7], m[11] };
	}

	@Test
	public void lapsCountFromTheFirstCrossingAndTheBestLapIsTheShortest() throws Exception
	{
		onCircuit(1, 0, 0);
		GameDriver.set("RacingCanvas", "raceLaps", (byte)2);
		final Object bike = bike(3, 5);
		GameDriver.setField(bike, "raceStatus", (byte)1);
		final List<Integer> laps = new ArrayList<Integer>();
		// The loop runs until lapState leaves 0, capped at 20000 frames. A lap is recorded only
		// when lapCount rises from a value above 0, so the 0 to 1 crossing at the start is
		// skipped. Its time is the lapTime read before that frame plus 50. With raceLaps 2, the
		// rises 1 to 2 and 2 to 3 give the two laps, and lapCount ends at 3.
		for (int frame = 0; frame < 20000 && GameDriver.intField(bike, "lapState") == 0; ++frame)
		{
			final int lapCount = GameDriver.intField(bike, "lapCount"), lapTime = GameDriver.intField(bike, "lapTime");
			update(bike, 1);
			if (GameDriver.intField(bike, "lapCount") > lapCount && lapCount > 0)
				laps.add(lapTime + 50);
		}
		assertEquals("the first crossing starts lap 1", 2, laps.size());
		assertEquals(3, GameDriver.intField(bike, "lapCount"));
		assertEquals(Math.min(laps.get(0), laps.get(1)), GameDriver.intField(bike, "bestLapTime"));
		assertEquals(laps.get(0) + laps.get(1), GameDriver.intField(bike, "totalTime"));
		update(bike, 3000);
		assertEquals("a finished bike counts no more laps", 3, GameDriver.intField(bike, "lapCount"));
	}

	@Test
	public void raceOrderByFinishLapSegmentAndTime() throws Exception
	{
		onCircuit(0, 1, 0);
		for (int i = 0; i < 6; ++i)
			bike(i, i);
		// Each row gives one bike's lapState, position, lapCount, segment and segmentFraction.
		// Traced, bikes 1 and 0 have finished and keep their positions 0 and 1. Of the rest on lap
		// 2, bike 4 (segment 9, fraction 3) leads bike 3 (segment 9, fraction 0), which leads bike
		// 2 (segment 5). Bike 5 comes last on lap 1 despite its segment 40.
		final int[][] state = { { 1, 1, 0, 0, 0 }, { 1, 0, 0, 0, 0 }, { 0, 2, 2, 5, 0 }, { 0, 3, 2, 9, 0 }, { 0, 4, 2, 9, 3 }, { 0, 5, 1, 40, 0 } };
		for (int i = 0; i < 6; ++i)
		{
			final Object bike = GameDriver.car(i);
			GameDriver.setField(bike, "lapState", (byte)state[i][0]);
			GameDriver.setField(bike, "position", (byte)state[i][1]);
			GameDriver.setField(bike, "lapCount", (byte)state[i][2]);
			GameDriver.setField(bike, "segment", (short)state[i][3]);
			GameDriver.setField(bike, "segmentFraction", (byte)state[i][4]);
		}
		GameDriver.call(GameDriver.canvas(), "RacingCanvas", "sortCars", (byte)0);
		assertArrayEquals("finishers, then by lap, segment and fraction", new byte[] { 1, 0, 4, 3, 2, 5 }, (byte[])GameDriver.get("RacingCanvas", "rankOrder"));
		// With sortCars(1) the unfinished bikes order by totalTime instead: 2 (500), 5 (600), 4
		// (700), 3 (900).
		final int[] times = { 0, 0, 500, 900, 700, 600 };
		for (int i = 2; i < 6; ++i)
			GameDriver.setField(GameDriver.car(i), "totalTime", times[i]);
		GameDriver.call(GameDriver.canvas(), "RacingCanvas", "sortCars", (byte)1);
		assertArrayEquals("at the end, the rest by total time", new byte[] { 1, 0, 2, 5, 4, 3 }, (byte[])GameDriver.get("RacingCanvas", "rankOrder"));
	}

	@Test
	public void aFasterBikeBumpsIntoASlowerOne() throws Exception
	{
		onCircuit(0, 1, 0);
		final Object bike = bike(1, 0), other = bike(2, 1);
		GameDriver.setField(bike, "raceStatus", (byte)2);
		// The other bike is set at carX 20 so the two overlap.
		GameDriver.setField(other, "carX", 20.0f);
		GameDriver.setField(bike, "speed", 60.0f);
		GameDriver.setField(other, "speed", 50.0f);
		final float[] before = position(bike);
		// forward is the live matrix of the bike, so forward[10] is read after the collision when
		// the expected z is built.
		final float[] forward = (float[])GameDriver.field(GameDriver.field(bike, "transform"), "m");
		GameDriver.call(bike, "Car", "collideWith", other);
		// With 60 against 50, the bike drops to 0.95 × 50 = 47.5. With 85 against 40, it drops to
		// 0.8 × 40 = 32.
		assertEquals("a light bump: 95% of the other's speed", 47.5f, (Float)GameDriver.field(bike, "speed"), 0.001f);
		assertEquals("pushed back out of the other", before[2] + forward[10] * 39, position(bike)[2], 0.01f);

		GameDriver.setField(bike, "speed", 85.0f);
		GameDriver.setField(other, "speed", 40.0f);
		GameDriver.call(bike, "Car", "collideWith", other);
		assertEquals("a hard bump: 80% of the other's speed", 32.0f, (Float)GameDriver.field(bike, "speed"), 0.001f);

		GameDriver.setField(bike, "speed", 85.0f);
		// driveState 5 is the fallen state that the off-track test reaches, and collideWith leaves
		// the speed at 85 against such a bike.
		GameDriver.setField(other, "driveState", (byte)5);
		GameDriver.call(bike, "Car", "collideWith", other);
		assertEquals("a fallen bike is not hit", 85.0f, (Float)GameDriver.field(bike, "speed"), 0.001f);
	}

	@Test
	public void anOvertakingBikeLeavesTheLaneOfTheBikeItPasses() throws Exception
	{
		onCircuit(0, 1, 0);
		final Object bike = bike(1, 0), target = bike(2, 1);
		GameDriver.set("RacingCanvas", "activeCars", (byte)2);
		final int[] sortKeys = (int[])GameDriver.get("RacingCanvas", "carSortKeys");
		sortKeys[1] = 1;
		sortKeys[3] = 2;
		GameDriver.setField(bike, "raceStatus", (byte)2);
		// Each bike is linked to the other as overtaker and overtaken, through partnerState 8 and
		// 7 and the two reference fields.
		GameDriver.setField(bike, "partnerState", (byte)8);
		GameDriver.setField(bike, "overtakeTarget", target);
		GameDriver.setField(target, "partnerState", (byte)7);
		GameDriver.setField(target, "overtakeRival", bike);
		GameDriver.setField(bike, "laneNext", (byte)1);
		GameDriver.setField(bike, "laneLeft", (byte)0);
		GameDriver.setField(bike, "laneTarget", (byte)2);
		// The bike starts aiming at lane 2, and updateLane must move laneTarget to 0 using both
		// bikes' lane offsets.
		GameDriver.setField(bike, "laneOffsets", new float[] { 10, 20, 150 });
		GameDriver.setField(target, "laneOffsets", new float[] { 200, 5, 215 });
		GameDriver.call(bike, "Car", "updateLane");
		assertEquals("the lane the passed bike is not in", 0, GameDriver.intField(bike, "laneTarget"));
	}

	@Test
	public void anEdgeMarkerChangesEvenlyAlongASegment() throws Exception
	{
		onCircuit(0, 1, 0);
		final Object bike = bike(1, 0);
		final short[] track = (short[])GameDriver.get("RacingCanvas", "trackSegments");
		// Segments are 13 shorts apart. Value 9 of the next segment is set 200 above that of
		// segment 0, so half way along, leftEdge should be about 100 above, within 2.
		track[13 + 9] = (short)(track[9] + 200);
		GameDriver.call(bike, "Car", "interpolateTrack", (short)0, (short)0);
		GameDriver.call(bike, "Car", "interpolateOrientation", (byte)10, (short)0);
		assertEquals("half way on an even segment, half the change", track[9] + 100, GameDriver.intField(bike, "leftEdge"), 2);
	}

	@Test
	public void meshesAfterSkippedOnesAreReadFromTheirOwnBytes() throws Exception
	{
		final Object renderer = GameDriver.game("SceneRenderer").getDeclaredConstructor().newInstance();
		final Object[] meshes = (Object[])GameDriver.field(renderer, "meshes");
		// Bike meshes are loaded from /motos.bin. Slot 129 must be filled even though the other 41
		// meshes before it are skipped.
		GameDriver.call(renderer, "SceneRenderer", "loadMeshes", "/motos.bin", (short)1, (short)41, (short)129);
		assertNotNull("the last bike mesh, after skipping the other 41", meshes[129]);
	}

	@Test
	public void offTheAsphaltSlowsPastTheBarrierFallsAndRespawnsOnTrack() throws Exception
	{
		onCircuit(2, 0, 0);
		final Object bike = bike(4, 5);
		GameDriver.setField(bike, "raceStatus", (byte)2);
		update(bike, 10);
		final float[] m = (float[])GameDriver.field(GameDriver.field(bike, "transform"), "m");
		// The bike is shifted 400 units along the x and z of the matrix's first column, sideways
		// to its heading. Once moves it off the asphalt, and twice puts it past the barrier.
		m[3] += m[0] * 400;
		m[11] += m[2] * 400;
		final float speed = (Float)GameDriver.field(bike, "speed");
		update(bike, 1);
		assertTrue("off the asphalt", GameDriver.intField(bike, "offTrackDist") > 30);
		assertTrue("slows down", (Float)GameDriver.field(bike, "speed") < speed);
		assertNotEquals(5, GameDriver.intField(bike, "driveState"));

		m[3] += m[0] * 400;
		m[11] += m[2] * 400;
		update(bike, 1);
		assertEquals("past the barrier the rider falls", 5, GameDriver.intField(bike, "driveState"));
		// Updates are counted while driveState stays 5, capped at 100. The count of 21 includes
		// the update that ends the fall.
		int frames = 0;
		while (GameDriver.intField(bike, "driveState") == 5 && frames < 100)
		{
			update(bike, 1);
			++frames;
		}
		assertEquals("it lies for 20 frames", 21, frames);
		assertEquals(GameDriver.field(bike, "minSpeed"), GameDriver.field(bike, "speed"));
		update(bike, 1);
		// After one more update, lane offset 1 is back under 300 in size, so the bike was put back
		// on the track.
		assertTrue("back on the track", Math.abs(((float[])GameDriver.field(bike, "laneOffsets"))[1]) < 300);
	}

	@Test
	public void championshipPointsByPlaceWinsBreakTies() throws Exception
	{
		onCircuit(0, 2, 0);
		// The grid slots double as finishing places. The points that result, place by place, are
		// 10, 8, 6, 4, 2 and 1. Bike 2 starts with 2 points, so its 8 for second place make 10.
		final int[] finishPlace = { 2, 0, 1, 5, 4, 3 };
		for (int i = 0; i < 6; ++i)
		{
			final Object bike = bike(i, finishPlace[i]);
			GameDriver.setField(bike, "lapState", (byte)1);
			GameDriver.setField(bike, "points", i == 2 ? 2 : 0);
		}
		GameDriver.set("RacingCanvas", "gameTimer", (short)2);
		GameDriver.call(GameDriver.canvas(), "RacingCanvas", "finishRace");
		final int[] points = { 6, 10, 10, 1, 2, 4 };
		for (int i = 0; i < 6; ++i)
			assertEquals(points[i], GameDriver.intField(GameDriver.car(i), "points"));
		assertEquals("the winner's win", 1, GameDriver.intField(GameDriver.car(1), "wins"));
		// Bikes 1 and 2 both have 10 points, and bike 1's win puts it first.
		assertArrayEquals("standings by points, a tie to the one with more wins", new byte[] { 1, 2, 0, 5, 4, 3 }, (byte[])GameDriver.get("RacingCanvas", "displayOrder"));
		for (int i = 0; i < 6; ++i)
			GameDriver.call(GameDriver.car(i), "Car", "saveStandings");
		// saveStandings writes points and wins in pairs by bike index: bike 1 has 10 points and 1
		// win, and every other bike has 0 wins.
		assertArrayEquals(new int[] { 6, 0, 10, 1, 10, 0, 1, 0, 2, 0, 4, 0 }, (int[])GameDriver.get("CarTables", "CHAMPIONSHIP_STANDINGS"));
	}
}

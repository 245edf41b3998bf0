/**
 * Simulates one race car per frame, from grid placement to lap counting, crashes and respawns.
 * setup reads the driver's tables and snaps the car onto the track. After that, update is called
 * each frame and takes one of three paths: crashed, driving or coasting. Every path advances the
 * segment, samples the curved track frame, rotates the transform's forward axis and moves the car
 * along it. All track data, timers and player input live in the static engine. Cars affect each
 * other only through collideWith, which pairs a faster car with a slower one through partnerState
 * and the overtake references. loadSegment, setSegment and interpolateTrack are called in that
 * order whenever the segment changes, because interpolateOrientation later reads the values
 * interpolateTrack fills in.
 */
public final class Car implements CarTables {

	// the canvas, whose statics every engine.X reaches
	private static final RacingCanvas engine = RacingCanvas.instance;

	/**
	 * The transform starts as the identity. Each trailPoints row holds an age followed by an x, y,
	 * z point. setTrailMode marks every row free before any trail mode is used.
	 */
	public Car() {
		transform = new Matrix();
		transform.setIdentity();
		trailPoints = new float[4][4];
	}

	// Initializes the car for a race in the given grid slot.
	public final void setup(byte player, byte gridSlot, byte driver, byte circuit) {
		isPlayer = player;
		position = gridSlot;
		driverIndex = driver;
		controlType = controlTypes[driverIndex];
		driverName = driverNames[driverIndex];
		// Standings hold two ints per driver, with points at 2*i and wins at 2*i+1; driver 3 reads
		// slots 6 and 7. saveStandings writes back to the same slots.
		points = CHAMPIONSHIP_STANDINGS[driverIndex << 1];
		wins = (byte)CHAMPIONSHIP_STANDINGS[(driverIndex << 1) + 1];
		// colorTable holds three consecutive colour entries for each colour index.
		colorPrimary = colorTable[colorIndices[driverIndex] * 3];
		colorSecondary = colorTable[colorIndices[driverIndex] * 3 + 1];
		colorAccent = colorTable[colorIndices[driverIndex] * 3 + 2];
		// startPositions holds 18 values per circuit, three per grid slot. Circuit 1, slot 2 reads
		// entries 24 to 26. The Y and Z values are negated as they go into the translation column
		// (values 3, 7, 11).
		transform.values[3] = startPositions[circuit * 18 + gridSlot * 3];
		transform.values[7] = -startPositions[circuit * 18 + (gridSlot * 3 + 1)];
		transform.values[11] = -startPositions[circuit * 18 + (gridSlot * 3 + 2)];
		lapState = 0;
		lapCount = 0;
		lapTime = 0;
		totalTime = 0;
		bestLapTime = Integer.MAX_VALUE;
		lapState = 0;
		raceStatus = 0;
		reactionDelay = 0;
		minSpeed = speedLevels[1];
		// Each driver's handicap lowers the top speed. minSpeed stays the same for every car.
		maxSpeed = speedLevels[5] - speedHandicaps[driverIndex];
		// Rolling start: cars nearer the front get a larger random bonus. With a roll of 2, slot 0
		// adds 5*2*1.5 = 15 and slot 5 adds nothing.
		speed = speedLevels[1] + (5 - position) * engine.randomUpTo(4) * 1.5f;
		// In game mode 0 or sub mode 1, the start speed is based on speedLevels[3] and ignores the
		// grid slot.
		if (engine.gameMode == 0 || engine.gameSubMode == 1) {
			speed = speedLevels[3] + engine.randomUpTo(4) * 1.5f;
		}
		baseMaxSpeed = maxSpeed;
		updateSpeedIndex();
		driftZoneFlag = 0;
		driftZoneState = 0;
		steer = 0;
		targetSteer = 0;
		wheelAngle = 0;
		brakeLevel = 0;
		driftTimer = 0;
		straightenFrames = 0;
		// wheelieState 9 means no wheelie, partnerState 6 means unpaired, and paceMode 9 makes
		// followLane use the normal speed logic.
		wheelieState = 9;
		wheelieDone = 0;
		spinTimer = 0;
		trailMode = 0;
		partnerState = 6;
		overtakeRival = null;
		overtakeTarget = null;
		paceMode = 9;
		racing = true;
		driveState = 0;
		// linkIndex runs at twice the segment number. The car starts on the second-to-last
		// segment, so its first end-plane crossing wraps to segment 0 and counts lap 1 without
		// recording a time.
		linkIndex = (short)((engine.trackLength - 2) * 2);
		segment = (short)(engine.trackLength - 2);
		segmentFraction = 0;
		laneChoice = 0;
		laneTarget = laneChoice;
		laneNext = 0;
		overtakeState = 0;
		animFrame = 3;
		animRate = 12;
		detailLevel = 0;
		// loadSegment reads this segment's flags. setSegment(segment + 1) builds the end plane and
		// track direction that are copied into the forward axis. interpolateTrack prepares the
		// blend values that updateTrackFrame needs.
		loadSegment();
		setSegment((short)(segment + 1));
		transform.values[8] = dirX;
		transform.values[9] = 0;
		transform.values[10] = dirZ;
		interpolateTrack(segment, linkIndex);
	}

	// Writes the points and wins back to the shared table.
	public final void saveStandings() {
		// Uses the same two-slot layout that setup reads.
		int base = driverIndex << 1;
		CarTables.CHAMPIONSHIP_STANDINGS[base] = points;
		CarTables.CHAMPIONSHIP_STANDINGS[base + 1] = wins;
	}

	public final void update() {
		// Each frame starts from a unit-length forward axis. A crashed car skips speed, steering
		// and the wheelie animation.
		transform.normalizeForward();
		if (driveState == 5) {
			updateCrashed();
			return;
		}
		if (racing) {
			updateDriving();
		} else {
			updateCoasting();
		}
		// State 10 raises the wheelie angle by 1 per frame up to 30, and past 15 it marks the
		// wheelie done. Any other state lowers the angle by 5 per frame until it reaches 0, then
		// returns to 9, so a full 30 settles in 6 frames.
		if (wheelieState != 9) {
			if (wheelieState == 10) {
				wheelieAngle++;
				if (wheelieAngle >= 30) {
					wheelieAngle = 30;
				}
				if (wheelieAngle > 15) {
					wheelieDone = 1;
				}
			} else {
				wheelieAngle -= 5;
				if (wheelieAngle <= 0) {
					wheelieState = 9;
				}
			}
			animFrame = 4;
		}
	}

	private void updateCrashed() {
		// A crashed car keeps its speed and follows the track. Its forward axis is locked to the
		// track direction, and updatePosition hands it to respawn.
		countLapTime();
		advanceSegment();
		updateTrackFrame();
		transform.values[8] = dirX;
		transform.values[9] = 0;
		transform.values[10] = dirZ;
		clampNearZero();
		transform.orthogonalize();
		transform.updateVectors();
		updatePosition();
		// For the controlType 0 car, the crash view point is the position shifted along the first
		// axis by the car's centre-line offset laneOffsets[1].
		if (controlType == 0) {
			crashViewX = transform.values[3];
			crashViewY = transform.values[7];
			crashViewZ = transform.values[11];
			crashViewX -= transform.values[0] * laneOffsets[1];
			crashViewY -= transform.values[1] * laneOffsets[1];
			crashViewZ -= transform.values[2] * laneOffsets[1];
		}
	}

	private void updateDriving() {
		// Speed is updated before the segment advances. updateTrackFrame must run before lane and
		// steering, because those read the lane offsets, edges and direction it refreshes.
		updateSpeed();
		countLapTime();
		advanceSegment();
		updateTrackFrame();
		updateLane();
		updateSteerAngle();
		// While a race timer runs, such as the finish countdown, steering is capped at 20. The
		// leader shows frame 11 while the timer is above 50.
		if (engine.gameTimer != 0) {
			animFrame = 4;
			if (position == 0 && engine.gameTimer > 50) {
				animFrame = 11;
			}
			if (targetSteer > 20) {
				targetSteer = 20;
			}
		}
		// After steering has rotated the forward axis, the basis is rebuilt before the car moves.
		// The off-track check runs last, so it sees the new position.
		clampNearZero();
		transform.orthogonalize();
		transform.updateVectors();
		updatePosition();
		checkOffTrack();
		applySkidMarks();
	}

	private void updateCoasting() {
		// A car that is no longer racing gets no steering input: it faces along the track and is
		// placed on its lane by followLane.
		countLapTime();
		advanceSegment();
		updateTrackFrame();
		laneChoice = laneNext;
		transform.values[8] = dirX;
		transform.values[9] = 0;
		transform.values[10] = dirZ;
		clampNearZero();
		transform.orthogonalize();
		transform.updateVectors();
		followLane();
	}

	private void clampNearZero() {
		// A NaN anywhere in the forward axis resets the whole matrix. Components below 0.0001 in
		// size are zeroed before orthogonalize reads them.
		if (Float.isNaN(transform.values[8])
				|| Float.isNaN(transform.values[9])
				|| Float.isNaN(transform.values[10])) {
			transform.reset();
			return;
		}
		if (Math.abs(transform.values[8]) < 0.0001f) {
			transform.values[8] = 0;
		}
		if (Math.abs(transform.values[9]) < 0.0001f) {
			transform.values[9] = 0;
		}
		if (Math.abs(transform.values[10]) < 0.0001f) {
			transform.values[10] = 0;
		}
	}

	private void applySkidMarks() {
		if (trailMode == 0) return;
		// Starts at most one free trail point per frame and moves all points
		// against the car's travel; a point is freed again after six frames.
		boolean consumed = false;
		for (int i = 0; i < 4; i++) {
			// An age of -1 marks a free row. A newly started point is moved and aged in the same
			// frame.
			if (trailPoints[i][0] == -1.0f) {
				if (consumed) continue;
				trailPoints[i][0] = engine.randomUpTo(2);
				trailPoints[i][1] = trailX;
				trailPoints[i][2] = trailY;
				trailPoints[i][3] = trailZ;
				consumed = true;
			}
			// Points slide back against the forward axis by a fraction of the speed: 0.95 in
			// off-track mode 1 and 0.8 otherwise. A point started at age 0 is freed after its
			// sixth increment.
			float decay = 0.8f;
			if (trailMode == 1) {
				decay = 0.95f;
			}
			trailPoints[i][1] -= transform.values[8] * (speed * decay);
			trailPoints[i][2] -= transform.values[9] * (speed * decay);
			trailPoints[i][3] -= transform.values[10] * (speed * decay);
			trailPoints[i][0]++;
			if (trailPoints[i][0] == 6.0f) {
				trailPoints[i][0] = -1.0f;
			}
		}
	}

	private void setTrailMode(byte mode) {
		// Changing mode frees every row, so marks from the previous mode are not carried over.
		trailMode = mode;
		for (int i = 0; i < 4; i++) {
			trailPoints[i][0] = -1.0f;
		}
	}

	private void countLapTime() {
		// Time grows by 50 per frame only while the race is running, so 20 frames add 1000.
		if (raceStatus != 0) {
			lapTime += 50;
		}
	}

	private void followLane() {
		// paceMode 10 holds a fixed pace, where position 2 gives speedLevels[3] + 3. Any other
		// mode except 9 accelerates at twice accelTable[5] up to twice maxSpeed.
		if (raceStatus == 0) return;
		float limit;
		if (paceMode == 9) {
			updateSpeed();
		} else if (paceMode == 10) {
			speed = speedLevels[3] + (5 - position);
		} else {
			limit = maxSpeed * 2.0f;
			speed += accelTable[5] * 2.0f;
			if (speed > limit) {
				speed = limit;
			}
		}
		// Cars travel along the negative forward axis.
		transform.values[3] -= transform.values[8] * speed;
		transform.values[7] -= transform.values[9] * speed;
		transform.values[11] -= transform.values[10] * speed;
		// Project Y onto the track surface plane.
		float dist = -(posX * transform.values[4])
				- posY * transform.values[5]
				- posZ * transform.values[6];
		transform.values[7] = (-(transform.values[4] * transform.values[3])
				- transform.values[6] * transform.values[11]
				- dist) / transform.values[5];
		// Shifts the car sideways by its offset from the chosen lane line, so a coasting car sits
		// on that line each frame.
		transform.values[3] -= transform.values[0] * laneOffsets[laneChoice];
		transform.values[7] -= transform.values[1] * laneOffsets[laneChoice];
		transform.values[11] -= transform.values[2] * laneOffsets[laneChoice];
	}

	private void updateSpeed() {
		if (raceStatus == 0) return;
		// Frame 5 is the default. Frame 6 shows when the car is above speedLevels[4] and not
		// braking.
		animFrame = 5;
		if (speed > speedLevels[4]
				&& brakeLevel == 0) {
			animFrame = 6;
		}
		if (controlType == 0) {
			updatePlayerSpeed();
		} else {
			updateAiSpeed();
		}
		// The top speed always applies. The minimum is enforced only once raceStatus is 2, which
		// advanceSegment sets after the first lap begins.
		if (speed > maxSpeed) {
			speed = maxSpeed;
		} else if (speed < minSpeed && raceStatus == 2) {
			speed = minSpeed;
		}
		updateSpeedIndex();
	}

	private void updateSpeedIndex() {
		// Index just above the highest speed level the car exceeds.
		speedIndex = 0;
		// The result is the last exceeded level's index plus one. A speed above levels 0, 1 and 2
		// but not 3 gives 3.
		for (int i = 0; i < CarTables.speedLevels.length; i++) {
			if (speed > CarTables.speedLevels[i]) {
				speedIndex = (byte)(i + 1);
			}
		}
	}

	private void updateAiSpeed() {
		// On curve segments the AI brakes toward cornerSpeed, harder each frame, and never drops
		// below it. driveState 8 scales the brake index by 5/6, so 6 becomes 5.
		if (isCurve == 1 && speed > minSpeed) {
			brakeMode = 3;
			byte gear = brakeLevel;
			if (speed > cornerSpeed) {
				if (driveState == 8) {
					gear = (byte)(gear * 5 / 6);
				}
				speed -= brakeTable[gear];
				if (speed < cornerSpeed) {
					speed = cornerSpeed;
				}
				animFrame = 4;
				brakeLevel++;
				if (brakeLevel > 8) {
					brakeLevel = 8;
				}
				if (wheelieState == 10) {
					wheelieState = 11;
				}
			}
		} else {
			// Drift braking removes an equal share of the excess over cornerSpeed each step, plus
			// driftDecel. With an excess of 50, driftSteps 10 and timer 3, it removes 15 +
			// driftDecel. The drift ends once the timer passes driftSteps.
			if (brakeMode == 4) {
				driftTimer++;
				if (driftTimer > CarTables.driftSteps) {
					driftTimer = CarTables.driftSteps;
					brakeMode = 0;
				}
				float testDecel = speed - cornerSpeed;
				if (testDecel < 0) {
					testDecel = 0;
				}
				speed -= testDecel / CarTables.driftSteps * driftTimer + driftDecel;
				return;
			} else if (blockBrake != 0) {
				speed -= brakeTable[blockBrake];
				return;
			} else if (engine.gameTimer != 0) {
				limitSpeed();
				return;
			}
			brakeMode = 0;
			accelerate();
		}
	}

	// Releases the brake and drift counters and speeds up; may start a pass.
	private void accelerate() {
		if (brakeLevel > 0) {
			brakeLevel--;
		}
		if (driftTimer > 0) {
			driftTimer--;
			if (driftTimer == 0 && trailMode == 2) {
				trailMode = 0;
			}
		}
		float accel = accelTable[speedIndex];
		// Inside an active drift zone, the car may not accelerate past cornerSpeed.
		if (driftZoneState == 2 && speed + accel > cornerSpeed) {
			accel = 0;
		}
		// While steering into a curve, acceleration is scaled by 0.8*|steer|/50. Steer 25 keeps
		// 0.4 of it, and steer 0 gives none.
		if ((driveState == 2 || driveState == 1) && curveDir != 0) {
			int steerAbs;
			if ((steerAbs = steer) < 0) {
				steerAbs = -steerAbs;
			}
			accel *= (0.8f * steerAbs / 50.0f);
		}
		speed += accel;
		// A new wheelie starts only on a straight non-curve segment, while the car is on track and
		// no wheelie has been done there yet. A running wheelie settles once the speed index
		// changes.
		if (wheelieState != 9 || isCurve != 0 || curveDir != 0
				|| wheelieDone != 0 || offTrackDist != 0) {
			if (wheelieState == 10 && wheelieGear != speedIndex) {
				wheelieState = 11;
			}
			return;
		}
		// Beyond the table flag, this needs a random roll below 4 or a controlType 0 car before
		// raceStatus 2. The next level must also be more than half of speedLevels[0] above the
		// current speed.
		if (CarTables.wheelieGears[speedIndex] == 1
				&& (engine.randomUpTo(10) < 4
						|| (controlType == 0 && raceStatus != 2))
				&& CarTables.speedLevels[speedIndex] - speed > CarTables.speedLevels[0] / 2.0f) {
			wheelieState = 10;
			wheelieGear = speedIndex;
			wheelieAngle = 0;
		}
	}

	// Eases the speed toward the middle between the two top speed levels.
	private void limitSpeed() {
		// With levels 4 and 5 at 200 and 300, the target is 250. Below it the car rises by
		// accelTable[5], and above it falls by brakeTable[6], never crossing 250.
		float mid = CarTables.speedLevels[4]
				+ (CarTables.speedLevels[5] - CarTables.speedLevels[4]) / 2.0f;
		if (speed < mid) {
			speed += CarTables.accelTable[5];
			if (speed > mid) {
				speed = mid;
				return;
			}
		} else if (speed > mid) {
			speed -= CarTables.brakeTable[6];
			if (speed < mid) {
				speed = mid;
			}
		}
	}

	private void updatePlayerSpeed() {
		// brakeMode comes from engine.brakeState, copied in updatePosition, or from checkDrift.
		// Mode 3 raises brakeLevel by 1 per frame up to 8, so braking grows stronger.
		if (brakeMode == 3) {
			brakeLevel++;
			if (brakeLevel > 8) {
				brakeLevel = 8;
			}
			float decel = brakeTable[brakeLevel];
			// While steering into a curve, braking is scaled by 0.5*|steer|/50, so steer 0 gives
			// no braking there.
			if ((driveState == 2 || driveState == 1) && curveDir != 0) {
				int steerAbs;
				if ((steerAbs = steer) < 0) {
					steerAbs = -steerAbs;
				}
				decel *= (0.5f * steerAbs / 50.0f);
			}
			speed -= decel;
			if (speed < minSpeed) {
				speed = minSpeed;
			}
			animFrame = 4;
			if (wheelieState == 10) {
				wheelieState = 11;
			}
		} else if (brakeMode == 4) {
			driftTimer++;
			// When the drift timer first saturates, hint 10 changes from 0 to -1.
			if (driftTimer > CarTables.driftSteps) {
				driftTimer = CarTables.driftSteps;
				if (CarTables.HINTS[10] == 0) {
					CarTables.HINTS[10] = -1;
				}
			}
			float testDecel = speed - cornerSpeed;
			if (testDecel < 0) {
				testDecel = 0;
			}
			speed -= testDecel / CarTables.driftSteps * driftTimer + driftDecel;
		} else if (engine.gameTimer != 0) {
			limitSpeed();
		} else {
			accelerate();
		}
	}

	public final void collideWith(Car other) {
		// This is called for one car of a pair and changes this car's speed and position. Crossed
		// pairing states are cleared on the other car too.
		if (raceStatus == 0) return;

		// Crashed cars take no part in collisions.
		if (driveState == 5 || other.driveState == 5) return;

		blockBrake = 0;
		// Distances are truncated to ints before squaring.
		int dx = (int)(carX - other.carX);
		int dy = (int)(carY - other.carY);
		int dz = (int)(carZ - other.carZ);

		int distSq = dx * dx + dy * dy + dz * dz;
		float dSpeed = speed - other.speed;
		if (dSpeed < 0f) dSpeed = -dSpeed;

		int farLimit = (int)(78400f + dSpeed * 150f);  // ~280 units, scaled with speed
		// With dSpeed 10, contact means distSq below 2136 and pairing means below 79900. A hard
		// hit is a speed gap over half the speed range; it cuts the faster car to 80% of the
		// other's speed, and a light hit cuts it to 95%.
		if (distSq < (int)(1936f + dSpeed * 20f)) {  // ~44 units collision
			if (dSpeed > (maxSpeed - minSpeed) / 2.0f) {
				if (controlType == 0 || other.controlType == 0) {
					engine.vibrate(120);
				}
				if (speed > other.speed) {
					speed = other.speed * 80 / 100;
				}
			} else {
				if (controlType == 0 || other.controlType == 0) {
					engine.vibrate(30);
				}
				if (speed > other.speed) {
					speed = other.speed * 95 / 100;
				}
			}
			if (speed < minSpeed) {
				speed = minSpeed;
			}
			// Pushes the car forward along its axis by the overlap root. When distSq exceeds 1936,
			// the square root is NaN and the int cast gives 0, so the car is not pushed.
			int nearDist = (int)Math.sqrt(1936 - distSq);
			transform.values[3] += transform.values[8] * nearDist;
			transform.values[7] += transform.values[9] * nearDist;
			transform.values[11] += transform.values[10] * nearDist;
		} else if (distSq < farLimit) {
			int role = 0;
			// A free car that is faster, or equally fast within 39200, pairs with a free car: this
			// car becomes 8 and keeps overtakeTarget, and the other becomes 7 and keeps
			// overtakeRival. In both roles, the car that moves lanes is the one in state 8.
			if (partnerState == 6) {
				if (speed > other.speed ||
				speed == other.speed && distSq < 39200) {
					if (other.partnerState == 6) {
						role = 1;
						partnerState = 8;
						overtakeTarget = other;

						other.partnerState = 7;
						other.overtakeRival = this;
					}
				}
			} else if (partnerState == 8) {
				if (other.partnerState == 7
					&& other.overtakeRival == this) {
					role = 1;
				}
			} else if (partnerState == 7) {
				if (other.partnerState == 8
				&& other.overtakeTarget == this) {
					if (distSq > 39200) {  // ~198 units
						other.partnerState = 6;
						other.overtakeState = 2;
						partnerState = 6;
					} else {
						role = 2;
					}
				}
			}

			if (role != 0) {
				if (role == 1) {
					moveAwayFrom(this, other);
				} else {
					moveAwayFrom(other, this);
				}
			}
			checkBlocked(other);
		} else {
			// Outside the pairing range, the pair is released. The car in state 8 gets
			// overtakeState 2, which loadSegment uses to steer it back toward lane 1.
			if (other.partnerState == 8
			&& partnerState == 7
			&& overtakeRival == other) {
				other.partnerState = 6;
				other.overtakeState = 2;
				partnerState = 6;
			}
			if (partnerState == 8
			&& other.partnerState == 7
			&& other.overtakeRival == this) {
				partnerState = 6;
				overtakeState = 2;
				other.partnerState = 6;
			}
		}
	}

	// Brakes this car when it is faster than the other and close to it sideways.
	private void checkBlocked(Car other) {
		// Only unpaired cars are blocked. The gap compares each car's offset from its own lane 0
		// line. Only updateAiSpeed reads the resulting blockBrake, and each collideWith call
		// clears it first.
		if (partnerState != 6) return;

		float dx;
		if ((dx = laneOffsets[0] - other.laneOffsets[0]) < 0.0f) {
			dx = -dx;
		}
		if (speed > other.speed
				&& dx < 65.0f) {
			blockBrake = 8;
		}
	}

	// Moves car to a lane the rival is at least 86 units away from, trying
	// its preferred lanes in order and otherwise the farthest one.
	private static void moveAwayFrom(Car car, Car rival) {
		// A lane's score is the rival's distance from that lane line, and 86 counts as clear.
		byte lane = car.laneNext;
		int score;
		if ((score = (int)rival.laneOffsets[lane]) < 0) {
			score = -score;
		}
		int topScore = score;
		byte topLane = lane;

		if (score < 86) {
			lane = car.laneLeft;
			int score2;
			if ((score2 = (int)rival.laneOffsets[lane]) < 0) {
				score2 = -score2;
			}
			if (score2 > topScore) {
				topScore = score2;
				topLane = lane;
			}

			if (score2 < 86) {
				lane = car.laneRight;
				int score3;
				if ((score3 = (int)rival.laneOffsets[lane]) < 0) {
					score3 = -score3;
				}
				if (score3 > topScore) {
					topLane = lane;
				}

				if (score3 < 86) {
					lane = topLane;
				}
			}
		}

		// The chosen lane becomes laneNext and the other preferences shift down. From (next 1,
		// left 0, right 2), choosing 2 gives (2, 1, 0).
		if (lane == car.laneLeft) {
			car.laneLeft = car.laneNext;
		} else if (lane == car.laneRight) {
			car.laneRight = car.laneLeft;
			car.laneLeft = car.laneNext;
		}
		car.laneNext = lane;
	}

	private void updateLane() {
		// Lane logic runs only once raceStatus is 2. laneTarget stays unequal to laneNext after
		// loadSegment sets it to 31, because lane indices are 0 to 2.
		if (raceStatus != 2) return;

		byte prevChoice = laneChoice;
		laneChoice = laneNext;
		if (laneTarget != laneNext) {
			// Rivals are read in sort order, with car indices stored in the odd slots of
			// carSortKeys. Unpaired cars skip every rival, and a car in state 8 considers only its
			// target.
			for (int i = 0; i < engine.activeCars; i++) {
				Car rival;
				if ((rival = engine.cars[engine.carSortKeys[(i << 1) + 1]]) == this || partnerState == 6 ||
					partnerState == 8 && overtakeTarget != rival) continue;

				int myAbs;
				if ((myAbs = (int)laneOffsets[laneChoice]) < 0) {
					myAbs = -myAbs;
				}
				int rivalAbs;
				if ((rivalAbs = (int)rival.laneOffsets[laneChoice]) < 0) {
					rivalAbs = -rivalAbs;
				}

				// When this car is farther from the lane than the rival, it tries laneLeft. If the
				// rival is within 97 of that lane, it keeps its previous lane and stops.
				if (myAbs > rivalAbs) {
					laneChoice = laneLeft;
					int rivalAlt;
					if ((rivalAlt = (int)rival.laneOffsets[laneChoice]) < 0) {
						rivalAlt = -rivalAlt;
					}
					if (rivalAlt < 97) {
						laneChoice = prevChoice;
						break;
					}
				}
			}

			int absLane;
			if ((absLane = (int)laneOffsets[laneChoice]) < 0) {
				absLane = -absLane;
			}
			// Once the car is within 32 of the chosen lane line, laneTarget takes that lane and
			// the search stops.
			if (absLane < 32) {
				laneTarget = laneChoice;
			}
		}
	}

	private void updateSteerAngle() {
		// slipAmount is cleared every frame, even before the early return.
		slipAmount = 0.0f;
		byte prevDriveState = driveState;
		if (raceStatus == 0) return;
		float lateral;
		if ((lateral = laneOffsets[laneChoice]) < 0.0f) {
			lateral = -lateral;
		}
		float ratio;
		// The offset from the chosen lane becomes a ratio capped at 1. For example, 130 off gives
		// 0.5.
		if ((ratio = lateral / 260.0f) > 1.0f) {
			ratio = 1.0f;
		}
		if (curveDir == 0) {
			straighten();
			steerOnStraight(ratio);
		} else {
			steerInCurve(ratio);
		}
		// A change of steering state restarts the steering ramp.
		if (prevDriveState != driveState) {
			steerRamp = 0;
		}
	}

	private void steerInCurve(float amount) {
		int dir = 2;
		// The target steer is -50, or +50 when curveDir is 1. Each drift frame reduces its size by
		// 3, so timer 4 gives 38 in size.
		targetSteer = (byte)-50;

		if (driftTimer != 0) {
			targetSteer = (byte)(targetSteer + (driftTimer * 3));
		}
		if (curveDir == 1) {
			dir = 1;
			targetSteer = (byte)-targetSteer;
		}
		// A reverseFlag of 1 sets the amount to 0. That gives no extra rotation and the full pull
		// toward the track direction.
		if (reverseFlag != 0) {
			amount = 0.0f;
		}
		steerCar(amount, (byte)dir, (byte)1);
		checkDrift();
	}

	private void steerCar(float amount, byte turnDir, byte factor) {
		// At drift frame 4, the car slips a further 0.02 on top of the base turn.
		if (driftTimer == 4
				&& (driveState == 2 || driveState == 1)) {
			slipAmount = 0.02f;
		}
		// The controlType 0 car turns only while input holds a direction. Steering against the
		// curve turns at half strength with no grip pull and a steer target of 0.
		if (controlType == 0 && engine.gameTimer == 0) {
			if (driveState != 2 && driveState != 1) return;
			if (driveState != turnDir) {
				targetSteer = 0;
				factor = 0;
				amount = 0.5f;
				animFrame = 5;
				slipAmount = 0.0f;
			}
		} else {
			driveState = turnDir;
			slipAmount += 0.01f;
		}

		// The turn angle is -(0.015 + 0.02*speed/range + slip) times the amount, plus 0.005 when
		// paired. At speed 100 with a range of 200, the speed term is 0.01.
		float f2 = 0.02f * speed / (maxSpeed - minSpeed);
		if (partnerState != 6) {
			f2 = (float)(f2 + 0.005);
		}
		float angle = -(0.015f + f2 + slipAmount) * amount;
		if (driveState == 2) {
			angle = -angle;
		}
		// Rotates the forward axis in the XZ plane. The length is not renormalized here;
		// orthogonalize follows later in the frame.
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		float nx = (float)(transform.values[8] * cos + transform.values[10] * sin);
		transform.values[10] = (float)(transform.values[10] * cos - transform.values[8] * sin);
		transform.values[8] = nx;

		// Pull toward the track direction, weaker the harder the turn.
		float push = CarTables.gripTable[factor] * (1.0f - amount);
		transform.values[8] += dirX * push;
		transform.values[10] += dirZ * push;
		// A fixed 0.01 rad turn, scaled down linearly when the amount is below 0.1 and reversed
		// for driveState 2.
		float trim = -0.01f;
		if (amount < 0.1f) {
			trim = trim * amount / 0.1f;
		}
		if (driveState == 2) {
			trim = -trim;
		}
		double sin1 = Math.sin(trim);
		double cos1 = Math.cos(trim);
		float nz = (float)(transform.values[8] * cos1 + transform.values[10] * sin1);
		transform.values[10] = (float)(transform.values[10] * cos1 - transform.values[8] * sin1);
		transform.values[8] = nz;
	}

	// Starts a drift when turning hard and fast near the inner edge of a drift zone.
	private void checkDrift() {
		// && binds tighter, so this returns unless the drift zone is active and the car is
		// steering either way.
		if (driftZoneState != 2 || driveState != 1
		&& driveState != 2) {
			return;
		}

		int lateral = (int)-laneOffsets[1];
		int gap;
		// The gap is measured to the inner edge: rightEdge for curveDir 1, leftEdge otherwise.
		if (curveDir == 1) {
			gap = rightEdge - lateral;
		} else {
			gap = lateral + leftEdge;
		}

		int steerAbs;
		if ((steerAbs = steer) < 0) {
			steerAbs = -steerAbs;
		}
		if (speed > cornerSpeed
			&& steerAbs >= 30
				&& gap < 286.0f) {
			// driftDecel is fixed at the first frame of a drift as 9% of the excess. For example,
			// speed 220 at corner speed 200 gives 1.8.
			if (trailMode != 2) {
				setTrailMode((byte)2);
				driftDecel = (speed - cornerSpeed) * 0.09f;
				if (controlType == 0) {
					engine.nextAction = 4;
				}
			}

			// The state is set on every qualifying frame. For controlType 0 it is also written to
			// engine.brakeState, because updatePosition copies that value back.
			brakeMode = 4;
			if (controlType == 0) {
				engine.brakeState = 4;
				engine.vibrate(400);
			}
		}
	}

	private void steerOnStraight(float recovery) {
		// AI cars and cutscenes steer by themselves; otherwise the player's input is used.
		if (controlType != 0 || engine.gameTimer != 0) {
			driveState = 0;
			// When the car is more than 0.1 off its lane, the AI steers back, ramping up to 4
			// steps of 0.003 rad. reverseFlag picks the turn direction.
			if (recovery > 0.1F && raceStatus == 2) {
				steerRamp++;
				if (steerRamp > 4) {
					steerRamp = 4;
				}
				float side = -steerRamp * 0.003F;
				targetSteer = (byte)(steerRamp * 2);
				driveState = 1;
				if (reverseFlag != 0) {
					driveState = 2;
					side = -side;
					targetSteer = (byte)(-targetSteer);
				}

				if (recovery < 0.2F && isCurve != 0) {
					side /= 2.0F;
				}

				if (recovery < 0.1F && isCurve != 0) {
					side /= 4.0F;
				}

				double sin = Math.sin((double)side);
				double cos = Math.cos((double)side);
				float nx = (float)((double)transform.values[8] * cos + (double)transform.values[10] * sin);
				transform.values[10] = (float)((double)transform.values[10] * cos - (double)transform.values[8] * sin);
				transform.values[8] = nx;
				float rest = 1.0F - recovery;
				float push = CarTables.gripTable[2] * rest;
				// On curve segments the pull toward the track is cubic: a ratio of 0.5 gives
				// 2*0.125 = 0.25 of the grip. The steer target then scales with progress.
				if (isCurve != 0) {
					targetSteer = (byte)((int)((float)targetSteer * (3.0F * progress / 100.0F)));
					push = CarTables.gripTable[2] * 2.0F * rest * rest * rest;
				}

				transform.values[8] += dirX * push;
				transform.values[10] += dirZ * push;
			} else {
				float grip = CarTables.gripTable[2];
				transform.values[8] += dirX * grip;
				transform.values[10] += dirZ * grip;
			}
		} else {
			// Player steering on a straight ramps the same way. On curve segments it adds 2 steps
			// and triples the target, so ramp 4 turns by 0.018 rad.
			if (driveState == 2 || driveState == 1) {
				steerRamp++;
				if (steerRamp > 4) {
					steerRamp = 4;
				}

				float angle = -steerRamp;
				targetSteer = (byte)(steerRamp * 2);
				if (isCurve != 0) {
					targetSteer *= 3;
					angle -= 2.0F;
				}

				if (driveState == 2) {
					angle = -angle;
					targetSteer = (byte)(-targetSteer);
				}

				angle *= 0.003F;
				double sin = Math.sin((double)angle);
				double cos = Math.cos((double)angle);
				float nx = (float)((double)transform.values[8] * cos + (double)transform.values[10] * sin);
				transform.values[10] = (float)((double)transform.values[10] * cos - (double)transform.values[8] * sin);
				transform.values[8] = nx;
				if (isCurve != 0) {
					float rest = 1.0F - recovery;
					float push = CarTables.gripTable[2] * 2.0F * rest * rest * rest;
					transform.values[8] += dirX * push;
					transform.values[10] += dirZ * push;
				}
			} else {
				float grip = CarTables.gripTable[2];
				transform.values[8] += dirX * grip;
				transform.values[10] += dirZ * grip;
			}
		}
	}

	private void straighten() {
		if (straightenFrames == 0) return;
		// Turns the heading back toward the track direction for a few frames after a curve.
		float root;
		// The root of 1 minus forward·direction is 0 when the car is aligned and 1 when it is
		// perpendicular; a dot of 0.96 gives 0.2. A NaN root skips the frame without counting
		// down.
		if (!Float.isNaN(root = (float)Math.sqrt(1.0f - (transform.values[8] * dirX + transform.values[10] * dirZ)))) {
			float base = CarTables.gripTable[2] * root * 50.0f;
			float amount = base * speed / (maxSpeed - minSpeed);
			transform.values[8] += dirX * amount;
			transform.values[10] += dirZ * amount;
			straightenFrames--;
		}
	}

	private void updatePosition() {
		if (raceStatus != 0) {
			if (detailLevel == 0) {
				// Wheels turn by 180*speed/range + 10 degrees, wrapping at 360. Speed 100 with a
				// range of 200 gives 100 degrees per frame.
				wheelAngle = (short)(wheelAngle + (180.0f * speed / (maxSpeed - minSpeed) + 10.0F));
				if (wheelAngle >= 360) {
					wheelAngle -= 360;
				}
			}
			if (detailLevel != 2) {
				int steerAbs;
				if ((steerAbs = steer) < 0) {
					steerAbs = -steerAbs;
				}
				if (steerAbs > 10) {
					animFrame = 9;
					if (steer > 0) {
						animFrame = 7;
					}
				}
				if (steerAbs > 25) {
					animFrame = 10;
					if (steer > 0) {
						animFrame = 8;
					}
				}
				// The rate is 12 by default. Steering over 10 raises it: steer 30 gives 20*6/40 +
				// 13 = 16, and steering to the negative side adds 7.
				animRate = 12;
				if (steerAbs > 10) {
					animRate = (byte)((steerAbs - 10) * 6 / 40 + 13);
					if (steer <= 0) {
						animRate += 7;
					}
				}
			}
			if (driveState == 5) {
				respawn();
			} else if (controlType == 0 && engine.gameTimer == 0) {
				driveState = engine.steerState;
				brakeMode = engine.brakeState;
			}
			transform.values[3] -= transform.values[8] * speed;
			transform.values[7] -= transform.values[9] * speed;
			transform.values[11] -= transform.values[10] * speed;
			if (driveState == 0) {
				targetSteer = 0;
			}
			// Steer closes on its target by 1, by 2 when the gap is over 15, and by 3 when it is
			// over 30.
			int step = 1;
			byte delta;
			if ((delta = (byte)(targetSteer - steer)) < 0) {
				delta = (byte)(-delta);
			}
			if (delta > 15) {
				step = 2;
			}
			if (delta > 30) {
				step = 3;
			}
			if (steer < targetSteer) {
				steer += step;
			} else if (steer > targetSteer) {
				steer -= step;
			}
		}
		float dot;
		// Puts the car on the plane through the track point with the surface normal. The plane is
		// shifted 10 along the normal, or 20 for controlType 0.
		float yOffset = (dot = -(posX * transform.values[4])
			- posY * transform.values[5]
			- posZ * transform.values[6])
			- 10.0f;
		if (controlType == 0) {
			yOffset -= 10.0f;
		}
		transform.values[7] = (-(transform.values[4] * transform.values[3])
				- transform.values[6] * transform.values[11]
				- yOffset) / transform.values[5];
	}

	// Moves to the next segment once the car has crossed the current
	// segment's end plane, and counts laps.
	private void advanceSegment() {
		if (raceStatus == 0) return;
		// At most one segment is crossed per frame.
		if (normalX * transform.values[3] + normalZ * transform.values[11] + planeOffset >= 0.0f) {
			segment++;
			linkIndex += 2;
			// The race becomes fully live once the car reaches segment 1 on its first counted lap.
			if (raceStatus == 1
					&& lapCount == 1 && segment == 1) {
				raceStatus = 2;
				if (controlType == 0
						&& CarTables.HINTS[4] == 0) {
					CarTables.HINTS[4] = -1;
				}
			}
			if (segment == engine.trackLength - 1) {
				segment = 0;
				linkIndex = 0;
				// Laps count only before finishing, while running and not crashed. The first
				// crossing, lap 1, records no time. With 3 race laps, the finish comes when
				// lapCount reaches 4.
				if (lapState == 0 && raceStatus != 0 && driveState != 5) {
					lapCount++;
					if (lapCount != 1) {
						totalTime += lapTime;
						if (lapTime < bestLapTime) {
							bestLapTime = lapTime;
						}
						if (controlType == 0) {
							lastLapTime = lapTime;
							engine.boostTimer = 30;
							engine.overtakeState = 0;
						}
						if (lapCount == engine.raceLaps + 1) {
							lapState = 1;
							if (controlType == 0) {
								engine.gameTimer = 100;
								engine.nextAction = 2;
							}
						}
						lapTime = 0;
					}
				}
			}
			loadSegment();
			setSegment((short)(segment + 1));
			interpolateTrack(segment, linkIndex);
		}
	}

	// Reads the current segment's lane order, curve and hint data.
	private void loadSegment() {
		// Each segment has 13 shorts. Word 4 packs bit fields: lane order (bits 9-11), curve (8),
		// curve direction (12-13), hint (14-15), drift zone (7), flash (0-3) and threshold (4-6).
		short base = (short)(segment * 13);
		laneNext = laneOrders[engine.trackSegments[base + 4] >> 9 & 7][0];
		laneLeft = laneOrders[engine.trackSegments[base + 4] >> 9 & 7][1];
		laneRight = laneOrders[engine.trackSegments[base + 4] >> 9 & 7][2];
		laneTarget = 31;
		isCurve = (byte)(engine.trackSegments[base + 4] >> 8 & 1);
		// The low byte plus 100 is scaled by maxSpeed/330. A byte of 100 with maxSpeed 300 gives
		// 200*300/330 = 181.
		cornerSpeed = (short)((engine.trackSegments[base + 3] & 0xff) + 100);
		cornerSpeed = (short)(int)(cornerSpeed * maxSpeed / 330.0F);
		if (isCurve == 1 && controlType == 0) {
			curveMidSegment = 0;
			int next = base;
			// Counts the following segments that still curve. The midpoint adds half, rounded up,
			// so 3 following segments give segment + 2.
			while (true) {
				next += 13;
				if ((engine.trackSegments[next + 4] >> 12 & 3) == 0) {
					break;
				}
				curveMidSegment++;
			}
			curveMidSegment = (byte)(segment + (curveMidSegment + 1 >> 1));
		}
		prevCurveDir = curveDir;
		curveDir = (byte)(engine.trackSegments[base + 4] >> 12 & 3);
		if (prevCurveDir != 0 && curveDir == 0) {
			straightenFrames = 8;
		}
		// A drift zone flagged earlier becomes active (2) when a curve starts and returns to 0
		// when the curve ends.
		if (prevCurveDir != curveDir && driftZoneState != 0) {
			if (prevCurveDir == 0) {
				driftZoneState = 2;
			} else if (curveDir == 0) {
				driftZoneState = 0;
			}
		}
		if (prevCurveDir != curveDir && curveDir == 0) {
			wheelieDone = 0;
		}
		// After a pass, a car sitting two lanes away from its next lane switches to lane 1, using
		// the same rotation as moveAwayFrom.
		if (overtakeState == 2) {
			int laneGap;
			if ((laneGap = laneNext - laneChoice) < 0) {
				laneGap = -laneGap;
			}
			if (laneGap > 1) {
				if (laneLeft == 1) {
					laneLeft = laneNext;
				} else if (laneRight == 1) {
					laneRight = laneLeft;
					laneLeft = laneNext;
				}
				laneNext = 1;
			}
			overtakeState = 1;
		} else if (curveDir == 0 && overtakeState == 1) {
			overtakeState = 0;
		}
		if (isPlayer != 0) {
			engine.segmentItemsIndex = engine.trackSegments[base + 8];
		}
		byte hint;
		if ((hint = (byte)(engine.trackSegments[base + 4] >> 14 & 3)) != 0) {
			driftZoneFlag = (byte)(engine.trackSegments[base + 4] >> 7 & 1);
			if (driftZoneState == 0) {
				driftZoneState = driftZoneFlag;
			}
		}
		if (controlType == 0 && hint != 0) {
			engine.buttonState = hint;
			engine.flashIndex = (byte)(engine.trackSegments[base + 4] & 0xf);
			// The three threshold bits are scaled by 12.5 and truncated, so 4 gives 50.
			engine.threshold = (byte)((engine.trackSegments[base + 4] >> 4 & 7) * 125 / 10);
			engine.flashAlt = driftZoneFlag;
		}
	}

	private void setSegment(short index) {
		// The plane passes through the start of segment index, which is the end of the current
		// segment.
		short base = (short)(index * 13);
		short x0 = engine.trackSegments[base];
		short z0 = engine.trackSegments[base + 2];

		// the last segment takes its heading from segment 0
		if (index == engine.trackLength - 1) {
			base = 0;
		}

		// The heading byte maps 0..255 to 0..2π, negated. The direction is the reverse of the
		// plane normal.
		double angle = -((engine.trackSegments[base + 3] >> 8 & 0xff) * 2 * Math.PI) / 255.0;
		normalX = (float)Math.cos(angle);
		normalZ = (float)Math.sin(angle);
		planeOffset = -(z0 * normalZ) - x0 * normalX;

		dirX = -normalX;
		dirZ = -normalZ;
	}

	private void updateTrackFrame() {
		computeProgress();
		// Progress 0..100 maps to one of 20 steps, 0..19.
		byte frac = (byte)((int)(progress * 19.0f / 100.0f));
		segmentFraction = frac;
		interpolateOrientation(frac, this.segment);
		interpolatePosition(frac, this.segment, this.linkIndex);
		posX = targetX;
		posY = targetY;
		posZ = targetZ;
		// sample the next step to estimate the tangent direction
		byte nextFrac = (byte)(frac + 1);
		short segment = this.segment;
		short base = this.linkIndex;
		if (nextFrac == 20) {
			nextFrac = 0;
			segment++;
			base += 2;
		}
		interpolatePosition(nextFrac, segment, base);
		float dx = posZ - targetZ;
		float dz = targetX - posX;
		float len;
		// A degenerate tangent leaves the direction, lanes and saved respawn point unchanged.
		if (!Float.isNaN(len = (float)Math.sqrt(dx * dx + dz * dz)) && len >= 0.0001f) {
			float nx = dx / len;
			float nz = dz / len;
			float off = -(posZ * nz) - posX * nx;
			dirX = -nz;
			dirZ = nx;
			if (driveState != 5) {
				// The respawn point is only saved while the car is not crashed, so it holds the
				// last frame before the crash.
				savedFrame = this.linkIndex;
				savedSegment = this.segment;
				savedX = targetX;
				savedY = targetY;
				savedZ = targetZ;
				savedDirX = dirX;
				savedDirZ = dirZ;
			}

			// laneOffsets[1] is the car's signed distance from the centre line. Lanes 0 and 2 are
			// 95 away from it on straights, 115 for controlType 1 in curves and 130 otherwise.
			laneOffsets[1] = nx * transform.values[3] + nz * transform.values[11] + off;
			int laneOffset = 0;
			if (curveDir == 0) {
				laneOffset = 35;
			} else if (controlType == 1) {
				laneOffset = 15;
			}

			laneOffsets[0] = laneOffsets[1] + (130 - laneOffset);
			laneOffsets[2] = laneOffsets[1] - (130 - laneOffset);
			int side = (int)-laneOffsets[laneChoice];
			if (curveDir == 2) {
				side = -side;
			}

			// reverseFlag records which side of the chosen lane the car is on, mirrored for
			// curveDir 2.
			reverseFlag = 1;
			if (side > 0) {
				reverseFlag = 0;
			}
		}
	}

	private void checkOffTrack() {
		int lat = (int)-laneOffsets[1];
		int leftGap = leftEdge + lat;
		int rightGap = rightEdge - lat;
		offTrackDist = 0;

		if (leftGap < 0) {
			offTrackDist = -leftGap;
		} else if (rightGap < 0) {
			offTrackDist = -rightGap;
		}

		if (offTrackDist != 0) {
			// Up to 30 past an edge the car only vibrates. Beyond that the brake index grows with
			// depth: nine table entries and 46 past give index 8*16/32 = 4.
			if (offTrackDist < 30) {
				if (controlType == 0) {
					engine.vibrate(20);
				}
			} else {
				if (controlType == 0) {
					engine.vibrate(50);
				}

				int idx;
				if ((idx = (brakeTable.length - 1) * (offTrackDist - 30) / 32) > brakeTable.length - 1) {
					idx = brakeTable.length - 1;
				}
				speed -= brakeTable[idx];

				int leftExt = leftLimit
				+ lat;
				int rightExt = rightLimit
				- lat;
				int extent = 0;
				crashSide = 0;
				// Passing leftLimit or rightLimit crashes the car. The spawn point is pushed along
				// the first axis by the signed depth, negative on the left.
				if (leftExt < 0) {
					extent = -leftExt;
					crashSide = 2;
				} else if (rightExt < 0) {
					extent = -rightExt;
				}

				if (extent != 0) {
					if (controlType == 0) {
						engine.vibrate(350);
					}

					driveState = 5;
					spinTimer = 0;
					if (controlType == 0) {
						engine.nextAction = 5;
					}

					jumpX = dirX;
					jumpY = 0.0f;
					jumpZ = dirZ;
					if (crashSide == 2) {
						offTrackDist = -offTrackDist;
					}

					spawnX = transform.values[3] + transform.values[0] * (float)offTrackDist;
					spawnY = transform.values[7] + transform.values[1] * (float)offTrackDist;
					spawnZ = transform.values[11] + transform.values[2] * (float)offTrackDist;
					respawnX = spawnX;
					respawnY = spawnY;
					respawnZ = spawnZ;
				}
			}

			if (speed < minSpeed) {
				speed = minSpeed;
			}

			// Off-track trails stay on while the car is outside the edges and end once it returns.
			if (trailMode != 1) {
				setTrailMode((byte)1);
			}
		} else if (trailMode == 1) {
			trailMode = 0;
		}
	}

	private void respawn() {
		if (driveState == 5) {
			// A crashed car waits 20 frames, then resumes from the last saved point at minimum
			// speed with its steering, drift and wheelie state cleared.
			if (spinTimer < 20) {
				spinTimer++;
				return;
			}

			if (isPlayer != 0) {
				engine.chaseCamera.resetDistances(220);
			}

			driveState = 0;
			transform.values[8] = savedDirX;
			transform.values[9] = 0.0F;
			transform.values[10] = savedDirZ;
			transform.values[3] = savedX;
			transform.values[7] = savedY;
			transform.values[11] = savedZ;
			speed = minSpeed;
			steer = 0;
			targetSteer = 0;
			wheelAngle = 0;
			brakeLevel = 0;
			driftTimer = 0;
			straightenFrames = 0;
			wheelieState = 9;
			wheelieDone = 0;
			spinTimer = 0;
			updateSpeedIndex();
			driftZoneFlag = 0;
			driftZoneState = 0;
			linkIndex = savedFrame;
			segment = savedSegment;
			trailMode = 0;
			paceMode = 9;
			loadSegment();
			setSegment((short)(segment + 1));
			interpolateTrack(segment, linkIndex);
			if (controlType == 0) {
				engine.setTransition((byte)0, (byte)0);
			}
		}
	}

	private void computeProgress() {
		float dxA = transform.values[3] - engine.trackSegments[segment * 13];
		float dyA = transform.values[7] - engine.trackSegments[segment * 13 + 1];
		float dzA = transform.values[11] - engine.trackSegments[segment * 13 + 2];
		float dxB = transform.values[3] - engine.trackSegments[(segment + 1) * 13];
		float dyB = transform.values[7] - engine.trackSegments[(segment + 1) * 13 + 1];
		float dzB = transform.values[11] - engine.trackSegments[(segment + 1) * 13 + 2];
		double lenA = Math.sqrt(dxA * dxA + dyA * dyA + dzA * dzA);
		double total;
		// Progress is the distance from the segment start over the sum of the distances to both
		// ends. Being 30 from the start and 90 from the end gives 25.
		if ((total = lenA + Math.sqrt(dxB * dxB + dyB * dyB + dzB * dzB)) != 0.0) {
			progress = (float)(lenA * 100.0 / total);
		}
	}

	private void interpolateTrack(short segA, short linkA) {
		short baseA = (short)(segA * 13);
		short linkBase = (short)(linkA * 3);
		short baseB = (short)((segA + 1) * 13);
		short linkB = (short)((linkA + 1) * 3);
		// Long arithmetic keeps the squared differences from overflowing int.
		long ax = engine.trackLinks[linkBase] - engine.trackSegments[baseA];
		long ay = engine.trackLinks[linkBase + 1] - engine.trackSegments[baseA + 1];
		long az = engine.trackLinks[linkBase + 2] - engine.trackSegments[baseA + 2];
		float dA = ax * ax + ay * ay + az * az;
		long bx = engine.trackLinks[linkB] - engine.trackSegments[baseB];
		long by = engine.trackLinks[linkB + 1] - engine.trackSegments[baseB + 1];
		long bz = engine.trackLinks[linkB + 2] - engine.trackSegments[baseB + 2];
		float dB = bx * bx + by * by + bz * bz;
		long cx = engine.trackLinks[linkBase] - engine.trackLinks[linkB];
		long cy = engine.trackLinks[linkBase + 1] - engine.trackLinks[linkB + 1];
		long cz = engine.trackLinks[linkBase + 2] - engine.trackLinks[linkB + 2];
		double total;
		// Weights come from the squared legs of the three-leg control polygon. Equal legs give
		// each weight sqrt(1/3), about 0.577. The normal and the edge values are blended into
		// inner control values for interpolateOrientation.
		if ((total = cx * cx + cy * cy + cz * cz + dA + dB) != 0.0) {
			float wA = (float)Math.sqrt((double)dA / total);
			float wB = (float)Math.sqrt((double)dB / total);
			normalAX = (engine.trackSegments[baseB + 5] - engine.trackSegments[baseA + 5]) * wA + engine.trackSegments[baseA + 5];
			normalBX = (engine.trackSegments[baseA + 5] - engine.trackSegments[baseB + 5]) * wB + engine.trackSegments[baseB + 5];
			normalAY = (engine.trackSegments[baseB + 6] - engine.trackSegments[baseA + 6]) * wA + engine.trackSegments[baseA + 6];
			normalBY = (engine.trackSegments[baseA + 6] - engine.trackSegments[baseB + 6]) * wB + engine.trackSegments[baseB + 6];
			normalAZ = (engine.trackSegments[baseB + 7] - engine.trackSegments[baseA + 7]) * wA + engine.trackSegments[baseA + 7];
			normalBZ = (engine.trackSegments[baseA + 7] - engine.trackSegments[baseB + 7]) * wB + engine.trackSegments[baseB + 7];
			interpA9 = (int)((float)(engine.trackSegments[baseB + 9] - engine.trackSegments[baseA + 9]) * wA)
					+ engine.trackSegments[baseA + 9];
			interpB9 = (int)((float)(engine.trackSegments[baseA + 9] - engine.trackSegments[baseB + 9]) * wB)
					+ engine.trackSegments[baseB + 9];
			interpA10 = (int)((float)(engine.trackSegments[baseB + 10] - engine.trackSegments[baseA + 10]) * wA)
					+ engine.trackSegments[baseA + 10];
			interpB10 = (int)((float)(engine.trackSegments[baseA + 10] - engine.trackSegments[baseB + 10]) * wB)
					+ engine.trackSegments[baseB + 10];
			interpA11 = (int)((float)(engine.trackSegments[baseB + 11] - engine.trackSegments[baseA + 11]) * wA)
					+ engine.trackSegments[baseA + 11];
			interpB11 = (int)((float)(engine.trackSegments[baseA + 11] - engine.trackSegments[baseB + 11]) * wB)
					+ engine.trackSegments[baseB + 11];
			interpA12 = (int)((float)(engine.trackSegments[baseB + 12] - engine.trackSegments[baseA + 12]) * wA)
					+ engine.trackSegments[baseA + 12];
			interpB12 = (int)((float)(engine.trackSegments[baseA + 12] - engine.trackSegments[baseB + 12]) * wB)
					+ engine.trackSegments[baseB + 12];
		}
	}

	private void interpolatePosition(byte basis, short seg, short link) {
		short baseIdx = (short)(basis * 4);
		short segBase = (short)(seg * 13);
		short linkBase = (short)(link * 3);
		// Blends the segment start, the two link points and the next segment start with the four
		// bezierTable weights of this step.
		targetX = engine.trackSegments[segBase] * engine.bezierTable[baseIdx]
		+ (float)engine.trackLinks[linkBase] * engine.bezierTable[baseIdx + 1]
				+ (float)engine.trackLinks[linkBase + 3] * engine.bezierTable[baseIdx + 2]
				+ engine.trackSegments[segBase + 13] * engine.bezierTable[baseIdx + 3];
		targetY = engine.trackSegments[segBase + 1] * engine.bezierTable[baseIdx]
		+ (float)engine.trackLinks[linkBase + 1] * engine.bezierTable[baseIdx + 1]
				+ (float)engine.trackLinks[linkBase + 3 + 1] * engine.bezierTable[baseIdx + 2]
				+ engine.trackSegments[segBase + 13 + 1] * engine.bezierTable[baseIdx + 3];
		targetZ = engine.trackSegments[segBase + 2] * engine.bezierTable[baseIdx]
		+ (float)engine.trackLinks[linkBase + 2] * engine.bezierTable[baseIdx + 1]
				+ (float)engine.trackLinks[linkBase + 3 + 2] * engine.bezierTable[baseIdx + 2]
				+ engine.trackSegments[segBase + 13 + 2] * engine.bezierTable[baseIdx + 3];
	}

	private void interpolateOrientation(byte basis, short seg) {
		short baseIdx = (short)(basis * 4);
		short segBase = (short)(seg * 13);
		short nextBase = (short)((seg + 1) * 13);
		// The normal words are fixed point, divided by 16384, and normalized when their length is
		// at least 0.0001.
		transform.values[4] = ((float)engine.trackSegments[segBase + 5] * engine.bezierTable[baseIdx]
				+ normalAX * engine.bezierTable[baseIdx + 1]
				+ normalBX * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 5] * engine.bezierTable[baseIdx + 3]) / 16384.0f;
		transform.values[5] = ((float)engine.trackSegments[segBase + 6] * engine.bezierTable[baseIdx]
				+ normalAY * engine.bezierTable[baseIdx + 1]
				+ normalBY * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 6] * engine.bezierTable[baseIdx + 3]) / 16384.0f;
		transform.values[6] = ((float)engine.trackSegments[segBase + 7] * engine.bezierTable[baseIdx]
				+ normalAZ * engine.bezierTable[baseIdx + 1]
				+ normalBZ * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 7] * engine.bezierTable[baseIdx + 3]) / 16384.0f;
		double len;
		if ((len = Math.sqrt(transform.values[4] * transform.values[4]
				+ transform.values[5] * transform.values[5]
				+ transform.values[6] * transform.values[6])) >= 0.0001f) {
			transform.values[4] = (float)(transform.values[4] / len);
			transform.values[5] = (float)(transform.values[5] / len);
			transform.values[6] = (float)(transform.values[6] / len);
		}
		// Edges and limits use the same four weights and are truncated to ints.
		leftEdge = (int)((float)engine.trackSegments[segBase + 9] * engine.bezierTable[baseIdx]
				+ (float)interpA9 * engine.bezierTable[baseIdx + 1]
				+ (float)interpB9 * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 9] * engine.bezierTable[baseIdx + 3]);
		rightEdge = (int)((float)engine.trackSegments[segBase + 10] * engine.bezierTable[baseIdx]
				+ (float)interpA10 * engine.bezierTable[baseIdx + 1]
				+ (float)interpB10 * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 10] * engine.bezierTable[baseIdx + 3]);
		leftLimit = (int)((float)engine.trackSegments[segBase + 11] * engine.bezierTable[baseIdx]
				+ (float)interpA11 * engine.bezierTable[baseIdx + 1]
				+ (float)interpB11 * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 11] * engine.bezierTable[baseIdx + 3]);
		rightLimit = (int)((float)engine.trackSegments[segBase + 12] * engine.bezierTable[baseIdx]
				+ (float)interpA12 * engine.bezierTable[baseIdx + 1]
				+ (float)interpB12 * engine.bezierTable[baseIdx + 2]
				+ (float)engine.trackSegments[nextBase + 12] * engine.bezierTable[baseIdx + 3]);
	}

	/**
	 * Values 3, 7 and 11 are the position; 8-10 are the forward axis, along whose negative the car
	 * moves; 4-6 are the surface normal; 0-2 are the sideways axis.
	 */
	public Matrix transform;
	public byte position;
	public byte driverIndex;
	public int totalTime;
	public byte lapState;
	public byte lapCount;
	public int lapTime;
	public int lastLapTime;
	public int bestLapTime;
	/**
	 * 0 is stopped, 1 is started and 2 is fully live after the first counted segment.
	 */
	public byte raceStatus;
	public short wheelAngle;
	public float posX;
	public float posY;
	public float posZ;
	public float targetX;
	public float targetY;
	public float targetZ;
	public float normalX;
	public float normalZ;
	public float planeOffset;
	public float normalAX;
	public float normalAY;
	public float normalAZ;
	public float normalBX;
	public float normalBY;
	public float normalBZ;
	public int interpA9;
	public int interpB9;
	public int interpA10;
	public int interpB10;
	public int interpA11;
	public int interpB11;
	public int interpA12;
	public int interpB12;
	public int leftEdge;
	public int rightEdge;
	public int leftLimit;
	public int rightLimit;
	/**
	 * 1 and 2 are the steering directions, 5 is crashed and 0 is neither.
	 */
	public byte driveState;
	/**
	 * 3 is braking, 4 is drifting and 0 is neither.
	 */
	public byte brakeMode;
	public byte controlType;
	public byte detailLevel;
	public float speed;
	public float maxSpeed;
	public float baseMaxSpeed;
	public float minSpeed;
	public byte speedIndex;
	/**
	 * Approaches targetSteer, which stays within -50..50.
	 */
	public byte steer;
	public byte targetSteer;
	public byte brakeLevel;
	public byte driftTimer;
	public float driftDecel;
	public float slipAmount;
	public byte animFrame;
	public byte animRate;
	/**
	 * Lane indices into laneOffsets, 0 to 2.
	 */
	public byte laneChoice;
	public byte laneTarget;
	public byte laneLeft;
	public byte laneRight;
	public byte laneNext;
	public byte overtakeState;
	public float dirX;
	public float dirZ;
	public byte curveDir;
	public byte prevCurveDir;
	public byte straightenFrames;
	public int offTrackDist;
	public byte isCurve;
	private short cornerSpeed;
	public float carX;
	public float carY;
	public float carZ;
	/**
	 * 6 is unpaired, 8 is passing overtakeTarget and 7 is being passed by overtakeRival.
	 */
	public byte partnerState;
	public Car overtakeRival;
	public Car overtakeTarget;
	public byte blockBrake;
	public byte spinTimer;
	public float crashViewX;
	public float crashViewY;
	public float crashViewZ;
	public float spawnX;
	public float spawnY;
	public float spawnZ;
	public float respawnX;
	public float respawnY;
	public float respawnZ;
	public float jumpX;
	public float jumpY;
	public float jumpZ;
	public byte crashSide;
	public byte steerRamp;
	public byte paceMode;
	public boolean racing;
	public int points;
	public byte wins;
	public float progress;
	/**
	 * Signed distances from the lane 0, centre and lane 2 lines, refreshed by updateTrackFrame.
	 */
	public float[] laneOffsets = new float[3];
	public byte reverseFlag;
	public byte segmentFraction;
	public short segment;
	public short savedSegment;
	/**
	 * The segment's first link point index, twice the segment number.
	 */
	public short linkIndex;
	public short savedFrame;
	public float savedX;
	public float savedY;
	public float savedZ;
	public float savedDirX;
	public float savedDirZ;
	public byte isPlayer;
	public byte colorSecondary;
	public byte colorPrimary;
	public byte colorAccent;
	private byte driftZoneFlag;
	private byte driftZoneState;
	public byte wheelieAngle;
	/**
	 * 9 is none, 10 is rising and 11 is settling.
	 */
	public byte wheelieState;
	private byte wheelieGear;
	public byte wheelieDone;
	/**
	 * Four rows, each holding an age (-1 when free) and a point.
	 */
	public float[][] trailPoints;
	public byte trailMode;
	public float trailX;
	public float trailY;
	public float trailZ;
	public byte reactionDelay;
	public String driverName;
	public byte curveMidSegment;
}

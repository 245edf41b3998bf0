/*
 * Loads images and mesh data into M3G objects and draws each race frame: a sky that scrolls with
 * the camera, track items, car shadows, then each car and its trail. The two loaders fill the
 * shared meshes and textures arrays, either at a given start slot or at a running counter, and the
 * draw code then reaches those slots by fixed indices, so load order decides which mesh or texture
 * each index holds. Drawing reads global state from RacingCanvas (camera, cars, draw order, track
 * points). It changes each car's transform only between save and restore, and it writes back the
 * carX/Y/Z and trailX/Y/Z points and, for crashing cars, the spawn and respawn positions. A single
 * Appearance and a single Transform are reused for every draw, so each draw sets the texture and
 * compositing mode it needs before it renders.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SceneRenderer implements CarTables {
	/**
	 * Filled by Graphics3D.getInstance, which returns the one shared M3G rendering context.
	 */
	public Graphics3D graphics3D;
	/**
	 * Set to flat shading without perspective correction in loadMeshes and attached to the shared
	 * appearance.
	 */
	private PolygonMode polygonMode;
	/**
	 * Gets its image in setupBackground, and drawSky moves its crop window every frame.
	 */
	private Background background;
	/**
	 * 22 slots, written by loadImages at texBase + i; draw code reads fixed slots such as 7 and 13
	 * onward, plus the per-car colour indices.
	 */
	private Texture2D[] textures;
	/**
	 * Next free mesh slot; loadMeshes uses it and moves it forward only when the caller passes -1
	 * as meshStart.
	 */
	private byte meshBase;
	/**
	 * Next free texture slot; loadImages uses it and moves it forward only when the caller passes
	 * -1 as textureStart.
	 */
	private byte textureBase;
	/**
	 * One Appearance is given to every mesh built by loadMeshes and to every draw call. Changing
	 * its texture or blending affects all meshes that hold it, which is why each draw sets both
	 * right before rendering.
	 */
	private Appearance appearance;
	/**
	 * Alpha blending, used for shadows, trails and markers.
	 */
	private CompositingMode alphaBlend;
	/**
	 * Replace blending, used for solid car parts and track items.
	 */
	private CompositingMode replaceBlend;
	/**
	 * 130 slots. The draw code uses these indices: 0, 1 and 2 for the main car parts, animFrame
	 * and 26 + animFrame, 27, 28, 38 plus a trail offset, 41, animRate for shadows, and
	 * trackMeshBase + item type.
	 */
	public Mesh[] meshes;
	/**
	 * Three background images, picked by RacingCanvas.circuitIndex in setupBackground.
	 */
	public Image2D[] images;
	/**
	 * Scratch transform that is loaded from a matrix before each render call.
	 */
	private Transform transform;
	/**
	 * Width, in pixels, over which drawSky wraps the horizontal crop offset.
	 */
	private short angleSteps;
	
	public SceneRenderer() {
		this.images = new Image2D[3];
		this.transform = new Transform();
		this.angleSteps = 128;

		// The rendering context is fetched once here; render binds it to the canvas Graphics each
		// frame.
		this.graphics3D = Graphics3D.getInstance();
		this.background = new Background();
		this.polygonMode = new PolygonMode();
		this.appearance = new Appearance();
		// Both blending modes are built once here and then swapped into the shared appearance for
		// each draw, so nothing is allocated per frame.
		this.alphaBlend = new CompositingMode();
		this.alphaBlend.setBlending(CompositingMode.ALPHA);
		this.replaceBlend = new CompositingMode();
		this.replaceBlend.setBlending(CompositingMode.REPLACE);
		this.meshes = new Mesh[130];
		this.meshBase = 0;
		this.textures = new Texture2D[22];
		this.textureBase = 0;
	}
	
	// Reads CR LF separated image names; three of them become background images, the rest textures.
	public final void loadImages(final String path, final short count, final short textureStart) {
		// Holds one byte at a time, because names are read byte by byte until a carriage return.
		final byte[] array = new byte[1];
		short texBase;
		// Passing -1 appends at textureBase. For example, with textureBase 0 and count 10, this
		// call uses slots 0..9 and the next call starts at 10. Any other value is used as the
		// start slot, and the counter is left alone.
		if (textureStart != -1) {
			texBase = textureStart;
		}
		else {
			texBase = this.textureBase;
			this.textureBase += count;
		}
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
		try {
			for (int i = 0; i < count; ++i) {
				String name = "";
				// Each byte becomes a one-character String, and the loop stops only on '\r', so
				// every name, including the last one, must end with CR.
				while (true) {
					resourceAsStream.read(array);
					if (array[0] == '\r') {
						break;
					}
					name = name + new String(array);
				}
				// Drops the LF that follows the CR, so the next name starts clean.
				resourceAsStream.skip(1L);
				// Background slots are matched against the name's position i within this call. The
				// texture slot texBase + i is then left untouched, so textures and backgrounds
				// share one numbering.
				if (i == backgroundImageSlots[0]) {
					// Background images are stored as RGB with no alpha. Names are resolved from
					// the resource root by the leading "/".
					this.images[0] = new Image2D(Image2D.RGB, Image.createImage("/" + name));
				}
				else if (i == backgroundImageSlots[1]) {
					this.images[1] = new Image2D(Image2D.RGB, Image.createImage("/" + name));
				}
				else if (i == backgroundImageSlots[2]) {
					this.images[2] = new Image2D(Image2D.RGB, Image.createImage("/" + name));
				}
				else {
					// Texture images keep their alpha (RGBA), which the alpha-blended shadow,
					// trail and marker draws depend on.
					final Image2D image2D = new Image2D(Image2D.RGBA, Image.createImage("/" + name));
					this.textures[texBase + i] = new Texture2D(image2D);
				}
			}
			// If any read or image load throws, the empty catch below ends the loop silently, and
			// later slots keep whatever they held before.
			resourceAsStream.close();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Reads mesh records as big-endian data, one after another. Each record is one ignored byte, a
	 * vertex count, three position shorts per vertex, two texture-coordinate shorts per vertex, a
	 * triangle count, and three index shorts per triangle. The first skipCount records are passed
	 * over and the next count records become meshes, placed from slot meshStart, or from meshBase
	 * when meshStart is -1. The method returns the first slot used, and returns it even if reading
	 * failed partway.
	 */
	public final short loadMeshes(final String path, final short count, final short skipCount, final short meshStart) {
		short start;
		if (meshStart != -1) {
			start = meshStart;
		}
		else {
			start = this.meshBase;
			this.meshBase += count;
		}
		try {
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			// These settings go into the shared polygonMode, so every mesh already loaded picks
			// them up as well.
			this.polygonMode.setPerspectiveCorrectionEnable(false);
			this.polygonMode.setShading(PolygonMode.SHADE_FLAT);
			// Skipping works from the counts alone. For a record with 4 vertices and 2 triangles,
			// it reads 1 + 2 bytes, skips 24 + 16, reads 2, and skips 12, which is 57 bytes in
			// all.
			for (int i = 0; i < skipCount; ++i) {
				dataInputStream.readByte();
				final short vertexCount = dataInputStream.readShort();
				dataInputStream.skip(vertexCount * 3 * 2);
				dataInputStream.skip(vertexCount * 2 * 2);
				final short triangleCount = dataInputStream.readShort();
				dataInputStream.skip(triangleCount * 3 * 2);
			}
			for (int j = 0; j < count; ++j) {
				dataInputStream.readByte();
				final short vertexCount = dataInputStream.readShort();
				final short[] positions = new short[vertexCount * 3];
				for (int k = 0; k < vertexCount * 3; ++k) {
					positions[k] = dataInputStream.readShort();
				}
				final VertexBuffer vertexBuffer = new VertexBuffer();
				// Three components of 2 bytes each per vertex. With scale 1.0 and no bias,
				// positions stay in raw short units.
				final VertexArray vertexArray = new VertexArray(vertexCount, 3, 2);
				vertexArray.set(0, vertexCount, positions);
				vertexBuffer.setPositions(vertexArray, 1.0f, null);
				this.appearance.setPolygonMode(this.polygonMode);
				final short[] texCoords = new short[vertexCount * 2];
				for (int k = 0; k < vertexCount * 2; ++k) {
					texCoords[k] = dataInputStream.readShort();
				}
				final VertexArray texCoordArray = new VertexArray(vertexCount, 2, 2);
				texCoordArray.set(0, vertexCount, texCoords);
				// The scale 6.1035156E-5 is 1/16384, so a stored coordinate of 16384 maps to 1.0
				// and 8192 maps to 0.5.
				vertexBuffer.setTexCoords(0, texCoordArray, 6.1035156E-5f, null);
				final short triangleCount = dataInputStream.readShort();
				final int[] indices = new int[triangleCount * 3];
				for (int k = 0; k < triangleCount * 3; ++k) {
					// Indices are read as signed shorts, so a single mesh can address vertex
					// numbers up to 32767.
					indices[k] = dataInputStream.readShort();
				}
				// Every triangle becomes its own strip of length 3, so the index list is read as
				// separate triangles rather than one connected strip.
				final int[] stripLengths = new int[triangleCount];
				for (int k = 0; k < triangleCount; ++k) {
					stripLengths[k] = 3;
				}
				final TriangleStripArray triangleStripArray = new TriangleStripArray(indices, stripLengths);
				// Each mesh gets the shared appearance object, not its own copy. Texture changes
				// made in the draw methods therefore reach these meshes without calling
				// setAppearance.
				this.meshes[start + j] = new Mesh(vertexBuffer, triangleStripArray, this.appearance);
			}
			dataInputStream.close();
		}
		catch (Exception ex) {}
		return start;
	}
	
	/**
	 * Gives the background the current circuit's image, repeated horizontally and bounded
	 * vertically, with a fixed colour outside the image. It also sets a starting crop, which
	 * drawSky replaces with an 80 by 99 window whenever the camera's direction has length.
	 */
	public final void setupBackground() {
		try {
			this.background.setImage(this.images[RacingCanvas.circuitIndex]);
			this.background.setImageMode(Background.REPEAT, Background.BORDER);
			this.background.setColor(4473924);
			this.background.setCrop(0, 0, 120, 149);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws one frame in a fixed order. The sky clear comes first, then items, then shadows before
	 * cars so that cars cover their shadows, with the depth buffer enabled by the second
	 * bindTarget argument. releaseTarget must follow every bindTarget before the canvas Graphics
	 * is used again.
	 */
	public final void render(final Graphics graphics) {
		this.graphics3D.bindTarget(graphics, true, 0);
		this.graphics3D.setCamera(RacingCanvas.chaseCamera.camera, RacingCanvas.chaseCamera.viewportTransform);
		this.drawSky();
		this.drawItems();
		this.drawShadows();
		this.drawActors();
		this.graphics3D.releaseTarget();
	}
	
	// Scrolls the background crop with the camera's heading and pitch.
	private void drawSky() {
		// Both are zero, so the crop offsets come only from the angles computed below.
		final float cropBaseX = 0.0f;
		final float cropBaseY = 0.0f;
		// Length of the m[8..10] axis projected onto the x/z plane. When it is zero, the crop from
		// the previous frame stays as it was, but the clear still runs.
		final float horizontalLength = (float)Math.sqrt(RacingCanvas.chaseCamera.viewportMatrix.m[8] * RacingCanvas.chaseCamera.viewportMatrix.m[8] + RacingCanvas.chaseCamera.viewportMatrix.m[10] * RacingCanvas.chaseCamera.viewportMatrix.m[10]);
		if (horizontalLength != 0.0f) {
			float cosAbs = RacingCanvas.chaseCamera.viewportMatrix.m[10] / horizontalLength;
			if (cosAbs < 0.0f) {
				cosAbs = -cosAbs;
			}
			float sinAbs = RacingCanvas.chaseCamera.viewportMatrix.m[8] / horizontalLength;
			if (sinAbs < 0.0f) {
				sinAbs = -sinAbs;
			}
			// Estimates the heading within one quadrant without trigonometry. It takes the point
			// (|sin|, |cos|), measures its distance to (0,1) and to (1,0), and maps their ratio
			// onto 0..90. At cos 1 the angle is 0, at sin = cos the two distances match and it is
			// 45, and at sin 1 it is 90.
			final float distance = (float)Math.sqrt(sinAbs * sinAbs + (cosAbs - 1.0f) * (cosAbs - 1.0f));
			float angle = distance * 90.0f / (distance + (float)Math.sqrt(cosAbs * cosAbs + (sinAbs - 1.0f) * (sinAbs - 1.0f)));
			// Unfolds the quadrant from the signs: m[10] < 0 reflects the angle about 90, and m[8]
			// < 0 reflects it about 180. This gives a heading from 0 to 360.
			if (RacingCanvas.chaseCamera.viewportMatrix.m[10] < 0.0f) {
				angle = 180.0f - angle;
			}
			if (RacingCanvas.chaseCamera.viewportMatrix.m[8] < 0.0f) {
				angle = 360.0f - angle;
			}
			// Four repeats per full turn. A heading of 45 gives 45 * 128 / 360 * 4 = 64, and 90
			// gives 128, which % 128 wraps to 0. The sky image therefore lines up again every 90
			// degrees.
			final int cropX = (int)cropBaseX + (int)(angle * this.angleSteps / 360.0f * 4.0f) % this.angleSteps;
			final float verticalLength = (float)Math.sqrt(RacingCanvas.chaseCamera.viewportMatrix.m[8] * RacingCanvas.chaseCamera.viewportMatrix.m[8] + RacingCanvas.chaseCamera.viewportMatrix.m[9] * RacingCanvas.chaseCamera.viewportMatrix.m[9]);
			if (verticalLength != 0.0f) {
				float forwardAbs = RacingCanvas.chaseCamera.viewportMatrix.m[8] / verticalLength;
				if (forwardAbs < 0.0f) {
					forwardAbs = -forwardAbs;
				}
				float upAbs = RacingCanvas.chaseCamera.viewportMatrix.m[9] / verticalLength;
				if (upAbs < 0.0f) {
					upAbs = -upAbs;
				}
				final float upDistance = (float)Math.sqrt(upAbs * upAbs + (forwardAbs - 1.0f) * (forwardAbs - 1.0f));
				// Same quadrant estimate for the (m[8], m[9]) pair, halved, so it spans 0..45
				// before the clamp to 10 below.
				float pitch = upDistance * 90.0f / (upDistance + (float)Math.sqrt(forwardAbs * forwardAbs + (upAbs - 1.0f) * (upAbs - 1.0f))) / 2.0f;
				if (pitch > 10.0f) {
					pitch = 10.0f;
				}
				// Pitch ends in -10..10, so the crop's y offset ends in 0..20. A level direction
				// (m[9] = 0) gives a pitch of 0 and a y offset of 10.
				if (RacingCanvas.chaseCamera.viewportMatrix.m[9] > 0.0f) {
					pitch = -pitch;
				}
				this.background.setCrop(cropX, (int)(cropBaseY + (pitch + 10.0f)), 80, 99);
			}
		}
		this.graphics3D.clear(this.background);
	}

	/**
	 * Walks the cars in carSortKeys order, where each pair holds a key followed by the car index.
	 * Cars skipped by the gameSubMode/controlType test get neither a body nor a trail. Otherwise
	 * the first matching state picks the draw: crash, then detail level 2 marker, then detail
	 * level 1 simple model, then the full model drifting, in a wheelie, or plain.
	 */
	private void drawActors() {
		for (int i = 0; i < RacingCanvas.activeCars; ++i) {
			byte actorId = (byte)RacingCanvas.carSortKeys[i * 2 + 1];
			if (RacingCanvas.gameSubMode != 1 || RacingCanvas.cars[actorId].controlType != 1) {
				if (RacingCanvas.cars[actorId].driveState == 5) {
					this.drawCrash(actorId);
				}
				else if (RacingCanvas.cars[actorId].detailLevel == 2) {
					this.drawMarker(actorId);
				}
				else if (RacingCanvas.cars[actorId].detailLevel == 1) {
					if (RacingCanvas.cars[actorId].wheelieState != 9) {
						this.drawSimpleWheelie(actorId);
					}
					else {
						this.drawSimpleActor(actorId);
					}
				}
				else if (RacingCanvas.cars[actorId].driftTimer != 0 && RacingCanvas.cars[actorId].curveDir != 0) {
					this.drawDriftingBike(actorId);
				}
				else if (RacingCanvas.cars[actorId].wheelieState != 9) {
					this.drawWheelieBike(actorId);
				}
				else {
					this.drawVehicle(actorId);
				}
				// Runs for every car not skipped, crashing cars included, after its body has been
				// drawn.
				this.drawTrail(actorId);
			}
		}
	}
	
	// Trail meshes start at index 38, trail textures at index 13.
	private void drawTrail(final byte actorId) {
		// trailMode 0 means no trail. Otherwise it picks the texture 13 + trailMode - 1, so mode 1
		// uses texture 13 and mode 2 uses 14.
		if (RacingCanvas.cars[actorId].trailMode != 0) {
			for (int i = 0; i < 4; ++i) {
				final int pointType;
				// Each of the four trail rows holds a type followed by x, y and z. A type of -1
				// marks an empty row, and the type picks a mesh at 38 plus its table offset.
				if ((pointType = (int)RacingCanvas.cars[actorId].trailPoints[i][0]) != -1) {
					// Only a translation is applied, so trail meshes are drawn in world
					// orientation rather than turned with the car.
					this.transform.setIdentity();
					this.transform.postTranslate(RacingCanvas.cars[actorId].trailPoints[i][1], RacingCanvas.cars[actorId].trailPoints[i][2], RacingCanvas.cars[actorId].trailPoints[i][3]);
					this.appearance.setCompositingMode(this.alphaBlend);
					final int meshIndex = CarTables.trailMeshOffsets[pointType] + 38;
					final int textureIndex = 13 + RacingCanvas.cars[actorId].trailMode - 1;
					this.appearance.setTexture(0, this.textures[textureIndex]);
					this.meshes[meshIndex].setAppearance(0, this.appearance);
					this.graphics3D.render(this.meshes[meshIndex], this.transform);
				}
			}
		}
	}
	
	/**
	 * Draws a crashing car in two parts and, while doing so, moves its crash positions each frame.
	 * Both parts rebuild the car transform from the stored jump direction, lean toward crashSide,
	 * and slide a position backward along m[8..10]. The first part moves spawnX/Y/Z and draws
	 * meshes 0, 1 and 2. The second moves respawnX/Y/Z and draws mesh 41.
	 */
	private void drawCrash(final byte actorId) {
		final Matrix matrix = new Matrix();
		RacingCanvas.cars[actorId].transform.save();
		// The m[8..10] axis is replaced by the jump direction and then re-normalized, so the crash
		// keeps the direction the car had when it crashed.
		RacingCanvas.cars[actorId].transform.m[8] = RacingCanvas.cars[actorId].jumpX;
		RacingCanvas.cars[actorId].transform.m[9] = RacingCanvas.cars[actorId].jumpY;
		RacingCanvas.cars[actorId].transform.m[10] = RacingCanvas.cars[actorId].jumpZ;
		RacingCanvas.cars[actorId].transform.normalizeForward();
		RacingCanvas.cars[actorId].transform.orthonormalize();
		float leanAngle = 10.0f;
		if (RacingCanvas.cars[actorId].crashSide == 0) {
			leanAngle = -leanAngle;
		}
		RacingCanvas.cars[actorId].transform.tilt(leanAngle);
		float spawnX;
		// Slide distance is speed - 2 * spinTimer, clamped to zero. Speed 10 with spinTimer 3
		// moves the position 4 units this frame, while spinTimer 5 or more holds it still.
		if ((spawnX = RacingCanvas.cars[actorId].speed - 2 * RacingCanvas.cars[actorId].spinTimer) < 0.0f) {
			spawnX = 0.0f;
		}
		// The tilted axis is used, so the slide follows the leaned direction rather than the raw
		// jump vector.
		RacingCanvas.cars[actorId].spawnX -= RacingCanvas.cars[actorId].transform.m[8] * spawnX;
		RacingCanvas.cars[actorId].spawnY -= RacingCanvas.cars[actorId].transform.m[9] * spawnX;
		RacingCanvas.cars[actorId].spawnZ -= RacingCanvas.cars[actorId].transform.m[10] * spawnX;
		RacingCanvas.cars[actorId].transform.m[3] = RacingCanvas.cars[actorId].spawnX;
		RacingCanvas.cars[actorId].transform.m[7] = RacingCanvas.cars[actorId].spawnY;
		RacingCanvas.cars[actorId].transform.m[11] = RacingCanvas.cars[actorId].spawnZ;
		float sideAngle = 90.0f;
		if (RacingCanvas.cars[actorId].crashSide == 0) {
			sideAngle = -sideAngle;
		}
		// A quarter turn toward crashSide lays the parts on their side before the wheel matrix is
		// copied.
		RacingCanvas.cars[actorId].transform.rotate(sideAngle);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		// The copy carries the extra wheelAngle turn, while the offsets below are measured along
		// the car transform's own axes, so the turn does not move where the parts sit.
		matrix.copyFrom(RacingCanvas.cars[actorId].transform);
		matrix.turn(RacingCanvas.cars[actorId].wheelAngle);
		matrix.orthonormalize();
		this.appearance.setCompositingMode(this.replaceBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.meshes[0].setAppearance(0, this.appearance);
		this.meshes[1].setAppearance(0, this.appearance);
		this.meshes[2].setAppearance(0, this.appearance);
		// Saves the turned matrix so that mesh 1's offset after restore starts from the same base
		// as mesh 0's, instead of adding on top of it.
		matrix.save();
		matrix.m[3] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[4] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[5] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[6] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[0], this.transform);
		matrix.restore();
		matrix.m[3] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[4] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[5] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[6] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[1], this.transform);
		// Mesh 2 uses the car transform itself, without the wheel turn.
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.graphics3D.render(this.meshes[2], this.transform);
		// The second part has to start again from the car's physics transform, not from the
		// transform turned on its side above.
		RacingCanvas.cars[actorId].transform.restore();
		RacingCanvas.cars[actorId].transform.m[8] = RacingCanvas.cars[actorId].jumpX;
		RacingCanvas.cars[actorId].transform.m[9] = RacingCanvas.cars[actorId].jumpY;
		RacingCanvas.cars[actorId].transform.m[10] = RacingCanvas.cars[actorId].jumpZ;
		RacingCanvas.cars[actorId].transform.normalizeForward();
		RacingCanvas.cars[actorId].transform.orthonormalize();
		float leanAngle2 = 15.0f;
		if (RacingCanvas.cars[actorId].crashSide == 0) {
			leanAngle2 = -leanAngle2;
		}
		RacingCanvas.cars[actorId].transform.tilt(leanAngle2);
		float respawnX;
		// Same clamp as the first part with a 2.5 factor. Speed 10 and spinTimer 3 give 2.5 units,
		// so the two parts drift apart as spinTimer grows.
		if ((respawnX = RacingCanvas.cars[actorId].speed - 2.5f * RacingCanvas.cars[actorId].spinTimer) < 0.0f) {
			respawnX = 0.0f;
		}
		RacingCanvas.cars[actorId].respawnX -= RacingCanvas.cars[actorId].transform.m[8] * respawnX;
		RacingCanvas.cars[actorId].respawnY -= RacingCanvas.cars[actorId].transform.m[9] * respawnX;
		RacingCanvas.cars[actorId].respawnZ -= RacingCanvas.cars[actorId].transform.m[10] * respawnX;
		RacingCanvas.cars[actorId].transform.m[3] = RacingCanvas.cars[actorId].respawnX;
		RacingCanvas.cars[actorId].transform.m[7] = RacingCanvas.cars[actorId].respawnY;
		RacingCanvas.cars[actorId].transform.m[11] = RacingCanvas.cars[actorId].respawnZ;
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[41].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[41], this.transform);
		// Returns the car transform to its physics state. Every draw method follows this
		// save/restore pairing, so rendering never changes where a car is.
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	private void drawShadows() {
		for (int i = 0; i < RacingCanvas.activeCars; ++i) {
			byte actorId = (byte)RacingCanvas.carSortKeys[i * 2 + 1];
			// Same skip test as drawActors. Markers and crashing cars also get no shadow.
			if ((RacingCanvas.gameSubMode != 1 || RacingCanvas.cars[actorId].controlType != 1) && RacingCanvas.cars[actorId].detailLevel != 2 && RacingCanvas.cars[actorId].driveState != 5) {
				this.appearance.setCompositingMode(this.alphaBlend);
				// Texture 7 is set only on the shared appearance. The shadow mesh is never given
				// it with setAppearance, so it relies on holding that shared object.
				this.appearance.setTexture(0, this.textures[7]);
				RacingCanvas.cars[actorId].transform.save();
				// While drifting, the shadow is tilted about a point wheelOffsets[1] back along
				// m[8..10]: it shifts back, tilts, then shifts forward again. drawDriftingBike
				// uses the same pivot, so the shadow follows the body.
				if (RacingCanvas.cars[actorId].driftTimer != 0 && RacingCanvas.cars[actorId].curveDir != 0) {
					RacingCanvas.cars[actorId].transform.m[3] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
					RacingCanvas.cars[actorId].transform.m[7] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
					RacingCanvas.cars[actorId].transform.m[11] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
					// driftTimer indexes driftAngles directly, so it must stay within that table.
					// curveDir 2 mirrors the tilt.
					byte steer = CarTables.driftAngles[RacingCanvas.cars[actorId].driftTimer];
					if (RacingCanvas.cars[actorId].curveDir == 2) {
						steer = (byte) -steer;
					}
					RacingCanvas.cars[actorId].transform.tilt(steer);
					RacingCanvas.cars[actorId].transform.orthonormalize();
					RacingCanvas.cars[actorId].transform.m[3] += CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
					RacingCanvas.cars[actorId].transform.m[7] += CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
					RacingCanvas.cars[actorId].transform.m[11] += CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
				}
				RacingCanvas.cars[actorId].transform.prepareForRender();
				this.transform.set(RacingCanvas.cars[actorId].transform.m);
				// The shadow mesh index comes from the car's animRate value.
				this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animRate], this.transform);
				RacingCanvas.cars[actorId].transform.restore();
			}
		}
	}
	
	/**
	 * Low-detail car: one rotation by steer, then mesh 28 drawn with the primary texture and mesh
	 * 26 + animFrame with the secondary texture, both at the same transform.
	 */
	private void drawSimpleActor(final byte actorId) {
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		// carX/Y/Z is 31 units along the m[4..6] axis from the car's origin. trailX/Y/Z is
		// wheelOffsets[3] back along m[8..10] and 6 units along m[4..6]. Both are written for use
		// outside this method.
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6];
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] - RacingCanvas.cars[actorId].transform.m[8] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] - RacingCanvas.cars[actorId].transform.m[9] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] - RacingCanvas.cars[actorId].transform.m[10] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.appearance.setCompositingMode(this.replaceBlend);
		this.meshes[28].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[28], this.transform);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[RacingCanvas.cars[actorId].animFrame + 26].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animFrame + 26], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	/**
	 * Low-detail wheelie: the car is turned by wheelieAngle about a pivot wheelOffsets[3] back
	 * along m[8..10], then rotated by steer, and then shifted forward again before drawing.
	 */
	private void drawSimpleWheelie(final byte actorId) {
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.m[3] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].transform.turn(RacingCanvas.cars[actorId].wheelieAngle);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		// The wheelOffsets[3] term cancels the pivot shift, so carX/Y/Z ends up 31 along m[4..6]
		// from the true origin, as in drawSimpleActor.
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		// No offset along m[8..10] is needed here because the transform already sits at the pivot.
		// The trail point is therefore the same point relative to the car as in drawSimpleActor.
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		// Shifting forward by the same amount turns the rotation into a rotation about the pivot
		// rather than about the car's origin.
		RacingCanvas.cars[actorId].transform.m[3] += CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] += CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] += CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.appearance.setCompositingMode(this.replaceBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.meshes[28].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[28], this.transform);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[RacingCanvas.cars[actorId].animFrame + 26].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animFrame + 26], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	/**
	 * Marker drawing writes the same car and trail points as drawSimpleActor. It then draws mesh
	 * 27 alone, alpha-blended with the car's accent texture.
	 */
	private void drawMarker(final byte actorId) {
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6];
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] - RacingCanvas.cars[actorId].transform.m[8] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] - RacingCanvas.cars[actorId].transform.m[9] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] - RacingCanvas.cars[actorId].transform.m[10] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.appearance.setCompositingMode(this.alphaBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorAccent]);
		this.meshes[27].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[27], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	/**
	 * Full car with no wheelie or drift. Meshes 0 and 1 use a copy turned by wheelAngle and are
	 * placed at the two wheelOffsets pairs. The transform is then raised 23.622 units along
	 * m[4..6], where mesh 2 is drawn with the primary texture and mesh animFrame with the
	 * secondary texture.
	 */
	private void drawVehicle(final byte actorId) {
		final Matrix matrix = new Matrix();
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		matrix.copyFrom(RacingCanvas.cars[actorId].transform);
		matrix.turn(RacingCanvas.cars[actorId].wheelAngle);
		matrix.orthonormalize();
		this.appearance.setCompositingMode(this.replaceBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.meshes[0].setAppearance(0, this.appearance);
		this.meshes[1].setAppearance(0, this.appearance);
		this.meshes[2].setAppearance(0, this.appearance);
		matrix.save();
		// Mesh 0 sits wheelOffsets[0] along m[4..6] and wheelOffsets[1] back along m[8..10],
		// measured on the car axes rather than the turned ones.
		matrix.m[3] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[4] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[5] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[6] - CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[0], this.transform);
		matrix.restore();
		// After restore, mesh 1 is placed from the same turned base using wheelOffsets[2] and
		// wheelOffsets[3].
		matrix.m[3] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[4] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[5] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[6] - CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[1], this.transform);
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6];
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] - RacingCanvas.cars[actorId].transform.m[8] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] - RacingCanvas.cars[actorId].transform.m[9] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] - RacingCanvas.cars[actorId].transform.m[10] * CarTables.wheelOffsets[3] + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		// The raise is applied after the car and trail points are computed, so those points stay
		// relative to the unraised origin.
		RacingCanvas.cars[actorId].transform.m[3] += 23.622f * RacingCanvas.cars[actorId].transform.m[4];
		RacingCanvas.cars[actorId].transform.m[7] += 23.622f * RacingCanvas.cars[actorId].transform.m[5];
		RacingCanvas.cars[actorId].transform.m[11] += 23.622f * RacingCanvas.cars[actorId].transform.m[6];
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.graphics3D.render(this.meshes[2], this.transform);
		// Switching the texture after mesh 2 has rendered is enough, because immediate-mode render
		// draws at once. The shared appearance can then move on to the next part.
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[RacingCanvas.cars[actorId].animFrame].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animFrame], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	/**
	 * Full car while drifting: the whole car is tilted by a driftAngles entry about a pivot
	 * wheelOffsets[1] back along m[8..10], then rotated by steer. After that it follows the same
	 * part layout as drawVehicle.
	 */
	private void drawDriftingBike(final byte actorId) {
		final Matrix matrix = new Matrix();
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.m[3] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] -= CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
		byte steer = CarTables.driftAngles[RacingCanvas.cars[actorId].driftTimer];
		if (RacingCanvas.cars[actorId].curveDir == 2) {
			steer = (byte) -steer;
		}
		RacingCanvas.cars[actorId].transform.tilt(steer);
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		matrix.copyFrom(RacingCanvas.cars[actorId].transform);
		matrix.turn(RacingCanvas.cars[actorId].wheelAngle);
		matrix.orthonormalize();
		this.appearance.setCompositingMode(this.replaceBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.meshes[0].setAppearance(0, this.appearance);
		this.meshes[1].setAppearance(0, this.appearance);
		this.meshes[2].setAppearance(0, this.appearance);
		matrix.save();
		// The transform already sits at the pivot, so mesh 0 needs only its m[4..6] offset to land
		// wheelOffsets[1] back along m[8..10], as in drawVehicle.
		matrix.m[3] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[4];
		matrix.m[7] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[5];
		matrix.m[11] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[6];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[0], this.transform);
		matrix.restore();
		// Mesh 1 goes back a further wheelOffsets[3] - wheelOffsets[1], which puts it
		// wheelOffsets[3] behind the original origin, matching drawVehicle.
		matrix.m[3] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[4] - (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[5] - (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[6] - (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[1], this.transform);
		// Adding wheelOffsets[1] back undoes the pivot shift for the car point. The trail's
		// reduced m[8..10] offset does the same for the trail point.
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] - RacingCanvas.cars[actorId].transform.m[8] * (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] - RacingCanvas.cars[actorId].transform.m[9] * (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] - RacingCanvas.cars[actorId].transform.m[10] * (CarTables.wheelOffsets[3] - CarTables.wheelOffsets[1]) + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		// Raises the body and shifts it forward by wheelOffsets[1] in one step, moving the
		// transform from the pivot back to the car's origin.
		RacingCanvas.cars[actorId].transform.m[3] += 23.622f * RacingCanvas.cars[actorId].transform.m[4] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] += 23.622f * RacingCanvas.cars[actorId].transform.m[5] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] += 23.622f * RacingCanvas.cars[actorId].transform.m[6] + CarTables.wheelOffsets[1] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.graphics3D.render(this.meshes[2], this.transform);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[RacingCanvas.cars[actorId].animFrame].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animFrame], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	/**
	 * Full car in a wheelie: the car is turned by wheelieAngle about a pivot wheelOffsets[3] back
	 * along m[8..10], then rotated by steer. Each part offset below subtracts that shift, so the
	 * parts end where drawVehicle would put them, only pitched.
	 */
	private void drawWheelieBike(final byte actorId) {
		final Matrix matrix = new Matrix();
		RacingCanvas.cars[actorId].transform.save();
		RacingCanvas.cars[actorId].transform.m[3] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] -= CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].transform.turn(RacingCanvas.cars[actorId].wheelieAngle);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		RacingCanvas.cars[actorId].transform.rotate(RacingCanvas.cars[actorId].steer);
		RacingCanvas.cars[actorId].transform.orthonormalize();
		matrix.copyFrom(RacingCanvas.cars[actorId].transform);
		matrix.turn(RacingCanvas.cars[actorId].wheelAngle);
		matrix.orthonormalize();
		this.appearance.setCompositingMode(this.replaceBlend);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorPrimary]);
		this.meshes[0].setAppearance(0, this.appearance);
		this.meshes[1].setAppearance(0, this.appearance);
		this.meshes[2].setAppearance(0, this.appearance);
		matrix.save();
		// From the pivot, mesh 0 moves forward by wheelOffsets[3] - wheelOffsets[1], which is a
		// net wheelOffsets[1] behind the origin.
		matrix.m[3] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[4] - (CarTables.wheelOffsets[1] - CarTables.wheelOffsets[3]) * RacingCanvas.cars[actorId].transform.m[8];
		matrix.m[7] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[5] - (CarTables.wheelOffsets[1] - CarTables.wheelOffsets[3]) * RacingCanvas.cars[actorId].transform.m[9];
		matrix.m[11] += CarTables.wheelOffsets[0] * RacingCanvas.cars[actorId].transform.m[6] - (CarTables.wheelOffsets[1] - CarTables.wheelOffsets[3]) * RacingCanvas.cars[actorId].transform.m[10];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[0], this.transform);
		matrix.restore();
		// Mesh 1 sits at the pivot itself, so only its m[4..6] offset is added.
		matrix.m[3] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[4];
		matrix.m[7] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[5];
		matrix.m[11] += CarTables.wheelOffsets[2] * RacingCanvas.cars[actorId].transform.m[6];
		matrix.prepareForRender();
		this.transform.set(matrix.m);
		this.graphics3D.render(this.meshes[1], this.transform);
		RacingCanvas.cars[actorId].carX = RacingCanvas.cars[actorId].transform.m[3] + 31.0f * RacingCanvas.cars[actorId].transform.m[4] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].carY = RacingCanvas.cars[actorId].transform.m[7] + 31.0f * RacingCanvas.cars[actorId].transform.m[5] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].carZ = RacingCanvas.cars[actorId].transform.m[11] + 31.0f * RacingCanvas.cars[actorId].transform.m[6] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].trailX = RacingCanvas.cars[actorId].transform.m[3] + RacingCanvas.cars[actorId].transform.m[4] * 6.0f;
		RacingCanvas.cars[actorId].trailY = RacingCanvas.cars[actorId].transform.m[7] + RacingCanvas.cars[actorId].transform.m[5] * 6.0f;
		RacingCanvas.cars[actorId].trailZ = RacingCanvas.cars[actorId].transform.m[11] + RacingCanvas.cars[actorId].transform.m[6] * 6.0f;
		// Raises the body and moves it forward by wheelOffsets[3], back from the pivot to the
		// car's origin.
		RacingCanvas.cars[actorId].transform.m[3] += 23.622f * RacingCanvas.cars[actorId].transform.m[4] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[8];
		RacingCanvas.cars[actorId].transform.m[7] += 23.622f * RacingCanvas.cars[actorId].transform.m[5] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[9];
		RacingCanvas.cars[actorId].transform.m[11] += 23.622f * RacingCanvas.cars[actorId].transform.m[6] + CarTables.wheelOffsets[3] * RacingCanvas.cars[actorId].transform.m[10];
		RacingCanvas.cars[actorId].transform.prepareForRender();
		this.transform.set(RacingCanvas.cars[actorId].transform.m);
		this.graphics3D.render(this.meshes[2], this.transform);
		this.appearance.setTexture(0, this.textures[RacingCanvas.cars[actorId].colorSecondary]);
		this.meshes[RacingCanvas.cars[actorId].animFrame].setAppearance(0, this.appearance);
		this.graphics3D.render(this.meshes[RacingCanvas.cars[actorId].animFrame], this.transform);
		RacingCanvas.cars[actorId].transform.restore();
	}
	
	// Each track point holds 7 shorts: item type, position, then forward axis scaled by 16384.
	private void drawItems() {
		// segmentItems holds, at segmentItemsIndex, a count followed by that many track point
		// indices.
		final short itemCount = RacingCanvas.segmentItems[RacingCanvas.segmentItemsIndex];
		final Matrix matrix = new Matrix();
		// The identity is set once. Each item overwrites only the translation and m[8..10], so the
		// other entries carry over from the previous item into orthonormalize.
		matrix.setIdentity();
		for (int i = 0; i < itemCount; ++i) {
			// Point index 5, for example, gives offset 35: the type is at 35, the position at
			// 36..38, and the axis at 39..41.
			final int pointOffset = RacingCanvas.segmentItems[RacingCanvas.segmentItemsIndex + 1 + i] * 7;
			final short itemType = RacingCanvas.trackPoints[pointOffset];
			matrix.m[3] = RacingCanvas.trackPoints[pointOffset + 1];
			matrix.m[7] = RacingCanvas.trackPoints[pointOffset + 2];
			matrix.m[11] = RacingCanvas.trackPoints[pointOffset + 3];
			// The axis shorts are fixed point, so 16384 becomes 1.0.
			matrix.m[8] = RacingCanvas.trackPoints[pointOffset + 4] / 16384.0f;
			matrix.m[9] = RacingCanvas.trackPoints[pointOffset + 5] / 16384.0f;
			matrix.m[10] = RacingCanvas.trackPoints[pointOffset + 6] / 16384.0f;
			matrix.orthonormalize();
			// The mesh's own appearance is used. For a mesh built by loadMeshes this is the shared
			// appearance, so the blending and texture set here also change what other meshes see.
			final Appearance appearance = this.meshes[itemType + RacingCanvas.trackMeshBase].getAppearance(0);
			appearance.setCompositingMode(this.replaceBlend);
			// itemTextures holds two bytes per type, and the second one is the texture slot. Type
			// 3, for example, reads entry 7.
			final byte textureIndex = CarTables.itemTextures[itemType * 2 + 1];
			appearance.setTexture(0, this.textures[textureIndex]);
			this.transform.set(matrix.m);
			this.graphics3D.render(this.meshes[itemType + RacingCanvas.trackMeshBase], this.transform);
		}
	}
}

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Class handles the positioning and orientation of the external camera.
 */
public final class ChaseCamera implements CarTables
{
	// base camera object
	public Camera camera;
	// camera offset along its up axis relative to the car
	public int offset;
	// camera distance from car
	public int currentDistance;
	// desired camera distance from car
	public int targetDistance;
	// max camera distance from car
	public int maxDistance;
	// personal lowest distance from car - never get any closer to car
	public int zoomFloor;
	// pitch value
	public float pitch;
	// current & acceptable roll value
	public float roll;
	/**
	 * This value is always kept within [-1, 1].
	 */
	public float targetRoll;
	// base perspective params
	public int fieldOfView, near, far;
	
	// used for leading camera position
	public float dirX, dirY, dirZ;
	// camera's world position, etc
	public Matrix viewportMatrix;
	// final transformation to be applied to camera
	public Transform viewportTransform;
	
	public ChaseCamera()
	{
		camera = new Camera();
		viewportTransform = new Transform();
		viewportMatrix = new Matrix();
		
		viewportMatrix.setIdentity();
	}// ChaseCamera
	
	/**
	 * Configure the Camera
	 */
	public final void configure(int offset, int distance, float pitch, int fov, int near, int far)
	{
		// This also clears roll and dir. A distance of 400 starts the camera at 300 and lets it
		// zoom out toward 400.
		resetDistances(distance);

		// pitch applied to the camera
		this.pitch = pitch;
	
		// save perspective settings
		this.fieldOfView = fov;
		this.near = near;
		this.far = far;
	
		// save offset in cam's frame of reference
		this.offset = offset;
	
		roll = 0.0f;
	
		// set up a perspective view matrix
		camera.setPerspective(fieldOfView, 0.8026756f, near, far);
	}// configure
	
	/**
	 * Reset the following min/max distances to the desired value.
	 */
	public final void resetDistances(int desiredValue)
	{
			// default to a distance that is 3/4 the max distance
			currentDistance = desiredValue * 3 / 4;
			// take on desired value as current distance *from car*, max, and target
			targetDistance = maxDistance = desiredValue;
	
			// reset the minimum zoom distance
			zoomFloor = 0;
	
			roll = 0.0f;
	
			// reset facing direction
			dirX = dirY = dirZ = 0.0f;
	}// resetDistances
	
	/**
	 * Move the camera to match the car object's coordinate position.
	 */
	public final void update(Car pCar)
	{
		// reset everything
		viewportMatrix.reset();
		
		// in AI state 5, hover above the car and look back from its spawn point
		if (pCar.driveState == 5)
		{
			viewportMatrix.elements[3] = pCar.crashViewX;
			viewportMatrix.elements[7] = pCar.crashViewY + 250.0f;
			viewportMatrix.elements[11] = pCar.crashViewZ;
			
			float viewX = viewportMatrix.elements[3] - pCar.spawnX;
			float viewY = viewportMatrix.elements[7] - pCar.spawnY;
			float viewZ = viewportMatrix.elements[11] - pCar.spawnZ;
			
			float hyp = (float)Math.sqrt(viewX*viewX + viewY*viewY + viewZ*viewZ);
			if (!Float.isNaN(hyp) && hyp >= 0.0001f)
			{
				viewportMatrix.elements[ 8] = viewX / hyp;
				viewportMatrix.elements[ 9] = viewY / hyp;
				viewportMatrix.elements[10] = viewZ / hyp;
			}
			
			clampAxes();
			// create orthonormal basis to make sure we're good to go
			viewportMatrix.orthonormalize();
		}
		// camera chases car in-game
		else
		{
			// blend in the car's facing direction * a small scalar
			dirX += pCar.transform.elements[ 8] * 0.2f;
			dirY += pCar.transform.elements[ 9] * 0.2f;
			dirZ += pCar.transform.elements[10] * 0.2f;

			float scale = (float)Math.sqrt(dirX*dirX + dirY*dirY + dirZ*dirZ);
			// dir is kept at unit length, so each update blends in 0.2 of the car's facing. Below
			// the threshold, elements 8 to 10 stay as reset() left them.
			if (!Float.isNaN(scale) && scale >= 0.0001f)
			{
				viewportMatrix.elements[ 8] = dirX /= scale;
				viewportMatrix.elements[ 9] = dirY /= scale;
				viewportMatrix.elements[10] = dirZ /= scale;
			}
			
			clampAxes();
			viewportMatrix.orthonormalize();
	
			// get the min distance the camera must be from the car
			int minDistance = maxDistance * 3 / 4;
			
			// reset the minimum zoom distance so it can be recalced based on car's cur speed
			if (pCar.brakeMode == 3)
				zoomFloor = 0;
			
			// calc max allowed dist based on car's speed
			targetDistance = (int)(minDistance + (maxDistance - minDistance) * pCar.speed / speedThresholds[3]);
			// past speed index 3, scale distance by speed within the upper speed range
			if (pCar.speedIndex > 3)
			{
				// Above speed index 3 the distance is recomputed from zero rather than from
				// minDistance, so it can come out small; the clamps below hold it at or above both
				// minDistance and zoomFloor. With maxDistance 400 and speed halfway between
				// thresholds 3 and 5 this gives 200, which is raised to 300.
				targetDistance = (int)(maxDistance * (pCar.speed - speedThresholds[3]) / (speedThresholds[5] - speedThresholds[3]));
			
				// if target dist is less than our cur min, reset it
				if (targetDistance < minDistance)
					targetDistance = minDistance;
				// if target dist is less than last min dist, use last min dist
				if (targetDistance < zoomFloor)
					targetDistance = zoomFloor;
			}
			
			// raise the zoom floor so the camera never zooms back in below it
			if (targetDistance > zoomFloor)
				zoomFloor = targetDistance;
	
			// step size
			int step = 1;
			// adjust it to zoom faster if we're not close to the target yet
			if (Math.abs(currentDistance - targetDistance) > 2)
				step = 2;
	
			// adjust the actual distance from the car based on our target distance
			if (currentDistance < targetDistance)
				currentDistance += step;
			// Not an else: step is 2 only when the gap exceeds 2, so the first adjustment never
			// overshoots and this test cannot fire after it.
			if (currentDistance > targetDistance)
				currentDistance -= step;
			// drop position "behind" car a bit
			viewportMatrix.elements[ 3] = pCar.transform.elements[ 3] + (viewportMatrix.elements[ 8] * currentDistance + viewportMatrix.elements[ 4] * offset);
			viewportMatrix.elements[ 7] = pCar.transform.elements[ 7] + (viewportMatrix.elements[ 9] * currentDistance + viewportMatrix.elements[ 5] * offset);
			viewportMatrix.elements[11] = pCar.transform.elements[11] + (viewportMatrix.elements[10] * currentDistance + viewportMatrix.elements[ 6] * offset);

			// if the car is turning, lean the camera in that direction
			if (pCar.curveDir != 0)
			{
				float theta = -pCar.laneOffsets[pCar.laneChoice];
				// When the lane offset's sign disagrees with curveDir, targetRoll keeps its
				// previous value.
				if (pCar.curveDir == 1 && theta >= 0.0f || (pCar.curveDir == 2 && theta < 0.0f))
				{
					// calc what our roll should be based on car's angle of attack
					targetRoll = theta / 400.0f;
					if (targetRoll > 1.0f)
						targetRoll = 1.0f;
					else if (targetRoll < -1.0f)
						targetRoll = -1.0f;
				}
			}
			else
				targetRoll = 0.0f;
			
			// increment/decrement roll so camera can roll in and out of the turn
			if (roll > targetRoll)
			{
				// At 0.02 per update, leaning from 0 to a full roll of 1 takes 50 updates.
				roll -= 0.02f;
				if (roll < targetRoll)
					roll = targetRoll;
			}
			else if (roll < targetRoll)
			{
				roll += 0.02f;
				if (roll > targetRoll)
					roll = targetRoll;
			}
		}// end if
		
		// lastly, set the camera to look at the car
		viewportMatrix.prepareForRender();
		viewportMatrix.orthonormalize();
		// Transform.set reads the 16 elements in row-major order, so elements 3, 7 and 11 become
		// the translation.
		viewportTransform.set(viewportMatrix.elements);
		// rotate per roll & pitch
		viewportTransform.postRotate(-roll * 20.0f, viewportMatrix.elements[4], viewportMatrix.elements[5], viewportMatrix.elements[6]);
		viewportTransform.postRotate(-pitch, 1.0f, 0.0f, 0.0f);
	}// update

	private void clampAxes()
	{
		// A NaN axis resets the whole matrix, which also drops any position already written, such
		// as the crash view.
		if (Float.isNaN(viewportMatrix.elements[ 8])
		||  Float.isNaN(viewportMatrix.elements[ 9])
		||  Float.isNaN(viewportMatrix.elements[10]))
		{
			viewportMatrix.reset();
			return;
		}
		
		// Tiny components are snapped to zero before orthonormalize.
		if (Math.abs(viewportMatrix.elements[ 8]) < 0.0001f)
			viewportMatrix.elements[ 8] = 0.0f;
		if (Math.abs(viewportMatrix.elements[ 9]) < 0.0001f)
			viewportMatrix.elements[ 9] = 0.0f;
		if (Math.abs(viewportMatrix.elements[10]) < 0.0001f)
			viewportMatrix.elements[10] = 0.0f;
	}// clampAxes
}// ChaseCamera

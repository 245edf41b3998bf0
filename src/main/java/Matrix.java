/**
 * A 4 x 4 float matrix kept by rows: [0..2] side axis, [4..6] up axis, [8..10] forward axis
 * (a bike moves along minus forward), [3], [7], [11] position.
 * M3G's Transform.set wants the axes as columns: prepareForRender() turns them, restore() undoes it.
 */
public final class Matrix
{
	// one array, reached under the names its callers use
	public final float[] m = new float[16];
	/**
	 * Same array as m; writes through any name change the one matrix.
	 */
	public final float[] values = m;
	public final float[] elements = m;
	private final float[] saved = new float[16];

	public final void setIdentity()
	{
		for (int i = 0; i < 16; ++i)
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}// setIdentity

	/**
	 * Axes back to the identity, position kept.
	 */
	public final void reset()
	{
		m[0] = m[5] = m[10] = 1.0f;
		m[1] = m[2] = m[4] = m[6] = m[8] = m[9] = 0.0f;
	}// reset

	public final void save()
	{
		System.arraycopy(m, 0, saved, 0, 16);
	}// save

	/**
	 * Back to the last save().
	 */
	public final void restore()
	{
		System.arraycopy(saved, 0, m, 0, 16);
	}// restore

	public final void copyFrom(Matrix other)
	{
		System.arraycopy(other.m, 0, m, 0, 16);
	}// copyFrom

	/**
	 * Forward axis to unit length.
	 */
	public final void normalizeForward()
	{
		// Leaves the row unchanged when it is close to zero length.
		scale(8);
	}// normalizeForward

	/**
	 * Side axis = up x forward, unit length.
	 */
	public final void orthogonalize()
	{
		cross(4, 8, 0);
		scale(0);
	}// orthogonalize

	/**
	 * Forward axis = side x up: the heading laid into the plane of the up axis.
	 */
	public final void updateVectors()
	{
		cross(0, 4, 8);
		scale(8);
	}// updateVectors

	/**
	 * Keeps the forward axis and builds side and up around it.
	 */
	public final void orthonormalize()
	{
		normalizeForward();
		orthogonalize();
		// Up is rebuilt last, from forward and the new side, so all three are unit length and at
		// right angles.
		cross(8, 0, 4);
	}// orthonormalize

	/**
	 * Axes from rows to columns, as Transform.set wants them.
	 */
	public final void prepareForRender()
	{
		// Transposes only the 3 x 3 axes; the position stays at 3, 7 and 11.
		swap(1, 4);
		swap(2, 8);
		swap(6, 9);
	}// prepareForRender

	/**
	 * Degrees about the forward axis: the lean.
	 */
	public final void rotate(float angle)
	{
		// Also turns the side and up axes, so call it again to undo the lean.
		rotateAbout(0, 4, angle);
	}// rotate

	/**
	 * Degrees about the side axis: wheel spin and wheelie.
	 */
	public final void turn(float angle)
	{
		rotateAbout(4, 8, angle);
	}// turn

	/**
	 * Degrees about the up axis.
	 */
	public final void tilt(float angle)
	{
		rotateAbout(8, 0, angle);
	}// tilt

	// turns the axes at rows a and b toward each other
	private void rotateAbout(int a, int b, float angle)
	{
		// angle is in degrees.
		final double radians = angle * Math.PI / 180.0;
		final float cos = (float)Math.cos(radians);
		final float sin = (float)Math.sin(radians);
		for (int i = 0; i < 3; ++i)
		{
			// The old value is kept, because row a is overwritten before row b uses it.
			final float first = m[a + i];
			// At 90 degrees row a becomes the old row b, and row b becomes minus the old row a.
			m[a + i] = first * cos + m[b + i] * sin;
			m[b + i] = m[b + i] * cos - first * sin;
		}
	}// rotateAbout

	// row c = row a x row b
	private void cross(int a, int b, int c)
	{
		final float x = m[a + 1] * m[b + 2] - m[a + 2] * m[b + 1];
		final float y = m[a + 2] * m[b] - m[a] * m[b + 2];
		final float z = m[a] * m[b + 1] - m[a + 1] * m[b];
		m[c] = x;
		m[c + 1] = y;
		m[c + 2] = z;
	}// cross

	private void scale(int row)
	{
		final float length = (float)Math.sqrt(m[row] * m[row] + m[row + 1] * m[row + 1] + m[row + 2] * m[row + 2]);
		// Rows shorter than 0.0001 are left as they are, so there is no division by zero.
		if (length >= 0.0001f)
		{
			m[row] /= length;
			m[row + 1] /= length;
			m[row + 2] /= length;
		}
	}// scale

	private void swap(int a, int b)
	{
		final float value = m[a];
		m[a] = m[b];
		m[b] = value;
	}// swap
}// Matrix

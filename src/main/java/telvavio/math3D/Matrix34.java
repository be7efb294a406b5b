/*
 * Holds three axis vectors plus a translation trn, starting as copies of the unit axes and of
 * zero, so a new instance is identity.
 */
package telvavio.math3D;

public class Matrix34 {

	public Point3D ax = new Point3D(Point3D.X);
	public Point3D ay = new Point3D(Point3D.Y);
	public Point3D az = new Point3D(Point3D.Z);
	public Point3D trn = new Point3D(Point3D.ZERO);
	
	public static final Matrix34 IDENTITY = new Matrix34();
	
	public static final Matrix34 tmp0 = new Matrix34();
	private static final Matrix34 itmp0 = new Matrix34();
	
	public String toString() {
		return null;
	}

}

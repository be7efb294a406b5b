/*
 * Holds a 3x3 matrix as three axis vectors, each a copy of a unit axis constant, so a new instance
 * starts as identity.
 */
package telvavio.math3D;

public class Matrix33 {

    public Point3D ax = new Point3D(Point3D.X);
    public Point3D ay = new Point3D(Point3D.Y);
    public Point3D az = new Point3D(Point3D.Z);

    public static final Matrix33 IDENTITY = new Matrix33();
    public static final Matrix33 tmp0 = new Matrix33();
    private static final Matrix33 itmp0 = new Matrix33();

    public String toString() {
        return null;
    }

}

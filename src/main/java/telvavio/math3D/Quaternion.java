/*
 * Wraps one private Point3D, made fresh as a zero point by create().
 */
package telvavio.math3D;

public class Quaternion {
    
    private Point3D mImaginary;
    
    public void create(){
        mImaginary = new Point3D();
    }

    public Quaternion(){ create(); }
}

/*
 * Stores a 2D integer vector at a fixed scale of 1024 and changes it in place; scaling, dividing
 * and dot products shift by 10 bits to keep that scale. The length-based methods rely on length(),
 * which passes the squared length, scaled back by 1024, to GCanvas.sqrt. setLength and capLength
 * turn the ratio of two lengths into a fixed-point factor and hand it to scale.
 */
package telvavio.math3D;

import telvavio.GCanvas;

public class Point2D {
    
    //------------------------------------------------------------------------------
    // CONSTANTS
    //------------------------------------------------------------------------------
    public static final Point2D ZERO  = new Point2D(    0,    0 );
    /**
     * These are shared mutable objects behind final references, so writing to one changes it for
     * every user.
     */
    public static final Point2D X     = new Point2D( 1024,    0 );
    public static final Point2D Y     = new Point2D(    0, 1024 );
    public static final Point2D NEGX  = new Point2D( -1024,    0 );
    public static final Point2D NEGY  = new Point2D(    0,-1024 );

    //------------------------------------------------------------------------------
    // TEMPORARY STORAGE
    // *** Only use these as a temporary storage to free the input,
    //     or you might crash out on stale values'
    //------------------------------------------------------------------------------
    public static final Point2D tmp0 = new Point2D();
    public static final Point2D tmp1 = new Point2D();
    public static final Point2D tmp2 = new Point2D();
    public static final Point2D tmp3 = new Point2D();
    public static final Point2D tmp4 = new Point2D();

    //------------------------------------------------------------------------------
    // RETURN STORAGE
    // *** Use these as return values for functions, otherwise
    //     make a new instance.
    //------------------------------------------------------------------------------
    public static final Point2D ret0 = new Point2D();
    public static final Point2D ret1 = new Point2D();


    //------------------------------------------------------------------------------
    // DATA
    //------------------------------------------------------------------------------
    public int x;
    public int y;
    
    //------------------------------------------------------------------------------
    // DEFAULT CONSTRUCTOR
    //------------------------------------------------------------------------------
    public Point2D() {  x=y=0; }
    
    public String toString() {
        return null;
    }

    //------------------------------------------------------------------------------
    // CONSTRUCT BY X,Y
    //------------------------------------------------------------------------------
    public Point2D( int x,int y ) { set(x,y); }
    
    //------------------------------------------------------------------------------
    // SETTERS
    //------------------------------------------------------------------------------
    public void set( int x, int y ){ 
        this.x = x;
        this.y = y;
    }
    
    public void set( Point2D p ){
        x = p.x;
        y = p.y;
    }

    /**
     * Sets this to p1 minus p2, e.g. (5,7) and (2,10) give (3,-3); either argument may be this
     * point, since each component is read before it is written.
     */
    public void setDiff( Point2D p1, Point2D p2 ){
        x = p1.x - p2.x;
        y = p1.y - p2.y;
    }

    //------------------------------------------------------------------------------
    // MATHS (fixed point, 1024 = 1.0)
    //------------------------------------------------------------------------------
    public final int dot( Point2D p ){ return (int)((((long)x) * ((long)p.x) + ((long)y) * ((long)p.y)) >> 10); }    
    public final int dot( int px, int py ){ return (int)((((long)x) * ((long)px) + ((long)y) * ((long)py)) >> 10); }    
    
    /**
     * If length comes back 0 the integer division throws ArithmeticException, and x << 10 stays in
     * int range only while the absolute value of x is below 2097152.
     */
    public final void unit(){
        int length = GCanvas.sqrt((int)((((long)x) * ((long)x) + ((long)y) * ((long)y)) >> 10));
        x = (x << 10) / length;
        y = (y << 10) / length;
    }
    
    /**
     * Adds in times scale/1024, e.g. in (1024,0) with scale 512 adds 512 to x.
     */
    public final void addScaled( Point2D in, int scale ){
        x += (int)((((long)in.x) * scale) >> 10);
        y += (int)((((long)in.y) * scale) >> 10);
    }

    public final void sub( Point2D p ){
        x -= p.x;
        y -= p.y;
    }
     
    public final void sub( int dx, int dy ){
        x -= dx;
        y -= dy;
    }

    /**
     * Unlike dot, the product is taken in int, so x*s must fit in 32 bits; the arithmetic shift
     * rounds toward negative infinity, so x = -1 with s = 512 stays -1.
     */
    public final void scale( int s ){
        x *= s;
        x >>= 10;
        y *= s;
        y >>= 10;
    }
    
    /**
     * Fixed-point division: x = 512 and s = 2048 give 524288/2048 = 256; s of 0 throws
     * ArithmeticException.
     */
    public final void div( int s ){
        x = (x << 10) / s;
        y = (y << 10) / s;
    }
    
    /**
     * Arithmetic shift, so each step halves and rounds toward negative infinity.
     */
    public final void shiftR( int s ){
        x >>= s;
        y >>= s;
    }
    
    public final int length(){
        return GCanvas.sqrt( (int)((((long)x) * ((long)x) + ((long)y) * ((long)y)) >> 10) );
    }
    
    /**
     * A zero vector has no direction and is left alone; otherwise the factor is length/oldLength
     * at 1024, e.g. old 2048 and new 1024 give 512, halving both components with truncation.
     */
    public final void setLength( int length ){
        int oldLength = length();

        if( oldLength == 0 || oldLength == length ) return;
    
        int scale = (int)((((long)length) << 10) / ((long)oldLength));
        
        scale( scale );
    }
    
    /**
     * Same as setLength but only shrinks: vectors at or under the cap are untouched.
     */
    public final void capLength( int length ){
        int oldLength = length();

        if( oldLength == 0 || oldLength <= length ) return;
    
        int scale = (int)((((long)length) << 10) / ((long)oldLength));
        
        scale( scale );
    }    
    
}

/*
 * Holds a 3D integer vector at a scale of 1024 per unit, with shared unit-axis constants, shared
 * scratch and return instances, and constructors that fill the fields through the set methods. The
 * matrix classes build their axes with the copy constructor, so each matrix owns separate axis
 * objects whose values start from these constants.
 */
package telvavio.math3D;

public class Point3D {
    //------------------------------------------------------------------------------
    // CONSTANTS
    //------------------------------------------------------------------------------
    public static final Point3D ZERO  = new Point3D(    0,    0,    0 );
    /**
     * The constants are mutable objects behind final references; changing one alters what every
     * later copy, such as a new matrix axis, starts from.
     */
    public static final Point3D X 	  = new Point3D( 1024,    0,    0 );
    public static final Point3D Y     = new Point3D(    0, 1024,    0 );
    public static final Point3D Z 	  = new Point3D(    0,    0, 1024 );
    public static final Point3D NEGX  = new Point3D(-1024,    0,    0 );
    public static final Point3D NEGY  = new Point3D(    0,-1024,    0 );
    public static final Point3D NEGZ  = new Point3D(    0,    0,-1024 );

    //------------------------------------------------------------------------------
    // TEMPORARY STORAGE
    // *** Only use these as a temporary storage to free the input,
    //     or you might crash out on stale values'
    //------------------------------------------------------------------------------
    public static final Point3D tmp0 = new Point3D();
    public static final Point3D tmp1 = new Point3D();
    public static final Point3D tmp2 = new Point3D();
    public static final Point3D tmp3 = new Point3D();
    public static final Point3D tmp4 = new Point3D();

    //------------------------------------------------------------------------------
    // RETURN STORAGE
    // *** Use these as return values for functions, otherwise
    //     make a new instance.
    //------------------------------------------------------------------------------
    public static final Point3D ret0 = new Point3D();
    /**
     * Like tmp0 to tmp4 these are single static instances, so a result left in ret0 is overwritten
     * by the next method that writes there.
     */
    public static final Point3D ret1 = new Point3D();

    
    //------------------------------------------------------------------------------
    // DATA
    //------------------------------------------------------------------------------
	public int x;
	public int y;
	public int z;
	
	//------------------------------------------------------------------------------
	// DEFAULT CONSTRUCTOR
	//------------------------------------------------------------------------------
	public Point3D() {  }
    
    public String toString() {
        return null;
    }

	//------------------------------------------------------------------------------
	// COPY CONSTRUCTOR
	//------------------------------------------------------------------------------
	public Point3D( Point3D p ) { set(p); }
    
	//------------------------------------------------------------------------------
	// CONSTRUCT BY X,Y,Z
	//------------------------------------------------------------------------------
	public Point3D( int x,int y,int z ) { set(x,y,z); }
    
	//------------------------------------------------------------------------------
	// SETTERS
	//------------------------------------------------------------------------------
	public void set( int x,int y,int z ){ this.x = x; this.y = y; this.z = z; }
	/**
	 * Copies the three components from p; passing this point itself leaves it unchanged.
	 */
	public void set( Point3D p ){ x = p.x; y = p.y; z = p.z; }
};

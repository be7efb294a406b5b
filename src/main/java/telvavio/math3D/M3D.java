/*
 * Keeps static pools of preallocated math objects, one per type, each handed out by moving that
 * type's stack position forward and returned by moving it back. locInit must run before any
 * allocation, since it builds every pool and resets the positions; the locPoint2D helpers draw
 * from the Point2D pool.
 */
package telvavio.math3D;

public class M3D {

    //------------------------------------------------------------------------------
    // TEMPORARY STORAGE
    //------------------------------------------------------------------------------
    private static final int TUPLE0[] = new int[2];

    public static final Point3D tmp0 = new Point3D();
    public static final Point3D tmp1 = new Point3D();
    public static final Point3D tmp2 = new Point3D();
    public static final Point3D tmp3 = new Point3D();
    public static final Point3D tmp4 = new Point3D();

    //------------------------------------------------------------------------------
    // LOCAL OBJECT POOLS
    // Preallocated objects handed out and returned in stack order
    //------------------------------------------------------------------------------
    // pool indices
    private static final int P3D = 0;
    private static final int M33 = 1;
    private static final int M34 = 2;
    private static final int QUAT = 3;
    private static final int P2D = 4;

    /**
     * Next free slot in each pool, indexed by the pool constants, which is also how many objects
     * of that type are out.
     */
    private static int sLocStackPos[] = new int[5];
    private static int sLocStackPosMarkers[][] = new int[10][5];
    private static int sLocCurrentMarker;

    /**
     * One array per pool type, filled by locInit; until then each entry is null and any allocation
     * throws NullPointerException.
     */
    private static Object sLocObjects[][] = new Object[5][];

    /**
     * Taking more objects than a pool holds, for example a 21st Point2D while 20 are out, runs
     * past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static Object locAllocate(int type) {
        return sLocObjects[type][sLocStackPos[type]++];
    }

    /**
     * The object argument plays no part, so objects must be freed in the reverse order they were
     * taken, or one still in use gets handed out again.
     */
    private static void locFree(Object addr, int type) {
        sLocStackPos[type]--;
    }

    /**
     * Calling it again replaces every pool with new objects, so objects handed out earlier no
     * longer belong to any pool.
     */
    public static void locInit() {
        sLocCurrentMarker = 0;
        for (int i = 0; i < 5; i++) {
            sLocStackPos[i] = 0;
        }

        int size;
        size = 40;
        sLocObjects[P3D] = new Point3D[size];
        for (int i = 0; i < size; i++) sLocObjects[P3D][i] = new Point3D();

        size = 20;
        sLocObjects[P2D] = new Point2D[size];
        for (int i = 0; i < size; i++) sLocObjects[P2D][i] = new Point2D();

        size = 10;
        sLocObjects[M33] = new Matrix33[size];
        for (int i = 0; i < size; i++) sLocObjects[M33][i] = new Matrix33();

        size = 20;
        sLocObjects[M34] = new Matrix34[size];
        for (int i = 0; i < size; i++) sLocObjects[M34][i] = new Matrix34();

        size = 10;
        sLocObjects[QUAT] = new Quaternion[size];
        for (int i = 0; i < size; i++) sLocObjects[QUAT][i] = new Quaternion();
    }

    //------------------------------------------------------------------------------
    // {Point2D}
    //------------------------------------------------------------------------------
    public static Point2D locPoint2D(Point2D v) {
        Point2D local = (Point2D) locAllocate(P2D);
        local.set(v);
        return local;
    }

    public static Point2D locPoint2D(int x, int y) {
        Point2D local = (Point2D) locAllocate(P2D);
        local.set(x, y);
        return local;
    }

    /**
     * The slot keeps whatever values its previous user left, so set it before reading.
     */
    public static Point2D locPoint2D() {
        return (Point2D) locAllocate(P2D);
    }

    public static void locFree(Point2D addr) {
        locFree(addr, P2D);
    }

}

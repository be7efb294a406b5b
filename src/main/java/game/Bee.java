package game;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.math3D.M3D;
import telvavio.math3D.Point2D;
import telvavio.util.GL;

public class Bee {
    //  POSITION AND VELOCITY
    /**
     * WORLD VALUES POSITION
     */
    private int worldPositionX, worldPositionY;
    /**
     * PRIVATE WORLD VELOCITY
     */
    private Point2D mCurrentVelocity;
    /**
     * PRIVATE WORLD ROTATION
     */
    private int mCurrentRotation;
    /**
     * PUBLIC SCREEN POS X
     */
    public int mScreenPosX;
    /**
     * PUBLIC SCREEN POS Y
     */
    public int mScreenPosY;
    /**
     * PRIVATE OLD WORLD X
     */
    private int worldPositionOldX;
    /**
     * PRIVATE OLD WORLD Y
     */
    private int worldPositionOldY;
    //  BOUNDING BOXES
    /**
     * PRIVATE WORLD BOUNDS ARRAY
     */
    private int[] worldBounds = new int[4];
    /**
     * PRIVATE ESTIMATED SCREEN BOUNDS
     */
    private int[] estimatedScreenBounds = new int[4];
    //  ATTRIBUTES
    /**
     * PRIVATE PLAYER SCORE ATTR
     */
    private int score;
    /**
     * PRIVATE fire button state
     */
    private boolean mFirePressed;
    //  SWARMING
    /**
     * A PROPOS DU SWARM
     */
    private static int mSwarmSineIndex = 0;
    /**
     * This buffer is shared by all bees and overwritten by each doSwarm call, so it only holds the
     * offset of the bee being drawn.
     */
    private static int[] sSwarmBuffer = new int[2];
    //  POLLINATION
    /**
     * INDEX DE LA FLEUR POLINISABLE
     */
    private int mPollinationTarget = -1;
    private int mOrbitAngle = -1;
    private int mOrbitStep = 0;
    private int mOrbitStepDirection = 0;
    private int mOrbitRadius = 1024;
    private boolean mOrbitHasHarvested = false;
    private int mOrbitStart = -1;
    private int mOrbitPosX = 0, mOrbitPosY = 0, mOrbitStartPosX = 0, mOrbitStartPosY = 0;
    boolean mOrbitting = false;



    public Bee()
    {
        mCurrentVelocity = new Point2D();
    }

    public void reset()
     {
         RM.getImage(48);
         score = 0;
         //RANDOM POSITION
         int[] beeBounds = Game.beeBounds;
         int min_X = beeBounds[0];
         int max_X = beeBounds[2];
         int min_Y = beeBounds[1];
         int max_Y = beeBounds[3];
         worldPositionX = GCanvas.getRandom(min_X, max_X);
         worldPositionY = GCanvas.getRandom(min_Y, max_Y);
         // The spot is picked again until no obstacle is hit. beeBounds must leave some free spot,
         // or this loop never ends.
         while (Game.obstacleToPlayerCollide(this))
         {
             worldPositionX = GCanvas.getRandom(min_X, max_X);
             worldPositionY = GCanvas.getRandom(min_Y, max_Y);
         }
         //RESET ALL
         mCurrentVelocity.set(0, 0);
         mOrbitting = false;
         mCurrentRotation = 0;
         mFirePressed = false;
     }

    public void initSystem()
    {
        // postStep(0) sets the old position and bounds from the current position.
        postStep(0);
        mOrbitting = false;
        mCurrentVelocity.set(0, 0);
        mCurrentRotation = 0;
    }

    public final void castShadow(Graphics g_canvas)
    {
        // Positions carry 10 fraction bits, so >>10 gives pixels. The shadow sits 80 pixels lower
        // in world y before y is halved.
        int posX = this.worldPositionX >> 10;
        int posY = this.worldPositionY >> 10;
        int shadowOffset = 80;

        posY += shadowOffset;

        GCanvas.drawSprite(4, posX, posY >> 1, 0);
    }



    /**
     * //////////////// SWARM ////////////////
     */
    private void doSwarm()
    {
        // Swarm wobble fades with speed: fAmount is 1024 at rest, 512 at 7168 and 0 at the 14*1024
        // cap. Orbiting removes it.
        int fAmount = 1024 - (int)((((long)mCurrentVelocity.length() << 10)/(14 * 1024)));
        if( isOrbitting() ) {
            fAmount = 0;
        }
        //	X
        sSwarmBuffer[0] = 10 * fAmount * GCanvas.sin(mSwarmSineIndex>>1) >> 10;
        //	Y
        sSwarmBuffer[1] = 10 * fAmount * GCanvas.cos(mSwarmSineIndex * 3) >> 10;
        mSwarmSineIndex += 20;
    }
    /**
     * private final int getFrameFromAngle(int angle, int num_frames)
     * takes an angle and divide it between his orientations.
     * Each of theses orientations represents the turn of the player
     * @return the number of the frame for t'animation
     */
    private final int getFrameFromAngle(int angle, int num_frames)
    {
        int RESOLUTION_PER_FRAME = 128;
        // The angle is shifted by half of RESOLUTION_PER_FRAME before sampling, so a direction
        // rounds to the nearest frame instead of the lower one.
        angle += RESOLUTION_PER_FRAME>>1;
        int fX = GCanvas.cos(angle);
        int fY = GCanvas.sin(angle);

        // Cos and sin are cut down to -3..3, and the quadrant rules below map them to frames
        // 0..15. These are halved for 8 frames or quartered for 4; any other count gets 0..15.
        int iX = (fX >> 8);
        int iY = (fY >> 8); // scaled down to get face right.
        iX = (GCanvas.clamp(iX, -3, 3));
        iY = (GCanvas.clamp(iY, -3, 3));
        int f;
        if(iY < 0)
            f = 4-iX;
        else if(iY > 0)
            f = 12+iX;
        else
            f = iX < 0 ? 8 : 0;
        if( num_frames == 8 ){
            f = f >> 1;
        } else if( num_frames == 4 ) {
            f = f >> 2;
        }
        return f;
    }

    public final void onDraw(Graphics g_canvas)
    {
        int frame = 0;
        //bee?
        if ( isOrbitting() )
        {
            // A negative step means the bee circles the other way, so it faces half a turn (512)
            // round.
            if( mOrbitStep < 0 )
                frame = getFrameFromAngle( mOrbitAngle + 512, 16 );
            else
                frame = getFrameFromAngle( mOrbitAngle, 16 );
        }
        else
        {
            frame = getFrameFromAngle( 512-mCurrentRotation + 256, 16);
        }

        int posX, posY;

        //for collision (not onScreen stuff)
        int playerPosX, playerPosY;

        doSwarm();

        // final world position includes the swarm.
        playerPosX = this.worldPositionX + sSwarmBuffer[0];
        playerPosY = this.worldPositionY + sSwarmBuffer[1];
        posX = Game.getScreenXFromWorldPosX(playerPosX);
        posY = Game.getScreenYFromWorldPos(playerPosX, playerPosY);

        // The screen position is kept without the swarm offset, so collision is not moved by the
        // wobble.
        this.mScreenPosX = Game.getScreenXFromWorldPosX(this.worldPositionX);
        this.mScreenPosY = Game.getScreenYFromWorldPos(this.worldPositionX, this.worldPositionY);



        GCanvas.drawSprite(12, posX, posY, frame);
        // The overlay is drawn only on odd frames, so it flickers.
        if( (GCanvas.getGlobalFrameCount() & 1) == 1 ) {
            GCanvas.drawSprite(13, posX, posY, frame);
        }
    }


    /**
     * /////////////// VELOCITY ////////////////
    * within bounds, with the circular item motion
     * applied to it. These vectors are the joystick
     * inputs, not directly applied to the bee, but
     * as a mechanism to turn it round smoothly
     * until it correctly points in the direction of travel.
     * @param vecX
     * @param vecY
     */
    public void steer(int vecX, int vecY)
    {
        // Input is negated. Since step subtracts x and adds y, the stick's x moves the bee along
        // +x and its y along -y.
        int fX = -vecX;
        int fY = -vecY;

        int multiplier = 750;
        this.mCurrentVelocity.x += multiplier * fX;
        this.mCurrentVelocity.y += multiplier * fY;

        int len = mCurrentVelocity.length();
        if( len > 0 ) {
            // The heading comes from the velocity scaled to length 1024. It is taken before the
            // cap.
            this.mCurrentRotation = GL.mathAtan2Unit( (this.mCurrentVelocity.x << 10) / len, (this.mCurrentVelocity.y << 10) / len );
        }
        mCurrentVelocity.capLength(14 * 1024);
    }

    public final void step()
    {
        if( isOrbitting() ) {
            doOrbitting();
        } else {
            // Free flight loses a little speed every step. Orbiting sets the position directly and
            // skips this damping.
            mCurrentVelocity.scale(1018);
            this.worldPositionX -= mCurrentVelocity.x;
            this.worldPositionY += mCurrentVelocity.y;
        }
    }


    public final void postStep(int elapsed)
    {
        if( isOrbitting() ) {
            // While orbiting, the old position is the flower centre, not the bee.
            worldPositionOldX = mOrbitPosX;
            worldPositionOldY = mOrbitPosY;
        }
        else {
            this.worldPositionOldX = this.worldPositionX;
            this.worldPositionOldY = this.worldPositionY;
        }
        // The world bounds are a point in pixels (>>10) grown by 2 on each side.
        RM.setRectEmpty(this.worldBounds);
        RM.expandRect(this.worldBounds, this.worldPositionX, this.worldPositionY);
        RM.shiftRight(this.worldBounds, 10);
        RM.inflateRect(this.worldBounds, 2);

        // aproximation FIXED until fixed solution found
        estimatedScreenBounds[0] = this.worldBounds[0];
        estimatedScreenBounds[2] = this.worldBounds[2];
        // Y is halved as in castShadow, where world y is drawn at half scale.
        estimatedScreenBounds[1] = this.worldBounds[1];
        estimatedScreenBounds[1] >>= 1;
        estimatedScreenBounds[3] = this.worldBounds[3];
        estimatedScreenBounds[3] >>= 1;
    }


    public Point2D getVelocityVector()
    {
        // This returns the bee's own vector, so changes made by the caller move the bee.
        return this.mCurrentVelocity;
    }

    /**
     *
     * @param minimal
     */
    public final void satisfy(boolean minimal)
    {
        Game.obstacleToPlayerCollide(this);
        int[] beeBounds = Game.beeBounds;
        int beeMinX = beeBounds[0];
        int beeMaxX = beeBounds[2];
        int beeMinY = beeBounds[1];
        int beeMaxY = beeBounds[3];
        /**
         * ça ça sert à faire ce qu'on veut pour les bords du niveau
         */
        if (this.worldPositionX < beeMinX)
        {
            // At a level edge the position is clamped, that velocity axis is reversed and
            // scale(512) is applied.
            this.worldPositionX = beeMinX;
            this.mCurrentVelocity.x = -this.mCurrentVelocity.x;
            this.mCurrentVelocity.scale(512);
        }
        if (this.worldPositionX > beeMaxX)
        {
            this.worldPositionX = beeMaxX;
            this.mCurrentVelocity.x = -this.mCurrentVelocity.x;
            this.mCurrentVelocity.scale(512);

        }
        if (this.worldPositionY < beeMinY)
        {
            this.worldPositionY = beeMinY;
            this.mCurrentVelocity.y = -this.mCurrentVelocity.y;
            this.mCurrentVelocity.scale(512);
        }
        if (this.worldPositionY > beeMaxY)
        {
            this.worldPositionY = beeMaxY;
            this.mCurrentVelocity.y = -this.mCurrentVelocity.y;
            this.mCurrentVelocity.scale(512);
        }
    }

    /**
     * PUBLIC DEFLECT VEL
     * @param normal le vecteur normal de l'obstacle
     */
    public final void deflectVel(Point2D normal)
    {
        final int scale = 1000; //precision
        // The normal is scaled by 1000 before unit() so small integer normals keep their
        // precision. This changes the caller's normal.
        normal.x *= scale;
        normal.y *= scale;
        normal.unit();
        /**
         * Vel = Vel - 2 * (Vel . N) * N, taken on (-Vel.x, Vel.y) since step subtracts Vel.x
         */
        final int dot = (-this.mCurrentVelocity.x * normal.x + this.mCurrentVelocity.y * normal.y) >> 10;
        this.mCurrentVelocity.set(this.mCurrentVelocity.x + (2 * dot * normal.x >> 10),
                this.mCurrentVelocity.y - (2 * dot * normal.y >> 10));
        // The velocity is mirrored across the surface: the unit normal (0,1024) negates y and
        // leaves x. Then the same scale(512) is applied as in the edge bounces.
        mCurrentVelocity.scale(512);
    }
    /**
     * PUBLIC NEGATE MOVE BACK
     */
    public final void negateMoveBack()
    {
        // This moves the bee back about two steps (2000/1024) of velocity, against the direction
        // step moves it.
        final int s = 2000;
        this.worldPositionX += ((this.mCurrentVelocity.x * s) >> 10);
        this.worldPositionY -= ((this.mCurrentVelocity.y * s) >> 10);
    }

    /**
     * GETTERS AND SETTERS
     */
    public int[] getEstimatedScreenBounds()
    {
        return this.estimatedScreenBounds;
    }

    public int getScore()
    {
        return this.score;
    }

    public void setScore(int sco)
    {
        this.score = sco;
    }

    public int getWorldPositionX()
    {
        return this.worldPositionX;
    }

    public int getWorldPositionY()
    {
        return this.worldPositionY;
    }

    public int getWorldPositionZ()
    {
        return Game.getTerrainHeight(this.worldPositionX, this.worldPositionY);
    }

    public int getWorldPositionOldX()
    {
        return this.worldPositionOldX;
    }

    public int getWorldPositionOldY()
    {
        return this.worldPositionOldY;
    }

    public int getWorldPositionOldZ() { return Game.getTerrainHeight(this.worldPositionOldX, this.worldPositionOldY); }

    /**
     * TRUCS PRIVATE CHAIN
     */
    private void closestPointOnLine(Point2D orig, Point2D velocity, Point2D p, Point2D out)
    {
        // This projects p onto the line through orig along velocity; zero velocity gives orig.
        // Both pooled points are freed before return.
        Point2D locVelocity = M3D.locPoint2D(velocity);
        Point2D locR = M3D.locPoint2D();
        locR.setDiff(p, orig);
        int mag = locVelocity.length();
        if (mag == 0)
        {
            out.set(orig);
        }
        else
        {
            locVelocity.div(mag);
            mag = locVelocity.dot(locR);
            out.set(orig);
            out.addScaled(locVelocity, mag);
        }
        M3D.locFree(locR);
        M3D.locFree(locVelocity);
    }

    /**
     * ORBITTING AND POLLINATION
     */
    public void startOrbitting() {
        // ask Game System to find the closest ready flower
        int targetFlowerRange = 50;
        // The search range is 50 pixels in world units. A result of -1 means no flower, and then
        // nothing changes.
        mPollinationTarget = Game.flowerQueryClosestInRange(worldPositionX, worldPositionY, targetFlowerRange * 1024);

        // assess
        if (mPollinationTarget != -1 ) {
            int flowerPosAX = Game.flowerGetWorldPosX(mPollinationTarget);
            int flowerPosAY = Game.flowerGetWorldPosY(mPollinationTarget);

            Point2D perimLinePerBee = M3D.locPoint2D();
            Point2D result = M3D.locPoint2D();
            Point2D targetPos = M3D.locPoint2D(worldPositionX, worldPositionY);
            Point2D targetPos2 = M3D.locPoint2D(flowerPosAX, flowerPosAY);
            closestPointOnLine(targetPos, mCurrentVelocity, targetPos2, result);
            // The orbit starts at the angle, seen from the flower, of the point on the bee's
            // flight line closest to the flower.
            perimLinePerBee.setDiff(result, targetPos2);

            int perimLpBLength = perimLinePerBee.length();
            if (perimLpBLength > 0)
            {
                perimLinePerBee.div(perimLpBLength);
            }

            this.mOrbitAngle = GL.mathAtan2Unit(perimLinePerBee.x, perimLinePerBee.y);
            this.mOrbitStep = 60;
            // The sign of the dot product with (vel.y, -vel.x) picks the orbit direction, so the
            // bee keeps circling the way it was flying.
            this.mOrbitStepDirection = perimLinePerBee.dot(mCurrentVelocity.y, -mCurrentVelocity.x) > 0 ? 1 : -1;
            M3D.locFree(targetPos2);
            M3D.locFree(targetPos);
            M3D.locFree(result);
            M3D.locFree(perimLinePerBee);

            // The orbit radius is 30 pixels.
            this.mOrbitRadius = 1024 * 30;

            // anim things
            this.mOrbitStart = GCanvas.getGlobalFrameCount();
            this.mOrbitPosX = flowerPosAX;
            this.mOrbitStartPosX = this.worldPositionX;
            this.mOrbitPosY = flowerPosAY;
            this.mOrbitStartPosY = this.worldPositionY;
            this.mOrbitHasHarvested = false;
            this.mOrbitting = true; // KEEP LAST
        }
    }
    public void endOrbitting() {
        mOrbitting = false;
        // This uses the same half turn as onDraw, so the bee keeps its facing when it leaves the
        // orbit.
        mCurrentRotation = (mOrbitStepDirection < 0) ? mOrbitAngle + 512 : mOrbitAngle;
        mPollinationTarget = -1;
    }
    //ANIMATE ORBIT
    public void doOrbitting() {
        int t = GCanvas.getGlobalFrameCount() - this.mOrbitStart;
        // handle harvest etc
        if( !this.mOrbitHasHarvested && t > 20 ) {
            // Harvest fires only once per orbit, on the 21st frame after the orbit starts.
            Game.flowerOnHarvest(this.mPollinationTarget, this);
            this.mOrbitHasHarvested = true;
        }
        int newPosX = this.mOrbitPosX + (GCanvas.sin(this.mOrbitAngle) * this.mOrbitRadius >> 10);
        int newPosY = this.mOrbitPosY + (GCanvas.cos(this.mOrbitAngle) * this.mOrbitRadius >> 10);
        // The ramp goes from 0 to 1024 over 150 frames; at t=75 it is 512. It slows the orbit step
        // from 60 to 40 and the speed from 14336 to 10240.
        int clampT = (t << 10) / 150;
        int steps = GL.mathClamp(clampT, 0, 1024);
        // accelerate
        this.mOrbitStep = 60;
        this.mOrbitStep += (steps * -20) >> 10; // scroll out of orbit
        this.mOrbitStep = this.mOrbitStep * this.mOrbitStepDirection;
        this.mOrbitAngle += this.mOrbitStep;
        // correct drifty velocity
        mCurrentVelocity.set(newPosX, newPosY);
        mCurrentVelocity.sub(this.worldPositionX, this.worldPositionY);
        // X is negated to match the sign rule of step, which subtracts velocity.x from the
        // position.
        mCurrentVelocity.x = -mCurrentVelocity.x;

        // slow drifty velocity down over time
        mCurrentVelocity.setLength((14 * 1024) + ((steps * 4 * 1024 * -1) >> 10));
        // THE REST IS REALLY FAKEY TWICKING STUFF...
        if( (this.mOrbitStart + 20) > GCanvas.getGlobalFrameCount() ) {
            // scroll between start and end during spawn..
            int distT = ((GCanvas.getGlobalFrameCount() - this.mOrbitStart) << 10) / 20;
            // For the first 20 frames the bee slides from where fire was pressed to the orbit
            // point; distT goes from 0 to 1024, so 10 frames in gives 512.
            this.worldPositionX = GCanvas.mul(newPosX - this.mOrbitStartPosX, distT) + this.mOrbitStartPosX;
            this.worldPositionY = GCanvas.mul(newPosY - this.mOrbitStartPosY, distT) + this.mOrbitStartPosY;
        } else {
            this.worldPositionX = newPosX;
            this.worldPositionY = newPosY;
        }
    }
    public boolean isOrbitting() {
        return this.mOrbitting;
    }
    public int getOrbittingCenterX() {
        return this.mOrbitPosX;
    }
    public int getOrbittingCenterY() {
        return this.mOrbitPosY;
    }


    public void setFirePressed(boolean isPressed)
    {
        // Pressing fire starts an orbit and releasing it ends one.
        boolean oldVal = mFirePressed;
        mFirePressed = isPressed;
        //fire actions
        if (this.mFirePressed && !oldVal)
        {
             startOrbitting();
        }
        else if (!this.mFirePressed && oldVal)
        {
            endOrbitting();
        }

        if (!this.mFirePressed)

        {
            // Orbiting is always off while fire is up, whatever the earlier state.
            mOrbitting = false;
        }
    }
    /**
     * get the chosen pollination
     */
    public int getPollinationTarget() {
        return this.mPollinationTarget;
    }
}

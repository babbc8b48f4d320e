/*
 * Loads the level's objects from a binary stream, then animates, projects, culls and draws each
 * one every frame. It also runs the ball's physics, which lives in static fields shared by every
 * method here. kick, dribbleTo, carryBall, holdBallAt and deflectOff set the ball's velocity,
 * friction factors and motionMode. tick applies friction, gravity and bounces for the current
 * mode, and update moves the object and checks the field edges. For the ball, update then refills
 * the five-point trail with predictTrajectory. loadLevel must run first, because ball,
 * shadowSprite and the other static sprites stay null until it assigns them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Each level object is a Game; categories 0 and 1 are Racer instances. The statics hold the state
 * of the ball: its trail, motion mode and direction. Positions carry 8 fractional
 * bits, so 135168 >> 8 is the 528 used in the post checks.
 */
public class Game
{
  /**
   * typeId holds the record's index in the level stream. The four bound fields hold the box
   * corners as offsets from posX and posY, not as absolute coordinates.
   */
  public int typeId, boundX1, boundY1, boundX2, boundY2, posX, posY;
  
  public static int objectCount;
  /**
   * Holds every loaded object, in stream order.
   */
  public static Game[] objects;
  /**
   * Only allocated here, with seven more entries than there are objects.
   */
  public static Game[] slots;
  public static int pendingCount;

  /**
   * loadLevel fills these from categories 2, 4, 5, 6 and 7. Any that the stream lacks stay null.
   */
  public static Game ball, secondHudSprite, keySprite, goalSprite, shadowSprite, markerSprite, exitSprite;
  
  /**
   * Mode 0 makes updateVisibility project posX, posY and posZ to the screen each frame. Any other
   * mode keeps the screen position copied from the world position at load. The default of 3 stays
   * for category 4 and for categories 5 and above; category 3 gets 1.
   */
  public int collisionMode = 3;
  /**
   * prevX, prevY and prevZ are saved at the start of update, so a step can be undone or tested for
   * a crossing.
   */
  public int category, animState, frameId, frameTicks, screenX, screenY, posZ, prevX, prevY, prevZ;
  public boolean looping = true, animFinished, flipX, flipY, onScreen;
  public int velX, velY, velZ, frictionX, frictionY, gravity;
  public SpriteSheet animation;
  public int frameIndex;
  /**
   * The ball's projection at height 0, which updateVisibility writes and render uses to place the
   * shadow sprite.
   */
  public static int shadowX, shadowY;

  /**
   * Counts the settled ticks in motion mode 0 between checks of how far the landing prediction has
   * drifted.
   */
  public static int bounceCount = 0;
  public static boolean keeperHolding = false, setPiece = false;
  /**
   * Mode 6 is at rest, and there tick keeps the target on the ball. Mode 7 is carried or dribbled
   * with its own friction rule. Modes 0 to 5 are set by kick and setBounce and run through the
   * full physics.
   */
  public static int motionMode = 6;
  public static boolean needsRecalc = false;
  /**
   * dirX and dirY give the ball's ground direction, scaled so that its length is about 256.
   * updateFriction uses slowFactor while the ball is on the ground and fastFactor while it is in
   * the air.
   */
  public static int dirX = 0, dirY = 0, slowFactor = 0, fastFactor = 0;
  /**
   * False while a kicked flight in mode 0 or 1 is still on the way to its target. clampMinStep
   * only enforces its minimum friction step when this is true or the mode is not 0 or 1.
   */
  public static boolean settled = true;
  /**
   * The ball's predicted positions for the next five steps; index 4 is the furthest ahead.
   */
  public static int[] trailX = new int[5], trailY = new int[5], trailZ = new int[5];
  /**
   * The point where the ball is expected to come to rest or land. For the ball, simulateFlight
   * computes it in flight, while in mode 6 it follows the current position.
   */
  public int targetX, targetY;
  public int groundZ;
  public static GameCanvas announcer;

  /**
   * Positive while the ball stays inside the band tested by inOutOfBoundsBand, negative while it
   * stays outside it.
   */
  private static int edgeTicks;
  /**
   * The frame count up to which carryBall keeps steering the ball toward a point in front of the
   * racer.
   */
  private static long cutoffTime;

  /**
   * Each record has 2 skipped bytes, then the category, the animation state, a flags byte and 1
   * more skipped byte. Six signed shorts follow: the position and two box corners. Both Session
   * objects are created again on every load. A short stream makes DataInputStream throw partway
   * through loading.
   */
  public static void loadLevel(DataInputStream dis) throws Exception
  {
    Session.teams = new Session[2];
    Session.home = new Session();
    Session.away = new Session();
    Session.teams[0] = Session.home;
    Session.teams[1] = Session.away;

    // Read as unsigned, so the count is 0 to 65535. A count of zero leaves ball and the other
    // statics unassigned.
    objectCount = dis.readUnsignedShort();
    objects = new Game[objectCount];
    slots = new Game[objectCount + 6 + 1];

    int outfieldCount = 0, keeperCount = 0, spriteCount = 0;

    for (int i = 0; i < objectCount; ++i)
    {
      dis.skipBytes(2);
      int category = dis.readUnsignedByte();

      Game game;
      if (category == 1 || category == 0)
      {
        // Categories 0 and 1 must be Racer objects, because the cases below cast them into the
        // team player arrays.
        game = new Racer();
      }
      else
      {
        game = new Game();
      }

      objects[i] = game;

      switch (category)
      {
        case 0:
          // The first ten category 0 objects fill home.players[1..10] and the next ten fill
          // away.players[1..10] (count 10 maps to 1). Later ones are counted but not stored.
          if (outfieldCount < 10)
          {
            game.collisionMode = 0;
            Session.home.players[outfieldCount + 1] = (Racer)game;
          }
          else if (outfieldCount < 20)
          {
            game.collisionMode = 0;
            Session.away.players[outfieldCount - 9] = (Racer)game;
          }
          ++outfieldCount;
          break;

        case 1:
          // The stream may hold at most two category 1 objects. A third would index past the
          // two-entry teams array and throw.
          game.collisionMode = 0;
          // The first category 1 object becomes home's racer 0, the second away's.
          Session.teams[keeperCount].players[0] = (Racer)game;
          ++keeperCount;
          break;

        case 2:
          game.collisionMode = 0;
          ball = game;
          break;

        case 3:
          game.collisionMode = 1;
          break;

        case 4:
          // A fourth or later category 4 object is counted but not kept in any static field.
          if (spriteCount == 0)
          {
            markerSprite = game;
          }
          else if (spriteCount == 1)
          {
            secondHudSprite = game;
          }
          else if (spriteCount == 2)
          {
            shadowSprite = game;
          }

          game.looping = true;
          ++spriteCount;
          break;

        case 5:
          exitSprite = game;
          break;

        case 6:
          keySprite = game;
          break;

        case 7:
          // The last case, so it needs no break. Categories above 7 keep only the default fields.
          goalSprite = game;
      }

      game.typeId = i;
      game.category = category;
      game.animState = dis.readUnsignedByte();
      int flags = dis.readUnsignedByte();
      // Bit 0 of the flags mirrors the sprite horizontally and bit 1 mirrors it vertically. The
      // other bits are ignored.
      game.flipX = (flags & 0x01) != 0;
      game.flipY = (flags & 0x02) != 0;
      dis.skipBytes(1);
      game.posX = dis.readShort();
      game.posY = dis.readShort();
      // The box corners are stored as absolute coordinates and turned into offsets. For example, a
      // position of 100 with a corner at 90 gives boundX1 = -10.
      game.boundX1 = dis.readShort() - game.posX;
      game.boundY1 = dis.readShort() - game.posY;
      game.boundX2 = dis.readShort() - game.posX;
      game.boundY2 = dis.readShort() - game.posY;

      // Objects that are not projected each frame take their world position as their fixed screen
      // position.
      if (game.collisionMode != 0)
      {
        game.screenX = game.posX;
        game.screenY = game.posY;
      }
    }

    // Runs only after every record is read, so both teams' player arrays are complete when init
    // sees them.
    Session.home.init(0);
    Session.away.init(1);
  }

  /**
   * Unless resetLoop is set, asking for the state that is already playing does nothing. States 69
   * and 70 are the exception and always restart from frame 0. The animation sheet must already be
   * set.
   */
  public final void setAnimation(int animation, boolean resetLoop)
  {
    if (!resetLoop && this.animState == animation && this.animState != 69 && this.animState != 70)
    {
      return;
    }

    this.animState = animation;
    this.frameIndex = 0;
    this.frameId = this.animation.getFrameOffset(this.animState, 0);
    this.frameTicks = 0;
    this.animFinished = false;
  }

  /**
   * getFrameId gives how many ticks the current frame stays up. With a value of 3, the third call
   * moves to the next frame. Past the last frame, animFinished becomes true. A looping object then
   * wraps to frame 0, while any other object stays on its last frame. Only setAnimation clears
   * animFinished.
   */
  public final void advanceFrame()
  {
    // Category 0 objects in state 69 or 70 stay frozen while Session.stage is below 9.
    if (category == 0 && Session.stage < 9 && (animState == 69 || animState == 70))
    {
      return;
    }

    ++frameTicks;
    if (frameTicks < animation.getFrameId(animState, frameIndex))
    {
      return;
    }

    ++frameIndex;
    if (frameIndex >= animation.getFrameSize(animState))
    {
      animFinished = true;
      if (looping)
      {
        frameIndex = 0;
      }
      else
      {
        --frameIndex;
      }
    }

    frameId = animation.getFrameOffset(animState, frameIndex);
    frameTicks = 0;
  }

  public final void updateVisibility(int camX, int camY)
  {
    // Objects with a fixed screen position skip projection and are only culled.
    if (collisionMode == 0)
    {
      GameCanvas.projectToScreen(posX, posY, posZ);
      screenX = GameCanvas.screenX;
      screenY = GameCanvas.screenY;

      if (category == 2)
      {
        GameCanvas.projectToScreen(posX, posY, 0);
        shadowX = GameCanvas.screenX;
        shadowY = GameCanvas.screenY;
      }
    }

    // Visible when any part of the box, placed at the screen position, overlaps the 132-by-176
    // window that starts at the camera position. The edges count as overlapping.
    onScreen = screenX + boundX2 >= camX && screenX + boundX1 <= camX + 132 && screenY + boundY2 >= camY && screenY + boundY1 <= camY + 176;
  }

  /**
   * The ball draws its shadow first, so the shadow sits under it. Racers get a palette picked by
   * typeId, tag state and team, and any other object uses palette 0.
   */
  public final void render(Graphics graphics, int camX, int camY)
  {
    if (category == 2)
    {
      // While the ball is held or a throw is pending, it is hidden unless a set piece is on.
      // During a set piece it is drawn above the taker: 23 up, and 3 to the left when the taker's
      // posY is positive.
      if (keeperHolding || setPiece || Racer.isThrowPending())
      {
        if (!setPiece)
        {
          return;
        }

        screenX = Session.setPieceTaker.screenX + (Session.setPieceTaker.posY > 0 ? -3 : 0);
        screenY = Session.setPieceTaker.screenY - 23;
      }

      // The shadow sprite switches between states 5 and 6 at a height of 3840. It is drawn only
      // while the ball is off the ground.
      shadowSprite.setAnimation(ball.posZ < 3840 ? 5 : 6, false);
      shadowSprite.screenX = shadowX;
      shadowSprite.screenY = shadowY;

      if (ball.posZ > 0)
      {
        shadowSprite.render(graphics, camX, camY);
      }
    }

    int dx = screenX - camX;
    int dy = screenY - camY;
    int pal = 0;

    if (category == 0)
    {
      Racer racer = (Racer)this;

      if (racer.typeId == 1001)
      {
        pal = 4;
      }
      else if (racer.typeId == 1000)
      {
        pal = 5;
      }
      else if (racer == Racer.tagTarget)
      {
        // Blinks between palette 5 and the team palette every two frames.
        pal = Session.tick % 4 < 2 ? 5 : racer.team.index;
      }
      else if (racer.tagged)
      {
        pal = 6;
      }
      else
      {
        pal = racer.team.index;
      }
    }
    else if (category == 1)
    {
      Racer keeper = (Racer)this;

      if (keeper.typeId == 1001)
      {
        pal = 4;
      }
      else if (keeper.typeId == 1000)
      {
        pal = 5;
      }
      else if (keeper == Racer.tagTarget)
      {
        // Same blink as for category 0, but the other phase uses palette 2 instead of the team
        // palette.
        pal = Session.tick % 4 < 2 ? 5 : 2;
      }
      else if (keeper.tagged)
      {
        pal = 6;
      }
      else if (this.animation != SpriteSheet.playerSheet)
      {
        pal = 3;
      }
      else
      {
        pal = 2;
      }

      if (!keeperHolding && !Racer.isThrowPending())
      {
        // Sets the high bit of the palette whenever no keeper is holding the ball and no throw is
        // pending.
        pal |= 0x80;
      }
    }

    if (category == 6)
    {
      // Category 6 objects are painted at offset 0,0, whatever their position or the camera.
      dx = 0; dy = 0;
    }

    animation.paint(graphics, dx, dy, flipX, flipY, frameId, pal);
    // The shadow pass gets the same arguments as the sprite, so it lines up with it.
    GameCanvas.paintShadow(animation.variant, dx, dy, flipX, flipY, frameId, pal);
  }

  /**
   * Places this object as a marker over the given racer and draws it. Nothing is drawn for a null
   * racer, or for a racer whose team's controller is not 0, unless Session.phase is 15.
   */
  public final void renderAgainst(Graphics g, int camX, int camY, Racer racer)
  {
    if (racer == null || (racer.team.controller != 0 && Session.phase != 15))
    {
      return;
    }

    // A racer in view gets the marker 24 above it. If that would go above the window's top edge,
    // the marker goes 10 below the racer and is flipped vertically.
    if (racer.onScreen && racer.screenX >= camX && racer.screenX <= camX + 132)
    {
      screenX = racer.screenX;
      screenY = racer.screenY - 24;
      flipX = false;
      flipY = false;

      if (screenY < camY)
      {
        screenY = racer.screenY + 10;
        flipY = true;
      }

      // Controlled racers and typeId 1000 or 1001 use the lower state of each pair: 1 here and 0
      // at the sides. Other racers use 3 and 2.
      if (racer.controlled)
      {
        setAnimation(1, true);
      }
      else if (racer.typeId == 1001 || racer.typeId == 1000)
      {
        setAnimation(1, true);
      }
      else
      {
        setAnimation(3, true);
      }
    }
    else
    {
      // Off screen: pin the marker to the nearest screen edge
      int dx = racer.screenX - camX - 66;
      // The offsets are measured from the window's centre at 66,88. The larger offset picks the
      // edge. For example, dx = 100 and dy = 20 choose the right edge, at camX + 122, with y
      // clamped 6 inside the window.
      int dy = racer.screenY - camY - 88;

      if (Math.abs(dy) >= Math.abs(dx))
      {
        screenX = GameCanvas.clamp(racer.screenX, camX + 4, camX + 132 - 4);
        flipX = false;

        if (dy < 0)
        {
          screenY = camY + 10;
          flipY = true;
        }
        else
        {
          screenY = camY + 176 - 10;
          flipY = false;
        }

        if (racer.controlled)
        {
          setAnimation(1, true);
        }
        else if (racer.typeId == 1001 || racer.typeId == 1000)
        {
          setAnimation(1, true);
        }
        else
        {
          setAnimation(3, true);
        }
      }
      else
      {
        screenY = GameCanvas.clamp(racer.screenY, camY + 6, camY + 176 - 6);
        flipY = false;

        if (dx < 0)
        {
          screenX = camX + 10;
          flipX = true;
        }
        else
        {
          screenX = camX + 132 - 10;
          flipX = false;
        }

        if (racer.controlled)
        {
          setAnimation(0, true);
        }
        else if (racer.typeId == 1001 || racer.typeId == 1000)
        {
          setAnimation(0, true);
        }
        else
        {
          setAnimation(2, true);
        }
      }
    }

    // Forced true so render does not depend on this object's own culling result.
    onScreen = true;
    render(g, camX, camY);
  }

  /**
   * Moves the object by one step of velocity and keeps it above the ground. The ball then has its
   * goal and out-of-bounds checks done and its trail predicted, while a racer may be held at the
   * field edge.
   */
  public final void update()
  {
    prevX = posX;
    prevY = posY;
    prevZ = posZ;

    posX += velX;
    posY += velY;
    posZ += velZ;

    if (posZ < 0)
    {
      posZ = 0;
    }

    // A controlled category 0 racer, other than typeId 1000 or 1001, has its step undone when the
    // step would end within a quick-length distance of 30720 from the ball.
    if (Session.collisionsOn && category == 0 && (typeId != 1000 && typeId != 1001) && ((Racer)this).controlled && GameCanvas.quickLength(ball.posX - posX, ball.posY - posY) < 30720)
    {
      posX = prevX;
      posY = prevY;
      posZ = prevZ;
    }

    if (category == 2)
    {
      if (GameCanvas.matchMode != 5)
      {
        // The checks run only in phase 0 and only while the ball is outside the field rectangle of
        // ±135168 by ±86016. Anywhere else the counter resets to 0.
        if (Session.phase == 0 && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016))
        {
          // The team that touched the ball last: the runner, else the holder, else the last
          // holder.
          Racer cr = ((Racer.runner != null) ? Racer.runner : (Racer.ballHolder != null) ? Racer.ballHolder : Racer.lastHolder);

          // Counts consecutive frames inside (positive) or outside (negative) the goal band
          if (inOutOfBoundsBand())
          {
            // Starting from 0, two frames in a row inside the band reach 2 and score. After frames
            // outside it, the first frame inside only resets the counter, so a goal takes three
            // frames.
            if (edgeTicks < 0)
            {
              edgeTicks = 0;
            }
            else
            {
              edgeTicks++;
            }
          }
          else
          {
            if (edgeTicks > 0)
            {
              edgeTicks = 0;
            }
            else
            {
              edgeTicks--;
            }
          }

          if (edgeTicks >= 2)
          {
            // posX > 0 credits the session at leftTeam, the other end credits the opposing one.
            // Each awards 20 and penalizes 30.
            if (posX > 0)
            {
              // With scene 99 the goal is only flagged in goalPending, and no score changes
              // here.
              if (GameCanvas.scene == 99)
              {
                Session.goalPending = true;
              }
              else
              {
                Session.awardSetPiece(1, 1 - Session.leftTeam, 0, 0);
                Session.teams[Session.leftTeam].goals++;
                GameCanvas.resetBall();
                GameCanvas.setPossession(Session.leftTeam);
                Session.teams[Session.leftTeam].addScore(20);
                Session.teams[1 - Session.leftTeam].penalize(30);
              }
            }
            else
            {
              Session.awardSetPiece(1, Session.leftTeam, 0, 0);
              Session.teams[1 - Session.leftTeam].goals++;
              GameCanvas.resetBall();
              GameCanvas.setPossession(1 - Session.leftTeam);
              Session.teams[1 - Session.leftTeam].addScore(20);
              Session.teams[Session.leftTeam].penalize(30);
            }
          }
          else if (GameCanvas.scene != 99 && edgeTicks <= -2)
          {
            // The set piece goes to the other team. The type depends on which end or side the ball
            // crossed, compared with the direction the last-touch team attacks. A ball in the gap
            // just past the x limit, with no side crossed, awards nothing that frame.
            if (cr.team.attacksRight ? (posX < -136192) : (posX > 135168))
            {
              Session.awardSetPiece(5, 1 - cr.team.index, cr.team.attacksRight ? -134400 : 134400, posY <= 0 ? -85248 : 85248);
              GameCanvas.projectToScreen(posX, posY, 0);
            }
            else if (cr.team.attacksRight ? (posX > 135168) : (posX < -136192))
            {
              Session.awardSetPiece(4, 1 - cr.team.index, cr.team.attacksRight ? 113920 : -113920, ball.posY > 0 ? 10240 : -10240);
            }
            else if (posY > 87040 || posY < -86016)
            {
              Session.awardSetPiece(3, 1 - cr.team.index, posX, posY <= 0 ? -87040 : 88576);
            }
          }
        }
        else
        {
          edgeTicks = 0;
        }
      }

      // In mode 0 the first frame that passes this test marks the flight settled and asks tick for
      // a fresh landing prediction.
      if (motionMode == 0 && !settled && GameCanvas.sameSideOfLine(targetX, targetY, posX, posY, prevX, prevY))
      {
        settled = true;
        needsRecalc = true;
      }

      // Runs after the move, so the trail starts from the ball's new position.
      predictTrajectory();
    }
    else
    {
      Racer racer = (Racer)this;

      // A racer without the ball is pulled back to the field edge only on the frame it crosses it,
      // with the previous position still inside. If it was already outside, it is left where it
      // is.
      if ((Session.phase == 0 || Session.stage == 1) && !racer.hasBall && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016))
      {
        if (prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016)
        {
          posX = GameCanvas.clamp(posX, -135168, 135168);
          posY = GameCanvas.clamp(posY, -86016, 86016);
          racer.resetIdle();
        }
      }
    }
  }

  /**
   * Tests whether x,y lies within radius 1024 of the path from the ball to trail point i, so i
   * must be 0 to 4. In modes 6 and 7 there is no trail, and the result is always false.
   */
  public static boolean hitsTrail(int x, int y, int i)
  {
    if (motionMode != 7 && motionMode != 6)
    {
      return GameCanvas.withinRadius(x, y, ball.posX, ball.posY, trailX[i], trailY[i], 1024);
    }
    else
    {
      return false;
    }
  }

  public static boolean hitsTrailSegment(int x, int y, int i)
  {
    if (motionMode != 7 && motionMode != 6)
    {
      if (i == 0)
      {
        return GameCanvas.withinRadius(x, y, ball.posX, ball.posY, trailX[0], trailY[0], 1024);
      }

      // Segment i runs from trail point i-1 to i; segment 0 starts at the ball's position.
      return GameCanvas.withinRadius(x, y, trailX[i - 1], trailY[i - 1], trailX[i], trailY[i], 1024);
    }
    else
    {
      return false;
    }
  }

  /**
   * Projects the ball and accepts only screen points inside the box x 1287..1341, y 90..133, with
   * two slanted cuts. Below y 114, points left of the line from (1287,114) to (1341,133) are
   * rejected. Above y 109, points right of the line from (1287,90) to (1341,109) are rejected. For
   * example, at y 124 x must be at least 1316.
   */
  private static boolean inLaunchZone()
  {
    GameCanvas.projectToScreen(ball.posX, ball.posY, ball.posZ);
    int screenX = GameCanvas.screenX, screenY = GameCanvas.screenY;

    if (screenX < 1287 || screenX > 1341 || screenY < 90 || screenY > 133)
    {
      return false;
    }
    else
    {
      if (screenY > 114)
      {
        if ((screenX - 1287) * 19 < (screenY - 114) * 54)
        {
          return false;
        }
      }
      else if (screenY < 109 && (screenX - 1287) * 19 > (screenY - 90) * 54)
      {
        return false;
      }

      return true;
    }
  }

  /**
   * All bounds are strict. The band lies just beyond either x limit, is narrow in y and lies below
   * a height of 9216.
   */
  private static boolean inOutOfBoundsBand()
  {
    if (Math.abs(ball.posX) > 135168 && Math.abs(ball.posX) < 140544 && ball.posY > -7680 && ball.posY < 7680 && ball.posZ < 9216)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * On the positive side, the ball counts as in play while inside the x limit or above a height of
   * 9216. Beyond the limit, it counts only if the band test and the launch zone agree, or if it is
   * at y 7680 or more outside the band. On the negative side, only the listed conditions count.
   */
  public static boolean isInPlayArea()
  {
    if (ball.posX > 0)
    {
      if (ball.posX <= 135168 || ball.posZ > 9216)
      {
        return true;
      }
      else
      {
        return inOutOfBoundsBand() ? inLaunchZone() : ball.posY >= 7680;
      }
    }
    else
    {
      return ball.posX < -140544 || ball.posY > 7680 || ball.posZ > 9216;
    }
  }

  // Simulates the next five steps into the trail arrays, then restores the ball's state
  private static void predictTrajectory()
  {
    // updateMotion changes the velocity, friction, needsRecalc and settled, so each of these is
    // saved and put back. Wall bounces are not simulated, so the trail runs straight through the
    // surfaces that resolveWallBounces tests.
    int savedX = ball.posX, savedY = ball.posY, savedZ = ball.posZ;
    int savedVx = ball.velX, savedVy = ball.velY, savedVz = ball.velZ;
    int savedFx = ball.frictionX, savedFy = ball.frictionY, savedG = ball.gravity;
    boolean savedNeedsRecalc = needsRecalc, savedSettled = settled;

    for (int i = 0; i < 5; ++i)
    {
      // Friction and gravity first, then the move, the same order as tick followed by update.
      ball.updateMotion();
      ball.posX += ball.velX;
      ball.posY += ball.velY;
      ball.posZ += ball.velZ;

      if (ball.posZ < 0)
      {
        ball.posZ = 0;
      }

      trailX[i] = ball.posX;
      trailY[i] = ball.posY;
      trailZ[i] = ball.posZ;
    }

    ball.posX = savedX;
    ball.posY = savedY;
    ball.posZ = savedZ;
    ball.velX = savedVx;
    ball.velY = savedVy;
    ball.velZ = savedVz;
    ball.frictionX = savedFx;
    ball.frictionY = savedFy;
    ball.gravity = savedG;
    needsRecalc = savedNeedsRecalc;
    settled = savedSettled;
  }

  /**
   * Mode 6 makes tick keep the target on the ball from now on.
   */
  public static void holdBallAt(int x, int y)
  {
    ball.posX = x;
    ball.posY = y;
    ball.posZ = 0;
    ball.velX = 0;
    ball.velY = 0;
    ball.velZ = 0;
    motionMode = 6;
  }

  public static void carryBall(Racer from)
  {
    // frameCount is below cutoffTime here, so frames is at least 1 and dribbleTo never divides by
    // zero. The velocity is worked out again on each call, aiming 1024 ahead of the racer along
    // its facing, plus the racer's own velocity.
    if (GameCanvas.frameCount < cutoffTime)
    {
      int frames = (int)(cutoffTime - GameCanvas.frameCount);
      Racer.dirVector(1024, from.facing);
      dribbleTo(from.posX + Racer.vecX + from.velX, from.posY + Racer.vecY + from.velY, frames);
    }
    else
    {
      // After the cutoff the ball takes the racer's velocity with zero friction, so mode 7 keeps
      // it moving at that speed.
      ball.velX = from.velX;
      ball.velY = from.velY;
      ball.frictionX = 0;
      ball.frictionY = 0;
      Racer.dirVector(1024, from.facing);

      // The position is snapped in front of the racer only in match state 0 or for
      // Racer.controlledRacer. Otherwise only the velocity is taken.
      if (Session.phase == 0 || from == Racer.controlledRacer)
      {
        ball.posX = from.posX + Racer.vecX;
        ball.posY = from.posY + Racer.vecY;
      }

      motionMode = 7;
    }
  }

  /**
   * frames must be nonzero. The integer division truncates, so 1000 over 3 frames gives 333 per
   * frame and ends 1 short. The gravity only acts if the ball is already off the ground in mode 7.
   */
  public static void dribbleTo(int posX, int posY, int frames)
  {
    cutoffTime = GameCanvas.frameCount + frames;
    int rx = posX - ball.posX;
    int ry = posY - ball.posY;
    ball.velX = rx / frames;
    ball.velY = ry / frames;
    ball.gravity = 512;
    ball.frictionX = 0;
    ball.frictionY = 0;
    motionMode = 7;
  }

  /**
   * Called by kick after a mode has set its two factors, so it rescales that mode's values.
   */
  private static void applyDamping(int damping, int dx, int dy)
  {
    // damping is scaled by speedScale/256, then divided by the length of (dx, dy), about 256. With
    // speedScale 256 and length 256 both factors stay unchanged.
    damping = damping * GameCanvas.speedScale >> 8;
    int hypot = GameCanvas.quickLength(dx, dy);
    slowFactor = slowFactor * damping / hypot;
    fastFactor = fastFactor * damping / hypot;
  }

  public static void kick(int motionMode, int toX, int toY, int toZ)
  {
    // A target at the current position would make the distance zero, and the divisions below
    // would fail.
    if (toX == ball.posX && toY == ball.posY)
    {
      return;
    }

    ball.targetX = toX;
    ball.targetY = toY;
    int xRem = toX - ball.posX;
    int yRem = toY - ball.posY;
    int dist;

    // Modes 0 and 1 measure distance with approxHypot and the others with approxMagnitude. For
    // example, xRem 2560 and yRem 0 give a dist of about 2560, dirX 256 and dirY 0.
    if (motionMode == 0 || motionMode == 1)
    {
      dist = GameCanvas.approxHypot(xRem, yRem);
    }
    else
    {
      dist = GameCanvas.approxMagnitude(xRem, yRem);
    }

    dirX = (xRem << 8) / dist;
    dirY = (yRem << 8) / dist;
    needsRecalc = false;
    settled = false;

    // Assigns the static field, which the parameter hides. Mode 3 or any mode not in the switch
    // changes only the direction, target, motionMode and the two flags, and keeps the velocity.
    Game.motionMode = motionMode;
    switch (motionMode)
    {
      case 0:
      case 5:
        ball.gravity = 416;
        slowFactor = 256;
        fastFactor = 288;
        int base;

        if (motionMode == 0)
        {
          base = 8192 + dist;
          applyDamping(256, dirX, dirY);
        }
        else
        {
          base = dist;
        }

        // Speed grows with the square root of distance, taken in 8.8 fixed point. Example: mode 0
        // with dist 24576 gives integerSqrt(32768 * 288 >> 7) = 16 * sqrt(73728), about 4344.
        base = GameCanvas.integerSqrt(base * fastFactor >> 7);
        ball.velX = (base * dirX) >> 8;
        ball.velY = (base * dirY) >> 8;
        ball.velZ = base >> 2;

        // Lifting a grounded ball to height 1 makes updateMotion treat it as airborne and apply
        // gravity.
        if (ball.posZ == 0)
        {
          ball.posZ = 1;
        }

        settled = motionMode == 5;
        return;

      case 2:
        if (GameCanvas.scene != 99)
        {
          goalSprite.setAnimation(3, true);
          GameCanvas.eventDeadline = GameCanvas.clock + 10;
        }

        ball.gravity = 128;
        slowFactor = 128;
        fastFactor = 192;

        // Distances over 40960 lose a quarter. For example, 81920 becomes 61440.
        if (dist > 40960)
        {
          dist -= dist >> 2;
        }

        base = GameCanvas.integerSqrt(32 * dist * fastFactor / 7 >> 8);
        ball.velX = (base * dirX) >> 8;
        ball.velY = (base * dirY) >> 8;

        // At the same height as toZ, the vertical speed follows from gravity and horizontal speed
        // alone. Otherwise the formula also uses the height difference. The result is negated when
        // the ball starts below toZ.
        if (ball.posZ == toZ)
        {
          ball.velZ = ball.gravity * base / fastFactor >> 3;
        }
        else
        {
          ball.velZ = (8 * fastFactor * fastFactor * (ball.posZ - toZ >> 8) - ball.gravity * (base * base >> 8)) / (4 * (fastFactor * base >> 8));

          if (ball.posZ < toZ)
          {
            ball.velZ = -ball.velZ;
          }
        }

        if (ball.posZ == 0)
        {
          ball.posZ = 1;
        }

        settled = true;
        break;

      case 4:
        ball.gravity = 256;
        slowFactor = 64;
        fastFactor = 80;
        // span is 2048 / 256 = 8 frames. Example: dist 10240 gives (80*64 + 20480) / 16 = 1600.
        int span = 2048 / ball.gravity;
        base = (fastFactor * span * span + 2 * dist) / (2 * span);
        ball.velX = dirX * base >> 8;
        ball.velY = dirY * base >> 8;
        ball.velZ = 1024;
        settled = true;
        return;

      case 1:
        // Gravity falls linearly with distance: 256 at 30720 and 128 at 122880. It goes higher for
        // shorter kicks and lower for longer ones.
        ball.gravity = 256 - 128 * (dist - 30720) / 92160;
        slowFactor = 64;
        fastFactor = 64;
        applyDamping(256, dirX, dirY);
        base = GameCanvas.integerSqrt(8 * dist * fastFactor / 3 >> 8);
        ball.velX = dirX * base >> 8;
        ball.velY = dirY * base >> 8;
        ball.velZ = (8 * fastFactor * fastFactor * (toZ - ball.posZ >> 8) + ball.gravity * (base * base >> 8)) / (4 * (fastFactor * base >> 8));

        if (ball.posZ == 0)
        {
          ball.posZ = 1;
        }
        else
        {
          // A ball that is already off the ground loses an eighth of its new vertical speed.
          ball.velZ -= ball.velZ >> 3;
        }
    }
  }

  public static void deflectOff(Racer from)
  {
    int strength;
    // Seat 0 gets a random strength of 64 to 96, and every other seat gets 96.
    if (from.seat == 0)
    {
      strength = GameCanvas.randomRange(64, 96);
    }
    else
    {
      strength = 96;
    }

    // Facings 0 and 4 reflect the ball's y velocity. Other facings reflect its x velocity and pick
    // a random y velocity between plus and minus its old value.
    if (from.facing == 0 || from.facing == 4)
    {
      setBounce(2, strength);
    }
    else
    {
      setBounce(3, strength);
      ball.velY = GameCanvas.randomRange(-ball.velY, ball.velY);
    }

    int speed = GameCanvas.approxMagnitude(ball.velX, ball.velY);
    dirX = dirY = 0;

    if (speed != 0)
    {
      dirX = (ball.velX << 8) / speed;
      dirY = (ball.velY << 8) / speed;
    }

    // The upward speed is random, between half and all of the new ground speed.
    ball.velZ = GameCanvas.randomRange(speed >> 1, speed);
    GameCanvas.playSound(4);
  }

  /**
   * Axis 1 reflects z, 2 reflects y and 3 reflects x. Any other value only scales.
   */
  private static void setBounce(int axis, int scale)
  {
    ball.gravity = 192;
    slowFactor = 64;
    fastFactor = 80;

    if (axis == 1)
    {
      ball.velZ = -ball.velZ;
    }
    else if (axis == 2)
    {
      ball.velY = -ball.velY;
    }
    else if (axis == 3)
    {
      ball.velX = -ball.velX;
    }

    // scale multiplies all three components out of 256: 256 keeps the speed, 64 keeps a quarter.
    ball.velX = ball.velX * scale >> 8;
    ball.velY = ball.velY * scale >> 8;
    ball.velZ = ball.velZ * scale >> 8;
    int speed = GameCanvas.approxMagnitude(ball.velX, ball.velY);
    if (speed != 0)
    {
      dirX = (ball.velX << 8) / speed;
      dirY = (ball.velY << 8) / speed;
    }
    else
    {
      // With no ground speed there is no direction to take, so a small fixed diagonal is used
      // instead of dividing by zero.
      dirX = 16;
      dirY = 16;
    }

    motionMode = 3;
    needsRecalc = true; settled = true;
  }

  /**
   * maxB comes before minB in the parameters. All bounds are inclusive.
   */
  private static boolean isInsideBox(int a, int b, int minA, int maxA, int maxB, int minB)
  {
    if (a >= minA && a <= maxA && b <= maxB && b >= minB)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Axis 1 tests the z plane at threshold, axis 2 the y plane and axis 3 the x plane, with A and B
   * the two other coordinates. The result is true only when this step crosses or lands on the
   * plane at a point inside the A-by-B box. In that case the position is moved to just beside the
   * contact point.
   */
  public final boolean bounceOffBoundary(int axis, int threshold, int minA, int maxA, int maxB, int minB)
  {
    int curA, curB, curD, nextA, nextB, nextD;

    if (axis == 1)
    {
      curA = posX;
      curB = posY;
      curD = posZ;
      nextA = posX + velX;
      nextB = posY + velY;
      nextD = posZ + velZ;

      if (nextD < 0)
      {
        nextD = 0;
      }
    }
    else if (axis == 2)
    {
      curA = posX;
      curB = posZ;
      curD = posY;
      nextA = posX + velX;
      nextB = posZ + velZ;
      nextD = posY + velY;

      if (nextB < 0)
      {
        nextB = 0;
      }
    }
    else
    {
      curA = posY;
      curB = posZ;
      curD = posX;
      nextA = posY + velY;
      nextB = posZ + velZ;
      nextD = posX + velX;

      if (nextB < 0)
      {
        nextB = 0;
      }
    }

    // Covers crossings in both directions. Starting exactly on the plane counts as no crossing, so
    // a ball left there by the previous push is not caught again.
    if ((curD < threshold && nextD >= threshold) || (curD > threshold && nextD <= threshold))
    {
      // Interpolate the point where the step crosses the threshold plane
      int hitX = ((curA >> 8) * (nextD - threshold) + (nextA >> 8) * (threshold - curD)) / (nextD - curD) << 8;
      int hitY = ((curB >> 8) * (nextD - threshold) + (nextB >> 8) * (threshold - curD)) / (nextD - curD) << 8;

      if (isInsideBox(hitX, hitY, minA, maxA, maxB, minB))
      {
        if (axis == 1)
        {
          // The velocity has not been applied yet, so each coordinate is set 1 unit from the
          // contact, on the side the ball is coming from.
          if (posX < hitX)
          {
            posX = hitX - 1;
          }
          else
          {
            posX = hitX + 1;
          }

          if (posY < hitY)
          {
            posY = hitY - 1;
          }
          else
          {
            posY = hitY + 1;
          }

          if (posZ < threshold)
          {
            posZ = threshold - 1;
          }
          else
          {
            posZ = threshold + 1;
          }
        }
        else if (axis == 2)
        {
          if (posX < hitX)
          {
            posX = hitX - 1;
          }
          else
          {
            posX = hitX + 1;
          }

          if (posZ < hitY)
          {
            posZ = hitY - 1;
          }
          else
          {
            posZ = hitY + 1;
          }

          if (posY < threshold)
          {
            ball.posY = threshold - 1;
          }
          else
          {
            ball.posY = threshold + 1;
          }
        }
        else
        {
          if (posY < hitX)
          {
            posY = hitX - 1;
          }
          else
          {
            posY = hitX + 1;
          }

          if (posZ < hitY)
          {
            posZ = hitY - 1;
          }
          else
          {
            posZ = hitY + 1;
          }

          if (posX < threshold)
          {
            ball.posX = threshold - 1;
          }
          else
          {
            ball.posX = threshold + 1;
          }
        }

        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  private void resolveWallBounces()
  {
    // Mirror onto the positive side so only one goal has to be tested
    boolean mirrored = posX < 0;
    if (mirrored)
    {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      trailX[0] = -trailX[0];
    }

    // The back plane is at 140544 once the ball is inside the band, and at 141824 otherwise.
    int backX = inOutOfBoundsBand() ? 140544 : 141824;

    // Runs only near the positive goal line, and only while the ball is at or past the line or
    // moving toward it. Each bounce changes the velocity, so the surfaces are tested again until
    // none is hit.
    while (posX > 126976 - 8192 && (posX >= 135168 || velX >= 0))
    {
      // A horizontal plane at a height of 9216, spanning from the line to the back plane and ±7680
      // in y. A ball moving up keeps a quarter of its speed, and one coming down keeps all of it.
      if (bounceOffBoundary(1, 8192 + 1024, 135168, backX, 8192 - 512, -8192 + 512))
      {
        if (velZ > 0)
        {
          setBounce(1, 64);
        }
        else
        {
          setBounce(1, 256);
        }
      }
      else if (bounceOffBoundary(2, -8192 + 512, 135168, backX, 8192 + 1024, 0))
      {
        setBounce(2, 64);
      }
      else if (bounceOffBoundary(2, 8192 - 512, 135168, backX, 8192 + 1024, 0))
      {
        setBounce(2, 64);
      }
      else if (bounceOffBoundary(3, backX, -8192 + 512, 8192 - 512, 8192 + 1024, 0))
      {
        setBounce(3, 64);
      }
      else if (velX > 0 && bounceOffBoundary(3, 135168, -8192 + 512, 8192 - 512, 8192 + 2048, 8192))
      {
        setBounce(3, 128);
        int speed = GameCanvas.approxMagnitude(velX, velZ);

        if (GameCanvas.randomRange(0, 1) == 0)
        {
          velX = GameCanvas.randomRange(velX, velX >> 1);
        }
        else
        {
          velX = GameCanvas.randomRange(-velX, velX >> 1);
        }

        velZ = speed - Math.abs(velX);

        if (GameCanvas.randomRange(0, 1) == 0)
        {
          velZ = -velZ;
        }

        Racer.scaleVector(256, ball.velX, ball.velY);
        dirX = Racer.vecX;
        dirY = Racer.vecY;

        if (velX > 0 && ((posX + ball.velX) >> 8) <= 528)
        {
          posX = 135168 + 256;
        }

        GameCanvas.playSound(0);
      }
      else if (velX > 0 && (bounceOffBoundary(3, 135168, -8192 - 512, -8192 + 1536, 8192 + 1024, 0) || bounceOffBoundary(3, 135168, 8192 - 1536, 8192 + 512, 8192 + 1024, 0)))
      {
        setBounce(3, 128);
        int speed = GameCanvas.approxMagnitude(velX, velY);

        if (GameCanvas.randomRange(0, 1) == 0)
        {
          velX = GameCanvas.randomRange(velX, velX >> 1);
        }
        else
        {
          velX = GameCanvas.randomRange(-velX, velX >> 1);
        }

        velY = speed - Math.abs(velX);

        if (GameCanvas.randomRange(0, 1) == 0)
        {
          velY = -velY;
        }

        Racer.scaleVector(256, ball.velX, ball.velY);
        dirX = Racer.vecX;
        dirY = Racer.vecY;

        if (velX > 0 && ((posX + ball.velX) >> 8) <= 528)
        {
          posX = 135168 + 256;
        }

        GameCanvas.playSound(0);
      }
      else
      {
        break;
      }
    }

    // Undoes the mirroring, so the rest of the physics sees the true side again.
    if (mirrored)
    {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      trailX[0] = -trailX[0];
    }
  }

  private void stepPhysics()
  {
    resolveWallBounces();
  }

  private void updateFriction()
  {
    int friction;

    // Fast balls, mode 1 still in flight and mode 5 use slowFactor on the ground and fastFactor in
    // the air. Slower balls use a fixed 24 in mode 4, and 32 in any other mode.
    if (GameCanvas.approxMagnitude(velX, velY) > 1024 || (motionMode == 1 && !settled) || motionMode == 5)
    {
      friction = (posZ <= 0 ? slowFactor : fastFactor);
    }
    else
    {
      friction = (motionMode == 4 ? 24 : 32);
    }

    // Friction is split along the direction. For example, dirX 256 with friction 64 gives
    // frictionX 64.
    frictionX = clampMinStep(dirX * friction >> 8);
    frictionY = clampMinStep(dirY * friction >> 8);
  }

  /**
   * When settled, or in any mode other than 0 and 1, the step is raised to at least 12 in mode 4
   * or at least 16 otherwise, with its sign kept. Zero counts as positive and becomes 12 or 16. A
   * slow ball therefore stops within a limited number of ticks.
   */
  private static int clampMinStep(int fx)
  {
    if (settled || (motionMode != 1 && motionMode != 0))
    {
      if (motionMode == 4)
      {
        if (fx >= 0 && fx < 12)
        {
          return 12;
        }
        else if (fx < 0 && fx > -12)
        {
          return -12;
        }
      }
      else
      {
        if (fx >= 0 && fx < 16)
        {
          return 16;
        }
        else if (fx < 0 && fx > -16)
        {
          return -16;
        }
      }
    }

    return fx;
  }

  private void applyFriction()
  {
    // A velocity already at or below the friction step, measured along the direction, drops to
    // zero instead of reversing. For example, velX 40 with frictionX 64 and a positive dirX gives
    // 0.
    if (dirX >= 0 && velX <= frictionX || dirX <= 0 && velX >= frictionX)
    {
      velX = 0;
    }
    else
    {
      velX -= frictionX;
    }

    if (dirY >= 0 && velY <= frictionY || dirY <= 0 && velY >= frictionY)
    {
      velY = 0;
    }
    else
    {
      velY -= frictionY;
    }
  }

  /**
   * For an airborne ball outside mode 0, steps ahead with gravity and friction until it reaches
   * the ground. The landing point becomes the target, and the position and velocity are put back.
   * Otherwise the target is the last trail point. Either way the recalculation request is cleared.
   */
  private void simulateFlight()
  {
    if (motionMode != 0 && (this.posZ > 0 || this.velZ != 0))
    {
      int savedX = this.posX, savedY = this.posY, savedZ = this.posZ;
      int savedVx = this.velX, savedVy = this.velY, savedVz = this.velZ;
      this.posX += this.velX;
      this.posY += this.velY;
      this.posZ += this.velZ;
      frictionX = dirX * fastFactor >> 8;
      frictionY = dirY * fastFactor >> 8;

      while (this.posZ > 0)
      {
        this.velZ -= gravity;
        updateFriction();
        applyFriction();
        this.posX += this.velX;
        this.posY += this.velY;
        this.posZ += this.velZ;
      }

      this.targetX = this.posX;
      this.targetY = this.posY;
      this.posX = savedX;
      this.posY = savedY;
      this.posZ = savedZ;
      this.velX = savedVx;
      this.velY = savedVy;
      this.velZ = savedVz;
    }
    else
    {
      this.targetX = trailX[4];
      this.targetY = trailY[4];
    }

    needsRecalc = false;
  }

  private void updateMotion()
  {
    // A slow landing, with velZ from -768 up to 0, stops vertical motion. A faster one bounces
    // back up at half speed; for example, velZ -1000 becomes 500. Outside modes 0 and 5, the
    // bounce also adds an eighth of that speed along the direction and marks the flight settled.
    if (velZ < 0 && posZ <= 0)
    {
      if (velZ >= -768)
      {
        posZ = 0;
        velZ = 0;

        if (motionMode != 0 && motionMode != 5)
        {
          needsRecalc = true;
        }
      }
      else
      {
        velZ = -(velZ >> 1);

        if (motionMode != 0 && motionMode != 5)
        {
          int push = velZ >> 3;
          velX += (dirX * push) >> 8;
          velY += (dirY * push) >> 8;
          settled = true;
          needsRecalc = true;
        }
      }
    }
    else if (posZ != 0 || velZ != 0)
    {
      velZ -= gravity;
    }

    updateFriction();
    applyFriction();
  }

  /**
   * Works only on velocity and the flags. The position itself moves in update.
   */
  public final void tick()
  {
    switch (motionMode)
    {
      case 0:
        // Falls through into the physics cases. Every fifth settled tick, or the first after it with
        // no recalculation pending, a drift over 1024 between target and trail end requests one.
        if (settled)
        {
          ++bounceCount;

          if (!needsRecalc && bounceCount >= 5)
          {
            if (GameCanvas.approxMagnitude(targetX - trailX[4], targetY - trailY[4]) > 1024)
            {
              needsRecalc = true;
            }

            bounceCount = 0;
          }
        }

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        stepPhysics();
        updateMotion();

        if (needsRecalc)
        {
          simulateFlight();
        }

        // Once all three velocities reach zero, the ball is put on the ground and goes to rest in
        // mode 6.
        if (velX == 0 && velY == 0 && velZ == 0)
        {
          posZ = 0;
          motionMode = 6;
        }

        break;

      case 6:
        targetX = posX;
        targetY = posY;
        break;

      case 7:
        // Friction is taken off only while it does not flip the sign of the velocity. With zero
        // friction, as carryBall sets, the speed is kept.
        if ((velX - frictionX) * frictionX >= 0)
        {
          velX -= frictionX;
        }
        else
        {
          velX = 0;
        }

        if ((velY - frictionY) * frictionY >= 0)
        {
          velY -= frictionY;
        }
        else
        {
          velY = 0;
        }

        if (posZ > 0)
        {
          velZ -= gravity;
        }
        else
        {
          velZ = 0;
        }

        if (velX == 0 && velY == 0 && velZ == 0)
        {
          posZ = 0;
          motionMode = 6;
        }

        break;
    }
  }
}

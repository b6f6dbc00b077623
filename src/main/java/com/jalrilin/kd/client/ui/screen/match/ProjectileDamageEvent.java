/*
 * Frame-driven event that slides a source unit's display location along a direction from an origin
 * on each frame. When it expires, it damages a player's castle and queues a MoveReturnEvent to
 * move the unit back. The camera anchors are refreshed on every frame while the unit moves.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class ProjectileDamageEvent extends FrameEngineEvent
{

    final MatchEventListener outer;
    /**
     * Distance travelled so far. It starts at 0 and only grows.
     */
    private       float                   currentDistance;
    private final float                   distance;
    private final UnitState               source;
    private final Vector3f                origin;
    private final Vector3f                direction;
    private final int                     playerIndex;
    private final int                     damage;

    ProjectileDamageEvent(final MatchEventListener outer, final long duration, final float distance, final UnitState source, final Vector3f origin, final Vector3f direction, final int playerIndex, final int damage)
    {
        super(duration);
        this.outer = outer;
        this.distance = distance;
        this.source = source;
        this.origin = origin;
        this.direction = direction;
        this.playerIndex = playerIndex;
        this.damage = damage;
    }

    public void onFrame(long delta)
    {
        // Each frame adds distance * delta / 200; for example, a delta of 50 adds a quarter of the
        // distance. Nothing caps the total, so the unit can pass the full distance if the deltas
        // add up to more than 200.
        this.currentDistance += this.distance * ((float)delta / 200.0F);
        // The new position is always computed from the fixed origin, not from the previous frame's
        // position.
        this.source.getUnitDisplayLocation().set(PhotonUtils.translateInDirection(this.origin, this.direction, this.currentDistance));
        // The plate follows the unit's map location, raised 0.12 along the up vector, not the
        // moving display location. Its matrix must be recalculated after each change.
        this.source.getPlateEntity().getLocation().set(PhotonUtils.translateInDirection(this.source.getMapLocation(), PhotonUtils.UP_VECTOR, 0.12F));
        this.source.getPlateEntity().recalculateMatrix();
        // Refreshed on every frame because the unit's displayed position has changed.
        this.outer.state.updateCameraAnchors();
    }

    public void onExpiry()
    {
        // Castle damage is applied only when the movement ends. The return movement then runs over
        // 200 using the same distance, origin and direction.
        this.outer.state.players[this.playerIndex].damageCastle(this.damage);
        this.outer.state.graphicsContext.getEngine().addEngineEvent(new MoveReturnEvent(this, 200L, this.distance, this.source, this.origin, this.direction));
    }
}

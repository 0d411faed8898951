package com.pelmera.afternoontrip;

import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.Vector2;

// bird that flies towards a target
public class Bird {
	/**
	 * Position equals target, so the bird starts at rest.
	 */
	private Vector2 position = new Vector2(912.0f,202.0f);
	private Vector2 target = new Vector2(912.0f,202.0f);
	
	private Vector2 velocity = new Vector2(0.0f,0.0f);
	private float angle = 0.0f;
	/** The threshold 500 is about 22.4 units. */
	private float targetDistanceSquared = 0.0f;
	
	private Vector2 uvMin = new Vector2((510.0f/1024.0f), (956.0f/1024.0f));
	private Vector2 uvMax = new Vector2(uvMin.x + (68.0f/1024.0f), uvMin.y + (68.0f/1024.0f));
	
	// move towards target
	public void update(float frameTime) {
		// distance to target
		targetDistanceSquared = position.distanceSquared(target);
		
		// fly to target?
		if (targetDistanceSquared > 500.0f) {
			// calculate velocity
			velocity.copyFrom(target);
			velocity.subtract(position);
			velocity.normalize();
			// The angle is taken with y negated, then y is restored so movement is unaffected.
			velocity.y *= -1.0f;
			angle = velocity.angle();
			velocity.y *= -1.0f;
			// Moves 300 units per second beyond the threshold, and lerps by frameTime inside it.
			velocity.scale(frameTime * 300.0f);
			
			// apply velocity
			position.add(velocity);
		}
		else {
			// lerp to target
			position.lerp(target, frameTime);
		}
	}
	
	// set target bird should fly to
	public void setTarget(float x,float y) {
		target.x = x;
		target.y = y;
	}
	
	// draw bird
	public void draw(GuiMesh mesh,float scale) {
		// Drawn at 0.3 of full size at the target and full size from a squared distance of 500 up.
		float visScale = (0.3f + 0.7f * MiscUtils.clampFloat(targetDistanceSquared / 500.0f,0.0f,1.0f)) * scale;
		mesh.addRotatedQuad(position.x, position.y, 0.4f, 68.0f/3.0f*visScale, angle, uvMin.x,uvMin.y,uvMax.x,uvMax.y);
		mesh.colorLastQuad(1.0f,1.0f,1.0f,1.0f);
	}
	
	// is bird moving fast?
	public boolean isFast() {
		// Squared threshold of about 166.7, roughly 12.9 units.
		return targetDistanceSquared > 500.0f / 3.0f;
	}
}

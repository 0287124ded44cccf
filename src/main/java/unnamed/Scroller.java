/*
 * Fixed-point scroll state: position is kept in 1/64 pixel units (shift 6) and offset is position
 * shifted back to pixels, never above zero. fling sets a velocity, and each step applies friction,
 * moves position and clamps offset at minOffset when that bound is negative. setSizes or the size
 * setters must run before scrolling so that minOffset is meaningful.
 */
package unnamed;

public class Scroller {
	/**
	 * Velocities are in fixed-point units, so 512 moves 8 pixels per step.
	 */
	private int speed = 512;
	private int speedLevels[] = {64, 128, 192, 256, 320, 384, 448, 512};
	private int friction = 32;
	private int shift = 6;
	private int velocity = 0;
	private int position = 0;
	private int offset = 0;
	private boolean decelerates = true;
	private int contentSize;
	private int viewSize;
	private int minOffset;
	
	private boolean stopAtEdge = true;
	
	public Scroller() {
		reset();
		contentSize = 0;
		viewSize = 0;
		decelerates = true;
		stopAtEdge = true;
	}
	
	public void reset() {
		velocity = 0;
		position = 0;
		offset = 0;
	}
	
	/**
	 * The first argument becomes contentSize and the second viewSize, so minOffset is first minus
	 * second; it is negative when the second is larger.
	 */
	public void setSizes(int aDisplayableSize, int viewSize) {
		reset();
		contentSize = aDisplayableSize;
		this.viewSize = viewSize;
		minOffset = contentSize - this.viewSize;
	}
	
	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
		minOffset = contentSize - this.viewSize;
		if(this.contentSize <= 96) {
			// Small contents get a slower fling: a content size of 60 gives (60 / 12) << 6 = 320.
			speed = (this.contentSize / 12) << shift;
		} else {
			speed = 512;
		}
	}
	
	public void setViewSize(int viewSize) {
		this.viewSize = viewSize;
		minOffset = contentSize - this.viewSize;
	}
	
	public void stopMotion() {
		velocity = 0;
	} 
	
	public boolean isMoving() {
		return velocity != 0;
	}
	
	public int getDirection() {
		if(velocity < 0)
			return -1;
		if(velocity > 0)
			return 1;
		return 0;
	}
	
	public int getOffset() {
		return offset;
	} 
	
	/**
	 * The offset is clamped to 0 from above; below minOffset it snaps to minOffset when that is
	 * negative, or to 0 otherwise.
	 */
	public void setOffset(int offset) {
		velocity = 0;
		this.offset = offset;
		position = this.offset << shift;
		if(position > 0)
			position = 0;
		this.offset = position >> shift;
		if(this.offset < minOffset) {
			velocity = 0;
			if(minOffset < 0) { //all the way fitted
				this.offset = minOffset;
				position = this.offset << shift;
			} else {
			 this.offset = 0;
			 position = 0;
			}
		}
	}

	public void setDecelerates(boolean decelerates) {
		this.decelerates = decelerates;
	}
	
	public void setStopAtEdge(boolean stopAtEdge) {
		this.stopAtEdge = stopAtEdge;
	}
	
	public int getShift() { //getShift() method for external scroller container control
		return shift;
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public void setSpeed(int value) {
		speed = value;
	}
	
	public void fling(int dir) {
		//starts moving in the given direction unless already at that edge
		if((offset > minOffset && dir > 0) || (offset < 0 && dir < 0))
			velocity = dir * speed;
	}
	
	public void step() { //calculate offset
		if(velocity == 0)
			return;
		// With friction 32, a full-speed fling of 512 comes to rest after 16 steps.
		if(decelerates) {
			if(velocity > 0)
				velocity -= friction;
			if(velocity < 0)
				velocity += friction;
		}

		// Positive velocity lowers position, moving the offset toward minOffset.
		position = position - velocity;
		if(position > 0) {
			position = 0;
			velocity = 0;
		}
		// With stopAtEdge false, velocity is cleared after one move, so each fling advances a
		// single step.
		if(!stopAtEdge)
			velocity = 0;
		// Arithmetic shift floors toward minus infinity: -100 fixed-point units gives an offset of
		// -2.
		offset = position >> shift;		
		if(minOffset < 0)
			if(offset < minOffset) {
				velocity = 0;
				offset = minOffset;
				position = offset << shift;
			}
	}	
}

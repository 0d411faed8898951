package com.pelmera.tools;

public class Rectangle {
  public float x1 = 0, y1 = 0, x2 = 0, y2 = 0;

  public Rectangle() {};

  public Rectangle(Rectangle rect) {
    this.copyFrom(rect);
  };

  public Rectangle(float x1_, float y1_, float x2_, float y2_) {
    x1 = x1_;
    y1 = y1_;
    x2 = x2_;
    y2 = y2_;
  }

  public void copyFrom(Rectangle rect) {
    this.x1 = rect.x1;
    this.y1 = rect.y1;
    this.x2 = rect.x2;
    this.y2 = rect.y2;
  }

  /**
   * Moves this rectangle toward target in place: t=0 keeps it and t=1 copies target. For x1 going from 0
   * to 10, t=0.25 gives 2.5.
   */
  public void lerp(Rectangle target, float t) {
		float inv = 1 - t;
    
    this.x1 = this.x1 * inv + target.x1 * t;
    this.y1 = this.y1 * inv + target.y1 * t;

    this.x2 = this.x2 * inv + target.x2 * t;
    this.y2 = this.y2 * inv + target.y2 * t;
	}

  public String toString() {
    return "RECT xy1:"+x1+","+y1+". xy2:"+x2+","+y2;
  }
}

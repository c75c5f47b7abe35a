package com.prisavo.wae.Animation;

import android.graphics.RectF;

/**
 * One entry of the "ViewList" JSON that WindowView shows: an image address (asset path), its place
 * and size (x, y, width, hight) and the focus rectangle built from left/top and the size.
 */
public class JSViewInfo {
	private String id;
	private String address;
	private float x;
	private float y;
	private float width;
	private float hight;
	private RectF rectf;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHight() {
		return hight;
	}

	public void setHight(float hight) {
		this.hight = hight;
	}

	public void setRectf(RectF rectf) {
		this.rectf = rectf;
	}
}

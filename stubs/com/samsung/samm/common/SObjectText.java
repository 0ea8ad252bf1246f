/*
 * Stand-in for the S Pen SDK, which no registry serves: a text to place on a canvas, with its
 * colour, style (a Typeface style), size, alignment (0 start, 1 end, 2 centre) and rect.
 */
package com.samsung.samm.common;

import android.graphics.RectF;

public class SObjectText {
	private int color = 0xFF000000, style, alignH, alignV;
	private float size = 12f;
	private String text = "";
	private final RectF rect = new RectF();

	public void setColor(int color) { this.color = color; }

	public void setStyle(int style) { this.style = style; }

	public void setSize(float size) { this.size = size; }

	public void setText(String text) { this.text = text; }

	public void setTextAlign(int horizontal, int vertical) {
		alignH = horizontal;
		alignV = vertical;
	}

	public void setRect(RectF rect) { this.rect.set(rect); }

	public int getColor() { return color; }

	public int getStyle() { return style; }

	public float getSize() { return size; }

	public String getText() { return text; }

	public int getTextAlignH() { return alignH; }

	public int getTextAlignV() { return alignV; }

	public RectF getRect() { return rect; }
}

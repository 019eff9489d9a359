/*
 * Wraps one animation slot of the shared GameView renderer, recording the sequence it plays and
 * where its frames come from: an explicit SpriteFrame array, or a tile sheet looked up by index at
 * draw time. setEngine must run before any constructor, because both constructors call
 * startAnimation through the static engine field. step advances the slot by elapsed milliseconds.
 * draw renders the slot at its fixed-point offset converted to pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animation {

	private int slot;

	private int sequence;

	private int imageIndex;

	private int animId;

	private SpriteFrame[] frames;

	private static GameView engine;

	public int offsetX;

	public int offsetY;

	/*
	 * Sets the renderer shared by all animations.
	 */
	public static void setEngine(GameView renderer) {
		engine = renderer;
	}

	/**
	 * Leaves frames null, which makes both draw methods fetch the tile sheet for imageIndex on
	 * every call.
	 */
	public Animation(int slot, int sheetId, int animId, int sequence) {
		this.slot = slot;
		imageIndex = sheetId;
		this.animId = animId;
		this.sequence = sequence;
		engine.startAnimation(slot, animId, sequence);
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * imageIndex keeps its default of 0 here, so after clearFrames this animation draws from sheet
	 * 0.
	 */
	public Animation(int slot, SpriteFrame[] frames, int animId, int sequence) {
		this.slot = slot;
		this.frames = frames;
		this.animId = animId;
		this.sequence = sequence;
		engine.startAnimation(slot, animId, sequence);
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Takes fixed-point values, because draw converts them with fixedToInt.
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setState(int entry) {
		engine.setAnimOffset(slot, entry);
	}

	public void clearFrames() {
		if (frames != null) frames = null;
	}

	/**
	 * Restarts the slot with the stored animId and sequence, the same call the constructors make.
	 */
	public void refresh() {
		engine.startAnimation(slot, animId, sequence);
	}

	public boolean step(int deltaMs) {
		return engine.stepAnimation(slot, deltaMs);
	}

	/*
	 * Draws the animation at its fixed-point offset.
	 */
	public void draw(Graphics g, int transform) {
		if (frames == null) {
			engine.renderAnimation(g, GameCanvas3.getTiles(imageIndex), slot, FixedMath.fixedToInt(offsetX),
					FixedMath.fixedToInt(offsetY), transform);
		}
		else {
			engine.renderAnimation(g, frames, slot, FixedMath.fixedToInt(offsetX), FixedMath.fixedToInt(offsetY),
					transform);
		}
	}

	/*
	 * Like draw() above, but draws at the given x and y instead of the offset.
	 */
	public void drawAt(Graphics g, int x, int y, int transform) {
		if (frames == null) {
			engine.renderAnimation(g, GameCanvas3.getTiles(imageIndex), slot, x, y, transform);
		}
		else {
			engine.renderAnimation(g, frames, slot, x, y, transform);
		}
	}
}

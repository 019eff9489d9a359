/*
 * A placed element of a scripted layout, drawn from one of three sources: kind 0 is a PixelBuffer
 * image region, kind 1 a direct Image, and kind 2 an animation slot id. handleEvent applies
 * scripted commands: setting or clearing a per-tick offset, switching the animation slot, setting
 * properties by id, and pressing or releasing. onAction moves a sprite whose zOrder is 1 by its
 * offset scaled by speed, then steps its animation unless it is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

	public int zOrder = 0;

	public int kind;

	public boolean visible = true;

	public boolean enabled = true;

	/**
	 * The 10x10 size stays unless a PixelBuffer constructor finds its frame.
	 */
	public int width = 10;

	public int height = 10;

	public boolean pressed = false;

	public int animId;

	public PixelBuffer sourceId;

	public Image image;

	public int x;

	public int y;

	public int offsetX;

	public int offsetY;

	public AnimSet track;


	/**
	 * A sprite built with no source starts hidden.
	 */
	public Sprite()
	{
		visible = false;
	}


	public Sprite(Image src)
	{
		kind = 1;
		image = src;
	}


	public Sprite(PixelBuffer arg)
	{
		kind = 0;

		sourceId = arg;

		SpriteFrame gf = GameCanvas3.getSprite(arg);

		if (gf != null)
		{
			width = gf.regionWidth;
			height = gf.regionHeight;
		}

	}


	public Sprite(int aid)
	{
		kind = 2;
		animId = aid;
	}


	/**
	 * Ids 50 to 56 each expect a matching argument type (Boolean, Integer or Integer[2]), and a
	 * mismatch throws ClassCastException. Other ids are ignored.
	 */
	public void setProperty(int id, Object arg)
	{

		switch (id)
		{

		case 50:
			visible = ((Boolean)arg).booleanValue();
			break;

		case 51:
			enabled = ((Boolean)arg).booleanValue();
			break;

		case 52:
			kind = ((Integer)arg).intValue();
			break;

		case 53:
			Integer [] xy = (Integer [])arg;
			setPosition(xy[0].intValue(), xy[1].intValue());
			break;

		case 54:
			xy = (Integer [])arg;
			setSize(xy[0].intValue(), xy[1].intValue());
			break;

		case 55:
			xy = (Integer [])arg;
			setOffset(xy[0].intValue(), xy[1].intValue());
			break;

		case 56:
			zOrder = ((Integer)arg).intValue();
			 break;
		}

	}


	public void attach(Sprite p)
	{
	}


	/**
	 * Code 200 zeroes the offset and may set animId, 204 sets the offset from an Object[2], 100
	 * forwards {propertyId, value} to setProperty, 205 and 206 press and release, and 203 sets
	 * animId.
	 */
	public void handleEvent(int code, Object arg, int a)
	{
		switch (code)
		{
			case 200:
				offsetX = 0;
				offsetY = 0;

				if (arg != null)
					animId = ((Integer)arg).intValue();

				 break;

			case 204:
			{
			   Object[] vls = (Object[])arg;
			   int varX = ((Integer)vls[0]).intValue();
			   int varY = ((Integer)vls[1]).intValue();
			   offsetX = varX;
			   offsetY = varY;
			}
			   break;

			case 100:
			{

				Object[] vls = (Object[])arg;
				int prop = ((Integer)vls[0]).intValue();
				setProperty(prop, vls[1]);

			}
				break;

			case 205:

				// While pressed, sendAnimEvent stops stepping the animation. An Integer argument
				// also sets the slot's animation state.
				pressed = true;

				 if (arg != null)
				 {
				 	int delta = ((Integer)arg).intValue();

					Animation anim = GameCanvas3.dataState.getSpriteSlot(animId);

					if (anim != null)
						anim.setState(delta);
				 }
				 break;

			case 206:
				pressed = false;
				 break;

			case 203:
				animId = ((Integer)arg).intValue();
				break;


			 default:
				break;
		}
	}


	public void setEnabled(boolean e)
	{
		enabled = e;
	}


	public void setVisible(boolean v)
	{
		visible = v;
	}


	public void setOffset(int tX, int tY)
	{
		offsetX = tX;
		offsetY = tY;
	}


	public void setPosition(int nX, int nY)
	{
		x = nX;
		y = nY;
	}


	/**
	 * Arguments are fixed-point fractions of a screen unit. For example, FixedMath.HALF gives half
	 * of unitWidth.
	 */
	public void setScaledPosition(int nX, int nY)
	{
		x = FixedMath.fixedMultiply(nX, ScreenUtil.unitWidth);
		y = FixedMath.fixedMultiply(nY, ScreenUtil.unitHeight);
	}


	public void setSize( int nW, int nH)
	{
		width = nW;
		height = nH;
	}


	public void onAction(int time, int speed)
	{

		// Here zOrder also decides movement, and only the value 1 moves the sprite.
		switch (zOrder)
		{
			case 1:
				move(speed);
				break;
		}

		sendAnimEvent(time);

	}


	public void sendAnimEvent(int time)
	{

		Animation a;

		// animId 0 means no animation.
		if (animId == 0 || pressed)
		{
			return;
		}

		a = GameCanvas3.dataState.getSpriteSlot(animId);

		if (a != null)
		{
			a.step(time);
		}

	}


	public void move(int speed)
	{
		// With speed equal to FixedMath.ONE, the sprite moves by exactly its offset each call.
		int dX = FixedMath.fixedMultiply(speed, offsetX);
		int dY = FixedMath.fixedMultiply(speed, offsetY);

  		x += dX;
		y += dY;
	}


	public void drawOutline(Graphics g, int tX, int tY)
	{
		g.setColor(0xff0000);
		g.drawRect(tX, tY, width, height);
	}
}

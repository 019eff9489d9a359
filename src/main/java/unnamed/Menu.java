/*
 * Holds one key-driven menu: items that are painted, child text boxes that can take focus, and an
 * action code with an argument for each soft or direction key. handleKey first tells the listener
 * about the key, then offers it to the focused child, and only if that child declines does it map
 * the key to a fired action or a focus move. Each fire method passes its stored code and argument
 * to the listener's onEvent, and does nothing when the code is 0 or the listener is null.
 * paintItems draws the items and then, when visible, a bottom bar with the title and footer
 * strings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu 
{

	/**
	 * Painted by paintItems and flagged by broadcast, but never given focus.
	 */
	public Vector items;
	/**
	 * Focusable children. selectedIndex indexes this list, and addChild gives each child this
	 * menu's listener.
	 */
	public Vector subItems;
	/**
	 * handleKey reads subItems.elementAt(selectedIndex) whenever subItems is non-empty, so this
	 * must stay within range.
	 */
	public int selectedIndex = 0;

	public EventListener listener;	
	public boolean visible = true;

	/**
	 * Set only by setLeftKey and never cleared. While it is true, key 4 takes the left branch even
	 * if leftKeyCode is 0, and then nothing fires.
	 */
	public boolean hasLeftKey = false;

	public int leftKeyCode = 0;
	public Object leftKeyArg;
	public int rightKeyCode = 0;
	public Object rightKeyArg;

	public int titleId = 0;
	public int middleKeyCode = 0;
	public Object middleKeyArg;
	public int footerId = 0;
	
	public int upKeyCode = 0;
	public Object upKeyArg;
	public int downKeyCode = 0;
	public Object downKeyArg;
	
	public int backKeyCode = 0;
	public Object backKeyArg;
	public int extraKeyCode = 0;
	public Object extraKeyArg;
	/**
	 * When true, key 8 no longer fires the right action and matches no other branch. Focus moves
	 * on keys 1 and 6 wrap whatever this holds.
	 */
	public boolean wrapSelection = false;
	
	/**
	 * When true and no left key is set, key 4 skips the middle action and matches no later branch,
	 * so it does nothing.
	 */
	public boolean passBackKey = false;
	/**
	 * When set, tryAutoFire fires the right action on any key press, before the key is mapped.
	 */
	public boolean autoFire = false;
	
	
	public Menu(EventListener c)
	{
		items = new Vector();
		subItems = new Vector();
		listener = c;
	}


	/**
	 * Only items receive the raw key. A box held only in subItems is not reached.
	 */
	public void broadcast(int vkey)
	{		
		int x;
		
		for (x = 0; x < items.size(); x++)
		{
			((TextBox)items.elementAt(x)).setFlags(vkey);
		}
		
	}
	

	public void addItem(TextBox ti)
	{
		items.addElement(ti);
	}
	

	/**
	 * A child is not painted unless it is also passed to addItem, as createDialog does.
	 */
	public void addChild(TextBox ti)
	{	
		subItems.addElement(ti);
		ti.setListener(listener);
	}
	

	public void setWrapSelection(boolean wrap)
	{
		wrapSelection = wrap;
	}
	

	public void setPassBackKey(boolean pass)
	{
		passBackKey = pass;		
	}

	
	public void setAutoFire(boolean fire)
	{
		autoFire = fire;		
	}
	
	
	public void setVisible(boolean vis)
	{
		visible = vis;		
	}	


	public void setLeftKey(int code, Object arg)
	{
		hasLeftKey = true;
		leftKeyCode = code;
		leftKeyArg = arg;
	}


	public void setRightKey(int code, Object arg)
	{
		 rightKeyCode = code;
		 rightKeyArg = arg;
	}


	public void setMiddleKey(int code, Object arg)
	{
		 middleKeyCode = code;
		 middleKeyArg = arg;
	}


	public void setUpKey(int code, Object arg)
	{
		upKeyCode = code;
		upKeyArg = arg;
	}


	public void setDownKey(int code, Object arg)
	{
		 downKeyCode = code;
		 downKeyArg = arg;
	}
	
	
	public void setBackKey(int code, Object arg)
	{
		 backKeyCode = code;
		 backKeyArg = arg;
	}	
	
	
	public void setExtraKey(int code, Object arg)
	{
		 extraKeyCode = code;
		 extraKeyArg = arg;
	}	


	/**
	 * Both are string ids drawn in the bottom bar, left goes to the title and right to the footer.
	 * A value of 0 hides that label.
	 */
	public void setIds(int left, int right)
	{
		 titleId = left;
		 footerId = right;
	}

	
	/**
	 * Returns true only when it fired, and callers then stop handling the key.
	 */
	public boolean tryAutoFire()
	{
		if (autoFire)
		{
			fireRight();
			return true;
		}
		else
		{
			return false;
		}
		
	}
	

	/**
	 * Keys: 27 or 8 fire right, 4 fires left or middle, 29 fires middle, 2 fires up, 5 fires down,
	 * and 1 or 6 move focus.
	 */
	public void handleKey(int vkey)
	{
		TextBox ti;
		boolean processed = false;
						
		
		// Every key reaches the listener here, before the child or the mapping sees it. Unlike the
		// fire methods, there is no null check.
		listener.onMenuEvent(vkey, this);
				
		if (subItems.size() > 0)
		{	
			ti = (TextBox)subItems.elementAt(selectedIndex);
			// The focused child gets the key first. A true result means it consumed the key, and
			// no action fires.
			processed = ti.handleKey(vkey);						
		}
		
		if (!processed)
		{
			// Order matters: key 4 is tested for a left key before the middle branch. For example,
			// with wrapSelection false, key 8 fires right.
			if (vkey == 27 || (!wrapSelection && vkey == 8))
			{
				fireRight();
			}
			else if (vkey == 4 && hasLeftKey)
			{
				if (leftKeyCode != 0 && listener != null)		
				{
					listener.onEvent(leftKeyCode, leftKeyArg);
				}				
			}
			else if (vkey == 29 || (!passBackKey && vkey == 4))
			{
				fireMiddle();
			}
			else  if (vkey == 2)
			{
				fireUp();
			}
			else  if (vkey == 5)
			{
				fireDown();						
			}
			else if (vkey == 1)
			{	
				// move focus to the previous child, wrapping around
				if (subItems.size() > 0)
				{	
					ti = (TextBox)subItems.elementAt(selectedIndex);
					ti.setSelected(false);
					
					// Example: with 3 children and index 0, pre-decrementing gives -1, which wraps
					// to 2.
					if (--selectedIndex < 0)
						selectedIndex = subItems.size() - 1;
	
					ti = (TextBox)subItems.elementAt(selectedIndex);
					ti.setSelected(true);							
				}							
			}	
			else  if (vkey == 6)
			{
				// move focus to the next child, wrapping around
				if (subItems.size() > 0)
				{	
					ti = (TextBox)subItems.elementAt(selectedIndex);
					ti.setSelected(false);
					
					// Example: with 3 children and index 2, pre-incrementing gives 3, which wraps
					// to 0.
					if (++selectedIndex >= subItems.size())
						selectedIndex = 0;
	
					ti = (TextBox)subItems.elementAt(selectedIndex);
					ti.setSelected(true);							
				}						
			}
		}
		 
	}
	
	
	/**
	 * StateManager.setMenu calls this on a menu as it becomes the active menu.
	 */
	public void fireBack()
	{	
		if (backKeyCode != 0 && listener != null)				
				listener.onEvent(backKeyCode, backKeyArg);
	}
	
	
	/**
	 * StateManager.setMenu calls this on the outgoing menu before the next one takes over.
	 */
	public void fireExtra()
	{	
		if (extraKeyCode != 0 && listener != null)				
				listener.onEvent(extraKeyCode, extraKeyArg);
	}

	
	public void fireRight()
	{	
		if (rightKeyCode != 0 && listener != null)				
				listener.onEvent(rightKeyCode, rightKeyArg); 			
	}
	

	public void fireMiddle()
	{	
		if (middleKeyCode != 0 && listener != null)				
			listener.onEvent(middleKeyCode, middleKeyArg);		
	}
	

	public void fireUp()
	{	
		if (upKeyCode != 0 && listener != null)				
			listener.onEvent(upKeyCode, upKeyArg);		
	}
	

	public void fireDown()
	{	
		if (downKeyCode != 0 && listener != null)				
			listener.onEvent(downKeyCode, downKeyArg);		
	}
	

	/**
	 * Items draw in insertion order, so later items paint over earlier ones. The bar goes on top
	 * of all of them.
	 */
	public void paintItems(Graphics g, GameView context)
	{	
		int x;
		
		for (x = 0; x < items.size(); x++)
		{
			((TextBox)items.elementAt(x)).paint(g, context);
		}
		
		if (visible)
		{
			paintBar(g, context);
			
		}
			
	}

	
	/**
	 * The bar is one line tall at the bottom of the screen. Example: with height 320 and line
	 * height 20, it fills y 300 to 320, with a rule along y 300. The labels are bottom-anchored at
	 * y 320, the title left-aligned and the footer right-aligned, each inset by 4.
	 */
	public void paintBar(Graphics g, GameView context)
	{
		String labelText;
		g.setColor(0x3D1438);
		int h = context.getLineHeight();
		g.fillRect(0, ScreenUtil.screenHeight - h, ScreenUtil.screenWidth, h);

		g.setColor(0xFFD55F);
		int y = ScreenUtil.screenHeight - h;
		g.drawLine(0, y, ScreenUtil.screenWidth, y);
		int padding = 4;
		int x = 0 + padding;
		y = ScreenUtil.screenHeight;
		int rightX = ScreenUtil.screenWidth - padding;		
		
		if (titleId != 0)
		{
			labelText = context.getString(titleId);			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xEE0000);
			g.drawString(labelText, x, y, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (footerId != 0)
		{
			labelText = context.getString(footerId);			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xEE0000);
			g.drawString(labelText, rightX, y, Graphics.BOTTOM | Graphics.RIGHT);			
		}
				
		return;
	}
	



}

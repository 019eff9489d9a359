/*
 * A single shared object that owns the active menu and an optional dialog, routes key presses to
 * them, and records a numeric state with its argument and a tick count. As an EventListener,
 * onEvent stores each non-zero code as the current state and acts on codes 1, 3, 4, 5 and 6: set
 * the menu, clear the dialog, set the dialog, resume, and reset a text box's scroll. onKey
 * broadcasts the raw key to the menu's items, then routeKeyPress gives auto-fire a chance, maps
 * raw keys to menu key codes and sends the result to the open dialog, or otherwise to the menu.
 * Its other methods build standard dialogs, bars, buttons, arrows and score panels from TextBox
 * items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StateManager implements EventListener
{
	/**
	 * PlayScreen2 reads this to keep the pause menu from opening again, and entering its intro
	 * calls resume.
	 */
	private boolean suspended = false; 
	public static StateManager instance = null;
	private GameView context;
	
	public Menu menu;	
	public Menu dialog;
	
	public int state = 0;
	/**
	 * Counted by incrementStateTime and reset to 0 by each non-zero event.
	 */
	public int stateTime = 0;	
	public Object stateArg;
	
	public int pendingCode;
	public Object pendingArg;


	
	/**
	 * Must run before instance is used. Later calls keep the first instance and its first view.
	 */
	public static void initialize(GameView v)
	{
		if (instance == null)
		{
			instance = new StateManager();
			instance.context = v;
		}
	}

	
	private StateManager()
	{
	}
	
	
	public void setDialog(Menu m)
	{
		dialog = m;
	}


	public void onMenuEvent(int code, Menu m)
	{

	}

	
	public void onEvent(int code, Object arg)
	{
		// Code 0 leaves the state untouched. Codes 1 and 4 need a Menu as arg, and code 6 needs a
		// TextBox.
		if (code == 0)
			return;
		
		state = code;
		stateTime = 0;
		stateArg = arg;
		
		switch (code)
		{
			
			case 3:
				GameCanvas3.instance.clearDialog();
				break;
				
			case 1:
				setMenu((Menu)arg);
				break;
				
			case 4:
				setDialog((Menu)arg);
				break;

			case 5:
				resume();
				break;
				
			case 6:
				((TextBox)arg).resetScroll();
				break;
						
		}
	}
	

	public void onKey(int vkey)
	{					
		if (menu != null)
		{
			// The broadcast happens even while a dialog is open.
			menu.broadcast(vkey);
		}
		
		routeKeyPress();
	}

	
	public void paintMenu(Graphics g)
	{
		if (menu != null)
		{
			menu.paintItems(g, context);
		}	
	}

	
	/**
	 * Tiles the background frame row by row from the top-left corner, resetting x at each row. The
	 * dialog is painted over it, and the menu is painted separately by paintMenu.
	 */
	public void paint(Graphics g)
	{
		SpriteFrame gf = GameCanvas3.getSpriteFrame(10242, 4);
		
		// tile the background frame over the whole screen
		if (gf != null)
		{
			int cols = ScreenUtil.tilesAcross(gf.regionWidth);
			int rows = ScreenUtil.tilesDown(gf.regionHeight);
			int y = 0;
			int x;
			
			for (int i = 0; i < rows; i++)
			{
				x = 0;
				
				for (int r = 0; r < cols; r++)
				{
					gf.paint(g, x, y, 0);				
					x += gf.regionWidth;
				}
				
				y += gf.regionHeight;
			}
		}
			
		
		if (dialog != null)
		{
			dialog.paintItems(g, context);
		}
	}
	

	public Menu getMenu()
	{
		return menu;
	}
	
	
	public void incrementStateTime()
	{
		stateTime++;		
	}
	
	
	public int getState()
	{
		return state;
	}
	
	
	public Object getStateArg()
	{
		return stateArg;
	}
	
	
	public int getStateTime()
	{
		return stateTime;
	}
	
	
	/**
	 * Leaves the menu, the dialog and the suspended flag as they are.
	 */
	public void reset()
	{
		state = 0;
		stateTime = 0;
		stateArg = null;
		
		pendingCode = 0;
		pendingArg = null;
	}

	public void suspend()
	{
		suspended = true;
	}


	public void resume()
	{
		suspended = false;
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	
	private void routeKeyPress()
	{

		int vkey = 0;
		
		// The dialog's auto-fire is tried whenever a dialog is set, while the menu's is tried only
		// when no dialog is open. Either one consumes the key.
		if (dialog != null && context.hasKeyPressed())
		{
			if (dialog.tryAutoFire())
				return;
		}
		
		if (menu != null && !GameCanvas3.instance.isDialogOpen() && context.hasKeyPressed())
		{
			if (menu.tryAutoFire())
				return;
		}			
	
		// map raw key checks to the key codes understood by the menus
		if (context.checkKeyPressed((byte) 6) || context.checkKeyPressed((byte) 24))
		{
			vkey = 6;
		}
		else if (context.checkKeyPressed((byte) 1) || context.checkKeyPressed((byte) 18))
		{
			vkey = 1;
		}
		else if (context.checkKeyPressed((byte) 27))
		{
			vkey = 27;
		}
		else if (context.checkKeyPressed((byte) 29))
		{
			vkey = 29;
		}
		else if (context.checkKeyPressed((byte) 4) || context.checkKeyPressed((byte) 15))
		{
			vkey = 4;
		}
		else if (context.checkKeyPressed((byte) 8) || context.checkKeyPressed((byte) 21))
		{
			vkey = 8;
		}
		else if (context.checkKeyPressed((byte) 2) || context.checkKeyPressed((byte) 20))
		{
			vkey = 2;
		}
		else if (context.checkKeyPressed((byte) 5) || context.checkKeyPressed((byte) 22))
		{
			vkey = 5;
		}
		else
		{
			return;
		}
		
		// The dialog gets keys only while the canvas reports it open, and otherwise the menu does.
		if (dialog != null && GameCanvas3.instance.isDialogOpen())
		{
			dialog.handleKey(vkey);
		}
		else if (menu != null)
		{
			menu.handleKey(vkey);
		}
		
	}
	
	
	/**
	 * The outgoing menu's extra action fires before the incoming menu's back action. m must not be
	 * null.
	 */
	public void setMenu(Menu m)
	{	
		if (menu != null)
		{
			menu.fireExtra();
		}
		
		m.fireBack();
		menu = m;
	}
	

	public Menu createDefaultDialog()
	{		
		// With every action code 0, no key fires anything. 0x38 is the button's string id, and the
		// bar is hidden.
		Menu m = instance.createDialog
		(
			this,
			0,	// title
			0,
			null,
			0, // footer
			0,  // middle
			null,
			0x38,
			false,
			true
		);

		m.setVisible(false);
		return m;
	}	

	public TextBox buildTitleBar(boolean visibleBg)
	{		
		TextBox item = TextBox.ofList();
		item.applyAlignment(33);
		// Centred horizontally at 8/10 of the screen height (ONE minus two tenths), half the
		// screen wide and 3/8 tall.
		item.moveToScreen(FixedMath.HALF, FixedMath.ONE - 2 * FixedMath.ONE_TENTH);
		item.setSizeScreen(FixedMath.HALF, FixedMath.fixedDivideInts(3, 8));
		
		item.setFilled(visibleBg);
		return item;
	}


	public TextBox buildFooterBar(boolean visibleBg, boolean upgradeable)
	{
		TextBox item = TextBox.ofList();
		item.applyAlignment(3);		
		item.setFilled(upgradeable);
		item.moveToScreen(FixedMath.HALF, FixedMath.HALF);
		item.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.TWO_THIRDS);

		item.setFilled(visibleBg);

		// When upgradeable is false, the box becomes paged.
		if (!upgradeable)
		{
			item.setMode(TextBox.MODE_PAGED);
		}
		
		return item;
	}	

	
	/**
	 * The header is added before the body, so it is painted beneath the body item. rightControl is
	 * stored as the right key, so it fires on key 27 or 8 and on auto-fire.
	 */
	public Menu createDialog
	(
		EventListener c,
		int tHeader,
		int rightControl, 
		Object rightArg, 
		int tFooter, 
		int middleControl, 
		Object middleArg, 
		int id,
		boolean withFrame,
		boolean buttonByText		
	)
	{

		Menu m = new Menu(c);
		
		// The header image is added first, so it paints beneath the body item.
		if (withFrame)
		{
			addHeader(m);
		}
		
		m.setIds(tHeader, tFooter);

		m.setRightKey(rightControl, rightArg);
		m.setMiddleKey(middleControl, middleArg);

		// Here id is a string id shown as a button label. Otherwise it names a resource wrapped in
		// a paged box twice the resource's height.
		if (buttonByText)
		{					
			TextBox item = buildButton(id);
			m.addItem(item);
			// The body is both painted and focusable, so it receives keys first in handleKey.
			m.addChild(item);			
		}
		else
		{
			TextBox temp = TextBox.ofResource(id);
			TextBox item = TextBox.ofList();
			item.applyAlignment(3);
			item.setMode(TextBox.MODE_PAGED);
			item.setFilled(true);
			item.moveToScreen(FixedMath.HALF, FixedMath.HALF);
			item.setWidth(FixedMath.NINE_TENTHS);
			item.setHeight(temp.getHeight() * 2);
			item.add(temp);			
			m.addItem(item);
			m.addChild(item);
		}
		
		return m;
	}

	
	public TextBox buildButton(int id)
	{
		return buildLabel(GameCanvas2.instance.getString(id));
	}
	
	
	public TextBox buildLabel(String s)
	{
		TextBox item = TextBox.ofTextList(s);
		styleButton(item);
		item.wrapText();
		return item; 
	}
	
	
	public void styleButton(TextBox item)
	{
		item.setMode(TextBox.MODE_PAGED);		
		item.applyAlignment(3);		
		item.moveToScreen(FixedMath.HALF, FixedMath.HALF);		
		item.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.HALF);		
		item.setFilled(true);
	}

	
	public void addFrame(Menu m, boolean visibleBg)
	{
		if (visibleBg)
		{
			addHeader(m);
		}

		// The same pair of string ids serves as the bar's title and footer.
		m.setIds(0x03, 0x07);
	}
	
	
	public TextBox addHeader(Menu m)
	{
		TextBox item = TextBox.ofImage(5120, 0);
		item.applyAlignment(3);
		item.moveToScreen(FixedMath.HALF, FixedMath.ONE_FIFTH);		
		
		// Added only as an item, so it is painted but never takes focus.
		m.addItem(item);
		return item;
	}
	
	
	public void addArrows(Menu m, TextBox anchor)
	{
		int x = anchor.getX();
		int y = anchor.getY() + (anchor.getHeight() >> 1);		
		SpriteFrame gf = GameCanvas3.getSprite(GameCanvas3.arrowLeft);
		// The arrows sit half the anchor width plus two left-arrow sprite widths either side of
		// the anchor's x; each arrow is then pulled inward by its own width.
		int offset = anchor.getWidth() / 2 + 2 * gf.regionWidth;	

		// Example: with anchor width 100 and arrow width 8, the offset is 50 + 16 = 66, so each
		// arrow's box starts 66 from x, moved back inward by its own width. The arrows are painted
		// but cannot take focus.
		TextBox l = TextBox.ofImage(10242, 0x02);
		l.moveTo(x - offset + l.getWidth(), y);
		
		TextBox r = TextBox.ofImage(10242, 0x03);		
		r.moveTo(x + offset - r.getWidth(), y);
	
		m.addItem(l);
		m.addItem(r);
	}
	
	
	public TextBox buildHelpPanel(Menu m, TextBox panel, boolean unlocked, boolean useDefaultScores, BaseScreen screen, int type, int titleId, boolean withArrows)
	{	
		int offset;
		int n;
		int x;
		int[] scores;	
		TextBox title = null;		
		
		
		// Selects the row of saved score tables for the given screen, and any screen not listed
		// uses row 0.
		if (screen == GameCanvas3.playScreen)
		{
			offset = 0;
		} 
		else if (screen == GameCanvas3.helpScreen)
		{
			offset = 1;
		}
		else if (screen == GameCanvas3.shopScreen)
		{
			offset = 2;
		}
		else if (screen == GameCanvas3.statsScreen)
		{
			offset = 3;
		}
		else
		{
			offset = 0;
		}
		
		if (panel == null)
		{
			panel = buildFooterBar(true, false);
		}
		
		// The title goes in ahead of a divider line, and the scores or the locked message follow.
		title = TextBox.ofResource(titleId);
		
		panel.add(title);
		panel.add(TextBox.createLine());
		
		
		if (unlocked)
		{
			int start, end;
			
			// -1 lists all three tables
			if (type == -1)
			{
				start = 0;
				end = 2;
			}
			else
			{
				start = type;
				end = type;
			}
			
			// Type -1 lists tables 0 to 2 inclusive, and any other value lists just that one
			// table.
			for (x = start; x <= end; x++)
			{			
				
				if (!useDefaultScores)
				{
					// When useDefaultScores is set, default scores are read in place of the saved
					// per-screen tables.
					scores = (int[])((Object[])GameCanvas3.achievementState.scoreTables[offset])[x];
				}
				else
				{
					scores = GameCanvas3.achievementState.defaultScores[x];
				}
				
				for (n = 0; n < scores.length; n++)
				{
					StringBuffer sb = new StringBuffer(30);				
					// Lines are numbered from 1. For example, scores {500, 300} give "1. 500" and
					// "2. 300".
					sb.append(n + 1);
					sb.append(". ");
					sb.append(scores[n]);				
					panel.add(TextBox.ofText(sb.toString()));
				}	
				
				
			}			
		}
		else
		{			
			panel.add(TextBox.createLine(false));
			panel.add(TextBox.ofResource(0x11));		
			panel.add(TextBox.createLine(false));			
		}
		
		// Padding is applied before fitHeight, so the fitted height accounts for it.
		panel.setPadding(11);
		panel.fitHeight();
		
		if (m != null)
		{
			m.addItem(panel);
			
			// The arrows are placed around the title box, not the whole panel.
			if (withArrows)
			{
				addArrows(m, title);		
			}
		}
		
		
		return panel;
		
	}	
	

}

/*
 * A level screen that, on level 1, plays a scripted intro (state 222) before ordinary play in
 * state 200. loadStep adds two loading steps at progress 5 and 6 that cache tiles and preload
 * animations, then hands every other progress value to the base class. Entering state 222 builds
 * an AnimSet layout of image halves, a walking hero, camera pans and two cutscenes, and starts a
 * countdown of 50000. updateScreen advances that layout until the countdown runs out or a key
 * skips it. An avatar animation slot registered in onStart is stepped during the intro and during
 * unpaused play, and drawTarget draws it at targetX/targetY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayScreen2 extends LevelScreen
{
	public static PlayScreen2 instance = null;
	
	/**
	 * Intro countdown, reduced by lastTransition on each update.
	 */
	public int timer;
	/**
	 * Built on entry to state 222 and dropped in unload.
	 */
	public AnimSet layout;
	
	/**
	 * Slot ids from addSpriteById. They hold only until clearAllSprites runs, so onStart clears
	 * the slots before registering them again.
	 */
	public int heroWalkId;

	public int avatarId;
	
	public PlayScreen2(GameView context)
	{
		super(context);
		progressMax = 5;
	}
	
	
	private void loadIds()
	{
		heroWalkId = GameCanvas3.dataState.addSpriteById(1028, 1024, 5);
		avatarId = GameCanvas3.dataState.addSpriteById(2050, 2048, 0);			
	}
	
	
	/**
	 * Returns false while loading steps remain and true when finished. Progress 5 moves on to 6,
	 * and 6 loads the page and ends loading.
	 */
	public boolean loadStep()
	{
		switch (progress)
		{
			case 5:
				GameCanvas3.cacheMainTiles(2052);
				GameCanvas3.cacheMainTiles(11264);
				GameCanvas3.cacheMainTiles(1028);				
				view.preloadAnimation(1024);
				view.preloadAnimation(2048);
				view.preloadAnimation(2049);
				view.preloadAnimation(10240);
				
								
				progress++;
				return false;
				
			case 6:
				
				view.loadPage(null);		
				return true;
		}
		
		
		return super.loadStep();
	}
	
	
	public void onStart()
	{	
		
		// Clearing first means loadIds registers its slots into an empty table. Both happen before
		// super.onStart runs.
		GameCanvas3.dataState.clearAllSprites();
		
		loadIds();	
		
		
		
		super.onStart();
		
		// Tournament mode (level 1) shows the intro (222); a single game starts play directly.
		if (level == 1)
		{
			changeState(222);		
		} 
		else
		{
			changeState(200);
		}
		
	}
	
	
	/**
	 * After this, heroWalkId and avatarId point at cleared slots until onStart registers them
	 * again.
	 */
	public boolean unload()
	{
		super.unload();
		
		layout = null;
		GameCanvas3.dataState.clearAllSprites();
		view.resetAnimations();
		
		return true;
	}	

	
	public void updateScreen()
	{
		
		// In the intro, keys 29, 4 and 15 open the pause menu unless the state manager is
		// suspended. Any other key press skips to state 200, and with no key pressed the layout
		// advances.
		if (state == 222)
		{		
			boolean canFire = false;
			
			canFire |= view.checkKeyPressed((byte) 29);
			canFire |= view.checkKeyPressed((byte) 4);
			canFire = canFire || view.checkKeyPressed((byte) 15);
			
			if (canFire && !StateManager.instance.isSuspended())
			{
				showPauseMenu();	
			}
			else if (view.hasKeyPressed())
			{
				changeState(200);
			}
			else
			{
							
				layout.update(lastTransition, tick);				
				
				// The timer starts at 50000 in onStateChanged and counts down by lastTransition; the
				// intro ends when it reaches 0 or below.
				timer -= lastTransition;
							
				if (timer <= 0 || view.checkKeyPressed((byte) 8) || view.checkKeyPressed((byte) 27) || view.checkKeyPressed((byte) 87))
				{						
					changeState(200);
				}	
			}				
			
		}
		else
		{
			super.updateScreen();
		}
		
		// Runs on every update, whatever the state, after the state's own logic.
		updateAvatar();
	}
	
	
	/**
	 * Steps the avatar only in the intro, or in state 201 while spawning is not paused. It returns
	 * early if the slot is gone.
	 */
	private void updateAvatar()
	{
				
		Animation a = GameCanvas3.dataState.getSpriteSlot(avatarId);		
		
		if (a == null)
			return;
			
		if (state == 222 ||
			(state == 201 && !levelInstance.spawnPaused))
		{
		
			a.step(lastTransition);					
		}

	}	

	
	public void onStateChanged()
	{
		// Only state 222 adds work here. Entering it resumes the state manager, starts music,
		// builds a fresh layout and restarts the countdown.
		super.onStateChanged();
							
		switch (state)
		{
			case 222:			
				StateManager.instance.resume();						
				GameCanvas3.rootState.startMusic();	
							
				buildLayout();
				timer = 50000;
				break;
		}
	}
	
	
	/**
	 * Hitbox codes match Sprite.handleEvent. Code 204 sets a sprite's per-tick offset, which moves
	 * it only when its zOrder is 1, and code 200 zeroes the offset and swaps animId when given an
	 * Integer.
	 */
	private void buildLayout()
	{
		int imgA = 2052;				
		int idA = 50;
		int idB = 51;
		int idC = 52;
		int idD = 60;
		int idE = 61;
		int idF = 62;
		
		int idG = 90;
		int idH = 91;
		int idI = 100;
		int idJ = 101;
		
		layout = new AnimSet(20, 3);
		
		PixelBuffer m1 = new PixelBuffer( imgA, 0);	
		// h is the height of the first image region and sets the height of the clip band centred
		// on screen. Example: with screen height 320 and h 100, the band spans y 110 to 210.
		short h = GameCanvas3.getSprite(m1).regionHeight;
		
		layout.setClip(0, ScreenUtil.screenHeight / 2 - h / 2, ScreenUtil.screenWidth, h);
		
		int[] events = { 82 };
		int[] times = { 3000 };				
		layout.setMessages(events, times);

		
		Sprite s = new Sprite(	m1 	);
		// The left half starts at x 0 and the right half one screen unit across, both at half a
		// unit down. zOrder 1 lets each of them move.
		s.setScaledPosition(0, FixedMath.HALF);
		s.setEnabled(false);
		s.zOrder = 1;
				
					
		Sprite sb = new Sprite(	new PixelBuffer(imgA, 1)	);

		sb.setScaledPosition(FixedMath.ONE, FixedMath.HALF);
		sb.setEnabled(false);
		sb.zOrder = 1;
		
		Sprite s2 = new Sprite(	super.backdrop	);
		// The backdrop shifts up by half the space outside the band. With 320 and 100, that is
		// -(220)/2 = -110 pixels, converted to fixed point.
		s2.setPosition(0, FixedMath.intToFixed(-(ScreenUtil.screenHeight - h) / 2));
		s2.setEnabled(false);		


		// move the two halves apart
		Hitbox eventG = new Hitbox(204);
		int x = ScreenUtil.toScaledX(10);
		// idB (left half) drifts left by x and idC (right half) drifts right by x, so the halves
		// part.
		eventG.add(idB, new Object[] { new Integer(-x), new Integer(0) });		
		eventG.add(idC, new Object[] { new Integer(x), new Integer(0) });	

		
		Frame fa = new Countdown(1000, true);
		fa.addElement(eventG);
				

		

		Sprite hero = new Sprite(heroWalkId);
		
		hero.setPosition(
			ScreenUtil.unitWidth + ScreenUtil.toScaledX(30), ScreenUtil.toScaledY(130)
		);

		hero.zOrder = 1;
				

		Hitbox stopHalves = new Hitbox(200);
		// A null argument zeroes both halves' offsets and leaves their animations as they are.
		stopHalves.add(idB, null);
		stopHalves.add(idC, null);
		
		Hitbox moveHero = new Hitbox(204);
		// A negative step sends the hero leftwards while its walk animation plays.
		int heroStepX = ScreenUtil.toScaledX(-10);			
		moveHero.add(idD, new Object[] { new Integer(heroStepX), new Integer(0) });
		
		
		Frame fb = new Countdown(15500, true);
		fb.addElement(stopHalves);
		fb.addElement(moveHero);
		
		// This adds a further sprite slot while the layout is built; stopHero passes it to idD as its
		// new animId.
		int heroStandId = GameCanvas3.dataState.addSpriteById(1028, 1024, 0);
		
		Hitbox stopHero = new Hitbox(200);
		// Passing the standing slot makes code 200 stop the hero and switch its animation to
		// standing.
		stopHero.add(idD, new Integer(heroStandId));
		
		
		Cutscene cd = new Cutscene();
		
		PixelBuffer m3 = new PixelBuffer(11264, 1);
		PixelBuffer m4 = new PixelBuffer(11264, 6);
		cd.addFrame(83, 2000, m4);
		cd.addFrame(84, 2000, m4);
		cd.addFrame(85, 4000, m3);
		
		
		Hitbox showFirstCutscene = new Hitbox(2);
		
		// The argument is idI, the id under which cd is registered at the end of this method.
		showFirstCutscene.add(0, new Integer(idI));
		
		
		
		Frame fc = new Frame(10, 80);
		fc.setPosition(ScreenUtil.toScaledX(75), ScreenUtil.toScaledY(85));
		fc.addElement(stopHero);
		fc.addElement(showFirstCutscene);
		
		Hitbox moveCamera = new Hitbox(204);
		int y = ScreenUtil.toScaledY(-10);			
		moveCamera.add(1, new Object[] { new Integer(0), new Integer(y) });
		Frame panStartTimer = new Countdown(30000, true);
		panStartTimer.addElement(moveCamera);
		

		Hitbox stopCamera = new Hitbox(200);
		stopCamera.add(1, null);
		
		
		Cutscene cd2 = new Cutscene();	
		PixelBuffer m5 = new PixelBuffer(11264, 0);
		
		cd2.addFrame(86, 2000, m5);
		cd2.addFrame(87, 2000, m5);
		cd2.addFrame(88, 3000, m5);


		Hitbox showSecondCutscene = new Hitbox(2);
		
		showSecondCutscene.add(0, new Integer(idJ));
		
		Frame panEndTimer = new Countdown(41000, true);
		panEndTimer.addElement(stopCamera);
		panEndTimer.addElement(showSecondCutscene);
		
						
		Sprite logo = new Sprite(new PixelBuffer(7169, 9));		
		logo.setPosition(ScreenUtil.toScaledX(30), ScreenUtil.toScaledY(125));		
				
		Sprite avatar = new Sprite(avatarId);
		// The avatar is shifted up by the same band offset as the backdrop, from the target point.
		avatar.setPosition(
			FixedMath.intToFixed(targetX), 
			FixedMath.intToFixed(targetY - (ScreenUtil.screenHeight - h) / 2)
		);
		
		// The third argument is the layer. The left half (idB) is on layer 2, above the right half
		// on layer 1.
		layout.addSpriteToLayer(idA, s2, 0);
		
		layout.addSpriteToLayer(idC, sb, 1);
		layout.addSpriteToLayer(idB, s, 2);

		layout.addSpriteToLayer(idD, hero, 1);
		layout.addSpriteToLayer(  0x029a, fc, 2	);
		
		layout.addSpriteToLayer(idE, logo, 1);
		layout.addSpriteToLayer(idF, avatar, 1);

		// Timers and cutscenes go in with addSprite and take no layer.
		layout.addSprite(  idG, fa  );
		layout.addSprite(  idH, fb 	);
		layout.addSprite(  0x0309, panStartTimer );
		layout.addSprite(  0x030a, panEndTimer );
		
		layout.addSprite(idI, cd);
		layout.addSprite(idJ, cd2);
	}	 
	
	
	public void drawState(Graphics g)
	{
			
		// During the intro only the layout and the hint are drawn, and every other state uses the
		// base drawing.
		if (state == 222)
		{
			layout.render(g, view);
			drawHint(g, false);
		}
		else
		{
			super.drawState(g);
		}		

	}		
	
	
	public void drawTarget(Graphics g)
	{	
		// Without a slot (for example after unload) nothing is drawn. Otherwise the animation is
		// placed at the target, converted to fixed point.
		Animation a = GameCanvas3.dataState.getSpriteSlot(avatarId);
		
		if (a == null)
			return;
		
		a.setOffset(
			FixedMath.intToFixed(targetX), 
			FixedMath.intToFixed(targetY)
		);
		
		a.draw(g, 0);
		
	}		
	
}

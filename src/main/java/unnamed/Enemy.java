/*
 * Drives one enemy per piece index, moving diagonally in fixed-point coordinates inside a box of
 * tiles around its home tile and bouncing off occupied tiles. update counts down the chase or wait
 * timer and then calls move. move steps the position, refreshes the tile indices, and for player
 * 0's matching piece either tries to start a chase or drags that piece along by the same delta.
 * render picks the image from the dead, frozen and active flags and skips enemies well off screen.
 * The GameView is held in a static field, so it is shared by every enemy, as are the sprite sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Enemy {
   private int index;
   private int startX;
   private int startY;
   private int homeCol;
   private int homeRow;
   private int posX;
   private int posY;
   private int deltaX;
   private int deltaY;
   private int stepX;
   private int stepY;
   private int prevTileX;
   private int prevTileY;
   private int tileX;
   private int tileY;
   private boolean active;
   private boolean chasing;
   private boolean dead;
   private boolean frozen;
   public static final int chaseDuration;
   public static final int waitDuration;
   public static final int moveStep;
   /**
    * Counts down while chasing; waitTimer counts down only while not chasing, so a chase of
    * chaseDuration is followed by a cooldown of waitDuration.
    */
   private int chaseTimer;
   private int waitTimer;
   private int animId;
   private static GameView view;
   private Animation animation;
   private PixelBuffer animData;
   private SpriteFrame sprite;
   private static int spriteWidth;
   private static int spriteHeight;

   public Enemy(int index, GameView canvas) {
      this.index = index;
      this.startX = GameLevelScreen.instance.pieceX[this.index];
      this.startY = GameLevelScreen.instance.pieceY[this.index];
      this.homeCol = Player2.raceScreen.toTileX(this.startX);
      this.homeRow = Player2.raceScreen.toTileY(this.startY);
      view = canvas;
      // jitter must run before updateTiles, and prevTile is then set equal to tile, so the
      // starting tile counts as the previous tile in the first bounce check.
      this.jitter(index);
      this.updateTiles();
      this.prevTileX = this.tileX;
      this.prevTileY = this.tileY;
      this.animId = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
      this.animation = GameCanvas3.dataState.getSpriteSlot(this.animId);
      this.animData = new PixelBuffer(4098, 8);
      this.sprite = GameCanvas3.getSprite(this.animData);
      spriteWidth = FixedMath.intToFixed(this.sprite.regionWidth);
      spriteHeight = FixedMath.intToFixed(this.sprite.regionHeight);
      // Both axes get the same step size; the signs below send the enemy back toward its start
      // point, away from the side jitter pushed it to.
      this.stepX = FixedMath.fixedSqrt(moveStep >> 1);
      this.stepY = this.stepX;
      if (this.posX > this.startX) {
         this.stepX = -this.stepX;
      }

      if (this.posY > this.startY) {
         this.stepY = -this.stepY;
      }

      this.active = true;
      this.chasing = false;
      this.dead = false;
      this.frozen = false;
      this.chaseTimer = 0;
   }

   // Places the enemy one unit off its start point in a random diagonal direction.
   public void jitter(int index) {
      this.posX = this.startX;
      this.posY = this.startY;
      int offsetX = 1;
      int offsetY = 1;
      if (FixedMath.randomFraction() == 1) {
         offsetX = -offsetX;
      }

      if (FixedMath.randomFraction() == 1) {
         offsetY = -offsetY;
      }

      this.posX += offsetX;
      this.posY += offsetY;
   }

   private void updateTiles() {
      this.prevTileX = this.tileX;
      this.prevTileY = this.tileY;
      this.tileX = FixedMath.fixedToInt(this.posX) / GameLevelScreen.instance.grassTile.regionWidth;
      this.tileY = FixedMath.fixedToInt(this.posY) / GameLevelScreen.instance.grassTile.regionHeight;
   }

   public void render(Graphics g) {
      int screenX = FixedMath.fixedToInt(this.posX - GameLevelScreen.instance.viewportX);
      int screenY = FixedMath.fixedToInt(this.posY - GameLevelScreen.instance.viewportY);
      // Drawing is skipped unless the sprite lies within one sprite width or height of the screen
      // edges.
      if (screenX + this.sprite.regionWidth >= 0 && screenX - this.sprite.regionWidth <= ScreenUtil.screenWidth && screenY + this.sprite.regionHeight >= 0 && screenY - this.sprite.regionHeight <= ScreenUtil.screenHeight) {
         // The order sets priority: the dead image wins over frozen, frozen wins over the
         // animation, and inactive enemies show the static sprite.
         if (this.dead) {
            GameCanvas3.getSprite(GameCanvas3.spriteDown).paint(g, screenX, screenY, 0);
         } else if (this.frozen) {
            GameCanvas3.getSprite(GameCanvas3.spriteTop).paint(g, screenX, screenY, 0);
         } else if (this.active) {
            this.animation.setOffset(FixedMath.intToFixed(screenX), FixedMath.intToFixed(screenY));
            this.animation.draw(g, 0);
         } else {
            this.sprite.paint(g, screenX, screenY, 0);
         }
      }

   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   public void move(int ticks) {
      // Deltas are the per-axis steps scaled by ticks, and the probe below looks one sprite size
      // ahead on the side the enemy is moving toward.
      this.deltaX = FixedMath.fixedMultiply(this.stepX, ticks);
      this.deltaY = FixedMath.fixedMultiply(this.stepY, ticks);
      int nextCol;
      if (this.deltaX >= 0) {
         nextCol = Player2.raceScreen.toTileX(this.posX + this.deltaX + spriteWidth);
      } else {
         nextCol = Player2.raceScreen.toTileX(this.posX + this.deltaX - spriteWidth);
      }

      int nextRow;
      if (this.deltaY >= 0) {
         nextRow = Player2.raceScreen.toTileY(this.posY + this.deltaY + spriteHeight);
      } else {
         nextRow = Player2.raceScreen.toTileY(this.posY + this.deltaY - spriteHeight);
      }

      // Bounce back when the next tile is occupied or more than 3 tiles away from home.
      if ((GameLevelScreen.instance.occupiedGrid[nextCol][nextRow] || nextCol > this.homeCol + 3 || nextCol < this.homeCol - 3 || nextRow > this.homeRow + 3 || nextRow < this.homeRow - 3) && (nextCol != this.prevTileX || nextRow != this.prevTileY)) {
         this.deltaX = -this.deltaX;
         this.stepX = -this.stepX;
         this.deltaY = -this.deltaY;
         this.stepY = -this.stepY;
      }

      this.posX += this.deltaX;
      this.posY += this.deltaY;
      this.updateTiles();
      // Only the enemy whose index equals piecesPlaced[0] reacts while player 0 is current. A new
      // chase waits until the cooldown has run out, and during a chase the piece position is moved
      // by the enemy's delta.
      if (GameLevelScreen.instance.currentPlayer == 0 && this.index == GameLevelScreen.instance.piecesPlaced[0]) {
         if (!this.chasing && this.waitTimer <= 0) {
            this.tryChase();
         } else if (this.chasing) {
            Player2.instance.pieceX[this.index] += this.deltaX;
            Player2.instance.pieceY[this.index] += this.deltaY;
         }
      } else if (GameLevelScreen.instance.currentPlayer == 1) {
         this.tryChase();
      }

   }

   public void kill() {
      this.dead = true;
   }

   public boolean isDead() {
      return this.dead;
   }

   public void freeze() {
      this.frozen = true;
   }

   public boolean isFrozen() {
      return this.frozen;
   }

   public boolean isOnScreen() {
      // The test is done in fixed-point units with a margin of one sprite size. The bounds are
      // strict, so a position exactly on the margin counts as off screen.
      return this.posX > GameLevelScreen.instance.viewportX - spriteWidth && this.posX < GameLevelScreen.instance.viewportX + ScreenUtil.unitWidth + spriteWidth && this.posY > GameLevelScreen.instance.viewportY - spriteHeight && this.posY < GameLevelScreen.instance.viewportY + ScreenUtil.unitHeight + spriteHeight;
   }

   private void tryChase() {
      // Hit-tests the enemy sprite at its position against exitTile placed at the piece position.
      // Chasing is set only while player 0 is current, so the call from the player 1 branch never
      // starts a chase.
      if (this.sprite.hitTestFrame(FixedMath.fixedToInt(this.posX), FixedMath.fixedToInt(this.posY), 0, GameLevelScreen.instance.exitTile, FixedMath.fixedToInt(GameLevelScreen.instance.pieceX[this.index]), FixedMath.fixedToInt(GameLevelScreen.instance.pieceY[this.index]), 0) && GameLevelScreen.instance.currentPlayer == 0) {
         this.chasing = true;
         this.chaseTimer = chaseDuration;
         this.waitTimer = waitDuration;
      }

   }

   public void update(int frameMillis, int ticks) {
      if (this.active && !this.dead && !this.frozen) {
         if (this.chasing) {
            this.chaseTimer -= ticks;
            // The timer is clamped at zero when it runs out. With chaseDuration 4.0, a chase ends
            // on the first update that takes the total ticks past 4.0.
            if (this.chaseTimer < 0) {
               this.chaseTimer = 0;
               this.chasing = false;
            }
         } else {
            this.waitTimer -= ticks;
         }

         this.move(ticks);
         this.animation.step(frameMillis);
      }
   }

   static {
      // Timer lengths are held in fixed point, so they compare directly with the fixed-point ticks
      // subtracted in update.
      chaseDuration = FixedMath.intToFixed(4);
      waitDuration = FixedMath.intToFixed(6);
      moveStep = FixedMath.baseSpeed;
   }
}

/*
 * Plays frames one after another, each frame being a text box, an icon box and a display time kept
 * at the same index in three parallel vectors. Frames should be added before start(), because
 * onAction reads the duration at currentIndex. Once started, onAction adds time and steps forward
 * one frame whenever the current duration is used up. paint draws the current frame's two boxes
 * only between start and finish.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Cutscene extends Sprite {
   public Vector textPanels;
   public Vector iconPanels;
   public Vector durations;
   /**
    * Time spent in the current frame; any overshoot past a duration carries into the next frame.
    */
   public int elapsed;
   public int currentIndex;
   public boolean started;
   public boolean finished;

   public Cutscene() {
      super.enabled = false;
      this.started = false;
      this.finished = false;
      this.elapsed = 0;
      this.currentIndex = 0;
      this.finished = false;
      this.textPanels = new Vector(20);
      this.iconPanels = new Vector(20);
      this.durations = new Vector(20);
   }

   public void start() {
      this.started = true;
   }

   public void addFrame(int textId, int duration, PixelBuffer icon) {
      // Layout is a bottom band 13/40 of the screen tall with the icon at the left; for a 320x240
      // screen iconWidth is 60, bandHeight 78, iconX 30, bandY 201 and textWidth 260.
      int iconWidth = 250 * ScreenUtil.screenHeight / 1000;
      int bandHeight = 13 * ScreenUtil.screenHeight / 40;
      int iconX = iconWidth / 2;
      int bandY = ScreenUtil.screenHeight - bandHeight / 2;
      int textWidth = ScreenUtil.screenWidth - iconWidth;
      TextBox textPanel = TextBox.ofResourceList(textId);
      textPanel.setPadding(10);
      textPanel.setSize(textWidth, bandHeight);
      // Anchored RIGHT | VCENTER, so the box ends at the right edge, centred in the band.
      textPanel.applyAlignment(10);
      textPanel.moveTo(ScreenUtil.screenWidth, bandY);
      textPanel.wrapText();
      TextBox iconPanel = TextBox.ofImage(icon);
      iconPanel.setPadding(3);
      iconPanel.moveTo(iconX, bandY);
      this.textPanels.addElement(textPanel);
      this.iconPanels.addElement(iconPanel);
      this.durations.addElement(new Integer(duration));
   }

   public void onAction(int time, int speed) {
      if (!this.finished && this.started) {
         this.elapsed += time;
         int duration = ((Integer)this.durations.elementAt(this.currentIndex)).intValue();
         // At most one frame advances per call. With duration 1000, elapsed 900 and time 250,
         // elapsed becomes 150 and the index moves on.
         if (this.elapsed >= duration) {
            this.elapsed -= duration;
            ++this.currentIndex;
            if (this.currentIndex >= this.textPanels.size()) {
               this.finished = true;
            }
         }

      }
   }

   public void paint(Graphics g, GameView view) {
      if (!this.finished && this.started) {
         ((TextBox)this.textPanels.elementAt(this.currentIndex)).paint(g, view);
         ((TextBox)this.iconPanels.elementAt(this.currentIndex)).paint(g, view);
      }
   }
}

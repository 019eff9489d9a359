package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a sequence of text and icon panels, each held on screen for its own duration.
 */
public class Cutscene extends Sprite {
   public Vector textPanels;
   public Vector iconPanels;
   public Vector durations;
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

   public void addFrame(int var1, int var2, PixelBuffer var3) {
      // The icon column is a quarter of the screen height wide, and the text box fills the rest of
      // the width.
      int var4 = 250 * ScreenUtil.screenHeight / 1000;
      int var5 = 13 * ScreenUtil.screenHeight / 40;
      int var6 = var4 / 2;
      // Both panels are centred vertically in a band at the bottom of the screen, 13/40 of the
      // screen height tall.
      int var7 = ScreenUtil.screenHeight - var5 / 2;
      int var8 = ScreenUtil.screenWidth - var4;
      int var9 = var5;
      TextBox var10 = TextBox.ofResourceList(var1);
      var10.setPadding(10);
      var10.setSize(var8, var9);
      // Anchored RIGHT | VCENTER, so the box ends at the right edge, centred in the band.
      var10.applyAlignment(10);
      var10.moveTo(ScreenUtil.screenWidth, var7);
      var10.wrapText();
      TextBox var11 = TextBox.ofImage(var3);
      var11.setPadding(3);
      var11.moveTo(var6, var7);
      // The three vectors grow together, so one index selects a frame's text, icon and duration.
      Integer var12 = new Integer(var2);
      this.textPanels.addElement(var10);
      this.iconPanels.addElement(var11);
      this.durations.addElement(var12);
   }

   public void onAction(int var1, int var2) {
      if (!this.finished && this.started) {
         this.elapsed += var1;
         // Fails when no frame was added, because durations is then empty.
         int var3 = ((Integer)this.durations.elementAt(this.currentIndex)).intValue();
         if (this.elapsed >= var3) {
            // Time left over carries into the next frame instead of being dropped, so at most one
            // frame is advanced per call.
            this.elapsed -= var3;
            ++this.currentIndex;
            if (this.currentIndex >= this.textPanels.size()) {
               this.finished = true;
            }
         }

      }
   }

   public void paint(Graphics var1, GameView var2) {
      if (!this.finished && this.started) {
         ((TextBox)this.textPanels.elementAt(this.currentIndex)).paint(var1, var2);
         ((TextBox)this.iconPanels.elementAt(this.currentIndex)).paint(var1, var2);
      }
   }
}

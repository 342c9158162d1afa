import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class TextDialogCanvas extends Canvas implements Runnable {
   private final int WIDTH=176;
   private final int HEIGHT=208;
   private static TextDialogCanvas instance = null;
   protected GameCanvas app = null;
   private String statusText = " ";
   public String title = null;
   public String subtitle = null;
   public boolean waiting = false;
   public boolean confirmed = false;
   public boolean active= false;
   public String[] lines = null;
   public int visibleLines = 0;
   public int scrollOffset = 0;
   public int repeatCount = 0;
   public byte displayMode = 0;
   boolean ready = false;
   Purchase purchase = null;
   private static int pressedKey = 0;
   private static int currentKey = 0;
   int inputDelay = 0;


   private TextDialogCanvas(GameCanvas app) {
      this.init();
      this.app = app;
      this.setFullScreenMode(true);
   }

   public static TextDialogCanvas getInstance(GameCanvas app) {
      if(instance == null) {
         instance = new TextDialogCanvas(app);
      }

      return instance;
   }

   private void init() {
   }

   public boolean show(int id, String title, String subtitle, String message, int repeat) {
      this.inputDelay = 3;
      pressedKey = 0;
      currentKey = 0;
      this.reset();
      this.ready = false;
      this.title = title;
      this.subtitle = subtitle;
      this.repeatCount = repeat;
      this.lines = this.app.wrapText(message, this.WIDTH-12, false, 0, true);
      this.visibleLines = (this.HEIGHT - 40) / this.app.lineSpacing;
      if(this.visibleLines > this.lines.length) {
         this.visibleLines = this.lines.length;
      }

      this.purchase = Purchase.find(id);
      this.ready = true;
      Display display = Display.getDisplay(CatMID.instance);
      display.setCurrent(this);
      if(this.purchase == null) {
         this.confirmed = false;
         try {
            Thread.sleep(300L);
         } catch (InterruptedException e) {}
      } else {
         this.active = true;
         (new Thread(this)).start();

         while (this.active) {
            try {
               this.repaint();
               Thread.sleep(100L);
            } catch (InterruptedException e) { }
         }
      }

      this.lines = null;
      this.repaint();
      instance = null;
      display.setCurrent(this.app);
      if(GameCanvas.gameMode == '\u0066') {
         GameCanvas.gameMode = this.app.savedState;
         this.app.paused = false;
      }

      if(this.confirmed) {
         this.app.scoreTable[this.app.selectedItem] = '\u0000';
         this.app.resetInput();
      }

      return this.confirmed;
   }

   public void keyPressed(int keyCode) {
      // Keys are ignored for the first few frames after the dialog opens
      if(this.inputDelay > 0) {
         pressedKey = 0;
         currentKey = 0;
         return;
      }

      int k = this.app.mapKey(keyCode);
      if(pressedKey != k) {
         pressedKey = k;
      }
   }

   public void setMessage(String msg) {
      this.statusText = msg;
   }

   protected void paint(Graphics g) {
      try {
         g.setFont(this.app.font);
         if(!GameCanvas.paintEnabled) {
            return;
         }
         if (!this.ready) {
            return;
         }
         if (this.lines == null) {
            return;
         }
         if (this.inputDelay > 0) {
            this.inputDelay--;
         }

         int cx = this.WIDTH;
         int cy = this.HEIGHT;
         int offsetX = GameCanvas.screenWidth - this.WIDTH >> 1;
         int offsetY = 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1);
         int maxTextHeight = cy - 30;
         this.app.model.drawScene(g);
         this.app.drawPanel(g, 0, 0, 0 + offsetX, 0 + offsetY, cx, cy, null);
         int strHeight = this.app.lineSpacing * this.lines.length;
         short textHeight = (short)(strHeight < maxTextHeight?strHeight:maxTextHeight);
         switch(Purchase.getStatus()) {
         case 0:
            this.displayMode = 1;
            if(this.visibleLines == 0) {
               return;
            } else {
               int length = this.lines.length;
               if(length > this.visibleLines) {
                  length = this.visibleLines;
               }

               int y = 0;

               int x;
               for(x = 0; x < length; ++x) {
                  if(x + this.scrollOffset >= this.lines.length) {
                     break;
                  }

                  GameCanvas.drawShadowText(this.lines[x + this.scrollOffset], 2 + 3 + offsetX, 25 - 5 + y + offsetY, g, 1271018, 15987699);
                  y += this.app.lineSpacing;
               }

               int recY = maxTextHeight / 2 - textHeight / 2 + textHeight + 6 + 20;
               g.setColor(1004410);
               this.app.drawLabel(g, 1, 1, 0 + (GameCanvas.screenWidth - this.WIDTH >> 1), 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1), this.WIDTH, this.HEIGHT);
               if(!this.app.model.scene.focused) {
                  this.app.drawLabel(g, 4, 0, 0 + (GameCanvas.screenWidth - this.WIDTH >> 1), 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1), this.WIDTH, this.HEIGHT);
               } else {
                  this.app.drawLabel(g, 0, 0, 0 + (GameCanvas.screenWidth - this.WIDTH >> 1), 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1), this.WIDTH, this.HEIGHT);
               }

               // Scroll arrows when more text lies above or below
               if(this.scrollOffset > 0) {
                  this.app.drawSpriteList(g, this.app.iconItems, GameCanvas.screenWidth / 2 - 5, 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1) + this.HEIGHT - 12, 4, 2, null);
               }

               if(this.scrollOffset + this.visibleLines < this.lines.length) {
                  this.app.drawSpriteList(g, this.app.iconItems, GameCanvas.screenWidth / 2 + 5, 0 + (GameCanvas.screenHeight - this.HEIGHT >> 1) + this.HEIGHT - 12, 4, 3, null);
               }
            }
            break;
         case 1:
         case 2:
         case 3:
            this.displayMode = 2;
            GameCanvas.drawShadowText(this.statusText, cx / 2 - this.app.font.stringWidth(this.statusText) / 2 + offsetX, cy / 2 - this.app.lineSpacing + 5 + offsetY, g, 1004410, 1004410);
            break;
         case 4:
         case 5:
            this.displayMode = 2;
            GameCanvas.drawShadowText(this.statusText, cx / 2 - this.app.font.stringWidth(this.statusText) / 2 + offsetX, cy / 2 - this.app.lineSpacing * 2 + 5 + offsetY, g, 1271018, 15987699);
            GameCanvas.drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\uff01", cx / 2 - this.app.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de\uff01") / 2 + offsetX, cy / 2 - this.app.lineSpacing * 2 + 5 + this.app.lineSpacing + offsetY, g, 1271018, 15987699);
            break;
         default:
            break;
         }
         g.setClip(0 + offsetX, 0 + offsetY, cx, cy);
      } catch (Exception e) {}
   }

   public void run() {
      boolean running = true;

      int count;
      while(running) {
         currentKey = pressedKey;
         this.scroll();
         // -6, -5 and '5' confirm; -7 cancels
         if(currentKey == -6 || currentKey == 53 || currentKey == -5) {
            running = false;
            if (this.repeatCount == 0) {
               this.confirmed = true;
               this.active = false;
               return;
            }

            for(count = 0; count < this.repeatCount; ++count) {
               this.reset();
               this.confirmed = this.awaitResult();
               if(this.confirmed) {
                  this.app.scoreTable[this.app.selectedItem]++;
                  this.app.scoreCount++;
                  this.app.resetInput();
               }

               if(!this.confirmed) {
                  break;
               }
            }
         } else if(currentKey == -7) {
            count = 0;
            this.confirmed = false;
            this.active = false;
            return;
         }

         currentKey = pressedKey = 0;
         this.repaint();
         // Polls every 50 ms, so that a key pressed between the read above and the reset is not lost
         try { Thread.sleep(50L); } catch (InterruptedException e) {}
      }

      // Wait for any key before closing
      while(true) {
         currentKey = pressedKey;
         if(currentKey != 0) {
            this.active = false;
         }

         currentKey = pressedKey = 0;
         if(!this.active) {
            return;
         }

         this.repaint();
         try { Thread.sleep(50L); } catch (InterruptedException e) {}
      }

   }

   public void scroll() {
      if(currentKey == -1 || currentKey == -2 || currentKey == 50 || currentKey == 56) {
         if(currentKey == -1 || currentKey == 50) {
            --this.scrollOffset;
         } else if(currentKey == -2 || currentKey == 56) {
            ++this.scrollOffset;
         }

         if(this.scrollOffset <= 0) {
            this.scrollOffset = 0;
         } else if(this.scrollOffset >= this.lines.length - this.visibleLines) {
            this.scrollOffset = this.lines.length - this.visibleLines;
         }

      }
   }

   public void reset() {
      this.scrollOffset = this.visibleLines = 0;
      pressedKey = currentKey = 0;
      Purchase.clear();
   }

   public boolean awaitResult() {
      this.waiting = true;
      this.confirmed = false;
      (new Thread(new ConfirmTask(this))).start();

      while (this.waiting) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {}
      }

      this.waiting = false;
      return this.confirmed;
   }
}

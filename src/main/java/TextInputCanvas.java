/*
 * A multi-tap text box on a full-screen canvas: number keys enter characters, left and right move
 * a cursor, and key -7 deletes. handleKeyCode maps each key to its character set, handleKey
 * uppercases it, and applyKey either inserts a new character or cycles the one at cursorPos. The
 * buffer is shown through a window of indexes windowStart..windowEnd, refitted to the box width
 * after each edit. The cached visibleText, cursorX and cursorWidth are recomputed after each
 * change so paint only reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputCanvas extends Canvas {
   int originX;
   int originY;
   int boxWidth;
   int boxHeight;
   StringBuffer text;
   int maxLength = 0;
   int padding = 5;
   /**
    * -1 means the cursor sits before the first character; otherwise it indexes the character just
    * entered or selected.
    */
   int cursorPos = -1;
   int cursorX;
   /**
    * windowStart and windowEnd are inclusive indexes, so the empty window is 0..-1.
    */
   int windowStart = 0;
   int windowEnd = -1;
   int cursorWidth = 1;
   String visibleText = "";
   int lastKey = -1;
   int keyRepeatCount = -1;
   boolean cursorMoved = false;
   long lastKeyTime = 0L;
   /**
    * Mode 0 cycles every character of a key and mode 1 drops the last one. Modes 2 and 3 accept
    * digits only: mode 2 allows a single '.' from '#', and mode 3 refuses '#'.
    */
   int inputMode = 0;
   SizzlingCars owner;
   Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   boolean cursorVisible = true;

   public TextInputCanvas(int originX, int originY, int boxWidth, int boxHeight, int maxLength, int mode, SizzlingCars owner) {
      this.owner = owner;
      owner.enterFullScreen(this);
      this.originX = originX;
      this.originY = originY;
      this.boxWidth = boxWidth;
      this.boxHeight = boxHeight;
      this.maxLength = maxLength;
      this.cursorX = originX + 1;
      this.text = new StringBuffer(maxLength);
      this.inputMode = mode;
   }

   public final void showNotify() {
      this.owner.enterFullScreen(this);
   }

   /**
    * Example: a 100-pixel box with padding 5 leaves 100 - 2 - 1 - 5 = 92 pixels for text.
    */
   final int getAvailableWidth() {
      return this.boxWidth - 2 - 1 - this.padding;
   }

   final String getText() {
      if(this.text.toString().length() == 0) {
         this.text.append("");
      }

      return this.text.toString();
   }

   // Shrinks or grows the visible window [windowStart, windowEnd] to fit the box width.
   final void adjustVisibleRange() {
      int stringWidth;
      // The window is measured with the system font. While it is too wide, a window ending at the
      // cursor drops its first character so the cursor stays visible. Otherwise the last character
      // is dropped, and the cursor is pulled back if it fell outside.
      for(stringWidth = this.font.stringWidth(this.getSubstring(this.windowStart, this.windowEnd)); stringWidth >= this.getAvailableWidth(); stringWidth = this.font.stringWidth(this.getSubstring(this.windowStart, this.windowEnd))) {
         if(this.windowEnd == this.cursorPos) {
            ++this.windowStart;
         } else {
            --this.windowEnd;
            if(this.cursorPos > this.windowEnd) {
               --this.cursorPos;
            }
         }
      }

      // Then the window grows rightward while the next buffered character still fits.
      while(this.windowEnd < this.text.length() - 1 && stringWidth + this.font.charWidth(this.text.charAt(this.windowEnd + 1)) <= this.getAvailableWidth()) {
         stringWidth += this.font.charWidth(this.text.charAt(this.windowEnd + 1));
         ++this.windowEnd;
      }

   }

   /**
    * Removes the character at cursorPos and steps the cursor back one, so nothing happens at -1 or
    * on an empty buffer. Window edges that sat on the cursor move back with it. Clearing lastKey
    * makes the next key press start a new character.
    */
   final void deleteChar() {
      if(this.text.length() > 0 && this.cursorPos >= 0) {
         this.text.deleteCharAt(this.cursorPos);
         if(this.windowEnd == this.cursorPos) {
            --this.windowEnd;
         }

         if(this.windowStart == this.cursorPos) {
            --this.windowStart;
         }

         --this.cursorPos;
         this.lastKey = -1;
         this.keyRepeatCount = 0;
         this.visibleText = this.getSubstring(this.windowStart, this.windowEnd + 1);
         // At -1 the cursor returns to the box's left edge with a one-pixel width.
         if(this.cursorPos == -1) {
            this.cursorWidth = 1;
            this.cursorX = this.originX + 1;
         } else {
            this.cursorWidth = FontRenderer.charAdvance(this.text.charAt(this.cursorPos));
            this.cursorX = 2 + this.originX + FontRenderer.textWidth(this.getSubstring(this.windowStart, this.cursorPos));
         }

         this.adjustVisibleRange();
      }
   }

   final char toUpperCase(char ch) {
      return ch >= 'a' && ch <= 'z'?(char)(ch - 32):ch;
   }

   final void reset() {
      this.text = new StringBuffer(this.maxLength);
      this.lastKeyTime = System.currentTimeMillis();
      this.lastKey = -1;
      this.cursorMoved = false;
      this.cursorPos = -1;
      this.windowStart = 0;
      this.cursorX = this.originX + 1;
      this.windowEnd = -1;
      this.cursorWidth = 1;
      this.visibleText = "";
   }

   final void handleKey(int keyCode, int repeatLimit, char ch1, char ch2, char ch3, char ch4, char ch5) {
      this.applyKey(keyCode, repeatLimit, this.toUpperCase(ch1), this.toUpperCase(ch2), this.toUpperCase(ch3), this.toUpperCase(ch4), this.toUpperCase(ch5));
   }

   // Multi-tap entry: a new key inserts a character, repeated presses cycle through its characters.
   final void applyKey(int keyCode, int mod, char ch1, char ch2, char ch3, char ch4, char ch5) {
      this.lastKeyTime = System.currentTimeMillis();
      // In mode 1, key 2's cycle length of 4 becomes 3, so it cycles A, B, C and never reaches
      // '2'; key 0's 2 becomes 1, leaving only space.
      if(this.inputMode == 1) {
         if(mod > 1) {
            --mod;
         }
      } else if(this.inputMode == 2 || this.inputMode == 3) {
         // Digit modes replace the letter with the key's digit and use a cycle length of 1. They
         // clear lastKey, so every press inserts a new character.
         ch1 = this.mapKeyToChar(keyCode);
         mod = 1;
         this.lastKey = -1;
         if(this.inputMode == 3 && keyCode == Canvas.KEY_POUND) {
            return;
         }

         if(keyCode == Canvas.KEY_POUND && this.text.toString().indexOf(".") != -1) {
            return;
         }
      }

      // A new key, or the first press after lastKey was cleared, advances the cursor and places
      // ch1 there. It inserts when the cursor is inside the text or was moved by hand, and appends
      // at the end otherwise. An insert already leaves ch1 at cursorPos, so the following
      // setCharAt rewrites the same character.
      if(this.text.length() < this.maxLength && this.lastKey != keyCode) {
         this.lastKey = keyCode;
         this.keyRepeatCount = 0;
         this.moveCursor(1);
         if(this.cursorMoved || this.cursorPos < this.windowEnd) {
            this.text.insert(this.cursorPos, ch1);
            ++this.windowEnd;
            this.adjustVisibleRange();
         }

         if(this.cursorPos >= this.text.length()) {
            this.text.append(ch1);
         } else {
            this.text.setCharAt(this.cursorPos, ch1);
         }
      } else {
         // When the buffer is full, a different key still restarts the cycle count, but it can
         // only replace the character at the cursor.
         if(this.text.length() >= this.maxLength && this.lastKey != keyCode) {
            this.lastKey = keyCode;
            this.keyRepeatCount = 0;
         }

         if(this.inputMode == 0 || this.inputMode == 1) {
            if(this.keyRepeatCount % mod == 0) {
               this.text.setCharAt(this.cursorPos, ch1);
            } else if(this.keyRepeatCount % mod == 1) {
               this.text.setCharAt(this.cursorPos, ch2);
            } else if(this.keyRepeatCount % mod == 2) {
               this.text.setCharAt(this.cursorPos, ch3);
            } else if(this.keyRepeatCount % mod == 3) {
               this.text.setCharAt(this.cursorPos, ch4);
            } else if(this.keyRepeatCount % mod == 4) {
               this.text.setCharAt(this.cursorPos, ch5);
            }
         }

         // Shrinks from the end if the replacement character made the window too wide.
         while(this.font.stringWidth(this.getSubstring(this.windowStart, this.windowEnd)) >= this.getAvailableWidth()) {
            --this.windowEnd;
            if(this.cursorPos > this.windowEnd) {
               --this.cursorPos;
            }
         }

         this.adjustVisibleRange();
      }

      if(this.text.length() > 0) {
         this.visibleText = this.getSubstring(this.windowStart, this.windowEnd + 1);
      }

      // cursorX uses the bitmap font's advances plus a two-pixel inset, while the window fit uses
      // the system font's widths. charAt here needs cursorPos to be at least 0.
      this.cursorX = 2 + this.originX + FontRenderer.textWidth(this.getSubstring(this.windowStart, this.cursorPos));
      this.cursorWidth = FontRenderer.charAdvance(this.text.charAt(this.cursorPos));
   }

   /**
    * Moving right past windowEnd extends the window and drops leading characters until it fits.
    * Moving left before windowStart pulls windowStart back, then adjustVisibleRange refits. There
    * is no bounds check here: tryMoveCursor and applyKey decide when it is called.
    */
   final void moveCursor(int dir) {
      if(dir > 0) {
         ++this.cursorPos;
         if(this.cursorPos > this.windowEnd) {
            ++this.windowEnd;

            while(this.font.stringWidth(this.getSubstring(this.windowStart, this.windowEnd)) >= this.getAvailableWidth()) {
               ++this.windowStart;
            }
         }
      } else if(dir < 0) {
         --this.cursorPos;
         if(this.cursorPos < this.windowStart) {
            --this.windowStart;
         }

         this.adjustVisibleRange();
      }

   }

   /**
    * Right moves only while a character lies beyond the cursor. Left from position 0 parks the
    * cursor at -1 and clears lastKey but returns false, so the caller leaves cursorX and
    * visibleText unchanged.
    */
   final boolean tryMoveCursor(int dir) {
      if(dir > 0) {
         if(this.cursorPos < this.text.length() - 1) {
            this.moveCursor(1);
            return true;
         }
      } else if(this.cursorPos > 0) {
         this.moveCursor(-1);
         return true;
      } else if(this.cursorPos == 0) {
         this.lastKey = -1;
         this.keyRepeatCount = 0;
         this.cursorPos = -1;
      }

      return false;
   }

   /**
    * Negative bounds clamp to 0 and end clamps to the buffer length, so windowEnd + 1 past the end
    * is accepted.
    */
   final String getSubstring(int start, int end) {
      if(start < 0) {
         start = 0;
      }

      if(end < 0) {
         end = 0;
      }

      if(end > this.text.length()) {
         end = this.text.length();
      }

      return this.text.toString().substring(start, end);
   }

   /**
    * Relies on MIDP key codes equalling their digit characters: KEY_NUM5 is 53, giving 53 - 48 +
    * '0' = '5'. '#' gives '.'.
    */
   final char mapKeyToChar(int keyCode) {
      return keyCode == Canvas.KEY_POUND?'.':(char)(keyCode - Canvas.KEY_NUM0 + '0');
   }

   public final boolean handleKeyCode(int keyCode) {
      boolean handled = true;

      try {
         switch(keyCode) {
         case Canvas.KEY_POUND:
            // The int argument is the cycle length: key 0 offers space then '0', and key 7 offers
            // P, Q, R, S, 7.
            this.handleKey(Canvas.KEY_POUND, 1, '.', '\uffff', '\uffff', '\uffff', '\uffff');
            break;
         case Canvas.KEY_NUM0:
            this.handleKey(Canvas.KEY_NUM0, 2, ' ', '0', '\uffff', '\uffff', '\uffff');
            break;
         case Canvas.KEY_NUM1:
            this.handleKey(Canvas.KEY_NUM1, 2, '.', '1', '\uffff', '\uffff', '\uffff');
            break;
         case Canvas.KEY_NUM2:
            this.handleKey(Canvas.KEY_NUM2, 4, 'a', 'b', 'c', '2', '\uffff');
            break;
         case Canvas.KEY_NUM3:
            this.handleKey(Canvas.KEY_NUM3, 4, 'd', 'e', 'f', '3', '\uffff');
            break;
         case Canvas.KEY_NUM4:
            this.handleKey(Canvas.KEY_NUM4, 4, 'g', 'h', 'i', '4', '\uffff');
            break;
         case Canvas.KEY_NUM5:
            this.handleKey(Canvas.KEY_NUM5, 4, 'j', 'k', 'l', '5', '\uffff');
            break;
         case Canvas.KEY_NUM6:
            this.handleKey(Canvas.KEY_NUM6, 4, 'm', 'n', 'o', '6', '\uffff');
            break;
         case Canvas.KEY_NUM7:
            this.handleKey(Canvas.KEY_NUM7, 5, 'p', 'q', 'r', 's', '7');
            break;
         case Canvas.KEY_NUM8:
            this.handleKey(Canvas.KEY_NUM8, 4, 't', 'u', 'v', '8', '\uffff');
            break;
         case Canvas.KEY_NUM9:
            this.handleKey(Canvas.KEY_NUM9, 5, 'w', 'x', 'y', 'z', '9');
            break;
         case -7:
            this.deleteChar();
            break;
         default:
            if(this.getGameAction(keyCode) == Canvas.LEFT) {
               if(this.tryMoveCursor(-1)) {
                  this.cursorMoved = true;
                  this.visibleText = this.getSubstring(this.windowStart, this.windowEnd + 1);
                  this.cursorX = this.originX + 2 + FontRenderer.textWidth(this.getSubstring(this.windowStart, this.cursorPos));
                  this.cursorWidth = FontRenderer.charAdvance(this.text.charAt(this.cursorPos));
               }
            } else if(this.getGameAction(keyCode) == Canvas.RIGHT) {
               if(this.tryMoveCursor(1)) {
                  this.cursorMoved = true;
                  this.visibleText = this.getSubstring(this.windowStart, this.windowEnd + 1);
                  this.cursorX = 2 + this.originX + FontRenderer.textWidth(this.getSubstring(this.windowStart, this.cursorPos));
                  this.cursorWidth = FontRenderer.charAdvance(this.text.charAt(this.cursorPos));
               }
            } else {
               handled = false;
            }
         }

         // Every key, handled or not, advances the count that selects the next character in a
         // multi-tap cycle. An exception from any step is printed, and handled stays true.
         ++this.keyRepeatCount;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return handled;
   }

   public final void paint(Graphics g) {
      g.setFont(this.font);

      try {
         g.setColor(0, 255, 0);
         int y = this.originY + this.boxHeight - 6;
         int height = this.font.getHeight();
         // For a second after the last key press, a box outlines the current character's advance.
         // After that, a line just past the character blinks, toggling on each repaint. When
         // cursorPos is -1 the line sits at the box's left edge.
         if(System.currentTimeMillis() - this.lastKeyTime <= 1000L) {
            g.drawRect(this.cursorX + 3, y - height, this.cursorWidth, height);
         } else {
            if(this.cursorPos > -1) {
               if(this.cursorVisible) {
                  g.drawLine(this.cursorX + this.cursorWidth + 3, y - height, this.cursorX + this.cursorWidth + 3, y);
                  this.cursorVisible = false;
               } else {
                  this.cursorVisible = true;
               }
            } else if(this.cursorVisible) {
               g.drawLine(this.originX + 1 + 3, y - height, this.originX + 1 + 3, y);
               this.cursorVisible = false;
            } else {
               this.cursorVisible = true;
            }

            // Clearing lastKey after a second of idleness ends the multi-tap cycle, so pressing
            // key 2 again inserts a new 'A' instead of turning 'A' into 'B'.
            this.lastKey = -1;
         }

         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         // The text is drawn with the bitmap font, bottom-aligned at y and 5 pixels right of
         // originX; the setFont call above does not change its glyphs.
         FontRenderer.drawAligned(g, this.visibleText, this.originX + 2 + 3, y, Graphics.LEFT | Graphics.BOTTOM);
      } catch (Exception ex) {
         System.out.println("Error in Atextbox");
         ex.printStackTrace();
      }

   }
}

/*
 * Draws ASCII text with a bitmap font held in one strip image, measuring strings from a
 * per-character width table. Each printable character from 33 to 126 maps to index ch - 33 in
 * charWidths and charOffsets. drawChar clips the graphics to that glyph's width and shifts the
 * strip left by its offset, so only that glyph shows. textWidth and drawAligned use the same
 * advances as drawing, so measured and drawn widths agree. drawText restores a full-screen clip
 * afterwards, because each glyph leaves the clip narrowed to itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
   static byte[] charWidths;
   static short[] charOffsets;
   static Image fontImage;
   static int state;
   static int spaceWidth;
   static int tabWidth;

   /**
    * Returns 15 pixels only while state is 0 or 1, otherwise 0, which also sets the glyph clip
    * height in drawChar to zero.
    */
   static final int getLineHeight() {
      return state != 0 && state != 1?0:15;
   }

   /**
    * Space advances spaceWidth (4) and tab advances tabWidth (8); any other character outside
    * 33..126, such as a newline, advances 0.
    */
   static final int charAdvance(char ch) {
      return ch > ' ' && ch < 127?charWidths[ch - 33]:(ch == 32?spaceWidth:(ch == 9?tabWidth:0));
   }

   static final int textWidth(String text) {
      int width = 0;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         width += charAdvance(text.charAt(i));
      }

      return width;
   }

   /**
    * LEFT is tested before RIGHT and HCENTER, so LEFT|HCENTER draws left-aligned. With RIGHT, a
    * 50-pixel string at x = 100 starts at 50. BOTTOM lifts y by the full line height (15) and
    * VCENTER by half of it (7).
    */
   static final void drawAligned(Graphics graphics, String text, int x, int y, int flags) {
      byte alignX = 0;
      byte alignY = 0;
      if((flags & Graphics.LEFT) != 0) {
         alignX = 1;
      } else if((flags & Graphics.RIGHT) != 0) {
         alignX = 2;
      } else if((flags & Graphics.HCENTER) != 0) {
         alignX = 3;
      }

      if((flags & Graphics.TOP) != 0) {
         alignY = 1;
      } else if((flags & Graphics.BOTTOM) != 0) {
         alignY = 2;
      } else if((flags & Graphics.VCENTER) != 0) {
         alignY = 3;
      }

      switch(alignX) {
      case 2:
         x -= textWidth(text);
         break;
      case 3:
         x -= textWidth(text) / 2;
      }

      switch(alignY) {
      case 2:
         y -= getLineHeight();
         break;
      case 3:
         y -= getLineHeight() / 2;
      }

      drawText(graphics, text, x, y);
   }

   public static final void drawText(Graphics graphics, String text, int x, int y) {
      int cursorX = x;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         cursorX += drawChar(graphics, text.charAt(i), cursorX, y);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   // Draws one glyph by clipping its slice out of the font strip image.
   static final int drawChar(Graphics graphics, char ch, int x, int y) {
      if(ch > ' ' && ch < 127) {
         graphics.setClip(x, y, charWidths[ch - 33], getLineHeight());
         graphics.drawImage(fontImage, x - charOffsets[ch - 33], y, Graphics.TOP | Graphics.LEFT);
         return charWidths[ch - 33];
      } else {
         return charAdvance(ch);
      }
   }

   static {
      charWidths = new byte[]{5, 7, 10, 9, 15, 10, 4, 7, 7, 9, 10, 4, 6, 4, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 10, 10, 10, 7, 12, 9, 9, 9, 10, 8, 8, 10, 10, 6, 7, 9, 8, 11, 10, 11, 9, 11, 9, 9, 8, 10, 9, 14, 9, 10, 8, 6, 8, 6, 10, 9, 9, 8, 8, 7, 8, 8, 5, 8, 8, 4, 5, 8, 4, 12, 8, 8, 8, 8, 6, 7, 5, 8, 8, 12, 8, 8, 7, 9, 6, 9, 10};
      charOffsets = new short[]{0, 5, 12, 22, 31, 46, 56, 60, 67, 74, 83, 93, 97, 103, 107, 115, 124, 133, 142, 151, 160, 169, 178, 187, 196, 205, 210, 215, 225, 235, 245, 252, 264, 273, 282, 291, 301, 309, 317, 327, 337, 343, 350, 359, 367, 378, 388, 399, 408, 419, 428, 437, 445, 455, 464, 478, 487, 497, 505, 511, 519, 525, 535, 544, 553, 561, 569, 576, 584, 592, 597, 605, 613, 617, 622, 630, 634, 646, 654, 662, 670, 678, 684, 691, 696, 704, 712, 724, 732, 740, 747, 756, 762, 771};
      state = 0;
      spaceWidth = 4;
      tabWidth = 8;

      // All four attempts run even after one succeeds, and exceptions are swallowed, so fontImage
      // stays null only if every attempt fails.
      for(int i = 0; i < 4; ++i) {
         try {
            fontImage = Image.createImage("/font_strip11.png");
         } catch (Exception ignored) {
         }
      }

   }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
   static byte[] charWidths;
   static short[] charOffsets;
   static Image fontImage;
   static int state;
   static int spaceWidth;
   static int tabWidth;

   static final int getLineHeight() {
      return state != 0 && state != 1?0:15;
   }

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
      charWidths = new byte[]{(byte)5, (byte)7, (byte)10, (byte)9, (byte)15, (byte)10, (byte)4, (byte)7, (byte)7, (byte)9, (byte)10, (byte)4, (byte)6, (byte)4, (byte)8, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)9, (byte)5, (byte)5, (byte)10, (byte)10, (byte)10, (byte)7, (byte)12, (byte)9, (byte)9, (byte)9, (byte)10, (byte)8, (byte)8, (byte)10, (byte)10, (byte)6, (byte)7, (byte)9, (byte)8, (byte)11, (byte)10, (byte)11, (byte)9, (byte)11, (byte)9, (byte)9, (byte)8, (byte)10, (byte)9, (byte)14, (byte)9, (byte)10, (byte)8, (byte)6, (byte)8, (byte)6, (byte)10, (byte)9, (byte)9, (byte)8, (byte)8, (byte)7, (byte)8, (byte)8, (byte)5, (byte)8, (byte)8, (byte)4, (byte)5, (byte)8, (byte)4, (byte)12, (byte)8, (byte)8, (byte)8, (byte)8, (byte)6, (byte)7, (byte)5, (byte)8, (byte)8, (byte)12, (byte)8, (byte)8, (byte)7, (byte)9, (byte)6, (byte)9, (byte)10};
      charOffsets = new short[]{(short)0, (short)5, (short)12, (short)22, (short)31, (short)46, (short)56, (short)60, (short)67, (short)74, (short)83, (short)93, (short)97, (short)103, (short)107, (short)115, (short)124, (short)133, (short)142, (short)151, (short)160, (short)169, (short)178, (short)187, (short)196, (short)205, (short)210, (short)215, (short)225, (short)235, (short)245, (short)252, (short)264, (short)273, (short)282, (short)291, (short)301, (short)309, (short)317, (short)327, (short)337, (short)343, (short)350, (short)359, (short)367, (short)378, (short)388, (short)399, (short)408, (short)419, (short)428, (short)437, (short)445, (short)455, (short)464, (short)478, (short)487, (short)497, (short)505, (short)511, (short)519, (short)525, (short)535, (short)544, (short)553, (short)561, (short)569, (short)576, (short)584, (short)592, (short)597, (short)605, (short)613, (short)617, (short)622, (short)630, (short)634, (short)646, (short)654, (short)662, (short)670, (short)678, (short)684, (short)691, (short)696, (short)704, (short)712, (short)724, (short)732, (short)740, (short)747, (short)756, (short)762, (short)771};
      state = 0;
      spaceWidth = 4;
      tabWidth = 8;

      for(int i = 0; i < 4; ++i) {
         try {
            fontImage = Image.createImage("/font_strip11.png");
         } catch (Exception ignored) {
            ;
         }
      }

   }
}

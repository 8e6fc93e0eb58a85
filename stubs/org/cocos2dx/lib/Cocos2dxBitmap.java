package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine's text helper: the paint for a font and the text broken into
 * lines that fit a width.
 */
public class Cocos2dxBitmap
{
   public static Paint newPaint(String fontName, int fontSize, int sizingStyle)
   {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
      paint.setTextSize(fontSize);
      return paint;
   }

   /**
    * Breaks the text at its newlines, then wraps each line to maxWidth, at a space where one fits.
    */
   public static String[] splitString(String text, int maxHeight, int maxWidth, Paint paint)
   {
      List<String> lines = new ArrayList<String>();
      for (String line : text.split("\n", -1))
      {
         while (paint.measureText(line) > maxWidth)
         {
            int fits = Math.max(paint.breakText(line, true, maxWidth, null), 1);
            int space = line.lastIndexOf(' ', fits);
            int end = space > 0 ? space : fits;
            lines.add(line.substring(0, end));
            line = line.substring(space > 0 ? end + 1 : end);
         }
         lines.add(line);
      }
      return lines.toArray(new String[0]);
   }
}

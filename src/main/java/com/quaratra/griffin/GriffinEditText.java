/*
 * Text field that catches the Back key release before the input method handles it and closes the
 * engine's soft keyboard. It returns false so normal Back handling still runs. Every other key
 * event goes to the default handling.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class GriffinEditText extends EditText
{
   public GriffinEditText(Context context)
   {
      super(context);
   }

   public GriffinEditText(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public GriffinEditText(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
      {
         Cocos2dxGLSurfaceView.closeIMEKeyboard();
         return false;
      }

      return super.onKeyPreIme(keyCode, event);
   }
}

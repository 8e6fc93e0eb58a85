package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Stand-in for the cocos2d-x engine's GL view: a GLSurfaceView with no renderer, since the engine
 * is not rebuilt. Queued events run on the UI thread, which GLSurfaceView cannot do without one.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
   private static EditText textField;

   public Cocos2dxGLSurfaceView(Context context)
   {
      super(context);
   }

   public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public void setTextField(EditText editText)
   {
      textField = editText;
   }

   public static void closeIMEKeyboard()
   {
      InputMethodManager imm = (InputMethodManager) textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
   }

   public void setPaused(boolean paused)
   {
      Log.i("Engine", "setPaused(" + paused + ")");
   }

   @Override
   public void queueEvent(Runnable event)
   {
      new Handler(Looper.getMainLooper()).post(event);
   }
}

/*
 * Hosts the game's engine view and connects Android lifecycle, input and broadcasts to
 * PlatformUtils and the engine. onCreate inflates the layout, initializes PlatformUtils, installs
 * the billing configuration and creates two receivers. onResume registers them: one for the app's
 * own actions and one for screen events that feed AudioFocus. onPostResume asks AudioFocus whether
 * music may restart now or must wait for focus. Engine callbacks are queued onto the GL view's
 * thread, and onDestroy unregisters the receivers and removes the billing configuration.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game activity.
 */
public class GameActivity extends Cocos2dxActivity
{
   private EditText textField;
   private Cocos2dxGLSurfaceView glView;

   /**
    * These flags stop repeated onResume calls from registering a receiver twice, and let onDestroy
    * unregister only what was registered, since unregistering an unknown receiver throws.
    */
   private Boolean localReceiverRegistered = false;
   private Boolean screenReceiverRegistered = false;

   private BroadcastReceiver actionReceiver;
   private BroadcastReceiver screenReceiver;

   private AudioManager audioManager;

   protected EditText findTextField()
   {
      String pkgName = getApplicationContext().getPackageName();
      // The id is looked up by name at runtime, so this only works after setContentView has
      // inflated the layout holding that view.
      return this.findViewById(getApplicationContext().getResources().getIdentifier("textField", "id", pkgName));
   }

   /**
    * Salt handed to the billing configuration.
    */
   public byte[] getObfuscationSalt()
   {
      // Placeholder salt.
      byte[] b = new byte[20];

      return b;
   }

   /**
    * Retrieve our public key.
    */
   public String getPublicKey()
   {
      // Placeholder for the XOR-encoded public key.
      char c[] =
      {
         0
      };
         
      // Each character is XORed with the low 8 bits of the mask. The mask is rotated right by one
      // bit before each use, so character i uses the mask rotated i+1 times. The resulting bytes
      // become a String in the platform default charset.
      byte[] b = new byte[c.length];
      int rval = 0x5a5a5a5a;

      // Decode with a mask rotated one bit per character.
      for (int i = 0; i < c.length; ++i)
      {
         rval = Integer.rotateRight(rval, 1);
         b[i] = (byte)(c[i] ^ rval);
      }

      return new String(b);
   }

   public void handleSoundState()
   {
      // Called from onPostResume. If focus was lost since the last clear, WAITING is recorded so
      // that the next focus gain broadcasts a restart. Otherwise music restarts now, which also
      // clears the log.
      if (AudioFocus.isFocusLost())
      {
         AudioFocus.addEvent(AudioFocus.AudioFocusEvent.WAITING);
      }
      else
         restartMusic();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Every activity result goes to both Facebook and PlatformUtils after the superclass;
      // nothing is filtered by request code here.
      PlatformFacebook.authorizeCallback(requestCode, resultCode, data);
      PlatformUtils.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      PlatformUtils.trace();
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      PlatformUtils.trace();
      super.onCreate(savedInstanceState);

      Boolean debugBuild = ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

      // StrictMode exists only from API 9. The default policies are turned on first, then the
      // thread policy is replaced so disk and network access on this thread is logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && debugBuild)
      {
         StrictMode.enableDefaults();
         StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()
            .penaltyLog()
            .build()); 
      }

      super.setPackageName(getPackageName());

      // The layout must be set before the two lookups below, which find their views by id name in
      // it.
      setContentView(getResources().getIdentifier("game", "layout", getPackageName()));
      textField = findTextField();
      glView = findGlView();
      // The engine view gets the text field so it can route keyboard input through it.
      glView.setTextField(textField);

      PlatformUtils.initialize(this, getPackageName(), getResources().getIdentifier("preferences", "xml", getPackageName()), null, null, null, null, null, null);
      registerObservers();

      // Set before any focus change can lead AudioFocus to send its restart broadcast.
      AudioFocus.setAppContext(getApplicationContext());
      screenReceiver = new AudioFocus.ScreenReceiver();

      // Created here but registered in onResume, so it only receives the filtered app actions
      // while registered.
      actionReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_LOCALE_CHANGED))
               PlatformUtils.onLocaleChanged();
            else
            if(action.equals("com.quaratra.webview.show") || action.equals("com.quaratra.trialpay.webview.show"))
            {
               // All extras of the incoming broadcast are copied into the intent that opens the
               // web view.
               Intent webviewIntent = new Intent(context, WebViewActivity.class).putExtras(intent);
               GameActivity.this.startActivity(webviewIntent);
            }
            else
            if(action.equals("com.quaratra.purchase.response"))
            {
               final String purchaseInfo = intent.getStringExtra("purchaseInfo");
               // queueEvent runs the callback on the GL rendering thread instead of the main
               // thread that delivers the broadcast.
               GameActivity.this.glView.queueEvent(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     PlatformUtils.onPurchaseComplete(purchaseInfo);
                  }
               });
            }
            else
            if (action.equals("com.quaratra.music.restart"))
            {
               // Without window focus the request is ignored, and the WAITING event stays logged,
               // so the next focus gain tries again.
               if (!hasWindowFocus())
                  return;

               restartMusic();
            }
            else
            if (action.equals("com.quaratra.griffin.open_settings"))
            {
               openSettings();
            }
            else if (action.equals("com.quaratra.product.response"))
            {
               final String productInfo = intent.getStringExtra("productInfo");
               GameActivity.this.glView.queueEvent(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     PlatformUtils.onProductsLoaded(productInfo);
                  }
               });
            }
         }
      };

      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
   }

   @Override
   protected void onDestroy()
   {
      PlatformUtils.trace();
      super.onDestroy();

      if (localReceiverRegistered)
      {
         unregisterReceiver(actionReceiver);
         localReceiverRegistered = false;
      }

      if (screenReceiverRegistered)
      {
         unregisterReceiver(screenReceiver);
         screenReceiverRegistered = false;
      }

      // Removes the configuration installed by registerObservers, so the billing controller no
      // longer reaches back into this activity.
      net.robotmedia.billing.BillingController.setConfiguration((net.robotmedia.billing.BillingController.IConfiguration)null);
      PlatformUtils.shutdown();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Volume keys change the music stream and show the volume UI, and are consumed by returning
      // true; all other keys go to the superclass.
      switch (keyCode)
      {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
         audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
         break;

      case KeyEvent.KEYCODE_VOLUME_UP:
         audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
         break;

      default:
         return super.onKeyDown(keyCode, event);
      }

      return true;
   }

   @Override
   public void onLowMemory()
   {
      PlatformUtils.trace();
      super.onLowMemory();
         // The low-memory notice is passed to the engine on its GL thread.
         glView.queueEvent(new Runnable()
         {
            @Override
            public void run()
            {
               PlatformUtils.onLowMemory();
            }
         });
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      PlatformUtils.trace();
      String uri = intent.getDataString();
      // Intents without a data URI are ignored.
      if (uri != null)
         PlatformUtils.onNewUri(uri);
   }

   @Override
   protected void onPause()
   {
      PlatformUtils.trace();
      // The view is marked paused before the superclass pause, and its surface is paused
      // afterwards; onResume reverses this order.
      glView.setPaused(true);
      super.onPause();
      glView.onPause();
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      PlatformUtils.trace();
      super.onPostCreate(savedInstanceState);

      String uri = getIntent().getDataString();
      // Only the intent that started the activity is read here; later URIs arrive through
      // onNewIntent.
      if (uri != null)
         PlatformUtils.setLaunchUri(uri);
   }

   @Override
   protected void onPostResume()
   {
      PlatformUtils.trace();
      super.onPostResume();
      handleSoundState();
   }

   @Override
   protected void onRestart()
   {
      PlatformUtils.trace();
      super.onRestart();
   }

   @Override
   protected void onResume()
   {
      glView.setPaused(false);
      super.onResume();
      PlatformUtils.trace();

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_LOCALE_CHANGED);
      filter.addAction("com.quaratra.webview.show");
      filter.addAction("com.quaratra.trialpay.webview.show");
      filter.addAction("com.quaratra.purchase.response");
      filter.addAction("com.quaratra.music.restart");
      filter.addAction("com.quaratra.griffin.open_settings");
      filter.addAction("com.quaratra.product.response");
      if (!localReceiverRegistered)
      {
         // From API 33 the receiver is registered as not exported, so only this app can reach it.
         // Before that, senders must hold the package's GAME_BROADCAST permission.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
         else
            registerReceiver(actionReceiver, filter, getPackageName() + ".permission.GAME_BROADCAST", null);
      }
      // Set outside the check, so after the first resume the flag is already true.
      localReceiverRegistered = true;

      // Screen on, screen off and unlock broadcasts go to the AudioFocus log, where a final
      // SCREENOFF makes music wait.
      IntentFilter screenReceiverFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
      screenReceiverFilter.addAction(Intent.ACTION_USER_PRESENT);

      if (!screenReceiverRegistered)
         registerReceiver(screenReceiver, screenReceiverFilter);
      screenReceiverRegistered = true;

      glView.onResume();
   }

   @Override
   protected void onStart()
   {
      PlatformUtils.trace();
      super.onStart();
   }

   @Override
   protected void onStop()
   {
      PlatformUtils.trace();
      super.onStop();
   }

   public void openSettings()
   {
      startActivity(new Intent(this, SettingsActivity.class));
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);
      // Every focus change is forwarded, so the AudioFocus log sees losses as well as gains.
      AudioFocus.onFocusChanged(hasFocus);
   }

   @Override
   protected void onUserLeaveHint()
   {
      PlatformUtils.trace();
      super.onUserLeaveHint();
   }

   /**
    * Registers the billing configuration.
    */
   public void registerObservers()
   {
      final GameActivity activity = this;

      // The configuration holds no values of its own; each call asks the activity again.
      net.robotmedia.billing.BillingController.setConfiguration(
         new net.robotmedia.billing.BillingController.IConfiguration()
         {
            @Override
            public byte[] getObfuscationSalt()
            {  
               return activity.getObfuscationSalt();
            }  

            @Override
            public String getPublicKey()
            {  
               return activity.getPublicKey();
            }  
         });
   }

   public void restartMusic()
   {
      // Unless music is muted, end() is called and then the track is played with looping on. The
      // log is cleared either way, so old UNFOCUS or WAITING events don't hold back later
      // restarts.
      if (!PlatformUtils.getBooleanPreference("muteMusic"))
      {
         end();
         playBackgroundMusic("tiny_village_music.mp3", true);
      }

      AudioFocus.clearEvents();
   }

   protected Cocos2dxGLSurfaceView findGlView()
   {
      String pkgName = getApplicationContext().getPackageName();
      return this.findViewById(getApplicationContext().getResources().getIdentifier("glview", "id", pkgName));
   }
}

/*
 * Robolectric tests run PlatformFacebook's login, Graph requests and feed dialog against a
 * LocalServer. Before each test, start logs out, launches the game and points the system property
 * facebook.graph.url at the server; stop closes the server and clears the property. logIn plays
 * the login screen by answering its activity result. The engine's answers are read from the
 * "Engine" log, and graphAnswer polls for them because Graph replies arrive later on the UI
 * thread.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformFacebookTest
{
   private GameActivity game;
   private LocalServer graph;

   @Before
   public void start() throws Exception
   {
      // A token left from another test would let authorize succeed without showing the login
      // screen, so logout comes first.
      PlatformFacebook.logout();
      game = Game.launch().get();
      graph = new LocalServer();
      System.setProperty("facebook.graph.url", graph.url(""));
   }

   @After
   public void stop()
   {
      graph.close();
      System.clearProperty("facebook.graph.url");
   }

   /** Plays Facebook's login screen: the result that it gives back to the game. */
   private void logIn(String token, long expires)
   {
      // The second argument allows the login screen to be shown; with false and no valid token,
      // authorize fails at once and starts nothing.
      PlatformFacebook.authorize("email", true);
      Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
      assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
      // The token and expiry return as extras: Long.MAX_VALUE never runs out, while 1 is already
      // past.
      game.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
         new Intent().putExtra("access_token", token).putExtra("expires", expires));
   }

   private static String lastEngineCall()
   {
      List<String> calls = Game.engineCalls();
      return calls.get(calls.size() - 1);
   }

   /** Waits for the Graph answer, which comes back on the UI thread. */
   private static String graphAnswer() throws InterruptedException
   {
      int calls = Game.engineCalls().size();
      // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each time until a new engine
      // call shows up; on timeout, the last old call is returned and the caller's assertion fails.
      for (int i = 0; i < 500 && Game.engineCalls().size() == calls; ++i)
      {
         Thread.sleep(10);
         Game.idle();
      }
      return lastEngineCall();
   }

   @Test
   public void authorizeLogsInOnceAndThenUsesTheToken()
   {
      logIn("token-1", Long.MAX_VALUE);
      // Request id 0, an empty body, and success.
      assertEquals("handleResponse(0, , true)", lastEngineCall());
      assertEquals("token-1", PlatformFacebook.getAccessToken());

      PlatformFacebook.authorize("email", true);
      Game.idle();
      // With a valid token, a second authorize succeeds again without starting the login screen.
      assertEquals("handleResponse(0, , true)", lastEngineCall());
      assertNull(shadowOf(game).getNextStartedActivityForResult());

      PlatformFacebook.logout();
      assertNull(AccessToken.getCurrentAccessToken());
   }

   @Test
   public void authorizeFailsOnCancelErrorExpiryAndWithoutLoginScreen()
   {
      PlatformFacebook.authorize("email", false);
      assertEquals("handleResponse(0, , false)", lastEngineCall());
      assertNull(shadowOf(game).getNextStartedActivityForResult());

      PlatformFacebook.authorize("email", true);
      game.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
      assertEquals("handleResponse(0, , false)", lastEngineCall());

      int before = Game.engineCalls().size();
      PlatformFacebook.authorize("email", true);
      // A login error gives exactly one engine call, a failure.
      game.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_FIRST_USER, new Intent().putExtra("error", "denied"));
      assertEquals(before + 1, Game.engineCalls().size());
      assertEquals("handleResponse(0, , false)", lastEngineCall());

      // An expired token counts as none, so authorize without the login screen fails.
      logIn("old", 1);
      PlatformFacebook.authorize("email", false);
      assertEquals("handleResponse(0, , false)", lastEngineCall());
   }

   @Test
   public void appIdComesFromTheManifest()
   {
      assertEquals("000000000000000", PlatformFacebook.getFacebookAppId());
   }

   @Test
   public void graphCallsReachTheServerAndAnswerTheEngine() throws Exception
   {
      logIn("tok", Long.MAX_VALUE);
      // The body comes back to the engine verbatim, after the request id and before the success
      // flag.
      graph.body = "{\"data\":[]}";
      PlatformFacebook.requestGraphForFriends(3);
      assertEquals("handleResponse(3, {\"data\":[]}, true)", graphAnswer());
      PlatformFacebook.requestNotifications(4);
      graphAnswer();
      PlatformFacebook.deleteNotification("n1", 5);
      graphAnswer();
      PlatformFacebook.requestPostToFeed("me", "hi", "http://l.test", "title", "caption", "http://p.test", "game", 6);
      graphAnswer();
      PlatformFacebook.requestDeauth(7);
      graphAnswer();
      // GET and DELETE carry no body, so each recorded line ends in the space before the empty
      // body.
      assertEquals("GET /me/friends?access_token=tok ", graph.requests.get(0));
      assertEquals("GET /me/apprequests?access_token=tok ", graph.requests.get(1));
      assertEquals("DELETE /n1?access_token=tok ", graph.requests.get(2));
      assertTrue(graph.requests.get(3).startsWith("POST /me/feed "));
      // The feed parameters are form-encoded in the POST body, with URLs percent-encoded; their
      // order is not checked.
      for (String param : "message=hi name=title link=http%3A%2F%2Fl.test caption=caption picture=http%3A%2F%2Fp.test application=game access_token=tok".split(" "))
         assertTrue(param, graph.requests.get(3).contains(param));
      assertEquals("DELETE /me/permissions?access_token=tok ", graph.requests.get(4));

      // A 500 status gives an empty body and false for that request id.
      graph.status = 500;
      PlatformFacebook.requestGraph("me", 8);
      assertEquals("handleResponse(8, , false)", graphAnswer());
   }

   @Test
   public void graphCallsWithoutATokenSendNothing() throws Exception
   {
      PlatformFacebook.requestGraph("me", 1);
      PlatformFacebook.deleteNotification("n1", 2);
      PlatformFacebook.requestPostToFeed("me", "hi", "l", "t", "d", "i", "s", 3);
      // Gives any background request 100 ms to reach the server before checking that nothing
      // arrived.
      Thread.sleep(100);
      assertTrue(graph.requests.isEmpty());
   }

   @Test
   public void feedDialogReportsHowItClosed()
   {
      // In this order, the results are reported as handleDialogClosed(1), (2) and (3).
      int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER };
      for (int i = 0; i < results.length; ++i)
      {
         PlatformFacebook.showTargetedFeedDialog("obj", "text", "title", "http://l.test", "img", "desc", "Play");
         Intent share = shadowOf(game).getNextStartedActivityForResult().intent;
         // The link given to the dialog is passed to the share screen as the "link" extra.
         assertEquals("http://l.test", share.getStringExtra("link"));
         game.onActivityResult(ShareDialog.SHARE_REQUEST_CODE, results[i], null);
         assertEquals("handleDialogClosed(" + (i + 1) + ")", lastEngineCall());
      }
   }
}

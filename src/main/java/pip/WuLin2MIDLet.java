/*
 * Connects the MIDlet lifecycle to the game. startApp does its work once: it reads the ChannelID
 * property, using an empty string when it is absent, makes a new GameState the current screen and
 * starts it on its own thread. pauseApp queues a type 14 QueuedAction when GameState.forcedRefresh
 * is negative and none is already queued, then pauses the game. destroyApp clears the Display2
 * flags, resets Formulas and shuts the game down, and the static instance and display fields let
 * other code reach the running MIDlet and its display.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.Formulas;
import unnamed.GameState;
import unnamed.QueuedAction;

public class WuLin2MIDLet extends MIDlet {
   /**
    * Set by the first startApp and cleared by destroyApp, so a startApp that follows pauseApp
    * resumes the game instead of building a second one.
    */
   public boolean started = false;
   public static WuLin2MIDLet instance = null;
   public static Display display = null;
   public static String channelId = null;

   public WuLin2MIDLet() {
      instance = this;
   }

   public final void destroyApp(boolean unconditional) {
      Display2.exiting = true;
      Display2.active = false;
      Formulas.reset();
      this.started = false;
      GameState.shutdown();
   }

   public final void pauseApp() {
      // Only a negative forcedRefresh leads to queueing the action; GameState.pause runs in every
      // case.
      if(GameState.forcedRefresh < 0) {
         boolean needsAction = true;

         // queue an action of type 14 unless one is already waiting
         for(int index = 0; index < QueuedAction.queue.size(); ++index) {
            if(((QueuedAction)QueuedAction.queue.elementAt(index)).type == 14) {
               needsAction = false;
               break;
            }
         }

         if(needsAction) {
            QueuedAction.enqueue(new QueuedAction(14, 0, 0));
         }
      }

      GameState.pause();
   }

   public final void startApp() {
      if(!this.started) {
         this.started = true;
         instance = this;
         channelId = this.getAppProperty("ChannelID");
         if(channelId == null) {
            channelId = "";
         }

         display = Display.getDisplay(this);
         GameState game = new GameState();
         display = Display.getDisplay(this);
         GameState.display = display;
         GameState.display.setCurrent(game);
         (new Thread(game)).start();
      }

   }

   /**
    * Cleans up before telling the host it is destroyed. Exceptions from either step are dropped
    * so the second still runs.
    */
   public final void quit() {
      try {
         this.destroyApp(true);
      } catch (Exception e) {
         ;
      }

      try {
         this.notifyDestroyed();
      } catch (Exception e) {
         ;
      }

   }
}

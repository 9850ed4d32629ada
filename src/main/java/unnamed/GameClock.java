package unnamed;

public class GameClock {
   private static long startTime = 0L;

   /**
    * The start time is fixed on the first call, so that call returns real time and later calls
    * drift ahead.
    */
   public static long now() {
      if(startTime == 0L) {
         startTime = System.currentTimeMillis();
      }

      long currentTime = System.currentTimeMillis();
      // game time runs ten times faster than real time since the first call
      return startTime + 10L * (currentTime - startTime);
   }
}

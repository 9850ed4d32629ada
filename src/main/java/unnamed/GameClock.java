package unnamed;

public class GameClock {
   private static long startTime = 0L;

   /**
    * The start time is fixed on the first call; game time then runs with real time.
    */
   public static long now() {
      if(startTime == 0L) {
         startTime = System.currentTimeMillis();
      }

      long currentTime = System.currentTimeMillis();
      return startTime + (currentTime - startTime);
   }
}

/*
 * Plays whole races in the emulator while a Driver thread holds and releases keys based on the
 * car's sideways position. It then checks the results table, the championship unlock and records,
 * the versus win or loss line, that pauses leave the race clock alone, and that a pause during
 * loading restarts the load. race waits until the track has loaded and the start light is green
 * before starting the Driver. The @After hook stops the Driver before the MIDlet, so its held keys
 * are released first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest
{
    private Phone phone;
    private Driver driver;

    @After
    public void stop() throws Exception
    {
        // driver stays null when a case fails before the race starts.
        if(driver != null)
            driver.finish();
        phone.stop();
    }

    /**
     * Drives as a player who watches the road: accelerates, steers back toward the middle of the
     * road and brakes when the car runs wide.
     */
    private class Driver extends Thread
    {
        /**
         * Volatile, so the loop sees the flag that finish sets from the test thread.
         */
        private volatile boolean done;

        public void run()
        {
            try
            {
                // steer is the direction key held now, 0 for none. gas and braking record whether
                // Up and Down are held, so each key is pressed or released only when its wanted
                // state changes.
                int steer = 0;
                boolean gas = false;
                boolean braking = false;
                while(!done)
                {
                    int x = (Integer)phone.call("GameData", "getCarStat", 5, 2);
                    // With x = 30, Left is held; with x = -30, Right is held; within ±24, neither
                    // is.
                    int want = x > 24 ? Phone.LEFT : x < -24 ? Phone.RIGHT : 0;
                    if(want != steer)
                    {
                        if(steer != 0)
                            phone.release(steer);
                        if(want != 0)
                            phone.hold(want);
                        steer = want;
                    }
                    boolean wide = Math.abs(x) > 140;
                    // Brings gas to !wide. Not wide with gas off holds Up, wide with gas on
                    // releases it, and the two settled cases skip. Tracing x = 150 with gas on:
                    // wide is true and equals gas, so Up is released and gas becomes false.
                    if(wide == gas || !gas && !wide)
                    {
                        if(wide)
                            phone.release(Phone.UP);
                        else
                            phone.hold(Phone.UP);
                        gas = !wide;
                    }
                    // Down is held exactly while the car is more than 140 from the middle.
                    if(wide != braking)
                    {
                        if(wide)
                            phone.hold(Phone.DOWN);
                        else
                            phone.release(Phone.DOWN);
                        braking = wide;
                    }
                    Thread.sleep(25);
                }
                // Releases every held key, so none stays down into the next screens.
                phone.release(Phone.UP);
                phone.release(Phone.DOWN);
                if(steer != 0)
                    phone.release(steer);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        void finish() throws Exception
        {
            done = true;
            // Waits for the loop to end, so no key event follows finish.
            join();
        }
    }

    private void race() throws Exception
    {
        phone.waitFor(11, 5000);
        // State 11 is the loading page; fire is pressed only once loadedCount reaches 71.
        while(phone.getInt("RacerGame", "loadedCount") < 71)
            Thread.sleep(50);
        phone.press(Phone.SELECT);
        phone.waitFor(12, 2000);
        // The Driver starts only at the green light, after state 12 has begun.
        while(!(Boolean)phone.get("GameData", "greenLight"))
            Thread.sleep(20);
        driver = new Driver();
        driver.start();
    }

    /**
     * From the main menu's quick race, one item up or down to a mode with a track list, then its
     * first track, its info and the car setup to the race.
     */
    private void raceFirstTrack(int key) throws Exception
    {
        // States 23, 24 and 27 are the track list, the track info and the car setup; the last fire
        // starts the race.
        phone.press(key);
        phone.press(Phone.SELECT);
        phone.waitFor(23, 2000);
        phone.press(Phone.SELECT);
        phone.waitFor(24, 2000);
        phone.press(Phone.SELECT);
        phone.waitFor(27, 2000);
        phone.press(Phone.SELECT);
        race();
    }

    @Test
    public void quickRaceOverOneLapEndsInTheResultsWithSixRows() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        // Fire on the starting item runs a quick race.
        phone.press(Phone.SELECT);
        race();
        phone.waitFor(14, 60000);
        driver.finish();
        int ranks[][] = (int[][])phone.get("RacerGame", "rankTable");
        long end = System.currentTimeMillis() + 30000;
        // Rivals' times may arrive after state 14, so this waits up to 30 s for the sixth row to
        // fill.
        while(ranks[5][1] == 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        int lapTimes[] = (int[])phone.get("RacerGame", "lapTimes");
        int place = phone.getInt("GameData", "racePlace");
        // The player's row holds -1 in column 0 and the first entry of lapTimes as its time, which
        // means a single lap. The six times must rise.
        assertEquals(-1, ranks[place - 1][0]);
        assertEquals(lapTimes[1], ranks[place - 1][1]);
        for(int i = 0; i < 6; i++)
        {
            assertTrue(ranks[i][1] > 0);
            if(i > 0)
                assertTrue(ranks[i][1] >= ranks[i - 1][1]);
        }
    }

    @Test
    public void championshipPodiumOnTheLastOpenTrackOpensTheNextAndWritesTheRecords() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        raceFirstTrack(Phone.UP);
        phone.waitFor(14, 120000);
        driver.finish();
        int place = phone.getInt("GameData", "racePlace");
        int raceTime = phone.getInt("RacerGame", "raceTime");
        assertTrue(place <= 3);
        phone.press(Phone.SELECT);
        phone.waitFor(25, 2000);
        // A place of 3 or better on the only open track raises tracksUnlocked from 1 to 2.
        assertEquals(2, phone.getInt("GameData", "tracksUnlocked"));
        assertTrue((Boolean)phone.get("GameData", "newTrackUnlocked"));
        int best[] = (int[])phone.get("GameData", "bestTimes");
        String names[] = (String[])phone.get("GameData", "bestNames");
        assertEquals(raceTime, best[48]);
        assertEquals("Player", names[48]);
        int lapTimes[] = (int[])phone.get("RacerGame", "lapTimes");
        // lapTimes holds running totals, so each lap is a difference. Totals of 30000, 61000 and
        // 90500 give laps of 30000, 31000 and 29500, so the fastest is 29500. That is expected in
        // best[0], while the race time goes to best[48].
        int fastest = Math.min(lapTimes[1], Math.min(lapTimes[2] - lapTimes[1], lapTimes[3] - lapTimes[2]));
        assertEquals(fastest, best[0]);
        assertEquals("Player", names[0]);
    }

    @Test
    public void versusWaitsForTheRivalsTimeThenShowsTheWinOrLossLine() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        raceFirstTrack(Phone.DOWN);
        phone.waitFor(14, 120000);
        driver.finish();
        int ranks[][] = (int[][])phone.get("RacerGame", "rankTable");
        // While the rival's time is missing, fire must leave the results, state 14, in place.
        if(ranks[1][1] == 0)
        {
            phone.press(Phone.SELECT);
            assertEquals(14, phone.state());
        }
        long end = System.currentTimeMillis() + 30000;
        while(ranks[1][1] == 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        // The rival is whichever of the first two rows is not the player's -1 row.
        int rival = ranks[ranks[0][0] == -1 ? 1 : 0][1];
        int lastLap = phone.getInt("RacerGame", "lapTime");
        phone.press(Phone.SELECT);
        phone.waitFor(25, 2000);
        // Text 95 is expected when lapTime is under a third of the rival's time, and 97 otherwise.
        // A rival on 90000 sets the bar at 30000, so 29000 gives 95.
        assertEquals(phone.text("getText", lastLap < rival / 3 ? 95 : 97), phone.get("RacerGame", "popupText"));
    }

    @Test
    public void pausesInTheRaceAddNothingToTheRaceTime() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        phone.press(Phone.SELECT);
        race();
        Thread.sleep(2000);
        // The pause menu, then the phone pausing the MIDlet.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(13, 1000);
        // getStat(3) is read as race time in milliseconds, as the bounds below show.
        int paused = (Integer)phone.call("GameData", "getStat", (byte)3);
        Thread.sleep(2000);
        phone.press(Phone.SELECT);
        phone.waitFor(12, 1000);
        // After resumeApp the race reopens on the pause menu, state 13, rather than straight into
        // racing.
        phone.pauseApp();
        Thread.sleep(2000);
        phone.resumeApp();
        phone.waitFor(13, 1000);
        phone.press(Phone.SELECT);
        phone.waitFor(12, 1000);
        Thread.sleep(1000);
        // About the second raced since, and the moments the keys took: neither pause of 2 s.
        int time = (Integer)phone.call("GameData", "getStat", (byte)3) - paused;
        // Expects about 1000 ms raced plus the time the key presses took; counting either 2 s
        // pause would pass 1700.
        assertTrue("raced " + time, time > 850 && time < 1700);
    }

    @Test
    public void aPauseWhileTheRaceLoadsStartsTheLoadAgain() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        phone.press(Phone.SELECT);
        phone.waitFor(11, 5000);
        while(phone.getInt("RacerGame", "loadedCount") < 2)
            Thread.sleep(20);
        phone.pauseApp();
        phone.resumeApp();
        // Resuming throws away the partial load and sets loadedCount back to 0.
        assertEquals(0, phone.getInt("RacerGame", "loadedCount"));
        // The host repaints the screen as the MIDlet comes back, before the next update: the
        // loading page, red under its header once more, though its menu images are freed.
        int rgb[] = new int[1];
        // Reads the pixel at (88, 100), mid-width on the 176-pixel screen, with alpha masked off.
        phone.repaint().getRGB(rgb, 0, 1, 88, 100, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
        // Running a full race start shows that the restarted load completes.
        race();
    }
}

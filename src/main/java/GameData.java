import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Settings, records, unlocks and tracks, kept between runs in a RecordStore, and the race itself.
 *
 * Distances are in units of about 4.6 cm, the road's edges at lateral -256 and 256. A track is a
 * run of segments, each a length and a curve in degrees of turning per 1000 units (positive
 * bends right), read from the resource pack as "track" + number.
 */
public class GameData
{
    public static int soundOn;
    public static int vibration;
    public static int speedUnits;
    public static int viewStyle;
    public static int steeringSetting;
    public static int wingSetting;
    public static String driverName;
    public static int tracksUnlocked;
    public static boolean newTrackUnlocked;
    /**
     * Lap records from index 0, race records from 48: 16 tracks by 3 ranks, in hundredths of a
     * second, 0 for an empty place.
     */
    public static int bestTimes[] = new int[96];
    public static String bestNames[] = new String[96];
    /**
     * Opens every track, the car camera and pole position.
     */
    public static final String defaultName = "OPENUP";
    /**
     * Lets * show the debug overlay.
     */
    public static final String cheatName = "DEBUG";
    public static final byte trackNameIds[] = {
        3, 11, 0, 7, 14, 5, 16, 9, 1, 12, 6, 17, 2, 10, 15, 8
    };
    /**
     * The speedometer's fill in pixels << 5, by speed / 2.
     */
    public static final int speedArc[] = new int[80];
    public static int previewRgb[];
    public static int previewWidth;
    public static int previewHeight;
    public static int previewX;
    public static int previewY;
    private static boolean previewLoaded;
    private static int previewTrack = -1;

    public static byte currentTrack;
    public static int lapLength = 1;
    public static int lapCount = 3;
    public static byte racePlace = 1;
    public static int currentPlace;
    public static int cameraCar = -1;
    public static boolean vsMode;
    public static boolean greenLight;
    public static boolean lightsDone;
    public static int opponentTimes[] = new int[5];
    public static int opponentPlaces[] = new int[5];
    public static final int PLAYER = 5;
    private static final String STORE = "racer";
    public static final int carWidth = 96;
    private static final int carLength = 200;
    private static final int gridGap = 300;
    private static final int topSpeeds[] = {
        134, 128, 122
    };
    private static final int gripPercent[] = {
        120, 100, 80
    };
    private static final int steerSteps[] = {
        6, 9, 12
    };
    private static final Random random = new Random();
    private static short layout[];
    private static int segmentStart[];
    // Per car, opponents 0 to 4 and the player 5: distance in 1/64 units, speed in 1/16, lateral
    // offset, and the race time when it crossed the line (0 while racing).
    private static int position[] = new int[6];
    private static int speed[] = new int[6];
    private static int lateral[] = new int[6];
    private static int finishTime[] = new int[6];
    private static int pace[] = new int[5];
    private static int raceClock;
    private static int pausePending;
    private static int finishedCount;
    private static int touching;
    private static int placed;
    private static boolean offRoad;

    static
    {
        for(int i = 0; i < speedArc.length; i++)
            speedArc[i] = Math.min(54, i * 54 / 64) << 5;
    }

    public static void load()
    {
        soundOn = 1;
        vibration = 1;
        speedUnits = 0;
        viewStyle = 0;
        steeringSetting = 1;
        wingSetting = 1;
        driverName = "Player";
        tracksUnlocked = 1;
        newTrackUnlocked = false;
        resetRecords();
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readByte();
                vibration = in.readByte();
                speedUnits = in.readByte();
                viewStyle = in.readByte();
                steeringSetting = in.readByte();
                wingSetting = in.readByte();
                driverName = in.readUTF();
                tracksUnlocked = in.readByte();
                newTrackUnlocked = in.readBoolean();
                for(int i = 0; i < 96; i++)
                {
                    bestTimes[i] = in.readInt();
                    bestNames[i] = in.readUTF();
                }
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("GameData.load: ").append(e).toString());
        }
    }

    public static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(soundOn);
            out.writeByte(vibration);
            out.writeByte(speedUnits);
            out.writeByte(viewStyle);
            out.writeByte(steeringSetting);
            out.writeByte(wingSetting);
            out.writeUTF(driverName);
            out.writeByte(tracksUnlocked);
            out.writeBoolean(newTrackUnlocked);
            for(int i = 0; i < 96; i++)
            {
                out.writeInt(bestTimes[i]);
                out.writeUTF(bestNames[i]);
            }
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("GameData.save: ").append(e).toString());
        }
    }

    public static void resetRecords()
    {
        for(int i = 0; i < 96; i++)
        {
            bestTimes[i] = 0;
            bestNames[i] = "";
        }
    }

    public static int randomInt(int low, int high)
    {
        return low + random.nextInt(high - low + 1);
    }

    /**
     * Sorts rows low to high rising by their first value, each row kept whole; equal rows keep
     * their order.
     */
    public static void sortRows(int rows[][], int low, int high)
    {
        for(int i = low + 1; i <= high; i++)
        {
            int row[] = rows[i];
            int j = i - 1;
            for(; j >= low && rows[j][0] > row[0]; j--)
                rows[j + 1] = rows[j];
            rows[j + 1] = row;
        }
    }

    private static void loadLayout(int track)
    {
        layout = RacerGame.readShorts((new StringBuffer()).append("track").append(track).toString());
        segmentStart = new int[(layout.length >> 1) + 1];
        for(int i = 0; i < layout.length >> 1; i++)
            segmentStart[i + 1] = segmentStart[i] + layout[i << 1];
        lapLength = segmentStart[layout.length >> 1];
    }

    /**
     * A distance along the track wrapped round the lap, 0 to lapLength - 1.
     */
    public static int wrap(int distance)
    {
        int d = distance % lapLength;
        return d < 0 ? d + lapLength : d;
    }

    /**
     * A distance between two cars taken the shorter way round the lap, negative behind.
     */
    public static int lapGap(int distance)
    {
        int d = wrap(distance);
        return d > lapLength >> 1 ? d - lapLength : d;
    }

    /**
     * The curve at a distance along the track, wrapped round the lap.
     */
    public static int curveAt(int distance)
    {
        int d = wrap(distance);
        int i = 0;
        while(segmentStart[i + 1] <= d)
            i++;
        return layout[(i << 1) + 1];
    }

    public static void setPreviewLoaded(boolean loaded)
    {
        previewLoaded = loaded;
    }

    /**
     * Draws the track's map from its layout into previewRgb, a white line on transparent, at most
     * 80 x 80 pixels. The small gap the layout leaves at the start line is spread over the lap so
     * the line closes.
     */
    public static void loadPreview(int track)
    {
        if(previewLoaded && previewRgb != null && track == previewTrack)
            return;
        loadLayout(track);
        int count = lapLength >> 6;
        double xs[] = new double[count + 1];
        double ys[] = new double[count + 1];
        double heading = 0;
        for(int i = 1; i <= count; i++)
        {
            heading += Math.toRadians(curveAt((i - 1) << 6) * 64 / 1000.0);
            xs[i] = xs[i - 1] + Math.cos(heading) * 64;
            ys[i] = ys[i - 1] + Math.sin(heading) * 64;
        }
        double minX = 0;
        double maxX = 0;
        double minY = 0;
        double maxY = 0;
        for(int i = 0; i <= count; i++)
        {
            xs[i] -= xs[count] * i / count;
            ys[i] -= ys[count] * i / count;
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        double scale = 76 / Math.max(maxX - minX, maxY - minY);
        previewWidth = (int)((maxX - minX) * scale) + 4;
        previewHeight = (int)((maxY - minY) * scale) + 4;
        previewRgb = new int[previewWidth * previewHeight];
        // Transparent, with the colour of the menu's backdrop for hosts that copy the pixels
        // without blending them.
        for(int i = 0; i < previewRgb.length; i++)
            previewRgb[i] = 0x203860;
        for(int i = 0; i <= count; i++)
        {
            int x = (int)((xs[i] - minX) * scale) + 1;
            int y = (int)((ys[i] - minY) * scale) + 1;
            if(i == 0)
            {
                previewX = x;
                previewY = y;
            }
            for(int k = 0; k < 4; k++)
                previewRgb[(y + (k >> 1)) * previewWidth + x + (k & 1)] = 0xffffffff;
        }
        previewTrack = track;
        previewLoaded = true;
    }

    /**
     * Sets up the race on currentTrack: the player in grid slot racePlace, the opponents in the
     * others, everything standing.
     */
    public static void resetRace()
    {
        loadLayout(currentTrack);
        int opponents = vsMode ? 1 : 5;
        int slot = 1;
        for(int car = 0; car < 6; car++)
        {
            int s;
            if(car == PLAYER)
            {
                s = racePlace;
            } else
            {
                if(slot == racePlace)
                    slot++;
                s = slot++;
                // Opponents keep paces of their own, the first the fastest; the versus rival
                // drives hard.
                pace[car] = vsMode ? 117 : 112 - car * 4 + randomInt(-2, 2);
                opponentTimes[car] = 0;
                opponentPlaces[car] = -1;
            }
            position[car] = -(s - 1) * gridGap << 6;
            lateral[car] = (s & 1) == 1 ? -100 : 100;
            speed[car] = 0;
            finishTime[car] = 0;
            if(car >= opponents && car != PLAYER)
                finishTime[car] = -1;
        }
        finishedCount = 0;
        currentPlace = racePlace;
        cameraCar = -1;
        lightsDone = false;
        touching = 0;
        placed = 0;
        offRoad = false;
        newSession();
    }

    /**
     * A new session of the race clock: it stands at 0 with no pause to take off.
     */
    public static void newSession()
    {
        raceClock = 0;
        pausePending = 0;
    }

    public static void accelerate()
    {
        if(greenLight)
        {
            int top = topSpeeds[wingSetting] << 4;
            speed[PLAYER] = Math.min(top, speed[PLAYER] + 8 + (top - speed[PLAYER]) / 40);
        }
    }

    public static void brake()
    {
        speed[PLAYER] = Math.max(0, speed[PLAYER] - 40);
    }

    public static void coast()
    {
        speed[PLAYER] = Math.max(0, speed[PLAYER] - 6);
    }

    public static void steerLeft()
    {
        steer(-1);
    }

    public static void steerRight()
    {
        steer(1);
    }

    // Steering moves the car across the road, less so at low speed.
    private static void steer(int dir)
    {
        int s = Math.min(128, (speed[PLAYER] >> 4) + 16);
        lateral[PLAYER] = Math.max(-400, Math.min(400, lateral[PLAYER] + dir * steerSteps[steeringSetting] * s / 128));
    }

    /**
     * The length of a pause, reported just before racing goes on: the next step takes it off
     * again.
     */
    public static void reportPause(long ms)
    {
        pausePending = (int)ms;
    }

    /**
     * Moves the race on by ms, in steps of at most 20 ms. Nothing moves before the lights turn
     * green or once every car is home.
     */
    public static void advance(int ms)
    {
        if(pausePending > 0)
        {
            ms -= pausePending;
            pausePending = 0;
        }
        int cars = vsMode ? 2 : 6;
        while(greenLight && ms > 0 && finishedCount < cars)
        {
            int step = Math.min(20, ms);
            step(step);
            ms -= step;
        }
    }

    private static void step(int ms)
    {
        raceClock += ms;
        int line = lapCount * lapLength << 6;
        for(int car = 0; car < 6; car++)
        {
            if(finishTime[car] < 0)
                continue;
            int s = speed[car] >> 4;
            int curve = curveAt(position[car] >> 6);
            if(car == PLAYER)
            {
                // Curves push the car outward, more the faster it goes and the less grip the wings
                // give; off the road it slows down.
                lateral[car] -= (int)((long)curve * s * s * ms * gripPercent[wingSetting] / 1920000L / 256);
                lateral[car] = Math.max(-400, Math.min(400, lateral[car]));
                boolean off = lateral[car] < -256 || lateral[car] > 256;
                if(off && !offRoad)
                    InputManager.vibrate(150);
                offRoad = off;
                if(off && speed[car] > 48 << 4)
                    speed[car] = Math.max(48 << 4, speed[car] - ms * 2);
                collide();
            } else
            {
                // Opponents slow in the curves and keep their line.
                int target = pace[car] * (300 - Math.abs(curve)) / 300 << 4;
                if(speed[car] < target)
                    speed[car] = Math.min(target, speed[car] + ms);
                else
                    speed[car] = Math.max(target, speed[car] - ms * 3);
            }
            int from = position[car];
            position[car] += speed[car] * ms >> 4;
            if(finishTime[car] == 0 && position[car] >= line)
            {
                // The time the car reached the line, within this step.
                finishTime[car] = Math.max(1, raceClock - ms + (int)((long)ms * (line - from) / Math.max(1, position[car] - from)));
            }
        }
        // Places are given in the order the cars reached the line within the step.
        for(;;)
        {
            int first = -1;
            for(int car = 0; car < 6; car++)
                if(finishTime[car] > 0 && (placed & 1 << car) == 0 && (first == -1 || finishTime[car] < finishTime[first]))
                    first = car;
            if(first == -1)
                break;
            placed |= 1 << first;
            if(first == PLAYER)
            {
                currentPlace = finishedCount + 1;
            } else
            {
                opponentPlaces[first] = finishedCount;
                opponentTimes[first] = Math.max(1, finishTime[first] / 10);
            }
            finishedCount++;
        }
        if(finishTime[PLAYER] == 0)
        {
            int ahead = 0;
            for(int car = 0; car < PLAYER; car++)
                if(finishTime[car] >= 0 && position[car] > position[PLAYER])
                    ahead++;
            currentPlace = ahead + 1;
        }
    }

    // Touching an opponent slows the player and knocks the two apart.
    private static void collide()
    {
        for(int car = 0; car < PLAYER; car++)
        {
            if(finishTime[car] < 0)
                continue;
            int gap = lapGap(position[car] - position[PLAYER] >> 6);
            boolean touch = Math.abs(gap) < carLength && Math.abs(lateral[car] - lateral[PLAYER]) < carWidth;
            if(touch && (touching & 1 << car) == 0)
            {
                speed[PLAYER] = speed[PLAYER] * 3 / 4;
                lateral[PLAYER] += lateral[PLAYER] < lateral[car] ? -32 : 32;
                InputManager.vibrate(100);
            }
            touching = touch ? touching | 1 << car : touching & ~(1 << car);
        }
    }

    public static int getCarStat(int car, int stat)
    {
        switch(stat)
        {
        case 0:
            return position[car] >> 6;

        case 1:
            return speed[car] >> 4;

        case 2:
            return lateral[car];
        }
        return finishTime[car] > 0 ? finishTime[car] : raceClock;
    }

    public static int getStat(byte stat)
    {
        return getCarStat(PLAYER, stat);
    }

    public static int getCarPosition(int car)
    {
        return wrap(position[car] >> 6);
    }

    public static int getPlayerPosition()
    {
        return wrap(position[PLAYER] >> 6);
    }
}

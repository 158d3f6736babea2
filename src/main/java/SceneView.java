import javax.microedition.lcdui.Graphics;

/**
 * Pseudo-3D race view: one scanline of road per screen row below the horizon, the opponents as
 * flat blocks and the viewing car at the bottom.
 */
public class SceneView
{
    /** Colour bands of the car block of livery k (opponent k). */
    public int lineCount[] = {
        2, 3, 2, 4, 3
    };
    // Per viewStyle (chase, near, cockpit): camera height and height x focal length, in units.
    // Row r (dy = r + 1 px below the horizon) shows the road at z = HD / dy, with dy / H px per
    // unit sideways.
    private static final int camH[] = {
        375, 320, 150
    };
    private static final int camHD[] = {
        12000, 10000, 9000
    };
    private static final int SLICE_SHIFT = 6;
    private int width;
    private int height;
    private int depth;
    private int horizon;
    private int rowZ[][];
    private int rowScale[][];
    private int rowX[];
    private short curve[];
    private int parts;
    private int carIds[];
    private int carZ[];

    public SceneView(int width, int height, int depth)
    {
        this.width = width;
        this.height = height;
        this.depth = depth;
        horizon = height - depth;
    }

    public void init()
    {
        rowZ = new int[3][depth];
        rowScale = new int[3][depth];
        rowX = new int[depth];
        carIds = new int[6];
        carZ = new int[6];
        parts = 0;
    }

    /** Parts 0..64 build two rows of the projection tables, 65..70 a sixth of the curve table. */
    public void loadPart(int n)
    {
        if(n < 65)
        {
            for(int r = n * 2; r < n * 2 + 2 && r < depth; r++)
            {
                for(int s = 0; s < 3; s++)
                {
                    rowZ[s][r] = camHD[s] / (r + 1);
                    // 16.16 fixed point pixels per unit.
                    rowScale[s][r] = (r + 1 << 16) / camH[s];
                }
            }
        } else
        {
            if(n == 65)
                curve = new short[(GameData.lapLength >> SLICE_SHIFT) + 1];
            int k = n - 65;
            int to = (k + 1) * curve.length / 6;
            for(int i = k * curve.length / 6; i < to; i++)
                curve[i] = (short)GameData.curveAt((i << SLICE_SHIFT) + (1 << SLICE_SHIFT - 1));
        }
        parts++;
    }

    public void release()
    {
        rowZ = null;
        rowScale = null;
        rowX = null;
        curve = null;
        carIds = null;
        carZ = null;
        parts = 0;
    }

    public void draw(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0x6fa8ff);
        g.fillRect(0, 0, width, horizon);
        g.setColor(0x2f9a2f);
        g.fillRect(0, horizon, width, height - horizon);
        if(parts < 71 || rowX == null)
            return;
        int s = GameData.viewStyle;
        int view = GameData.cameraCar < 0 ? GameData.PLAYER : GameData.cameraCar;
        int zs[] = rowZ[s];
        int sc[] = rowScale[s];
        // The viewing car sits on row carRow; the camera is its distance back from the car.
        int carRow = s == 0 ? depth - 6 : depth - 1;
        int back = s == 2 ? 0 : zs[carRow];
        int viewD = GameData.getCarStat(view, 0);
        int camD = viewD - back;
        int camX = GameData.getCarStat(view, 2);
        int cx = width >> 1;
        // Near to far: heading (radians << 16) turns by the curve over each step dz, the road's
        // centre (offset, units) moves by the heading. 1144 = 65536 * pi / 180 / 1000 * 1000.
        int heading = 0;
        long off = 0;
        int prevZ = 0;
        for(int r = depth - 1; r >= 0; r--)
        {
            int z = zs[r];
            int d = camD + z;
            int dz = z - prevZ;
            prevZ = z;
            heading += curve[GameData.wrap(d) >> SLICE_SHIFT] * dz * 1144 / 1000;
            off += (long)heading * dz >> 16;
            long lx = cx + ((off - camX) * sc[r] >> 16);
            int x = lx > 20000 ? 20000 : lx < -20000 ? -20000 : (int)lx;
            rowX[r] = x;
            int y = horizon + r;
            int hw = 256 * sc[r] >> 16;
            int band = d >> 8 & 1;
            g.setColor(band == 0 ? 0x2f9a2f : 0x268526);
            g.fillRect(0, y, width, 1);
            g.setColor(GameData.wrap(d) < 128 ? 0xffffff : band == 0 ? 0x707070 : 0x666666);
            g.fillRect(x - hw, y, hw << 1, 1);
            int k = (hw >> 3) + 1;
            g.setColor(band == 0 ? 0xe00000 : 0xffffff);
            g.fillRect(x - hw, y, k, 1);
            g.fillRect(x + hw - k, y, k, 1);
            if(band == 0)
            {
                int lw = (hw >> 5) + 1;
                g.setColor(0xffffff);
                g.fillRect(x - (lw >> 1), y, lw, 1);
            }
        }

        // Cars ahead within the table's range, sorted far to near.
        int count = 0;
        int n = GameData.vsMode ? 1 : 5;
        for(int i = 0; i <= 5; i++)
        {
            int c = i == 5 ? GameData.PLAYER : i;
            if(c == view || i < 5 && i >= n)
                continue;
            int rel = GameData.lapGap(GameData.getCarStat(c, 0) - viewD);
            int z = rel + back;
            if(z < zs[depth - 1] || z > zs[0])
                continue;
            int j = count++;
            for(; j > 0 && carZ[j - 1] < z; j--)
            {
                carZ[j] = carZ[j - 1];
                carIds[j] = carIds[j - 1];
            }
            carZ[j] = z;
            carIds[j] = c;
        }

        for(int i = 0; i < count; i++)
        {
            int r = camHD[s] / carZ[i] - 1;
            if(r < 0)
                r = 0;
            if(r >= depth)
                r = depth - 1;
            int x = rowX[r] + (GameData.getCarStat(carIds[i], 2) * sc[r] >> 16);
            drawCar(g, x, horizon + r, GameData.carWidth * sc[r] >> 16, carIds[i]);
        }

        if(s != 2)
            drawCar(g, cx, horizon + carRow, GameData.carWidth * sc[carRow] >> 16, view);
    }

    /** A block w wide and w / 2 high standing on row y, in bands of its colour and a darker one. */
    private void drawCar(Graphics g, int x, int y, int w, int car)
    {
        if(w < 2)
            w = 2;
        int h = (w >> 1) + 1;
        int colour = 0xff0000;
        int bands = 2;
        if(car != GameData.PLAYER)
        {
            colour = RacerGame.carColors[car];
            bands = lineCount[car];
        }
        int top = y - h + 1;
        for(int b = 0; b < bands; b++)
        {
            int y0 = top + h * b / bands;
            int y1 = top + h * (b + 1) / bands;
            g.setColor((b & 1) == 0 ? colour : colour >> 1 & 0x7f7f7f);
            g.fillRect(x - (w >> 1), y0, w, y1 - y0);
        }
    }
}

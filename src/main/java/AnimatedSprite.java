/*
 * Loads packed sprite frames from game resources into short arrays, plays each frame as a timed
 * sequence of elements, and draws each element's bitmaps and primitive shapes. loadFrame decodes a
 * resource into one flat array: a header with origin, extent and a sequence table, followed by
 * element data. Each bitmap it meets is registered in a static image cache keyed by image id plus
 * palette/flip parameters, and new images are built as PNG bytes by createImage and encodePng. A
 * sprite instance counts references to those cached images when constructed and drops them in
 * release, which also clears any slot whose count has fallen to zero. advance moves through the
 * sequence by elapsed time and sets elementOffset, which paint and getCachedEntry use to find the
 * current element's box table and draw list; loadPalettes must run before any palette-indexed
 * image is created.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image cache below is static, so a frame loaded for one sprite reuses any image another
 * sprite already loaded with the same id and parameters.
 */
public final class AnimatedSprite
{
    /**
     * Constant true, so every branch guarded by it below is the one that runs.
     */
    public static final boolean alwaysEnabled = true;

    /**
     * Per frame: [0..1] origin, [2..3] extent, [4] sequence length n, then n (offset, duration)
     * pairs starting at 5, then the element data those offsets point into.
     */
    private short[][]    frames;
    public int            frameIndex;
    /**
     * Index within the current frame of the element's box count, kept with the sharing bit 0x8000
     * masked off.
     */
    public int            elementOffset;
    public int            elementIndex;
    /**
     * Time spent inside the current element; each advance leaves it below that element's duration.
     */
    public int            elapsedTime;
    public boolean        looping;
    public boolean        finished;

    /**
     * These three vectors run in step with images: slot i holds the reference count, image
     * resource id (-1 marks a free slot) and packed palette/flip parameter for images[i].
     */
    private static Vector imageRefCounts = new Vector();
    private static Vector imageKeys      = new Vector();
    private static Vector imageKeyParams = new Vector();
    /**
     * Grows one entry at a time when loadFrame finds no free slot; draw references keep only the
     * low 11 bits of a slot number.
     */
    private static Image[] images = new Image[0];
    /**
     * Filled lazily on the first crc32 call.
     */
    public static int[]    crcTable;
    /**
     * One int per color, packed as red<<24 | green<<16 | blue<<8 | 255, which is the layout
     * encodePng reads back.
     */
    public static int[][]  palettes;

    /** Free for the games' own per-sprite state; the sprite itself never reads them. */
    public int posX;
    public int posY;
    public int type;
    public int state;
    public int angle;
    public int timer;
    public int direction;

    private static int    cacheCounter;
    /**
     * Pool of eight result arrays handed out in turn by getCachedEntry, with cacheCounter choosing
     * the next one.
     */
    private static int[][] entryCache = new int[8][4];

    /**
     * Adds one reference for every bitmap in every non-null frame, then selects frame 0, so
     * frames[0] must be non-null.
     */
    public AnimatedSprite(final short[][] frames, final boolean looping)
    {
        this.frames = frames;
        for (int i = this.frames.length; --i >= 0; )
        {
            if (frames[i] != null)
            {
                updateImageRefs(frames[i], 1);
            }
        }
        setFrame(0, looping);
    }

    /**
     * Leaves frames null; release checks for that, while the frame accessors dereference frames
     * directly.
     */
    public AnimatedSprite()
    {
    }

    public final int getElementCount()
    {
        // Length of the current frame's sequence, which is 1 for a frame loaded without a sequence
        // block.
        return this.frames[this.frameIndex][4];
    }

    /**
     * Decodes one frame resource into the packed layout described for frames; image lookups and
     * PNG builds happen here, but reference counts are only added by the constructor.
     */
    public static final short[] loadFrame(final int resourceId)
    {
        final byte[] data = GameUi.getData(resourceId);
        // The top two bits are flags (0x4000 per-element sequence, 0x8000 byte-sized values); the
        // rest is the array length, and the short cast drops the sign extension a negative data[0]
        // brings in.
        int header = data[0] << 8 | (data[1] & 0xFF);
        final boolean hasSequence = (header & 0x4000) == 0x4000;
        final boolean compact = (header & 0x8000) == 0x8000;
        header = (short)(header & ~0xC000);
        final short[] result = new short[header];
        // Without a sequence block the frame has exactly one element, with the default duration
        // below.
        result[4] = 1;
        int pos = 2;
        if (hasSequence)
        {
            result[4] = data[pos++];
        }
        // Compact mode stores the origin as signed bytes and the extent as unsigned bytes 0 to
        // 255; the other mode uses big-endian 16-bit values.
        if (compact)
        {
            result[0] = data[pos++];
            result[1] = data[pos++];
            result[2] = (short)(data[pos++] & 0xFF);
            result[3] = (short)(data[pos++] & 0xFF);
        }
        else
        {
            result[0] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
            result[1] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
            result[2] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
            result[3] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
        }
        // Element data starts right after the sequence table; with 3 elements it begins at index 5
        // + 6 = 11.
        int writePos = 5 + (result[4] << 1);
        for (int j = 0; j < result[4]; ++j)
        {
            final int elementStart = writePos;
            short source = -1;           // 帧来源（-1=新数据，>=0=复用已有帧）
            short duration = 32767;      // 帧时长（带序列标志时读取）
            if (hasSequence)
            {
                source = data[pos++];
                duration = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
            }
            int offset;
            if (source == -1)
            {
                final int shapeCount = data[pos++] & 0xFF;     // 绘制元素数
                final int boxCount = data[pos++] & 0xFF;       // 区域数
                // Reserves the box count slot; each box then takes 5 shorts: type, x, y and two
                // size values.
                int slot = writePos++;
                result[slot] = (short)boxCount;
                for (int k = boxCount; --k >= 0; )
                {
                    result[writePos++] = (short)(data[pos++] & 0xFF);
                    if (compact)
                    {
                        result[writePos++] = data[pos++];
                        result[writePos++] = data[pos++];
                        result[writePos++] = (short)(data[pos++] & 0xFF);
                        result[writePos++] = (short)(data[pos++] & 0xFF);
                    }
                    else
                    {
                        result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                        result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                        result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                        result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                    }
                }
                slot = writePos++;
                result[slot] = (short)shapeCount;
                for (int l = shapeCount; --l >= 0; )
                {
                    // The flag byte packs type in bits 0-2, flipOffset minus 1 in bits 3-5 and
                    // transform in bits 6-7; for 0x48 that gives type 0, flipOffset 2, transform
                    // 1.
                    final short type = (short)(data[pos] & 0x7);     // 元素类型
                    slot = writePos++;
                    result[slot] = type;
                    final int flipOffset = (data[pos] >> 3 & 0x7) + 1;
                    final int transform = data[pos++] >> 6 & 0x3;      // 变换参数
                    if (type == 0)     // 类型0 = 位图精灵
                    {
                        // Image resource id as a 32-bit big-endian value.
                        final int imageId = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                        short paletteIndex = 0;
                        if (alwaysEnabled)
                        {
                            paletteIndex = (short)(data[pos++] & 0xFF);
                        }
                        if (compact)
                        {
                            result[writePos++] = data[pos++];
                            result[writePos++] = data[pos++];
                        }
                        else
                        {
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                        }
                        // Reserves the reference slot so x and y, already written, come before it,
                        // which is the order paint and updateImageRefs read.
                        final int imageSlot = writePos++;
                        int imageRef;
                        // The cache key adds palette index | (flipOffset - 1) << 11 to the image
                        // id; palette 5 with flipOffset 2 gives 5 | 2048 = 2053.
                        final int found = imageRef = findImageSlot(imageId, paletteIndex | flipOffset - 1 << 11);
                        if (found == -1)
                        {
                            // Looks for a slot whose key release reset to -1 before growing the
                            // arrays.
                            int freeSlot = findImageSlot(-1, 0);   // 寻找空槽
                            if (freeSlot != -1)
                            {
                                imageKeys.setElementAt(new Integer(imageId), freeSlot);
                                imageKeyParams.setElementAt(new Integer(paletteIndex | flipOffset - 1 << 11), freeSlot);
                            }
                            else
                            {
                                // All four stores grow together so slot numbers stay aligned; the
                                // new slot's count starts at 0.
                                freeSlot = AnimatedSprite.images.length;
                                final Image[] grown = new Image[freeSlot + 1];
                                System.arraycopy(AnimatedSprite.images, 0, grown, 0, freeSlot);
                                AnimatedSprite.images = grown;
                                imageKeys.addElement(new Integer(imageId));
                                imageKeyParams.addElement(new Integer(paletteIndex | flipOffset - 1 << 11));
                                imageRefCounts.addElement(new Integer(0));
                            }
                            AnimatedSprite.images[freeSlot] = createImage(imageId, paletteIndex | flipOffset - 1 << 11, 0, flipOffset);
                            if (alwaysEnabled)
                            {
                                imageKeyParams.setElementAt(new Integer(paletteIndex | flipOffset - 1 << 11), freeSlot);
                                // Packs the slot in the low bits and the 2-bit transform at bits
                                // 13-14; slot 7 with transform 2 gives 7 | 16384 = 16391, still a
                                // positive short.
                                imageRef = (freeSlot | transform << 13);
                            }
                            else
                            {
                                imageRef = freeSlot;
                            }
                        }
                        else
                        {
                            imageRef = (found | transform << 13);
                        }
                        result[imageSlot] = (short)imageRef;
                    }
                    else     // 非位图类型 = 线条/矩形/三角形/椭圆
                    {
                        // The color is kept as a high byte and a low 16-bit half, joined again by
                        // paint as (high << 16) | low.
                        result[writePos++] = data[pos++];       // 颜色高位
                        result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                        if (compact)
                        {
                            // Compact primitives use signed byte coordinates; only the size pair
                            // for rectangles and ellipses is read unsigned.
                            result[writePos++] = data[pos++];
                            result[writePos++] = data[pos++];
                            if (type == 5)     // 三角形：另外两个顶点
                            {
                                result[writePos++] = data[pos++];
                                result[writePos++] = data[pos++];
                                result[writePos++] = data[pos++];
                                result[writePos++] = data[pos++];
                            }
                            else if (type == 3)     // 线条：终点坐标
                            {
                                result[writePos++] = data[pos++];
                                result[writePos++] = data[pos++];
                            }
                            else     // 矩形/椭圆：尺寸
                            {
                                result[writePos++] = (short)(data[pos++] & 0xFF);
                                result[writePos++] = (short)(data[pos++] & 0xFF);
                            }
                        }
                        else
                        {
                            // Non-compact primitives always store four 16-bit values, with a
                            // triangle adding a third vertex, so each record is 7 shorts, or 9 for
                            // a triangle.
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            if (type == 5)     // 三角形
                            {
                                result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                                result[writePos++] = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                            }
                        }
                    }
                }
                offset = elementStart;
            }
            else
            {
                // A reused element points at an earlier element's data with the sign bit set, so
                // updateImageRefs counts those bitmaps only once and readers mask it off with
                // 0x7FFF; source must name an element whose table entry is already written.
                offset = (result[5 + (source << 1)] | Short.MIN_VALUE);
            }
            result[5 + (j << 1)] = (short)offset;
            result[6 + (j << 1)] = (short)duration;
        }
        return result;
    }

    /**
     * Loads each id in order with loadFrame; the result is ready to pass to the constructor.
     */
    public static final short[][] loadFrames(final int[] resourceIds)
    {
        final short[][] result = new short[resourceIds.length][];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = loadFrame(resourceIds[i]);
        }
        return result;
    }

    public final short[] getFrame()
    {
        return this.frames[this.frameIndex];
    }

    public final int getElementOffset()
    {
        return this.elementOffset;
    }

    /**
     * Consumes whole durations one element at a time; with durations 100 and 50, elapsed 0 and
     * delta 170, it reaches element 1 with 70 left, then wraps to element 0 with 20 left when
     * looping.
     */
    public final void advance(final int delta)
    {
        final short[] set;
        short duration = (set = this.frames[this.frameIndex])[6 + (this.elementIndex << 1)];
        this.elapsedTime += delta;
        while (this.elapsedTime >= duration)
        {
            this.elapsedTime -= duration;
            ++this.elementIndex;
            // Past the last element: looping restarts at 0, otherwise the sprite is marked
            // finished and held on the last element.
            if (this.elementIndex >= set[4])
            {
                this.elementIndex = 0;
                if (!this.looping)
                {
                    this.finished = true;
                    this.elementIndex = set[4] - 1;
                }
            }
            duration = (set[6 + (this.elementIndex << 1)]);
        }
        // Masks the sharing bit so the offset always points at real element data.
        this.elementOffset = set[5 + (this.elementIndex << 1)] & 0x7FFF;
    }

    /**
     * Saves and restores the timing state so this draws the pose delta ahead without moving the
     * animation; looping is left alone because advance does not change it.
     */
    public final void paintAdvanced(final Graphics graphics, final int x, final int y, final int delta)
    {
        final int elementOffset = this.elementOffset;
        final int elementIndex  = this.elementIndex;
        final int elapsedTime   = this.elapsedTime;
        final boolean finished  = this.finished;
        advance(delta);
        paint(graphics, x, y);
        this.finished      = finished;
        this.elapsedTime   = elapsedTime;
        this.elementIndex  = elementIndex;
        this.elementOffset = elementOffset;
    }

    /**
     * Draws the current element's draw list, placing the frame's origin at (x, y).
     */
    public final void paint(final Graphics graphics, final int x, final int y)
    {
        final short[] set = this.frames[this.frameIndex];
        final int baseX = x - set[0];
        final int baseY = y - set[1];
        // Skips the box table of 5 shorts per box; pos ends one before the draw count, matching
        // the pre-increment reads below.
        int pos = this.elementOffset + set[this.elementOffset] * 5;
        int opCount = set[++pos];           // 绘制元素数
        while (--opCount >= 0)
        {
            final short op;
            if ((op = set[++pos]) == 0)     // 操作码 0 = 位图
            {
                final int drawX = baseX + set[++pos];
                final int drawY = baseY + set[++pos];
                final short imageRef = set[++pos];      // 图片索引+变换
                // The low 11 bits select the cached image; the transform bits are read separately.
                final Image image = AnimatedSprite.images[imageRef & 0x7FF];
                final int transform;
                // Transform bit 0 selects the MIDP TRANS_MIRROR value 2, bit 1 adds
                // TRANS_MIRROR_ROT180 value 1, and both give TRANS_ROT180 value 3; anchor 20 is
                // TOP | LEFT.
                if ((transform = imageRef >>> 13) != 0)      // 有变换参数
                {
                    int drawTransform = 0;
                    if ((transform & 0x1) != 0x0)
                    {
                        drawTransform = 2;
                    }
                    if ((transform & 0x2) != 0x0)
                    {
                        drawTransform |= 0x1;
                    }
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), drawTransform, drawX, drawY, 20);
                }
                else
                {
                    graphics.drawImage(image, drawX, drawY, 20);
                }
            }
            else                               // 操作码 1-5 = 图形原语
            {
                // Recombines the stored color halves into one RGB value.
                graphics.setColor((set[++pos] << 16) | (set[++pos] & 0xFFFF));  // 颜色
                if (op == 3)     // 线条
                {
                    final int x1 = baseX + set[++pos];
                    final int y1 = baseY + set[++pos];
                    final int x2 = baseX + set[++pos];
                    final int y2 = baseY + set[++pos];
                    graphics.drawLine(x1, y1, x2, y2);
                }
                else if (op == 2)  // 空心矩形
                {
                    final int rectX = baseX + set[++pos];
                    final int rectY = baseY + set[++pos];
                    final int width = set[++pos];
                    final int height = set[++pos];
                    graphics.drawRect(rectX, rectY, width, height);
                }
                else if (op == 1) // 实心矩形
                {
                    final int rectX = baseX + set[++pos];
                    final int rectY = baseY + set[++pos];
                    final int width = set[++pos];
                    final int height = set[++pos];
                    graphics.fillRect(rectX, rectY, width, height);
                }
                else if (op == 5) // 三角形
                {
                    final int ax = baseX + set[++pos];
                    final int ay = baseY + set[++pos];
                    final int bx = baseX + set[++pos];
                    final int by = baseY + set[++pos];
                    final int cx = baseX + set[++pos];
                    final int cy = baseY + set[++pos];
                    int topX = ax;
                    int topY = ay;
                    int midX = bx;
                    int midY = by;
                    int bottomX = cx;
                    int bottomY = cy;
                    final Graphics g = graphics;
                    // Three compare-and-swap steps order the vertices so that topY <= midY <=
                    // bottomY.
                    int swap;            // 按 y 从小到大排序顶点
                    if (topY > bottomY)
                    {
                        swap = topY;
                        topY = bottomY;
                        bottomY = swap;
                        swap = topX;
                        topX = bottomX;
                        bottomX = swap;
                    }
                    if (topY > midY)
                    {
                        swap = midY;
                        midY = topY;
                        topY = swap;
                        swap = midX;
                        midX = topX;
                        topX = swap;
                    }
                    if (midY > bottomY)
                    {
                        swap = midY;
                        midY = bottomY;
                        bottomY = swap;
                        swap = midX;
                        midX = bottomX;
                        bottomX = swap;
                    }
                    // A triangle whose vertices all lie left of, right of, above or below the clip
                    // draws nothing.
                    final int clipX = g.getClipX();   // 裁剪区域外直接跳过
                    if (topX < clipX && midX < clipX && bottomX < clipX)
                    {
                        continue;
                    }
                    final int clipRight = clipX + g.getClipWidth();
                    if (topX >= clipRight && midX >= clipRight && bottomX >= clipRight)
                    {
                        continue;
                    }
                    final int clipY = g.getClipY();   // Y 裁剪检查
                    if (bottomY < clipY || topY >= clipY + g.getClipHeight())
                    {
                        continue;
                    }
                    // 16.16 定点数扫描线填充
                    final int topFixed = (topX << 16);
                    final int midFixed = (midX << 16);
                    final int bottomFixed = (bottomX << 16);
                    // Edge steps in 16.16 fixed point per row; Math.max keeps a flat edge from
                    // dividing by zero. For top (0,0), mid (10,5), bottom (0,10): long 0, upper
                    // 131072 (2 pixels per row), lower -131072.
                    final int longSlope = (bottomFixed - topFixed) / Math.max(bottomY - topY, 1);
                    final int upperSlope = (midFixed - topFixed) / Math.max(midY - topY, 1);
                    final int lowerSlope = (bottomFixed - midFixed) / Math.max(bottomY - midY, 1);
                    // Row limits stop at the clip bottom, so no spans are issued below the visible
                    // area.
                    final int upperEnd = Math.min(midY, clipY + g.getClipHeight());
                    final int lowerEnd = Math.min(bottomY, clipY + g.getClipHeight());
                    int longEdge = topFixed;
                    int shortEdge = topFixed;
                    int row = topY;
                    // If the whole upper half is above the clip, only the long edge is moved down
                    // to midY; otherwise both edges jump straight to the clip top.
                    if (upperEnd < clipY)
                    {
                        longEdge += longSlope * (upperEnd - row);
                        row = upperEnd;
                    }
                    else if (row < clipY)
                    {
                        longEdge += longSlope * (clipY - row);
                        shortEdge += upperSlope * (clipY - row);
                        row = clipY;
                    }
                    // The smaller slope means that edge lies on the left, so it becomes the span
                    // start and the width stays non-negative.
                    if (longSlope <= upperSlope)
                    {
                        while (row < upperEnd)
                        {
                            g.fillRect(longEdge >> 16, row++, (shortEdge >> 16) - (longEdge >> 16), 1);
                            longEdge += longSlope;
                            shortEdge += upperSlope;
                        }
                    }
                    else
                    {
                        while (row < upperEnd)
                        {
                            g.fillRect(shortEdge >> 16, row++, (longEdge >> 16) - (shortEdge >> 16), 1);
                            longEdge += longSlope;
                            shortEdge += upperSlope;
                        }
                    }
                    // The lower half runs from the middle vertex along the lower edge while the
                    // long edge carries on, skipping rows above the clip again.
                    int lowerEdge = midFixed;
                    if (row < clipY)
                    {
                        longEdge += longSlope * (clipY - row);
                        lowerEdge += lowerSlope * (clipY - row);
                        row = clipY;
                    }
                    // Compares positions at the middle row to decide which edge starts each span.
                    if (lowerEdge >= longEdge)
                    {
                        while (row < lowerEnd)
                        {
                            g.fillRect(longEdge >> 16, row++, (lowerEdge >> 16) - (longEdge >> 16), 1);
                            longEdge += longSlope;
                            lowerEdge += lowerSlope;
                        }
                        continue;
                    }
                    while (row < lowerEnd)
                    {
                        g.fillRect(lowerEdge >> 16, row++, (longEdge >> 16) - (lowerEdge >> 16), 1);
                        longEdge += longSlope;
                        lowerEdge += lowerSlope;
                    }
                }
                else     // 椭圆（其余类型）
                {
                    // Fills an ellipse by horizontal spans, one pair of rows (above and below the
                    // center) per dy.
                    final int centerX = baseX + set[++pos];
                    final int centerY = baseY + set[++pos];
                    final short radiusX = set[++pos];
                    final short radiusY = set[++pos];
                    final Graphics g = graphics;
                    final int radiusYSq = radiusY * radiusY;
                    // ratio is radiusY / radiusX in 8.8 fixed point and ratioSq its square in
                    // 16.16, so the test below works as (dx * radiusY / radiusX)^2 + dy^2 <=
                    // radiusY^2.
                    final int ratio = (radiusY << 8) / radiusX;
                    final int ratioSq = ratio * ratio;
                    for (int dy = -radiusY; dy <= 0; dy++)
                    {
                        final int limit = radiusYSq - dy * dy;
                        // Starts dx near the edge, a little inside for rows away from the center,
                        // and steps inward to the first dx that fits; for radius 4 at dy = -4 it
                        // starts at 3 and stops at 0.
                        for (int dx = radiusX + (dy * (ratioSq >> 3) >> 16); dx >= 0; dx--)
                        {
                            if (dx * dx * ratioSq >> 16 <= limit)
                            {
                                // Each span is 2dx + 1 wide, starting one pixel left of centerX -
                                // dx; the row dy = 0 is filled twice.
                                g.fillRect(centerX - dx - 1, centerY + dy, dx << 1 | 0x1, 1);
                                g.fillRect(centerX - dx - 1, centerY - dy, dx << 1 | 0x1, 1);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * frameIndex must be set before setElement, which reads the element table of the new frame.
     */
    public final void setFrame(final int frameIndex, final boolean looping)
    {
        this.frameIndex = frameIndex;
        this.setElement(0);
        this.looping = looping;
    }

    public final boolean isLooping()
    {
        return this.looping;
    }

    public final int getFrameIndex()
    {
        return this.frameIndex;
    }

    public final int getFrameCount()
    {
        return this.frames.length;
    }

    /**
     * Jumps to a sequence position and restarts its timing; index must be below the frame's
     * sequence length.
     */
    public final void setElement(final int index)
    {
        this.elementOffset = this.frames[this.frameIndex][5 + (index << 1)] & 0x7FFF;
        this.elementIndex  = index;
        this.finished      = false;
        this.elapsedTime   = 0;
    }

    public final int getElementIndex()
    {
        return this.elementIndex;
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final int getOriginX()
    {
        return this.frames[this.frameIndex][0];
    }

    public final int getOriginY()
    {
        return this.frames[this.frameIndex][1];
    }

    /**
     * The extent pair acts as the frame's width and height in isVisible.
     */
    public final int getExtentX()
    {
        return this.frames[this.frameIndex][2];
    }

    public final int getExtentY()
    {
        return this.frames[this.frameIndex][3];
    }

    /**
     * Drops this sprite's references, frees every cached image whose count is at most zero, and
     * nulls frames so a second call does nothing.
     */
    public final void release()
    {
        if (this.frames != null)
        {
            for (int i = this.frames.length; --i >= 0; )
            {
                if (this.frames[i] != null)
                {
                    updateImageRefs(this.frames[i], -1);
                }
            }
            // Frees any slot with a non-positive count, including slots loaded by loadFrame that
            // no constructor has counted yet, and marks its key -1 for reuse.
            for (int i = AnimatedSprite.imageRefCounts.size(); --i >= 0; )
            {
                if (((Integer)AnimatedSprite.imageRefCounts.elementAt(i)).intValue() <= 0 && AnimatedSprite.images[i] != null)
                {
                    AnimatedSprite.imageRefCounts.setElementAt(new Integer(0), i);
                    AnimatedSprite.images[i] = null;
                    AnimatedSprite.imageKeys.setElementAt(new Integer(-1), i);
                }
            }
            this.frames = null;
        }
    }

    /**
     * Builds an image from a raw pixel resource: bytes 0-3 are width and height, and the pixel
     * data is wrapped into PNG bytes.
     */
    private static Image createImage(final int imageId, final int params, final int reserved, final int flipOffset)
    {
        byte[] array;
        if (alwaysEnabled)        // 由原始像素数据构造 PNG 字节数组
        {
            final byte[] raw = GameUi.getData(imageId);
            final int width  = raw[0] << 8 | (raw[1] & 0xFF);
            final int height = raw[2] << 8 | (raw[3] & 0xFF);
            // Parameter values below 254 in the low 11 bits select a palette and an indexed image
            // whose pixels start at byte 12; larger values mean 4-byte RGBA pixels starting at
            // byte 4.
            if ((params & 0x7FF) < 254)   // 调色板索引图
            {
                array = encodePng(AnimatedSprite.palettes[params & 0x7FF], raw, width, height, -1, 12, 0, flipOffset);
            }
            else                      // RGBA 图
            {
                array = encodePng(null, raw, width, height, 255, 4, 0, flipOffset);
            }
        }
        else     // 直接使用图片数据
        {
            array = GameUi.getData(imageId);
        }
        return Image.createImage(array, 0, array.length);
    }

    /**
     * Reads a 32-bit palette count, then one 32-bit resource id per palette, each resource holding
     * RGB byte triples.
     */
    public static final void loadPalettes()
    {
        if (alwaysEnabled)
        {
            final byte[] data = GameUi.getData(720926);
            int pos = 0;
            final int b0 = (data[pos++] & 0xFF);
            final int b1 = (data[pos++] & 0xFF);
            final int b2 = (data[pos++] & 0xFF);
            AnimatedSprite.palettes = new int[(b0 << 24) | (b1 << 16) | (b2 << 8) | (data[pos++] & 0xFF)][];
            for (int i = 0; i < AnimatedSprite.palettes.length; ++i)
            {
                final int id0 = (data[pos++] & 0xFF);
                final int id1 = (data[pos++] & 0xFF);
                final int id2 = (data[pos++] & 0xFF);
                final byte[] colors = GameUi.getData((id0 << 24) | (id1 << 16) | (id2 << 8) | (data[pos++] & 0xFF));
                int count;
                final int size = (count = colors.length / 3);
                AnimatedSprite.palettes[i] = new int[size];
                while (--count >= 0)
                {
                    // A palette of n colors needs a resource of 3n bytes; any trailing bytes past
                    // a full triple are ignored.
                    AnimatedSprite.palettes[i][count] = (colors[count * 3] & 0xFF) << 24 | (colors[count * 3 + 1] & 0xFF) << 16 | (colors[count * 3 + 2] & 0xFF) << 8 | 255;
                }
            }
        }
    }

    /**
     * Byte 0 is skipped, bytes 1-4 are the image resource id and byte 5 is the palette parameter;
     * the image is not entered in the cache.
     */
    public static final Image loadImage(final int resourceId)
    {
        final byte[] data = GameUi.getData(resourceId);
        return createImage(data[1] << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF), data[5] & 0xFF, 0, 1);
    }

    /**
     * Walks every non-shared element's draw list and adds delta to the count of each bitmap's
     * slot; the step sizes must match the record layout loadFrame writes.
     */
    private static final void updateImageRefs(final short[] frame, final int delta)
    {
        for (int i = frame[4]; --i >= 0; )
        {
            int start;
            if ((start = frame[5 + (i << 1)]) >= 0)    // 负值表示复用其他帧的数据
            {
                // Jumps over the box table to the draw count.
                int pos = start + (frame[start] * 5 + 1);     // 跳过区域表，指向绘制元素数
                int opCount = frame[pos++];
                while (--opCount >= 0)
                {
                    final short op;
                    if ((op = frame[pos]) == 0)     // 操作码 0 = 位图
                    {
                        pos += 3;                    // 跳过操作码与 x、y 坐标
                        final int slot = frame[pos++] & 0x7FF;    // 取图片索引（去掉变换标志）
                        AnimatedSprite.imageRefCounts.setElementAt(new Integer(((Integer)AnimatedSprite.imageRefCounts.elementAt(slot)).intValue() + delta), slot);
                    }
                    else
                    {
                        // A primitive record is 7 shorts (type, two color halves, four values),
                        // and a triangle adds two more.
                        pos += 7;
                        if (op == 5)     // 三角形：多两个坐标
                        {
                            pos += 2;
                        }
                    }
                }
            }
        }
    }

    // 从后向前查找匹配的槽位；imageId 为 -1 时查找空槽
    private static final int findImageSlot(final int imageId, final int params)
    {
        // Searches from the last slot down and returns -1 when nothing matches; a lookup for -1
        // ignores params and finds a free slot.
        int i = AnimatedSprite.imageKeys.size();
        while (--i >= 0 && (((Integer)AnimatedSprite.imageKeys.elementAt(i)).intValue() != imageId || (imageId != -1 && params != ((Integer)AnimatedSprite.imageKeyParams.elementAt(i)).intValue())))
        {
        }
        return i;
    }

    /**
     * Builds an uncompressed PNG: IHDR, then PLTE and tRNS for indexed data, then one IDAT whose
     * zlib stream uses stored deflate blocks, then IEND; flipFlags bit 0 mirrors columns and bit 1
     * mirrors rows.
     */
    public static final byte[] encodePng(final int[] palette, final byte[] pixels, final int width, final int height, final int alphaMode, final int dataOffset, final int flipFlags, final int flipOffset)
    {
        final boolean flipX = (flipFlags & 0x1) > 0;
        final boolean flipY = (flipFlags & 0x2) > 0;
        final boolean indexed = (alphaMode == -1);
        final int bytesPerPixel = (indexed ? 1 : 4);   // 输出每像素字节数
        final int sourceStride = (indexed ? 1 : 4);    // 输入每像素字节数
        int paletteSize = 0;
        if (indexed)
        {
            paletteSize = 25 + 3 * palette.length;
        }
        // Largest multiple of one row's byte count (filter byte plus pixels) that fits a stored
        // block; for width 100 RGBA a row is 401 bytes and a block holds 163 rows, or 65363 bytes.
        final int blockSize = 65531 - 65531 % (bytesPerPixel * width + 1);  // 最大存储块大小（整行）
        final int rawSize = width * height * bytesPerPixel + height;   // 总原始数据大小（含每行滤波字节）
        // Rounds up; each block costs a 5-byte header, and the zlib stream adds a 2-byte header
        // and a 4-byte Adler-32.
        final int blockCount = (rawSize - 1) / blockSize + 1;       // 存储块数量
        final int idatLength = rawSize + 6 + blockCount * 5;  // IDAT 数据长度
        // Adds signature, IHDR, IDAT framing and IEND around the palette chunks and IDAT data;
        // only the low 16 bits of width and height are written.
        final byte[] png = new byte[paletteSize + 37 + 4 + 4 + idatLength + 4 + 8];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = 8;
        // Color type 6 is 8-bit RGBA and 3 is palette-indexed.
        png[25] = ((alphaMode != -1) ? (byte)6 : (byte)3);
        // IHDR CRC covers its 4 type bytes and 13 data bytes.
        final int crcIHDR = crc32(png, 12, 17);
        png[29] = (byte)(crcIHDR >> 24);
        png[30] = (byte)(crcIHDR >> 16);
        png[31] = (byte)(crcIHDR >> 8);
        png[32] = (byte)crcIHDR;
        int pos = 33;
        if (alphaMode == -1)                   // 索引色模式：写入 PLTE + tRNS
        {
            final int plteLength = palette.length * 3;
            png[35] = (byte)(plteLength >> 8);
            png[36] = (byte)plteLength;
            png[37] = 80;     // 'P'
            png[38] = 76;     // 'L'
            png[39] = 84;     // 'T'
            png[40] = 69;     // 'E'
            pos = 41;
            for (int i = 0; i < palette.length; ++i)
            {
                png[pos++] = (byte)(palette[i] >> 24);
                png[pos++] = (byte)(palette[i] >> 16);
                png[pos++] = (byte)(palette[i] >> 8);
            }
            final int crcPLTE = crc32(png, pos - plteLength - 4, plteLength + 4);
            png[pos++] = (byte)(crcPLTE >> 24);
            png[pos++] = (byte)(crcPLTE >>> 16);
            png[pos++] = (byte)(crcPLTE >>> 8);
            png[pos++] = (byte)crcPLTE;
            // The first three bytes of the tRNS length stay zero from allocation.
            pos += 3;
            png[pos++] = 1;       // tRNS 长度 = 1
            png[pos++] = 116;     // 't'
            png[pos++] = 82;      // 'R'
            png[pos++] = 78;      // 'N'
            png[pos++] = 83;      // 'S'
            // The single tRNS entry stays 0, making palette index 0 fully transparent.
            pos++;                // 透明索引 = 0
            final int crcTRNS = crc32(png, pos - 5, 5);
            png[pos++] = (byte)(crcTRNS >> 24);
            png[pos++] = (byte)(crcTRNS >>> 16);
            png[pos++] = (byte)(crcTRNS >>> 8);
            png[pos++] = (byte)crcTRNS;
        }
        png[pos++] = (byte)(idatLength >> 24);
        png[pos++] = (byte)(idatLength >> 16);
        png[pos++] = (byte)(idatLength >> 8);
        png[pos++] = (byte)idatLength;
        final int idatStart = pos;
        png[pos++] = 73;      // 'I'
        png[pos++] = 68;      // 'D'
        png[pos++] = 65;      // 'A'
        png[pos++] = 84;      // 'T'
        // Standard zlib header bytes for a deflate stream with a 32K window.
        png[pos++] = 120;     // zlib 头
        png[pos++] = 1;
        int adler = 1;
        int blockLength = blockSize;
        int row = 0;
        for (int block = 0; block < blockCount; ++block)           // 逐块写入无压缩存储块
        {
            if (block == blockCount - 1)         // 最后一块
            {
                // Only the last block gets BFINAL set, and it holds the remainder of rawSize.
                png[pos] = 1;
                blockLength = rawSize % blockSize;
            }
            ++pos;
            png[pos++] = (byte)blockLength;
            png[pos++] = (byte)(blockLength >> 8);
            final int inverted = blockLength ^ 0xFFFF;  // NLEN = ~LEN
            png[pos++] = (byte)inverted;
            png[pos++] = (byte)(inverted >> 8);
            int written = 0;
            // 逐行写入：1字节滤波类型(0) + 像素数据
            for (; row < height && written < blockLength; row++)
            {
                // Each row counts its filter byte, which stays 0 (no filter) from allocation.
                written++;
                pos++;   // 滤波类型
                // With flipOffset 1 a flipped row or column maps exactly to its mirror, e.g. col 0
                // of width 10 reads source column 9.
                final int rowStart = (flipY ? height - row - flipOffset : row) * width;
                for (int col = 0; col < width; col++)
                {
                    final int src = dataOffset + (rowStart + (flipX ? width - col - flipOffset : col)) * sourceStride;
                    png[pos++] = pixels[src];
                    if (alphaMode != -1)
                    {
                        png[pos++] = pixels[src + 1];
                        png[pos++] = pixels[src + 2];
                        png[pos++] = pixels[src + 3];
                    }
                    written += bytesPerPixel;
                }
            }
            // 计算 Adler-32 校验和
            int sumB = adler >>> 16;
            int sumA = adler & 0xFFFF;
            // Adler-32 runs over this block's raw bytes and carries into the next block.
            for (int k = pos - blockLength; k < pos; k++)
            {
                sumA = (sumA + (png[k] & 0xFF)) % 65521;
                sumB = (sumB + sumA) % 65521;
            }
            adler = (sumB << 16) + sumA;
        }
        png[pos++] = (byte)(adler >> 24);      // Adler-32
        png[pos++] = (byte)(adler >>> 16);
        png[pos++] = (byte)(adler >>> 8);
        png[pos++] = (byte)adler;
        final int crcIDAT = crc32(png, idatStart, pos - idatStart);
        png[pos++] = (byte)(crcIDAT >> 24);
        png[pos++] = (byte)(crcIDAT >>> 16);
        png[pos++] = (byte)(crcIDAT >>> 8);
        png[pos++] = (byte)crcIDAT;
        // Skips the IEND length, which stays zero.
        pos += 4;
        png[pos++] = 73;          // 'I'
        png[pos++] = 69;          // 'E'
        png[pos++] = 78;          // 'N'
        png[pos++] = 68;          // 'D'
        // The fixed CRC of the empty IEND chunk.
        png[pos++] = -82;         // CRC
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;      // PNG 文件字节
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, initial value -1 and final
     * complement, as PNG chunks require.
     */
    private static final int crc32(final byte[] data, int offset, final int length)
    {
        if (AnimatedSprite.crcTable == null)
        {
            AnimatedSprite.crcTable = new int[256];
            for (int k = 0; k < 256; ++k)
            {
                int value = k;
                for (int bit = 8; --bit >= 0; )
                {
                    if ((value & 0x1) != 0x0)
                    {
                        value = (0xEDB88320 ^ value >>> 1);
                    }
                    else
                    {
                        value >>>= 1;
                    }
                    // Stored on every bit step; only the value after the eighth step remains.
                    AnimatedSprite.crcTable[k] = value;
                }
            }
        }
        int crc = -1;
        final int end = length + offset;
        while (offset < end)
        {
            crc = (AnimatedSprite.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Returns true when the frame's extent box, placed with its origin at (x, y), overlaps the
     * clip rectangle.
     */
    public final boolean isVisible(final Graphics graphics, final int x, final int y)
    {
        final short[] set = this.frames[this.frameIndex];
        final int top = y - set[1];
        if (top > graphics.getClipY() - set[3] && top < graphics.getClipY() + graphics.getClipHeight())
        {
            final int left = x - set[0];
            if (left > graphics.getClipX() - set[2] && left < graphics.getClipX() + graphics.getClipWidth())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first box of the given type in the current element and returns its x, y and two
     * size values, or null when none matches.
     */
    public final int[] getCachedEntry(final int type)
    {
        final short[] set = this.frames[this.frameIndex];
        int pos = this.elementOffset;
        for (int i = set[pos++]; --i >= 0; pos += 5)
        {
            if (set[pos] == type)
            {
                // 轮流复用 8 个缓存数组
                final int[] array = AnimatedSprite.entryCache[AnimatedSprite.cacheCounter++ & 0x7];
                // The array is shared, so its values must be copied before eight more calls reuse
                // it.
                array[0] = set[++pos];
                array[1] = set[++pos];
                array[2] = set[++pos];
                array[3] = set[++pos];
                return array;
            }
        }
        return null;
    }
}

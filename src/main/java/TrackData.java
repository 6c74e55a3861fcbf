/*
 * Builds one track into shared static arrays from a packed resource. It reads control-point deltas
 * and turns each span into a Hermite curve, split until its chords are short and smooth. It adds
 * flat runs before and after, then fills per-point positions, headings and two rows of flags. It
 * splits the track where x reverses or runs a screen width, reads markers and checkpoints, adds
 * zones found from flag runs, and marks spaced points. load must run before the flag queries,
 * getX/getY and resetCounters; clear drops most arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class TrackData {

    /**
     * (762 << 12) / 25 is 30.48 in the 4096 fixed-point scale, so this holds its reciprocal in
     * that scale.
     */
    public static final int scaleUnit =
            FixedMath.divide(4096, (762 << 12) / 25);

    // total number of track points
    public static int pointCount;

    // world coordinates (fixed-point 4096)
    public static int[] xs;
    /**
     * Holds the negated resource y, so minY, maxY and Effects.peakY all work on the negated value.
     */
    public static int[] ys;

    // per-point arrays, one row per player variant
    public static byte[][] flags;   // bit0=flagged, bit1=turn, bit2=split, bit3=selected
    /**
     * Like counts and offsets, this has two rows of pointCount entries, created in load and zeroed
     * by resetCounters.
     */
    public static int[][] sums;
    public static int[][] counts;
    public static int[][] offsets;

    /**
     * Entry 0 stays 0; each later entry is the direction from the previous point, offset by 90.
     */
    static int[] headings;          // heading angle for each point (degrees)
    /**
     * Ascending start indices of corner segments; load always appends pointCount last, so each
     * entry also serves as the exclusive end of the segment before it.
     */
    public static int[] breaks;     // corner-segment boundary indices
    /**
     * minY and maxY both start at 0 in load, so their range always includes 0, which is the y of
     * the flat lead-in.
     */
    public static int minY;
    public static int maxY;

    /**
     * Row 0 holds marker types and row 1 holds their point indices, in matching order.
     */
    static int[][] markers;   // [kind, point_index] for track decorations
    /**
     * Indexed by segmentId / 33, so load accepts segmentId values from 0 to 131 only.
     */
    private static int[] resourceIds = {65537, 65538, 65539, 65540};   // 0x10001, 0x10002, 0x10003, 0x10004

    /**
     * firstMarked and lastMarked are the first and last point indices that pass isSelected with a
     * null player, or -1 when no point does.
     */
    public static int firstMarked;
    public static int lastMarked;
    /**
     * The lead-in uses 9 points and the tail uses 24 points at this spacing.
     */
    private static final int spacing = 30 << 12;   // gap between the flat points before and after the track
    /**
     * Always sized 10000 whatever pointCount is; an entry is true where markCorners crossed its
     * distance threshold.
     */
    public static boolean[] cornerMarks;

    // Loads a track from the resource pack:
    // control points -> spline subdivision -> point list with flags ->
    // corner segmentation -> marker extraction
    public static final void load(int segmentId) {
        // The catch does nothing, so on IOException the static fields keep whatever this call had
        // assigned before the failure.
        DataInputStream rawStream = null;
        try {
            // Example: segmentId 40 opens resource 65538 (index 1) and selects track 7 within it.
            rawStream = Assets.openStream(resourceIds[segmentId / 33]);   // 33 tracks per resource
            int segIdx = segmentId % 33;   // 0x21

            // reset checkpoint counters
            Checkpoint.idCounter = 0;
            Checkpoint.type0Pickups = 0;
            Checkpoint.streak = 0;

            // The header is a version byte, then one 4-byte int per track. The skip lands on this
            // track's int, which gives the bytes to skip from just after it. For track 7 that skip
            // is 28 bytes.
            rawStream.read();   // skip version byte
            rawStream.skip(segIdx << 2);
            rawStream.skip(rawStream.readInt());
            // Read as a signed short. Point 0 is an implicit origin, so numSegments points
            // describe numCtrlPts spans.
            int numCtrlPts = rawStream.readShort();
            int numSegments = numCtrlPts + 1;
            int[][] rawCtrlPts = new int[numSegments][2];   // control points
            int[][] rawTangents = new int[numSegments][2];   // Bezier tangents
            int[] segmentFlags = new int[numSegments];   // segment type flags
            rawCtrlPts[0][0] = 0;
            rawCtrlPts[0][1] = 0;
            rawTangents[0][0] = 0;   // start tangents: straight out
            rawTangents[0][1] = 0;
            int ctrlIdx = 1;
            while (ctrlIdx < numSegments) {
                int segmentType = rawStream.read();
                // The byte cast turns types above 127 negative; entry 0 is never set and stays 0.
                segmentFlags[ctrlIdx] = (byte) segmentType;

                // read delta, multiply by 6 to match original resource scale
                int dx = rawStream.readByte() * 6 << 12;
                int dy = rawStream.readByte() * 6 << 12;

                // accumulate delta to get absolute position
                rawCtrlPts[ctrlIdx][0] = rawCtrlPts[ctrlIdx - 1][0] + dx;
                rawCtrlPts[ctrlIdx][1] = rawCtrlPts[ctrlIdx - 1][1] + dy;
                ctrlIdx++;
            }

            // points of the whole track and the segment type of each
            Vector pointBuffer = new Vector();
            Vector segFlagBuffer = new Vector();

            int[] segmentPointCounts = new int[numCtrlPts];

            int flatX = 0;

            // prepend flat ramp (9 points) before first control point
            for (int i = 0; i < 9; ++i) {
                pointBuffer.addElement(new int[]{flatX, 0});
                segFlagBuffer.addElement(new Integer(0));
                flatX += spacing;
            }

            // shift all control points right by flat ramp length
            for (int i = 0; i < numSegments; i++) {
                // Moves the origin control point to x 270, one spacing past the last flat point,
                // so the curve continues the run.
                rawCtrlPts[i][0] += flatX;
            }

            // generate Bezier points for each segment
            int[] prevTangent = new int[]{0, 0};

            // Starts as zero, so the first span leaves the origin with no start tangent.
            int[] nextTangent = prevTangent;

            firstMarked = -1;
            lastMarked = -1;

            for (int j = 1; j < numSegments; ++j) {
                int[] startPt = rawCtrlPts[j - 1];
                int[] endPt = rawCtrlPts[j];

                // first tangent: end tangent of the previous segment
                int[] t0 = nextTangent;

                // second tangent: computed from adjacent chord lengths
                nextTangent = new int[]{0, 0};

                // The last span has no following control point, so its end tangent stays zero.
                if (j < numSegments - 1) {
                    int curDist = Geometry.distance(rawCtrlPts[j + 1][0] - rawCtrlPts[j - 1][0], rawCtrlPts[j + 1][1] - rawCtrlPts[j - 1][1]);

                    int prevDist = Geometry.distance(rawCtrlPts[j][0] - rawCtrlPts[j - 1][0], rawCtrlPts[j][1] - rawCtrlPts[j - 1][1]);
                    int nextDist = Geometry.distance(rawCtrlPts[j + 1][0] - rawCtrlPts[j][0], rawCtrlPts[j + 1][1] - rawCtrlPts[j][1]);

                    // scale by the shorter neighbour chord over the spanning chord
                    int scale = FixedMath.divide(Math.min(prevDist, nextDist), curDist);

                    // The tangent follows the chord from j-1 to j+1, and its length equals the
                    // shorter neighbour chord. Example: neighbour chords of 60 and 30 and a chord
                    // (90,0) give a scale of 1/3 and a tangent of (30,0).
                    nextTangent[0] = FixedMath.multiply(rawCtrlPts[j + 1][0] - rawCtrlPts[j - 1][0], scale);
                    nextTangent[1] = FixedMath.multiply(rawCtrlPts[j + 1][1] - rawCtrlPts[j - 1][1], scale);
                }

                // The result includes both endpoints of the span.
                int[][] subPoints = subdivide(startPt, endPt, t0, nextTangent);

                // Each span's last point is dropped because the next span starts with it; the
                // final span's endpoint is dropped too.
                for (int k = 0; k < subPoints.length - 1; ++k) {
                    pointBuffer.addElement(subPoints[k]);
                    segFlagBuffer.addElement(new Integer(segmentFlags[j]));
                }
                // These per-span counts are how marker segment numbers are later turned into point
                // indices.
                segmentPointCounts[j - 1] = subPoints.length - 1;
            }

            // append flat run (24 points) after the last point
            int[] lastPtA = (int[]) pointBuffer.lastElement();
            int lastY = lastPtA[1];
            int lastX = lastPtA[0];
            lastX += spacing;
            for (int m = 0; m < 24; ++m) {
                pointBuffer.addElement(new int[]{lastX, lastY});
                segFlagBuffer.addElement(new Integer(0));
                lastX += spacing;
            }

            Enumeration pointEnum = pointBuffer.elements();
            // Equals 9 plus the sum of segmentPointCounts plus 24.
            pointCount = pointBuffer.size();
            Enumeration segFlagEnum = segFlagBuffer.elements();
            xs = new int[pointCount];
            ys = new int[pointCount];
            headings = new int[pointCount];
            // isFlagged and isSelected read row 1 for ghost players and row 0 otherwise.
            flags = new byte[2][pointCount];   // two entries per point (player-variant pairs)
            sums = new int[2][pointCount];
            counts = new int[2][pointCount];
            offsets = new int[2][pointCount];

            Vector cornerBuffer = new Vector(50);   // track corner indices
            Effects.peakY = 0;
            // Index of the first point holding the largest ys; it stays 0 when no ys exceeds 0.
            int peakSpeedY = 0;   // index of the point with the largest y
            int cornerSplitDir = 0;   // oscillation direction (0=left, 1=right)
            int cornerSplitX = 0;   // x of last corner split
            minY = 0;
            maxY = 0;
            int pointIdx = 0;
            while (pointEnum.hasMoreElements()) {
                int[] ptData = (int[]) pointEnum.nextElement();
                int posX = ptData[0];
                int posY = -ptData[1];

                // store position in fixed-point arrays
                xs[pointIdx] = posX;
                ys[pointIdx] = posY;
                if (ys[pointIdx] > Effects.peakY) {
                    Effects.peakY = ys[pointIdx];
                    peakSpeedY = pointIdx;
                }
                // Converted to fixed point so it compares directly with x distances.
                int screenEdge = GameHelper.getRightPanelX();
                screenEdge <<= 12;

                // detect corners via direction oscillation then screen-width excursion
                if (cornerSplitDir == 0 && pointIdx != 0 && xs[pointIdx - 1] > xs[pointIdx]
                        || cornerSplitDir != 0 && xs[pointIdx - 1] < xs[pointIdx]) {

                    cornerSplitDir = cornerSplitDir == 0 ? 1 : 0;
                    cornerBuffer.addElement(new Integer(pointIdx));
                    cornerSplitX = xs[pointIdx];
                } else if (cornerSplitDir == 0 && xs[pointIdx] - cornerSplitX > screenEdge
                        || cornerSplitDir != 0 && xs[pointIdx] - cornerSplitX < -screenEdge) {

                    cornerBuffer.addElement(new Integer(pointIdx));
                    cornerSplitX = xs[pointIdx];
                }
                if (ys[pointIdx] < minY) {
                    minY = ys[pointIdx];   // track highest point
                }
                if (ys[pointIdx] > maxY) {
                    maxY = ys[pointIdx];   // track lowest point
                }

                // copy segment flags into both player rows
                flags[0][pointIdx] = ((Integer) segFlagEnum.nextElement()).byteValue();
                flags[1][pointIdx] = flags[0][pointIdx];
                // With Config.markAllSelected set, every point passes, so firstMarked becomes 0
                // and lastMarked becomes pointCount - 1.
                if (TrackData.isSelected(null, pointIdx)) {
                    if (firstMarked == -1) {
                        firstMarked = pointIdx;
                    }
                    lastMarked = pointIdx;
                }

                // compute heading from position delta; subtract 0x5a (90)
                if (pointIdx > 0) {
                    // The angle is multiplied by 360 and shifted down 12 bits before the 90
                    // offset.
                    int heading = 360 * Geometry.angle(posX - xs[pointIdx - 1], posY - ys[pointIdx - 1], true);
                    headings[pointIdx] = heading >> 12;
                    headings[pointIdx] -= 90;
                }

                ++pointIdx;
            }

            // This closing entry gives the final corner segment its exclusive end.
            cornerBuffer.addElement(new Integer(pointIdx));
            breaks = new int[cornerBuffer.size()];
            for (int i = 0; i != breaks.length; ++i) {
                breaks[i] = (Integer) cornerBuffer.elementAt(i);
            }
            int markerCount = rawStream.readShort();

            Vector pickupTypeBuffer = new Vector(30);
            Vector pickupPosBuffer = new Vector(30);
            Vector checkpointBuffer = new Vector(30);   // checkpoints placed along the track

            // read scripted markers and checkpoints
            for (int ii = 0; ii < markerCount; ++ii) {
                // With fraction 0 no steps are added, so the index is one before the segment's
                // first point; segment 0 begins at index 9.
                int trackPointIdx = 8;   // starts at 8 (spawn flat offset)
                int segmentIndex = rawStream.readShort();
                int fraction = rawStream.read();   // within-segment fraction
                int pickupKind = rawStream.read();
                for (int segment = 0; segment < segmentIndex; ++segment) {
                    trackPointIdx += segmentPointCounts[segment];   // skip points of earlier segments
                }
                // Example: a segment of 16 points and a fraction byte of 128 give a step of 256
                // and a target of 2048. The loop advances 8 points, half way through the segment.
                // segmentIndex must be below numCtrlPts.
                int denom = FixedMath.divide(4096, segmentPointCounts[segmentIndex] << 12);
                int num = FixedMath.divide(fraction << 12, 256 << 12);
                for (int step = 0; step < num; step += denom) {
                    ++trackPointIdx;   // advance along segment
                }
                // Kinds 9 to 15 carry one extra byte and create a checkpoint of type kind - 9.
                // Kinds 10 and 11 are skipped only when gameMode is 1 and subType is 0. Kind 15
                // also adds a type 4 marker.
                if (pickupKind >= 9 && pickupKind <= 15) {
                    byte trsSlot = rawStream.readByte();
                    if (pickupKind != 10 && pickupKind != 11 || GameMode.gameMode != 1 || GameMode.subType != 0) {
                        checkpointBuffer.addElement(new Checkpoint(trackPointIdx, pickupKind - 9, trsSlot));
                    }
                    if (pickupKind == 15) {
                        pickupTypeBuffer.addElement(new Integer(4));
                        pickupPosBuffer.addElement(new Integer(trackPointIdx));
                    }
                } else {
                    // Kinds 1 to 3 become markers of the same type and read no extra bytes.
                    switch (pickupKind) {
                        case 1: {
                            pickupTypeBuffer.addElement(new Integer(1));
                            pickupPosBuffer.addElement(new Integer(trackPointIdx));
                            break;
                        }
                        case 2: {
                            pickupTypeBuffer.addElement(new Integer(2));
                            pickupPosBuffer.addElement(new Integer(trackPointIdx));
                            break;
                        }
                        case 3: {
                            pickupTypeBuffer.addElement(new Integer(3));
                            pickupPosBuffer.addElement(new Integer(trackPointIdx));
                            break;
                        }
                        default: {
                            // Every other kind, including 0 and 4 to 8, has its 5 trailing bytes
                            // read and discarded.
                            rawStream.readShort();
                            rawStream.readShort();
                            rawStream.readByte();
                        }
                    }
                }
            }

            int idx = 0;

            // auto-detect special zones from the point flags
            while (idx < pointCount) {
                int runLength = 1;
                int autoType = -1;

                // detect special zones by checking the point flags
                if (TrackData.isTurn(idx)) {
                    autoType = 5;   // turn/corner zone
                } else if (TrackData.isSelected(null, idx)) {
                    autoType = 8;   // selected zone
                } else if (TrackData.isSplit(idx)) {
                    autoType = 6;   // split zone
                }
                if (autoType > -1) {
                    while (idx + runLength < pointCount) {
                        boolean shouldExtend = false;
                        if (autoType == 5 && TrackData.isTurn(idx + runLength)) {
                            shouldExtend = true;
                        } else if (autoType == 8 && TrackData.isSelected(null, idx + runLength)) {
                            shouldExtend = true;
                        } else if (autoType == 6) {
                            shouldExtend = TrackData.isSplit(idx + runLength);
                        }
                        if (!shouldExtend) {
                            break;
                        }
                        ++runLength;   // next point of the zone
                    }
                    int insertPos = 0;
                    int zoneCount = pickupTypeBuffer.size();
                    // Inserts before the first marker whose point x is not smaller, so equal x
                    // places the zone ahead. File markers keep their read order.
                    while (insertPos < zoneCount && xs[((Integer) pickupPosBuffer.elementAt(insertPos)).intValue()] < xs[idx]) {
                        ++insertPos;   // keep markers sorted by x
                    }
                    pickupTypeBuffer.insertElementAt(new Integer(autoType), insertPos);
                    pickupPosBuffer.insertElementAt(new Integer(idx), insertPos);
                }
                idx += runLength;
            }

            // insert marker 7 at the point with the largest y
            int markerTotal = pickupTypeBuffer.size();
            // Indexed by segmentId, so that table must cover every loadable track.
            boolean specialFlag = Effects.peakMarkerEnabled[segmentId];
            if (specialFlag) {
                int insertPos = 0;
                while (insertPos < markerTotal && xs[((Integer) pickupPosBuffer.elementAt(insertPos)).intValue()] < xs[peakSpeedY]) {
                    ++insertPos;   // keep markers sorted by x
                }
                pickupTypeBuffer.insertElementAt(new Integer(7), insertPos);
                pickupPosBuffer.insertElementAt(new Integer(peakSpeedY), insertPos);
                ++markerTotal;
            }

            // assign final marker arrays (type, position)
            markers = new int[2][markerTotal];
            for (int ii = 0; ii < markerTotal; ++ii) {
                markers[0][ii] = (Integer) pickupTypeBuffer.elementAt(ii);
                markers[1][ii] = (Integer) pickupPosBuffer.elementAt(ii);
            }
            // markCorners relies on breaks, xs and ys being complete, and Effects.onTrackLoaded
            // runs only after every array is set.
            Checkpoint.setUnits(checkpointBuffer);   // finalize checkpoints
            TrackData.markCorners();
            Effects.onTrackLoaded(segmentId);
            rawStream.close();
        } catch (IOException iOException) {
            // resource load failure
        }
    }

    /**
     * Walks the breaks. The x test passes for every break except the last, which sets inCorner, so
     * only the last break reaches the marking branch. That branch runs only if there are at least
     * two breaks, and it then walks from index 0 to pointCount - 1.
     */
    private static void markCorners() {
        int cumulativeSum = 0;
        cornerMarks = new boolean[10000];
        boolean inCorner = false;
        int segmentStart = 0;
        int runStart = 0;
        int breakCount = breaks.length;
        for (int ii = 0; ii != breakCount; ++ii) {
            int segmentEnd = breaks[ii];
            int startX = xs[segmentStart] >> 12;
            int endX = xs[segmentEnd - 1] >> 12;
            if (ii != breakCount - 1 && (startX <= endX || startX > endX)) {
                inCorner = true;
                segmentStart = segmentEnd;
            } else if (inCorner) {
                inCorner = false;
                // mark a point each time the travelled distance exceeds 40
                int v = runStart;
                int curX = xs[v];
                int curY = ys[v];
                ++v;
                while (v < segmentEnd) {
                    int prevX = curX;
                    int prevY = curY;
                    curX = xs[v];
                    curY = ys[v];
                    // Shifts before taking abs, and the arithmetic shift floors, so a step of -0.5
                    // units counts as 1. Example: on a run with 30-unit x steps, the total reaches
                    // 60 on the second step, so every second point is marked.
                    int deltaSum = Math.abs(curX - prevX >> 12) + Math.abs(curY - prevY >> 12);
                    cumulativeSum += deltaSum;
                    if (cumulativeSum > 40) {   // 0x28
                        TrackData.cornerMarks[v] = true;
                        cumulativeSum = 0;
                    }
                    ++v;
                }
                runStart = segmentEnd;
            } else {
                runStart = segmentEnd;
                segmentStart = segmentEnd;
            }
        }
    }

    /**
     * Cubic Hermite form in 4096 fixed point: t = 0 gives p0 and t = 4096 gives p1. Only p0.length
     * components are written, so out[2] stays 0 for 3-slot outputs.
     */
    private static void interpolate(int t, int[] p0, int[] p1, int[] m0, int[] m1, int[] out) {
        int t2 = FixedMath.multiply(t, t);
        int t3 = FixedMath.multiply(t2, t);
        for (int i = 0; i < p0.length; ++i) {
            int a = 2 * p0[i] - 2 * p1[i] + m0[i] + m1[i];
            int b = -3 * p0[i] + 3 * p1[i] - 2 * m0[i] - m1[i];
            int c = m0[i];
            int d = p0[i];
            out[i] = FixedMath.multiply(a, t3) + FixedMath.multiply(b, t2) + FixedMath.multiply(c, t) + d;
        }
    }

    /**
     * The list starts as start, null and end, with parameters 0, -1 and 4096; a null is a slot to
     * fill at the midpoint parameter of its neighbours. Each pass flags chord i when it is longer
     * than 40 units, or longer than 5 units (20480) and turned more than 5 degrees from the
     * previous chord. A flagged chord gets a null inserted before it, and passes repeat until none
     * are flagged.
     */
    private static final int[][] subdivide(int[] startPt, int[] endPt, int[] startHeading, int[] endHeading) {
        int maxSplitDist = 40 << 12;
        int[][] resultPts = new int[][]{startPt, null, endPt};
        int[] resultTs = new int[]{0, -1, 4096};

        int headingAngle = 0;
        // A zero start tangent leaves headingAngle 0 as the angle the first chord is compared
        // against.
        int headingChange = Geometry.distance(startHeading[0], startHeading[1]);
        if (headingChange > 0) {
            int unitX = FixedMath.divide(startHeading[0], headingChange);
            int unitY = FixedMath.divide(startHeading[1], headingChange);
            headingAngle = 360 * Geometry.angle(unitX, unitY, false) >> 12;
            headingAngle -= 90;
        }
        Vector changes = null;
        boolean done = false;
        int prevHeadingAngle;
        while (!done) {
            prevHeadingAngle = headingAngle;
            done = true;
            changes = new Vector(resultPts.length >> 1);
            for (int i = 1; i < resultPts.length; ++i) {
                if (resultPts[i] == null) {
                    // interpolate a new point between i-1 and i+1
                    int newT = resultTs[i - 1] + resultTs[i + 1] >> 1;
                    int[] newResult = new int[3];
                    TrackData.interpolate(newT, startPt, endPt, startHeading, endHeading, newResult);
                    resultPts[i] = newResult;
                    resultTs[i] = newT;
                }
                int cx = resultPts[i][0] - resultPts[i - 1][0];
                int cy = resultPts[i][1] - resultPts[i - 1][1];
                int subLength = Geometry.distance(cx, cy);
                int unitX = FixedMath.divide(cx, subLength);
                int unitY = FixedMath.divide(cy, subLength);
                int segmentAngle = 360 * Geometry.angle(unitX, unitY, false) >> 12;
                segmentAngle -= 90;
                if (subLength > maxSplitDist || Math.abs(segmentAngle - prevHeadingAngle) > 5 && subLength > 20480) {
                    changes.addElement(new Integer(i));
                }
                prevHeadingAngle = segmentAngle;
            }
            if (changes.size() > 0) {
                int offset;
                // Example: three points with change {2} become p0, p1, null, p2.
                int[][] rPts = new int[resultPts.length + changes.size()][];
                int[] rTs = new int[rPts.length];
                Enumeration changeEnum = changes.elements();
                offset = 0;
                int changeIdx = (Integer) changeEnum.nextElement();
                for (int i = 0; i < resultPts.length; ++i) {
                    if (i == changeIdx) {
                        // -1 matches no index, so once the changes run out the remaining points
                        // copy with the current offset.
                        changeIdx = changeEnum.hasMoreElements() ? (Integer) changeEnum.nextElement() : -1;
                        ++offset;
                    }
                    rPts[i + offset] = resultPts[i];
                    rTs[i + offset] = resultTs[i];
                }
                resultPts = rPts;
                resultTs = rTs;
                done = false;
            }
        }
        return resultPts;
    }

    /**
     * A null or non-ghost player reads row 0 and a ghost reads row 1; bit 0 decides the result.
     */
    public static boolean isFlagged(Player obj, int i) {

        int v = 0;
        if (obj != null && obj.isGhost) {
            v = 1;
        }
        if ((flags[v][i] & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * isTurn and isSplit always read row 0, whatever the player.
     */
    public static boolean isTurn(int i) {
        if ((flags[0][i] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isSplit(int i) {
        if ((flags[0][i] & 4) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isSelected(Player p, int i) {

        int v = 0;
        if (p != null && p.isGhost) {
            v = 1;
        }
        // With Config.markAllSelected set, every index counts as selected whatever its flags.
        if ((flags[v][i] & 8) != 0 || Config.markAllSelected) {
            return true;
        }
        return false;
    }

    /**
     * pointCount, cornerMarks, minY, maxY, firstMarked and lastMarked keep their values.
     */
    public static void clear() {
        xs = null;
        ys = null;
        flags = null;
        markers = null;
        headings = null;
        breaks = null;
        sums = null;
        counts = null;
        offsets = null;
    }

    /**
     * Selected points have both flag rows set to exactly 8, which drops bits 0 to 2. All points
     * have their three counters zeroed in both rows. With Config.markAllSelected, every point
     * becomes 8.
     */
    public static void resetCounters() {

        for (int i = 0; i < pointCount; ++i) {
            if (TrackData.isSelected(null, i)) {
                for (int j = 0; j < 2; ++j) {
                    flags[j][i] = 8;
                }
            }
            for (int j = 0; j < 2; ++j) {
                sums[j][i] = 0;
                counts[j][i] = 0;
                offsets[j][i] = 0;
            }
        }
    }

    /**
     * Returns fixed-point x; the index must be below pointCount.
     */
    public static int getX(int i) {
        return xs[i];
    }

    public static int getY(int i) {
        return ys[i];
    }
}

package com.lannolor.fantasydefense;

/**
 * Straight-line interpolation between two points. setSegment stores the ends of one segment and
 * interpolate gives the point a part of the way along it. The ends are static, so each caller sets
 * its segment right before it interpolates.
 */
public final class Interpolator {
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;

    /**
     * Sets the segment from (x0, y0) to (x1, y1).
     */
    public static void setSegment(int x0, int y0, int x1, int y1) {
        startX = x0;
        startY = y0;
        endX = x1;
        endY = y1;
    }

    /**
     * The point at progress out of length along the segment, as a new array {x, y}. Progress 0
     * gives the start and progress equal to length gives the end; a length of 0 or less gives the
     * end.
     */
    public static int[] interpolate(int progress, int length) {
        int[] point = new int[2];
        if (length <= 0) {
            point[0] = endX;
            point[1] = endY;
            return point;
        }
        point[0] = startX + (endX - startX) * progress / length;
        point[1] = startY + (endY - startY) * progress / length;
        return point;
    }
}

/*
 * Aspect-ratio helpers: heightForWidth scales height by width, never below 1, and fitScale takes
 * the smaller axis ratio so both sides fit.
 */
package ru.zennoza.study;

final class DisplayGeometry {
    static int heightForWidth(int width, int sourceWidth, int sourceHeight) {
        return Math.max(1, Math.round((float) (width * sourceHeight) / sourceWidth));
    }

    static float fitScale(float availableWidth, float availableHeight,
                          float sourceWidth, float sourceHeight) {
        return Math.min(availableWidth / sourceWidth, availableHeight / sourceHeight);
    }
}

package com.talrabex.insight.server.security;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the legacy Insight server library's media image helper: scales an image to a
 * given size.
 */
public class MediaSecurityHandler {

    /**
     * Scales the image to targetWidth x targetHeight with bilinear interpolation. With
     * higherQuality a shrinking image is halved step by step until the target is reached, which
     * keeps detail that one large bilinear step would lose; enlarging is always one step.
     */
    public static BufferedImage getFasterScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
            boolean higherQuality) {
        if (img == null || targetWidth <= 0 || targetHeight <= 0) {
            return img;
        }
        int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w = img.getWidth();
        int h = img.getHeight();
        boolean shrink = targetWidth < w || targetHeight < h;
        if (!higherQuality || !shrink) {
            w = targetWidth;
            h = targetHeight;
        }
        do {
            if (higherQuality && shrink) {
                w = w > targetWidth ? Math.max(targetWidth, w / 2) : targetWidth;
                h = h > targetHeight ? Math.max(targetHeight, h / 2) : targetHeight;
            }
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }
}

/*
 * Draws a small placeholder icon in memory and returns it as PNG bytes. It draws the icon once and
 * caches the encoded result in a static field, so later calls reuse it. The width and height are
 * exposed so callers can size the icon without decoding it. A main method shows the icon in a
 * window for a quick visual check.
 */
package com.veltalix.automator.util.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultIcon {

    private static final Logger logger = LogManager.getLogger(DefaultIcon.class);

    private static final int width = 32;
    private static final int height = 32;
    private static final int fontSize = 24;
    private static final Font font = new Font("Helvetica", Font.BOLD, fontSize);


    /**
     * Holds the encoded PNG after the first successful render; it stays null if encoding fails, so
     * the next call draws the icon again.
     */
    private static byte[] cachedIcon = null;


    private static final BasicStroke stroke = new BasicStroke(4);

    public static byte[] getDefaultIcon() {

        if (cachedIcon != null && cachedIcon.length > 0){
            return cachedIcon;
        }

        try {


            BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            Graphics2D g2d = im.createGraphics();

            g2d.setColor(Color.YELLOW);
            // A new TYPE_INT_RGB image starts all black, so filling a 30x30 area from (1,1) leaves
            // row 0 and column 0 black.
            g2d.fillRect(1, 1, width-2, height-2);

            g2d.setColor(Color.BLACK);
            // This outline is drawn before the wider stroke is set, so it uses the default
            // one-pixel stroke and spans pixels 1 through 31.
            g2d.drawRect(1, 1, width-2, height-2);

            g2d.setColor(Color.BLACK);
            g2d.setStroke(stroke);


            // draw with anti-aliasing
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            g2d.setFont(font);
            // The y coordinate is the text baseline, so 26 leaves room above it for the 24-point
            // glyph.
            g2d.drawString("K", 8, 26);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ImageIO.write(im, "png", baos);
                cachedIcon = baos.toByteArray();
            } catch (Exception ex){
                logger.debug("Unable to create default icon: {}", ex.getMessage(), ex);
            }

        } catch (Exception outerEx){
            logger.debug("Unable to create default icon: {}", outerEx.getMessage(), outerEx);
        }

        // Returns null when drawing or encoding failed, because the cache was never filled.
        return cachedIcon;
    }

    public static int getIconWidth(){
        return width;
    }

    public static int getIconHeight(){
        return height;
    }

    public static void main(String[] args) throws InterruptedException {
        byte[] defaultIcon = DefaultIcon.getDefaultIcon();

        new ImageJFrame(defaultIcon);

        // Keeps the window up for ten seconds, then System.exit closes it and stops the JVM.
        TimeUnit.SECONDS.sleep(10);
        System.exit(0);
    }

}

/*
 * Opens a window sized to fit an image decoded from encoded bytes; DefaultIcon's main method uses
 * it to show the icon.
 */
package com.veltalix.automator.util.image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

class ImageJFrame {

    ImageJFrame(byte[] imageData) {
        JFrame f = new JFrame("Add an image to JFrame");
        ImageIcon icon = new ImageIcon(imageData, "testing");

        JLabel jl = new JLabel(icon);
        f.add(jl);
        f.pack();
        f.setVisible(true);
    }
}

/*
 * Images for the small working replacement of the shop API, written from the app's callers
 * (shared/notes/api.md): product covers (PNG, served at /img/p<id>.png) and the slider captcha's
 * background (320x160) and 52x52 piece, sent as "data:image/png;base64,..." text, which
 * AppUtils.decodeBase64Bitmap decodes after the first comma.
 */
package shop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pics {
    static byte[] png(BufferedImage im) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static String dataUri(BufferedImage im) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(im));
    }

    /** A 320x160 picture drawn from rnd: a two-colour gradient with a few translucent discs. */
    static BufferedImage scene(Random rnd, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(rnd.nextFloat(), 0.5f, 0.9f), w, h, Color.getHSBColor(rnd.nextFloat(), 0.6f, 0.6f)));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 7; i++) {
            g.setColor(new Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256), 140));
            int d = w / 8 + rnd.nextInt(w / 4);
            g.fillOval(rnd.nextInt(w) - d / 2, rnd.nextInt(h) - d / 2, d, d);
        }
        g.dispose();
        return im;
    }

    /** A cover for product id, the same picture on every call. */
    static byte[] cover(int id) throws Exception {
        return png(scene(new Random(id * 7919L), 300, 300));
    }

    /** {bg, piece} as data URIs: the piece is the 52x52 square at (x, y) of bg, and bg shows a dark gap there. */
    static String[] slider(int x, int y) throws Exception {
        BufferedImage bg = scene(new Random(), 320, 160);
        BufferedImage piece = new BufferedImage(52, 52, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = piece.createGraphics();
        p.drawImage(bg.getSubimage(x, y, 52, 52), 0, 0, null);
        p.setColor(Color.WHITE);
        p.setStroke(new BasicStroke(2));
        p.drawRect(1, 1, 49, 49);
        p.dispose();
        Graphics2D g = bg.createGraphics();
        g.setColor(new Color(0, 0, 0, 120));
        g.fillRect(x, y, 52, 52);
        g.setColor(new Color(255, 255, 255, 200));
        g.drawRect(x, y, 51, 51);
        g.dispose();
        return new String[] {dataUri(bg), dataUri(piece)};
    }
}

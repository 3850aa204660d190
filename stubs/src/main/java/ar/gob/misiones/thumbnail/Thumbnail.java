// Stand-in for the thumbnail service client: scales an image to fit a box and writes it as PNG,
// in-process, on a worker thread.
package ar.gob.misiones.thumbnail;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class Thumbnail {

    private final String secret;
    private final Vertx vertx;

    public Thumbnail(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }

    /**
     * Reads src (any format ImageIO knows, whatever its name), scales it to fit ancho x alto
     * keeping its ratio (never enlarged), and writes it as PNG to destAbsPath. Fails when src is
     * not an image.
     */
    public Future<Void> generate(File src, String destAbsPath, Integer ancho, Integer alto) {
        return vertx.executeBlocking(() -> {
            BufferedImage img = ImageIO.read(src);
            if (img == null) {
                throw new IOException("no es una imagen");
            }
            int w = img.getWidth();
            int h = img.getHeight();
            double scale = 1.0;
            if (ancho != null && ancho > 0) {
                scale = Math.min(scale, (double) ancho / w);
            }
            if (alto != null && alto > 0) {
                scale = Math.min(scale, (double) alto / h);
            }
            int tw = Math.max(1, (int) Math.round(w * scale));
            int th = Math.max(1, (int) Math.round(h * scale));

            BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(img, 0, 0, tw, th, null);
            g.dispose();

            File dest = new File(destAbsPath);
            if (dest.getParentFile() != null) {
                Files.createDirectories(dest.getParentFile().toPath());
            }
            if (!ImageIO.write(out, "png", dest)) {
                throw new IOException("no se pudo escribir la miniatura");
            }
            return null;
        }, false);
    }
}

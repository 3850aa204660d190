package com.alsalor.core.util;

import com.alsalor.core.config.ServerConfigCont;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Uploaded files: <appFolder>/resources/<id> (thumbnail <id>_thumb.png beside it), temporary
 * uploads <appFolder>/tmp/<id>, placeholder images <appFolder>/images/<name>.png.
 */
public class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

    private static File resourcesFolder() {
        return new File(ServerConfigCont.appFolder(), "resources");
    }

    private static File tmpFolder() {
        return new File(ServerConfigCont.appFolder(), "tmp");
    }

    private static File folder(boolean tmp) {
        return tmp ? tmpFolder() : resourcesFolder();
    }

    public static File createOrReplace(byte[] content, Long id) throws IOException {
        return createOrReplace(content, id, false);
    }

    /**
     * Writes the content as file <id> in the resources folder, or the temporary one.
     */
    public static File createOrReplace(byte[] content, Long id, boolean tmp) throws IOException {
        File dir = folder(tmp);
        dir.mkdirs();
        File file = new File(dir, String.valueOf(id));
        Files.write(file.toPath(), content == null ? new byte[0] : content);
        return file;
    }

    /**
     * Content of file <id> in the resources folder, or the temporary one.
     */
    public static byte[] read(Long id, boolean tmp) throws IOException {
        return Files.readAllBytes(new File(folder(tmp), String.valueOf(id)).toPath());
    }

    public static boolean exist(Long id) {
        return id != null && find(id).isFile();
    }

    public static File find(Long id) {
        return new File(resourcesFolder(), String.valueOf(id));
    }

    /**
     * Deletes the file and its thumbnail.
     */
    public static void deleteFile(Long id) {
        deleteFile(id, false);
    }

    public static void deleteFile(Long id, boolean tmp) {
        if (id == null) {
            return;
        }
        new File(folder(tmp), String.valueOf(id)).delete();
        if (!tmp) {
            new File(resourcesFolder(), id + "_thumb.png").delete();
        }
    }

    /**
     * Files of the resources folder (thumbnails included); empty when there is none.
     */
    public static File[] getFiles() {
        File[] files = resourcesFolder().listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /**
     * Placeholder image classpath images/<name>.png, copied once to <appFolder>/images/.
     */
    public static File getThumbnailFile(String name) {
        File file = new File(new File(ServerConfigCont.appFolder(), "images"), name + ".png");
        if (!file.exists()) {
            try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream("images/" + name + ".png")) {
                if (in != null) {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    logger.log(Level.WARNING, "No existe la imagen images/" + name + ".png");
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "No se pudo copiar la imagen " + name, e);
            }
        }
        return file;
    }

    /**
     * The thumbnail <id>_thumb.png, or the "nodisponible" placeholder when it does not exist.
     */
    public static File findThumbnailOrDefault(Long id, String contentType) {
        File thumb = new File(resourcesFolder(), id + "_thumb.png");
        if (thumb.isFile()) {
            return thumb;
        }
        return getThumbnailFile("nodisponible");
    }

    /**
     * The image scaled down to fit width x height (keeping its proportions; one of them may be
     * null), as PNG in <appFolder>/tmp/resized/, reused while the source does not change. No size,
     * a size not smaller than the image, or a file that is not an image: the file itself.
     */
    public static File resizeFile(File file, Integer width, Integer height) {
        if ((width == null && height == null) || file == null || !file.isFile()) {
            return file;
        }
        try {
            File dir = new File(tmpFolder(), "resized");
            File out = new File(dir, file.getParentFile().getName() + "_" + file.getName()
                    + "_" + width + "x" + height + ".png");
            if (out.isFile() && out.lastModified() >= file.lastModified()) {
                return out;
            }
            BufferedImage src = ImageIO.read(file);
            if (src == null) {
                return file;
            }
            double scale;
            if (width != null && height != null) {
                scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
            } else if (width != null) {
                scale = (double) width / src.getWidth();
            } else {
                scale = (double) height / src.getHeight();
            }
            if (scale >= 1) {
                // not enlarged
                return file;
            }
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dest.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            dir.mkdirs();
            File part = File.createTempFile("resize", ".png", dir);
            ImageIO.write(dest, "png", part);
            Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (Exception e) {
            logger.log(Level.WARNING, "No se pudo redimensionar " + file, e);
            return file;
        }
    }
}

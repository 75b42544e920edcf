/*
 * Scales a BufferedImage to a fixed width and height and writes it to a file, picking the output
 * format from the path's extension. Each Dimension holds a width and a height that resizeAndWrite
 * can take. UploadEntity ties an upload key to the sizes kept for it. getModule finds that entry
 * by a linear scan and returns null for an unknown key.
 */
package com.calvodex.servicedesk.common;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Scales uploaded images to the sizes the UI shows them in.
 */
public class ImageUtil {

    private static final ImageUtil INSTANCE = new ImageUtil();

    public static ImageUtil getInstance() {
        return INSTANCE;
    }

    public enum Dimension {
        D155x38(155, 38), D640x200(640, 200), D960x300(960, 300);

        public final int width;
        public final int height;

        Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The uploads that keep scaled copies beside the original, by "{module}_{field}". */
    public enum UploadEntity {
        CUSTOM_LOGO("custom_logo", Dimension.D155x38, Dimension.D640x200, Dimension.D960x300);

        public final String module;
        public final Dimension[] dimensions;

        UploadEntity(String module, Dimension... dimensions) {
            this.module = module;
            this.dimensions = dimensions;
        }

        public static UploadEntity getModule(String module) {
            for (UploadEntity entity : values()) {
                if (entity.module.equals(module)) {
                    return entity;
                }
            }
            return null;
        }
    }

    /** Writes the image scaled to width x height to the path, in the format of the path's extension (png otherwise). */
    public void resizeAndWrite(BufferedImage image, int width, int height, String path) throws Exception {
        // The ARGB canvas keeps the source's transparency. Drawing into the full width x height
        // stretches the image without keeping its aspect ratio: 310x76 becomes 155x38 at exactly
        // half scale, but a 300x300 image is squashed.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        // The text after the last dot is lowercased, so "logo.PNG" gives "png". A path with no dot
        // is written as png.
        String format = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "png";
        BufferedImage out = scaled;
        // The JPEG and BMP writers get an image without alpha. The new RGB image starts all zero,
        // so transparent areas come out black.
        if (format.equals("jpg") || format.equals("jpeg") || format.equals("bmp")) {
            out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(scaled, 0, 0, null);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        // ImageIO.write returns false when it has no writer for the format name. PNG data is then
        // written to the same path, which keeps its original extension.
        if (!ImageIO.write(out, format, file)) {
            ImageIO.write(scaled, "png", file);
        }
    }
}

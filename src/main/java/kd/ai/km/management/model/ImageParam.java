package kd.ai.km.management.model;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a knowledge base's cover image from its name: a coloured square with the name's first
 * character (or its first two letters or digits for a Latin name) drawn in the middle. The colour
 * follows the name, so the same name always gives the same colour. The PNG is uploaded through
 * the attachment file service, and its path is what the knowledge base stores as its picture.
 */
public class ImageParam {
    private static final Logger log = LoggerFactory.getLogger(ImageParam.class);

    static {
        // Images are drawn on servers without a display; set before any AWT class starts up.
        if (System.getProperty("java.awt.headless") == null) {
            // A value given at start-up is left as it is; only an unset property is defaulted.
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static final int IMAGE_SIZE = 200;
    private static final String IMAGE_TYPE = "png";
    /**
     * 背景色板
     */
    private static final int[] COLORS = {0x276FF5, 0x1BA854, 0xFF991C, 0x7B61FF, 0x00A6A6, 0xF54F4F, 0x3D8BD9, 0xD96C2B};

    /**
     * 根据名称生成知识库图片并上传
     *
     * @param text 知识库名称（或方案名称）
     * @param folder 存放图片的目录
     * @return 图片路径；名称为空或生成、上传失败时为空
     */
    public static Optional<String> createImages(String text, String folder) {
        if (StringUtils.isBlank(text)) {
            return Optional.empty();
        }
        String name = text.trim();
        try {
            // The name is trimmed first, so " kb" and "kb" get the same colour. The remainder can
            // be negative (-7..7); taking abs after it keeps the index in 0..7 even for
            // Integer.MIN_VALUE, e.g. hash -13 gives -5, so index 5.
            byte[] image = drawImage(initials(name), COLORS[Math.abs(name.hashCode() % COLORS.length)]);
            // A generated file name, so two knowledge bases with the same name never write the
            // same file.
            String fileName = ID.genStringId() + "." + IMAGE_TYPE;
            String path = getImagePath(folder, fileName);
            // The path returned by the file service is what is kept, not the path asked for.
            String uploadPath = FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(fileName, path, new ByteArrayInputStream(image)));
            if (StringUtils.isBlank(uploadPath)) {
                log.error("Upload of the image of {} to {} gave no path", name, path);
                return Optional.empty();
            }
            return Optional.of(uploadPath);
        } catch (Exception | LinkageError e) {
            // LinkageError: a headless runtime without font support fails when loading fonts.
            log.error("Failed to create the image of {}: {}", name, e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * The first two letters or digits, upper-cased, when the name starts with a Latin letter or
     * digit ("kb docs" gives "KB"); otherwise the first character ("知识库" gives "知").
     */
    private static String initials(String name) {
        // The name is trimmed and not blank, so index 0 exists; codePointAt keeps a character
        // outside the BMP whole.
        int first = name.codePointAt(0);
        if (isAsciiLetterOrDigit(first)) {
            StringBuilder builder = new StringBuilder(2);
            // Stops at the first character that is not an ASCII letter or digit, so "a-b" gives
            // "A" and "k9x" gives "K9"; the first character already qualifies, so the result has 1
            // or 2 characters.
            for (int i = 0; i < name.length() && builder.length() < 2; i++) {
                char c = name.charAt(i);
                if (isAsciiLetterOrDigit(c)) {
                    builder.append(c);
                } else {
                    break;
                }
            }
            return builder.toString().toUpperCase(Locale.ROOT);
        }
        // Character.toChars gives both surrogates of a character outside the BMP, not half of it.
        return new String(Character.toChars(first));
    }

    private static boolean isAsciiLetterOrDigit(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static byte[] drawImage(String initials, int background) throws IOException {
        // TYPE_INT_RGB has no alpha, so the PNG is an opaque square.
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(new Color(background));
            graphics.fillRect(0, 0, IMAGE_SIZE, IMAGE_SIZE);
            // Two characters are drawn at 80 px and one at 100 px, so two letters still fit the
            // 200 px square.
            int fontSize = initials.length() > 1 ? IMAGE_SIZE * 2 / 5 : IMAGE_SIZE / 2;
            Font font = displayFont(initials, fontSize);
            if (font == null) {
                // No installed font has the glyph (e.g. no CJK font on the server): the plain
                // coloured square is kept rather than drawing a missing-glyph box.
                log.warn("No installed font can display {}; the image has no text", initials);
                // The finally block still disposes the graphics after this PNG is written.
                return toPng(image);
            }
            graphics.setFont(font);
            graphics.setColor(Color.WHITE);
            FontMetrics metrics = graphics.getFontMetrics();
            // Centres the text box: y is the top of the box plus the ascent, i.e. the baseline.
            // Example: height 116 and ascent 93 give y = 42 + 93 = 135.
            int x = (IMAGE_SIZE - metrics.stringWidth(initials)) / 2;
            int y = (IMAGE_SIZE - metrics.getHeight()) / 2 + metrics.getAscent();
            graphics.drawString(initials, x, y);
        } finally {
            graphics.dispose();
        }
        return toPng(image);
    }

    private static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, IMAGE_TYPE, out);
        return out.toByteArray();
    }

    /**
     * The bold sans-serif font when it has the glyphs, else the first installed font family that
     * has them, else null.
     */
    private static Font displayFont(String initials, int fontSize) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, fontSize);
        // canDisplayUpTo returns -1 only when every character has a glyph.
        if (font.canDisplayUpTo(initials) == -1) {
            return font;
        }
        // The first family that has the glyphs wins, in the order the environment lists them, so
        // the font can differ between servers.
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            Font candidate = new Font(family, Font.BOLD, fontSize);
            if (candidate.canDisplayUpTo(initials) == -1) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Example: folder "kmcreate" for account a1 on 20240105 gives "/a1/kmcreate/20240105/&lt;id&gt;.png".
     */
    private static String getImagePath(String folder, String fileName) {
        StringBuilder path = new StringBuilder();
        RequestContext context = RequestContext.get();
        // Without a request context or account id the account segment is left out, e.g.
        // "/kmcreate/20240105/<id>.png".
        if (context != null && StringUtils.isNotBlank(context.getAccountId())) {
            path.append('/').append(context.getAccountId());
        }
        if (StringUtils.isNotBlank(folder)) {
            // Slashes are stripped so "/kmcreate/" does not produce "//" in the path.
            path.append('/').append(StringUtils.strip(folder, "/"));
        }
        // A new formatter each call, since SimpleDateFormat is not thread-safe; the date is in the
        // server's default time zone.
        path.append('/').append(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        return path.append('/').append(fileName).toString();
    }
}

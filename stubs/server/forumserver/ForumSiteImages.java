// Part of the forum site replacement (see ForumServer): the pictures the forum draws itself, the
// login captcha (a GIF with its code drawn in it) and the default avatar. Made with the JDK's
// ImageIO, digits drawn from a 5×7 pixel font so no system font is needed.
package forumserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class ForumSiteImages {
    private static final String[] DIGITS = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110",
        "01110100010000100010001000100011111", "11111000100010000010000011000101110",
        "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000",
        "01110100011000101110100011000101110", "01110100011000101111000010001001100",
    };

    private ForumSiteImages() {}

    /** The captcha picture: the digits of code, 3× scaled, over a light noisy background. */
    static byte[] captchaGif(String code, long seed) throws IOException {
        int scale = 3, cell = 5 * scale + 6;
        BufferedImage img = new BufferedImage(code.length() * cell + 10, 7 * scale + 10, BufferedImage.TYPE_BYTE_INDEXED);
        Random r = new Random(seed);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, r.nextInt(8) == 0 ? 0xCCCCCC : 0xFFFFFF);
        for (int k = 0; k < code.length(); k++) {
            String glyph = DIGITS[code.charAt(k) - '0'];
            int left = 5 + k * cell + r.nextInt(4), top = 3 + r.nextInt(5);
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if (glyph.charAt(row * 5 + col) == '1') fill(img, left + col * scale, top + row * scale, scale, 0x003399);
        }
        return encode(img, "gif");
    }

    /** Discuz X3.5's default avatar (uc_server/images/noavatar.svg): a grey head on a light square. */
    static final String DEFAULT_AVATAR_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 200\">"
            + "<rect width=\"200\" height=\"200\" fill=\"#EEEEEE\"/><circle cx=\"100\" cy=\"80\" r=\"40\" fill=\"#999999\"/>"
            + "<circle cx=\"100\" cy=\"200\" r=\"80\" fill=\"#999999\"/></svg>";

    /** The older GIF default avatars (uc_server/images/noavatar_<size>.gif): a grey head on a light square. */
    static byte[] defaultAvatarGif(int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED);
        fill(img, 0, 0, size, 0xEEEEEE);
        int c = size / 2, head = size / 5;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int dx = x - c, dy = y - size * 2 / 5, by = y - size;
                if (dx * dx + dy * dy <= head * head || dx * dx + by * by <= (size * 2 / 5) * (size * 2 / 5)) img.setRGB(x, y, 0x999999);
            }
        return encode(img, "gif");
    }

    private static void fill(BufferedImage img, int x0, int y0, int n, int rgb) {
        for (int y = y0; y < Math.min(img.getHeight(), y0 + n); y++)
            for (int x = x0; x < Math.min(img.getWidth(), x0 + n); x++) img.setRGB(x, y, rgb);
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}

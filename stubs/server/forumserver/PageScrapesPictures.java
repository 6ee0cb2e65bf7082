// Part of the forum site replacement (see ForumServer): the pictures of the mall's goods and of the
// activities (forum.php?mod=image&aid=N&size=WxH), plain PNGs made with the JDK's ImageIO: a band of
// colour picked by the attachment id over a light background.
package forumserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class PageScrapesPictures {
    private static final int[] COLOURS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC};

    private PageScrapesPictures() {}

    static byte[] png(int aid, int width, int height) throws IOException {
        int w = Math.max(16, width), h = Math.max(16, height), colour = COLOURS[Math.floorMod(aid, COLOURS.length)];
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, y > h / 4 && y < h * 3 / 4 ? colour : 0xF5F5F5);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

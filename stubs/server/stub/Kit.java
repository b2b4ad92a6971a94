// Stand-in for the location's server (and its socket server): JSON helpers, the app's payload
// cipher (CryptLibUtility's scheme, written here again) and the PNG images the server answers.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class Kit {

    static final Color GREEN = new Color(0x2E7D32);
    static final Color RED = new Color(0xC62828);
    static final Color BLUE = new Color(0x1565C0);

    private Kit() {
    }

    /** The value as text ("" when absent or null); numbers and booleans as their text. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int def) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** true, 1, "1" and "true" count as set. */
    static boolean flag(JsonObject o, String key) {
        String s = str(o, key);
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray list(Object... items) {
        JsonArray a = new JsonArray();
        for (Object v : items) a.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
        return a;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(text.trim());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(all, 0, 16));
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /** A card in the given colour with one line of text per argument. */
    static String card(Color bg, String... lines) {
        return draw(new BufferedImage(360, 60 + 34 * lines.length, BufferedImage.TYPE_INT_RGB), bg, lines, null);
    }

    /** A visitor pass: the lines on white with a QR code of qrText. */
    static String pass(String qrText, String... lines) {
        return draw(new BufferedImage(360, 230 + 34 * lines.length, BufferedImage.TYPE_INT_RGB), Color.WHITE, lines, qrText);
    }

    /**
     * How far apart two pictures are, each as cells() gives it: the mean difference of their values
     * (0 to 255). MAX_VALUE when either is null.
     */
    static double faceDistance(int[] x, int[] y) {
        if (x == null || y == null) return Double.MAX_VALUE;
        double sum = 0;
        for (int i = 0; i < x.length; i++) sum += Math.abs(x[i] - y[i]);
        return sum / x.length;
    }

    /** A picture (Base64 PNG or JPEG) as 16x16 cells of average red, green and blue; null when it does not decode. */
    static int[] cells(String base64) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            int w = img.getWidth(), h = img.getHeight();
            int[] out = new int[16 * 16 * 3];
            for (int c = 0; c < 16 * 16; c++) {
                int x0 = c % 16 * w / 16, y0 = c / 16 * h / 16, n = 0;
                for (int y = y0; y < Math.max(y0 + 1, (c / 16 + 1) * h / 16); y++)
                    for (int x = x0; x < Math.max(x0 + 1, (c % 16 + 1) * w / 16); x++, n++)
                        for (int k = 0; k < 3; k++) out[c * 3 + k] += img.getRGB(x, y) >> (16 - 8 * k) & 0xff;
                for (int k = 0; k < 3; k++) out[c * 3 + k] /= n;
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] logo() {
        return Base64.getDecoder().decode(card(BLUE, "Acme Corp"));
    }

    private static String draw(BufferedImage img, Color bg, String[] lines, String qrText) {
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        int y = 20;
        if (qrText != null) {
            try {
                BitMatrix m = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 180, 180);
                g.setColor(Color.BLACK);
                for (int x = 0; x < m.getWidth(); x++)
                    for (int yy = 0; yy < m.getHeight(); yy++)
                        if (m.get(x, yy)) g.fillRect(90 + x, 10 + yy, 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            y = 200;
        }
        try {
            // Text needs fonts; a machine without any still gets the coloured image.
            g.setColor(bg.equals(Color.WHITE) ? Color.BLACK : Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            for (String l : lines) {
                y += 34;
                g.drawString(l == null ? "" : l, 16, y);
            }
        } catch (Throwable t) {
            // no fonts: leave the text out
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs the text sources of src/main/data into the resource files Assets reads:
 * p (properties), l<lang>_0 (strings), r1 (tracks, music), r2 (effects), r3 (dialog sound,
 * animations, override table) and <id>.png (images). Run by the build: java src/build/Pack.java <data dir> <out dir>
 */
public class Pack {

   /** A DataOutputStream that hands back what was written. */
   static final class Out extends DataOutputStream {
      Out() {
         super(new ByteArrayOutputStream());
      }

      byte[] bytes() {
         return ((ByteArrayOutputStream) this.out).toByteArray();
      }
   }

   public static void main(String[] args) throws IOException {
      Path in = Path.of(args[0]);
      Path out = Path.of(args[1]);
      Files.createDirectories(out);

      Out p = new Out();
      for (String[] f : rows(in.resolve("p.txt"), "\\s*=\\s*")) {
         p.writeByte(Integer.parseInt(f[0]));
         p.writeUTF(f[1]);
      }
      Files.write(out.resolve("p"), p.bytes());

      try (var files = Files.list(in)) {
         for (Path file : files.filter(f -> f.getFileName().toString().matches("l\\d+_\\d+\\.txt")).toList()) {
            Map<Integer, byte[]> strings = new TreeMap<>();
            for (String[] f : rows(file, "\\s*=\\s*")) {
               Out s = new Out();
               s.writeUTF(f.length > 1 ? f[1] : "");
               strings.put(Integer.parseInt(f[0]), s.bytes());
            }
            Files.write(out.resolve(file.getFileName().toString().replace(".txt", "")), bundle(strings));
         }
      }

      Map<Integer, byte[]> res = new TreeMap<>();
      tracks(rows(in.resolve("tracks.txt"), "\\s+"), res);
      for (String[] f : rows(in.resolve("sounds.txt"), "\\s+")) {
         int ms = Integer.parseInt(f[2]);
         res.put(Integer.parseInt(f[0]), f[1].equals("mp3") ? mp3(ms) : wav(ms));
      }
      animations(rows(in.resolve("anims.txt"), "\\s+"), res);
      res.put(196949, new byte[0]);   // the language override table, empty
      for (String[] f : rows(in.resolve("images.txt"), "\\s+")) {
         image(out.resolve(f[0] + ".png"), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16));
      }
      for (int b = 1; b <= 3; b++) {
         Map<Integer, byte[]> entries = new TreeMap<>();
         for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            if (e.getKey() >>> 16 == b) {
               entries.put(e.getKey() & 0xFFFF, e.getValue());
            }
         }
         Files.write(out.resolve("r" + b), bundle(entries));
      }
   }

   /** The non-blank, non-comment lines of a file, each split by the separator (into at most 2 parts for "="). */
   static List<String[]> rows(Path file, String separator) throws IOException {
      List<String[]> rows = new ArrayList<>();
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
         line = line.trim();
         if (!line.isEmpty() && !line.startsWith("#")) {
            rows.add(line.split(separator, separator.contains("=") ? 2 : -1));
         }
      }
      return rows;
   }

   /** Bundle: int total length, int count, count absolute int offsets, then the entries (missing ones empty). */
   static byte[] bundle(Map<Integer, byte[]> entries) throws IOException {
      int count = Collections.max(entries.keySet()) + 1;
      Out head = new Out();
      Out data = new Out();
      int offset = 8 + 4 * count;
      for (int i = 0; i < count; i++) {
         data.write(entries.getOrDefault(i, new byte[0]));
      }
      head.writeInt(offset + data.size());
      head.writeInt(count);
      for (int i = 0; i < count; i++) {
         head.writeInt(offset);
         offset += entries.getOrDefault(i, new byte[0]).length;
      }
      head.write(data.bytes());
      return head.bytes();
   }

   /** Shapes and levels (see tracks.txt) into r1 entries 1-4, 33 tracks per entry. */
   static void tracks(List<String[]> rows, Map<Integer, byte[]> res) throws IOException {
      Map<String, int[]> shapes = new HashMap<>();
      List<byte[]> tracks = new ArrayList<>();
      for (String[] f : rows) {
         if (f[0].equals("shape")) {
            int[] dy = new int[f.length - 2];
            for (int i = 0; i < dy.length; i++) {
               dy[i] = Integer.parseInt(f[i + 2]);
            }
            shapes.put(f[1], dy);
         } else {
            check(Integer.parseInt(f[1]) == tracks.size(), "levels must be listed in order: " + f[1]);
            int[] bridge = f.length > 5 ? ints(f[5].replace('-', ',')) : new int[] { -1 };
            tracks.add(track(shapes.get(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), bridge[0], bridge[bridge.length - 1]));
         }
      }
      for (int e = 0; e * 33 < tracks.size(); e++) {
         List<byte[]> pack = tracks.subList(e * 33, Math.min(tracks.size(), e * 33 + 33));
         Out o = new Out();
         o.writeByte(1);   // version
         int start = 1 + 4 * pack.size();
         for (int k = 0; k < pack.size(); k++) {
            // offsets count from the end of their own field
            o.writeInt(start - (5 + 4 * k));
            start += pack.get(k).length;
         }
         for (byte[] t : pack) {
            o.write(t);
         }
         res.put(65537 + e, o.bytes());
      }
   }

   /** One track: segments of 25 x dy (units of 6 px, up positive), bridge segments from..to (-1 none), then coins spread evenly. */
   static byte[] track(int[] dy, int segments, int coins, int from, int to) throws IOException {
      check(coins <= 2 * segments, "at most two coins per segment");
      Out o = new Out();
      o.writeShort(segments);
      for (int s = 0; s < segments; s++) {
         o.writeByte(s >= from && s <= to ? 8 : 0);   // segment flags: 8 a bridge that gives way under a rider who stays on it
         o.writeByte(25);
         o.writeByte(dy[s % dy.length]);
      }
      o.writeShort(coins);
      for (int c = 0; c < coins; c++) {
         int at = (2 * c + 1) * segments * 128 / coins;   // middle of the c-th equal part, in 1/256 segment
         o.writeShort(at >> 8);
         o.writeByte(at & 255);
         o.writeByte(10);   // kind 10: coin
         o.writeByte(0);    // on the track
      }
      return o.bytes();
   }

   /** 8 kHz 8-bit mono PCM silence. */
   static byte[] wav(int ms) throws IOException {
      int n = 8 * ms;
      Out o = new Out();
      o.writeBytes("RIFF");
      o.writeInt(Integer.reverseBytes(36 + n));
      o.writeBytes("WAVEfmt ");
      o.writeInt(Integer.reverseBytes(16));
      o.writeShort(Short.reverseBytes((short) 1));   // PCM
      o.writeShort(Short.reverseBytes((short) 1));   // mono
      o.writeInt(Integer.reverseBytes(8000));        // sample rate
      o.writeInt(Integer.reverseBytes(8000));        // bytes per second
      o.writeShort(Short.reverseBytes((short) 1));   // block align
      o.writeShort(Short.reverseBytes((short) 8));   // bits per sample
      o.writeBytes("data");
      o.writeInt(Integer.reverseBytes(n));
      for (int i = 0; i < n; i++) {
         o.writeByte(0x80);
      }
      return o.bytes();
   }

   /** MPEG-1 Layer III silence: 144-byte mono frames at 32 kbit/s, 32 kHz (36 ms each), all side info zero. */
   static byte[] mp3(int ms) throws IOException {
      Out o = new Out();
      for (int t = 0; t < ms; t += 36) {
         o.write(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0});
         o.write(new byte[140]);
      }
      return o.bytes();
   }

   /** The animation table (see anims.txt) into r3 entries; "default" fills every id 196612..196944 not listed. */
   static void animations(List<String[]> rows, Map<Integer, byte[]> res) throws IOException {
      Map<Integer, byte[]> anims = new TreeMap<>();
      String[] fallback = null;
      for (String[] f : rows) {
         if (f[0].equals("default")) {
            fallback = f;
         } else {
            check(anims.put(Integer.parseInt(f[0]), animation(f)) == null, "listed twice: " + f[0]);
         }
      }
      for (int id = 196612; id <= 196944; id++) {
         res.put(id, anims.containsKey(id) ? anims.remove(id) : animation(fallback));
      }
      check(anims.isEmpty(), "ids outside 196612..196944: " + anims.keySet());
   }

   /**
    * Animation entry, 16-bit coordinates and durations: flags, frames, loop, 0, box x, y, w, h, 0,
    * frame indices (255 = own data), durations, alt flag [alt box, 6 empty effects], then per frame:
    * parts (x, y, w, h, colour, style 0 fill / 1 outline) and markers (index, x, y, w, h).
    */
   static byte[] animation(String[] f) throws IOException {
      int n = Integer.parseInt(f[1]);
      int w = Integer.parseInt(f[2]);
      int h = Integer.parseInt(f[3]);
      int x = f[4].equals("tl") ? 0 : f[4].equals("tr") ? -w : -w / 2;
      int y = f[4].equals("b") ? -h : f[4].equals("c") ? -h / 2 : 0;
      int colour = Integer.parseInt(f[5], 16);
      int ms = Integer.parseInt(f[6]);
      check(n >= 1 && w > 0 && h > 0 && (ms > 0 || n == 1), "bad animation row " + f[0]);
      boolean once = false;
      int[] alt = null;
      List<int[]> markers = new ArrayList<>();
      for (int i = 7; i < f.length; i++) {
         String[] kv = f[i].split("=");
         if (kv[0].equals("once")) {
            once = true;
         } else if (kv[0].equals("alt")) {
            alt = ints(kv[1]);
         } else if (kv[0].equals("m")) {
            markers.add(ints(kv[1]));
         } else if (kv[0].equals("spread")) {
            int count = Integer.parseInt(kv[1]);
            for (int k = 0; k < count; k++) {
               markers.add(new int[]{k, x + (2 * k + 1) * w / (2 * count), k % 2 == 0 ? -h / 4 : h / 4, 0, 0});
            }
         } else {
            check(false, "unknown option " + f[i]);
         }
      }
      Out o = new Out();
      o.writeByte(3);
      o.writeByte(n);
      o.writeByte(once ? 0 : 1);
      o.writeByte(0);
      shorts(o, x, y, w, h);
      o.writeByte(0);
      for (int i = 0; i < n; i++) {
         o.writeByte(255);
      }
      for (int i = 0; i < n; i++) {
         o.writeShort(ms);
      }
      o.writeByte(alt != null ? 1 : 0);
      if (alt != null) {
         shorts(o, alt);
         o.write(new byte[6]);   // six effects without keys
      }
      for (int i = 0; i < n; i++) {
         o.writeByte(2);
         shorts(o, x, y, w, h);
         o.writeInt(lighter(colour, 32 * i));
         o.writeByte(0);
         shorts(o, x, y, w, h);
         o.writeInt(0x202020);
         o.writeByte(1);
         o.writeByte(markers.size());
         for (int[] m : markers) {
            o.writeByte(m[0]);
            shorts(o, m[1], m[2], m[3], m[4]);
         }
      }
      return o.bytes();
   }

   /** A PNG of a plain box: the colour with a dark outline, as the animation frames are drawn. */
   static void image(Path file, int w, int h, int colour) throws IOException {
      java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            image.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0x202020 : colour);
         }
      }
      javax.imageio.ImageIO.write(image, "png", file.toFile());
   }

   static int lighter(int rgb, int add) {
      int r = Math.min(255, (rgb >> 16 & 255) + add);
      int g = Math.min(255, (rgb >> 8 & 255) + add);
      int b = Math.min(255, (rgb & 255) + add);
      return r << 16 | g << 8 | b;
   }

   static int[] ints(String csv) {
      String[] parts = csv.split(",");
      int[] values = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         values[i] = Integer.parseInt(parts[i]);
      }
      return values;
   }

   static void shorts(Out o, int... values) throws IOException {
      for (int v : values) {
         o.writeShort(v);
      }
   }

   static void check(boolean ok, String message) {
      if (!ok) {
         throw new IllegalArgumentException(message);
      }
   }
}

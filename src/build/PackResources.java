import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Build tool: packs the readable resource sources into the three files the program loads from the
 * class path root, in the layouts of TextResources.loadResources, HtmlResources.loadStrings and
 * ImageResources.readImages.
 *
 * Usage: java PackResources.java SOURCE_DIR OUTPUT_DIR
 *   SOURCE_DIR/text.txt      -> OUTPUT_DIR/text.dat   (notation: see the head of text.txt)
 *   SOURCE_DIR/html/NN-*.html -> OUTPUT_DIR/html.dat (notation: see SOURCE_DIR/README.md)
 *   41 blank 16x16 GIF89a     -> OUTPUT_DIR/image.dat
 */
public class PackResources {

    static final int IMAGE_COUNT = 41;

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        TreeMap<Integer, String[]> texts = readTexts(src.resolve("text.txt"));
        Files.write(out.resolve("text.dat"), packTexts(texts));
        Files.write(out.resolve("html.dat"), packTemplates(readTemplates(src.resolve("html"), texts)));
        Files.write(out.resolve("image.dat"), packImages());
        System.out.println("PackResources: " + (texts.lastKey() + 1) + " texts, "
                + IMAGE_COUNT + " images -> " + out);
    }

    // ---- text.dat ------------------------------------------------------------------------------

    static final Pattern TEXT_LINE = Pattern.compile("(\\d+)\\.(en|de)\\s*(\\+?=)(.*)");

    static TreeMap<Integer, String[]> readTexts(Path file) throws IOException {
        TreeMap<Integer, String[]> texts = new TreeMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            Matcher m = TEXT_LINE.matcher(line);
            if (!m.matches())
                throw error(file, n, "expected NUMBER.en = text or NUMBER.de = text");
            int number = Integer.parseInt(m.group(1));
            int lang = m.group(2).equals("en") ? 0 : 1;
            String value = decodeText(m.group(4).strip(), file, n);
            String[] pair = texts.computeIfAbsent(number, k -> new String[2]);
            if (m.group(3).equals("+=")) {
                if (pair[lang] == null)
                    throw error(file, n, "+= before =");
                pair[lang] += "\n" + value;
            } else {
                if (pair[lang] != null)
                    throw error(file, n, "text " + number + "." + m.group(2) + " given twice");
                pair[lang] = value;
            }
        }
        for (var e : texts.entrySet())
            if (e.getValue()[0] == null || e.getValue()[1] == null)
                throw new IllegalArgumentException(file + ": text " + e.getKey() + " needs en and de");
        return texts;
    }

    /** Escapes of text.txt; {n} becomes the placeholder bytes 0, n. */
    static String decodeText(String s, Path file, int line) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 's' -> b.append(' ');
                    case '\\', '{' -> b.append(e);
                    default -> throw error(file, line, "unknown escape \\" + e);
                }
            } else if (c == '{') {
                int end = s.indexOf('}', i);
                if (end < 0 || !s.substring(i + 1, end).matches("\\d+"))
                    throw error(file, line, "placeholder must be {number}; write \\{ for a plain {");
                int arg = Integer.parseInt(s.substring(i + 1, end));
                if (arg > 254)
                    throw error(file, line, "argument number above 254");
                b.append('\0').append((char) arg);
                i = end;
            } else if (c > 0xFE || c < ' ') {
                // 0xFF ends a text in text.dat; other control characters have no notation here
                throw error(file, line, "character " + (int) c + " cannot be packed");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Header line, then GZIP: count line, per text "english 0xFF german 0xFF". */
    static byte[] packTexts(TreeMap<Integer, String[]> texts) throws IOException {
        int count = texts.lastKey() + 1;
        StringBuilder body = new StringBuilder().append(count).append('\n');
        for (int i = 0; i < count; i++) {
            String[] pair = texts.getOrDefault(i, new String[] { "", "" });
            body.append(pair[0]).append('\u00ff').append(pair[1]).append('\u00ff');
        }
        return withHeader("MM3-WebAssistant Text 4\n", gzip(body.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    // ---- html.dat ------------------------------------------------------------------------------

    static final Pattern DIRECTIVE_LINE = Pattern.compile("(\\{\\{(#[^}]*|args \\d+)\\}\\})+");
    static final Pattern ARGS = Pattern.compile("\\{\\{args (\\d+)\\}\\}");
    static final Pattern FILE_NAME = Pattern.compile("(\\d+)-[\\w-]+\\.html");

    static class Template {
        String name;
        int argCount;
        int maxArg = -1;
        List<Integer> includes = new ArrayList<>();
        List<Integer> includeSubArgs = new ArrayList<>();
        String packed;
    }

    static TreeMap<Integer, Template> readTemplates(Path dir, TreeMap<Integer, String[]> texts) throws IOException {
        TreeMap<Integer, Template> templates = new TreeMap<>();
        List<Path> files;
        try (var list = Files.list(dir)) {
            files = list.filter(p -> p.toString().endsWith(".html")).sorted().toList();
        }
        for (Path file : files) {
            Matcher name = FILE_NAME.matcher(file.getFileName().toString());
            if (!name.matches())
                throw new IllegalArgumentException(file + ": name must be NUMBER-words.html");
            Template t = new Template();
            t.name = file.getFileName().toString();
            String src = Files.readString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
            Matcher args = ARGS.matcher(src);
            if (!args.find())
                throw new IllegalArgumentException(file + ": {{args N}} missing");
            t.argCount = Integer.parseInt(args.group(1));
            StringBuilder kept = new StringBuilder();
            for (String line : src.split("\n", -1))
                if (!DIRECTIVE_LINE.matcher(line.strip()).matches())
                    kept.append(line).append('\n');
            String text = kept.toString();
            while (text.endsWith("\n"))
                text = text.substring(0, text.length() - 1);
            t.packed = encodeTemplate(text, t, texts, file);
            if (t.maxArg >= t.argCount)
                throw new IllegalArgumentException(file + ": {{" + t.maxArg + "}} but {{args " + t.argCount + "}}");
            if (templates.put(Integer.parseInt(name.group(1)), t) != null)
                throw new IllegalArgumentException(file + ": number used twice");
        }
        for (Template t : templates.values())
            for (int i = 0; i < t.includes.size(); i++) {
                Template target = templates.get(t.includes.get(i));
                if (target == null)
                    throw new IllegalArgumentException(t.name + ": includes missing template " + t.includes.get(i));
                // HtmlResources.expand gives an include without sub-arguments an empty argument list
                if (target.maxArg >= t.includeSubArgs.get(i))
                    throw new IllegalArgumentException(t.name + ": " + target.name + " needs more arguments");
            }
        return templates;
    }

    /** Turns the {{...}} notation into the control characters that HtmlResources.expand reads. */
    static String encodeTemplate(String s, Template t, TreeMap<Integer, String[]> texts, Path file) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int open = s.indexOf("{{", i);
            if (open < 0)
                open = s.length();
            literal(b, s.substring(i, open), file);
            if (open == s.length())
                break;
            int close = s.indexOf("}}", open);
            if (close < 0)
                throw new IllegalArgumentException(file + ": unclosed {{");
            String d = s.substring(open + 2, close).strip();
            i = close + 2;
            if (d.startsWith("#") || d.startsWith("args ")) {
                continue;
            } else if (d.matches("\\d+")) {
                t.maxArg = Math.max(t.maxArg, Integer.parseInt(d));
                b.append('\u0002').append(d).append('\u0002');
            } else if (d.matches("text \\d+")) {
                int n = Integer.parseInt(d.substring(5));
                String[] pair = texts.get(n);
                if (pair == null || pair[0].isEmpty() || pair[1].isEmpty() || (pair[0] + pair[1]).indexOf('\0') >= 0)
                    throw new IllegalArgumentException(file + ": text " + n + " missing, empty or with placeholders");
                b.append('\u0003').append(n).append('\u0003');
            } else if (d.startsWith("include ")) {
                String[] parts = d.substring(8).split("\\|", -1);
                String key = parts[0].strip();
                if (!key.matches("\\d+"))
                    throw new IllegalArgumentException(file + ": include needs a template number");
                t.includes.add(Integer.parseInt(key));
                t.includeSubArgs.add(parts.length - 1);
                b.append('\u000c').append(key);
                for (int p = 1; p < parts.length; p++) {
                    if (parts[p].isBlank())
                        throw new IllegalArgumentException(file + ": empty sub-argument (expand skips it)");
                    b.append('\u000e');
                    literal(b, parts[p].strip(), file);
                }
                b.append('\u000c');
            } else if (d.startsWith("setting ")) {
                String which = d.substring(8).strip();
                int code = List.of("language", "date", "site", "url", "fontsize").indexOf(which);
                if (code < 0)
                    throw new IllegalArgumentException(file + ": unknown setting " + which);
                b.append('\u0006').append((char) (0x0f + code)).append('\u0006');
            } else {
                throw new IllegalArgumentException(file + ": unknown {{" + d + "}}");
            }
        }
        return b.toString();
    }

    static void literal(StringBuilder b, String s, Path file) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0xff || (c < ' ' && c != '\n' && c != '\t'))
                throw new IllegalArgumentException(file + ": character " + (int) c + " cannot be packed");
            b.append(c);
        }
    }

    /** Header line, then GZIP: count line, per template its text and a 0x00. */
    static byte[] packTemplates(TreeMap<Integer, Template> templates) throws IOException {
        int count = templates.lastKey() + 1;
        StringBuilder body = new StringBuilder().append(count).append('\n');
        for (int i = 0; i < count; i++) {
            Template t = templates.get(i);
            body.append(t == null ? "" : t.packed).append('\0');
        }
        return withHeader("Sample-WebAssistant Html\n", gzip(body.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    // ---- image.dat -----------------------------------------------------------------------------

    /**
     * Header line, then the images 40 down to 0: four bytes big-endian (length less the 6-byte
     * "GIF89a" signature), then the bytes after the signature in reverse order.
     */
    static byte[] packImages() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("MM3-WebAssistant Image 1\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = IMAGE_COUNT; i-- > 0; ) {
            byte[] gif = blankGif();
            int length = gif.length - 6;
            out.write(new byte[] { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length });
            for (int p = gif.length; --p >= 6; )
                out.write(gif[p]);
        }
        return out.toByteArray();
    }

    /** A 16x16 GIF89a, every pixel colour 0, which is transparent. */
    static byte[] blankGif() {
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        g.writeBytes("GIF89a".getBytes(StandardCharsets.ISO_8859_1));
        g.writeBytes(new byte[] { 16, 0, 16, 0, (byte) 0x80, 0, 0 });          // screen, 2-colour table
        g.writeBytes(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0 });
        g.writeBytes(new byte[] { 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0 });        // transparent colour 0
        g.writeBytes(new byte[] { 0x2c, 0, 0, 0, 0, 16, 0, 16, 0, 0 });          // image 16x16
        // LZW, minimum code size 2 (clear 4, end 5, 3-bit codes): a clear code before every two
        // pixels keeps the table from growing past 3-bit codes.
        BitWriter bits = new BitWriter();
        for (int p = 0; p < 256; p += 2) {
            bits.write(4);
            bits.write(0);
            bits.write(0);
        }
        bits.write(5);
        byte[] data = bits.toBytes();
        g.write(2);
        for (int p = 0; p < data.length; p += 255) {
            int n = Math.min(255, data.length - p);
            g.write(n);
            g.write(data, p, n);
        }
        g.write(0);
        g.write(0x3b);
        return g.toByteArray();
    }

    static class BitWriter {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer, count;

        void write(int code) {
            buffer |= code << count;
            count += 3;
            while (count >= 8) {
                out.write(buffer & 0xff);
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toBytes() {
            if (count > 0)
                out.write(buffer & 0xff);
            count = 0;
            return out.toByteArray();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    static byte[] withHeader(String header, byte[] data) {
        byte[] h = header.getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[h.length + data.length];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(data, 0, all, h.length, data.length);
        return all;
    }

    static IllegalArgumentException error(Path file, int line, String message) {
        return new IllegalArgumentException(file + ":" + (line + 1) + ": " + message);
    }
}

package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Packs files into the content format that unnamed.ResourceCache.load reads (big-endian ints):
 * 8 header bytes, version, entry count N, N x (name length, name, offset of the data entry),
 * N x (name length, name, data length, data). Names are lower-cased.
 *
 * Usage: java src/test/java/tools/Pack.java content-folder out.fgxp
 */
public class Pack {

    public static byte[] pack(Map<String, byte[]> entries) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            if (files.put(name, e.getValue()) != null) {
                throw new IllegalArgumentException("duplicate name: " + name);
            }
        }
        int offset = 8 + 4 + 4; // header, version, count
        for (String name : files.keySet()) {
            offset += 4 + bytes(name).length + 4;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.write(new byte[] {'F', 'G', 'X', 'P', 0, 0, 0, 0});
            out.writeInt(1);
            out.writeInt(files.size());
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                byte[] name = bytes(e.getKey());
                out.writeInt(name.length);
                out.write(name);
                out.writeInt(offset);
                offset += 4 + name.length + 4 + e.getValue().length;
            }
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                byte[] name = bytes(e.getKey());
                out.writeInt(name.length);
                out.write(name);
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return buf.toByteArray();
    }

    private static byte[] bytes(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Pack.java <content-folder> <out.fgxp>");
            System.exit(2);
        }
        List<Path> paths;
        try (Stream<Path> s = Files.list(Paths.get(args[0]))) {
            paths = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Map<String, byte[]> entries = new TreeMap<>();
        for (Path p : paths) {
            entries.put(p.getFileName().toString(), Files.readAllBytes(p));
        }
        byte[] packed = pack(entries);
        Files.write(Paths.get(args[1]), packed);
        System.out.println("packed " + entries.size() + " files, " + packed.length + " bytes: " + args[1]);
    }
}

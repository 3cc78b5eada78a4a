/*
 * Copies a plugin jar entry by entry, sending classes that pass PaperCompatTransformer's byte
 * pre-check through an ASM read-transform-write pass and keeping the new bytes only if at least
 * one rewrite happened. Other entries, resources included, are copied unchanged, and the summed
 * rewrite count is returned for main to print.
 */
package net.raldelia.geyserrecipefixpatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.raldelia.geyserrecipefixpatcher.transform.PaperCompatTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/** Command-line start: patches a plugin jar's classes with PaperCompatTransformer */
public final class Patcher {

    private Patcher() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: Patcher <input.jar> <output.jar>");
            System.exit(1);
        }
        System.out.println("Rewrites: " + patch(Path.of(args[0]), Path.of(args[1])));
    }

    /** Copies every entry of the input jar to the output jar, rewriting classes that need it */
    static int patch(Path input, Path output) throws IOException {
        int total = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(input));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(output))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // The whole entry is read up front because both the pre-check and ClassReader need
                // all of its bytes.
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")
                        && PaperCompatTransformer.mightNeedRewrite(bytes)) {
                    // Flags 0: the transformer keeps the stack shape, so frames and maxima stand.
                    ClassWriter writer = new ClassWriter(0);
                    PaperCompatTransformer transformer = new PaperCompatTransformer(writer);
                    new ClassReader(bytes).accept(transformer, 0);
                    // A class with zero rewrites keeps its original bytes, so classes the
                    // transformer leaves alone are not reserialized by ASM.
                    if (transformer.rewrites() > 0) {
                        bytes = writer.toByteArray();
                        total += transformer.rewrites();
                    }
                }
                // Only the name carries over; the input entry's timestamps and other metadata are
                // not copied.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        return total;
    }
}

/*
 * Builds classes in memory with ASM through classBytes and checks three things: a patched jar's
 * classes run and return what the server-side calls would, near-miss instructions are left alone,
 * and PaperCompat fails with IllegalStateException when ServerPlayer lacks the synchronizer field.
 * Each generated method wraps one instruction sequence between loading its Object argument and
 * returning.
 */
package net.raldelia.geyserrecipefixpatcher;

import static org.junit.Assert.*;
import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.raldelia.geyserrecipefix.PaperCompat;
import net.raldelia.geyserrecipefixpatcher.transform.PaperCompatTransformer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

public class PatcherTest {

    /**
     * The two targets; the near-miss test changes exactly one part of one of them.
     */
    private static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    private static final String COPY_DESC =
            "(Lorg/bukkit/inventory/ItemStack;)Lnet/minecraft/world/item/ItemStack;";
    private static final String PLAYER = "net/minecraft/server/level/ServerPlayer";
    private static final String SYNC = "containerSynchronizer";
    private static final String SYNC_DESC = "Lnet/minecraft/world/inventory/ContainerSynchronizer;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchedPluginRunsOnPaperCompat() throws Exception {
        Path in = tmp.newFile("plugin.jar").toPath();
        Path out = tmp.newFile("patched.jar").toPath();
        byte[] yml = {'x'};
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in))) {
            zip.putNextEntry(new ZipEntry("Plugin.class"));
            // m0 calls fromBukkitCopy, which the ItemStack class under stubs does not declare, so
            // m0 can only run once the call is rewritten.
            zip.write(classBytes("Plugin", mv -> {
                mv.visitTypeInsn(CHECKCAST, "org/bukkit/inventory/ItemStack");
                mv.visitMethodInsn(INVOKESTATIC, ITEM_STACK, "fromBukkitCopy", COPY_DESC, false);
            }, mv -> {
                // m1 reads ServerPlayer's private containerSynchronizer field directly; the test
                // expects the result to match PaperCompat's accessor.
                mv.visitTypeInsn(CHECKCAST, PLAYER);
                mv.visitFieldInsn(GETFIELD, PLAYER, SYNC, SYNC_DESC);
            }));
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(yml);
        }

        // One rewrite per target method; plugin.yml adds nothing.
        assertEquals(2, Patcher.patch(in, out));

        try (URLClassLoader loader =
                     new URLClassLoader(new URL[] {out.toUri().toURL()}, getClass().getClassLoader())) {
            assertArrayEquals(yml, loader.getResourceAsStream("plugin.yml").readAllBytes());
            Class<?> plugin = loader.loadClass("Plugin");
            ItemStack stack = (ItemStack) plugin.getMethod("m0", Object.class)
                    .invoke(null, new org.bukkit.inventory.ItemStack("STONE", 3));
            assertEquals("STONE", stack.getItem());
            assertEquals(3, stack.getCount());
            ServerPlayer player = new ServerPlayer();
            assertSame(PaperCompat.containerSynchronizer(player),
                    plugin.getMethod("m1", Object.class).invoke(null, player));
        }
    }

    @Test
    public void transformerRewritesOnlyTheTwoTargets() {
        // Each method misses a target in one part: a write instead of a read (DUP supplies the
        // value), another field owner, another call owner, and the right owner with another
        // descriptor.
        byte[] others = classBytes("Others", mv -> {
            mv.visitInsn(DUP);
            mv.visitFieldInsn(PUTFIELD, PLAYER, SYNC, SYNC_DESC);
        }, mv -> mv.visitFieldInsn(GETFIELD, "Other", SYNC, SYNC_DESC),
                mv -> mv.visitMethodInsn(INVOKESTATIC, "Other", "fromBukkitCopy", COPY_DESC, false),
                mv -> mv.visitMethodInsn(INVOKESTATIC, ITEM_STACK, "fromBukkitCopy",
                        "(Ljava/lang/Object;)Ljava/lang/Object;", false));
        PaperCompatTransformer transformer = new PaperCompatTransformer(new ClassWriter(0));
        new ClassReader(others).accept(transformer, 0);

        assertEquals(0, transformer.rewrites());
        // A class without methods must fail the pre-check, so Patcher copies it unparsed.
        assertFalse(PaperCompatTransformer.mightNeedRewrite(classBytes("Plain")));
    }

    @Test
    public void containerSynchronizerFailsWithoutTheField() throws Exception {
        // Writes a ServerPlayer with no fields, at its package path.
        Path dir = tmp.newFolder().toPath();
        Files.createDirectories(dir.resolve(PLAYER).getParent());
        Files.write(dir.resolve(PLAYER + ".class"), classBytes(PLAYER));
        URL[] path = {dir.toUri().toURL(),
                PaperCompat.class.getProtectionDomain().getCodeSource().getLocation()};

        // The platform loader as parent hides the test classpath, so this PaperCompat links to the
        // fieldless ServerPlayer above instead of the one with the field.
        try (URLClassLoader server = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> player = server.loadClass(PLAYER.replace('/', '.'));
            Method read = server.loadClass(PaperCompat.class.getName()).getMethod(SYNC, player);
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> read.invoke(null, (Object) null));
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    /** Writes a class whose static methods m0, m1, ... take and return an Object through a body */
    @SafeVarargs
    private static byte[] classBytes(String name, Consumer<MethodVisitor>... bodies) {
        // COMPUTE_MAXS replaces the zeros given to visitMaxs; no frames are needed because every
        // body is straight-line code.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        for (int i = 0; i < bodies.length; i++) {
            MethodVisitor mv = writer.visitMethod(ACC_PUBLIC | ACC_STATIC, "m" + i,
                    "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            bodies[i].accept(mv);
            mv.visitInsn(ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }
}

/*
 * Rewrites bytecode in each visited method so that two Mojang-mapped accesses go through
 * PaperCompat instead. Static calls to ItemStack.fromBukkitCopy with the exact descriptor keep
 * their name and descriptor and only change owner, and GETFIELD reads of
 * ServerPlayer.containerSynchronizer become a static call to PaperCompat.containerSynchronizer.
 * mightNeedRewrite can skip classes before ASM parses them, and rewrites() reports afterwards
 * whether anything changed.
 */
package net.raldelia.geyserrecipefixpatcher.transform;

import java.nio.charset.StandardCharsets;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrite invokestatic ItemStack.fromBukkitCopy -> PaperCompat.fromBukkitCopy and
 * getfield ServerPlayer.containerSynchronizer -> PaperCompat.containerSynchronizer,
 * counting each rewrite
 */
public final class PaperCompatTransformer extends ClassVisitor {

    private static final String HELPER = "net/raldelia/geyserrecipefix/PaperCompat";

    private static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    private static final String FROM_BUKKIT_COPY = "fromBukkitCopy";
    private static final String FROM_BUKKIT_COPY_DESC =
            "(Lorg/bukkit/inventory/ItemStack;)Lnet/minecraft/world/item/ItemStack;";

    private static final String SERVER_PLAYER = "net/minecraft/server/level/ServerPlayer";
    private static final String SYNC_FIELD = "containerSynchronizer";
    private static final String SYNC_FIELD_DESC =
            "Lnet/minecraft/world/inventory/ContainerSynchronizer;";
    /**
     * Takes the player and returns the synchronizer, so the call pops the same object reference
     * that GETFIELD popped and pushes the same type, leaving the operand stack unchanged.
     */
    private static final String SYNC_METHOD_DESC =
            "(Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/inventory/ContainerSynchronizer;";

    /**
     * Identifiers sit in the constant pool as modified UTF-8, which equals UTF-8 for these ASCII
     * names. So a class that names a target contains these bytes, and a false match only costs an
     * ASM parse.
     */
    private static final byte[] NEEDLE_COPY = FROM_BUKKIT_COPY.getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEEDLE_SYNC = SYNC_FIELD.getBytes(StandardCharsets.UTF_8);

    /**
     * Counts matches across all methods of the one class this visitor sees; zero means the output
     * holds no redirected access.
     */
    private int rewrites = 0;

    public PaperCompatTransformer(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    /** Cheap pre-filter: classes that cannot reference a target can skip ASM parsing */
    public static boolean mightNeedRewrite(byte[] classBytes) {
        return contains(classBytes, NEEDLE_COPY) || contains(classBytes, NEEDLE_SYNC);
    }

    public int rewrites() {
        return rewrites;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String mName, String mDesc,
                                        boolean isInterface) {
                // Owner, name, descriptor and opcode must all match; overloads or same-named
                // methods on other owners pass through untouched.
                if (opcode == Opcodes.INVOKESTATIC && ITEM_STACK.equals(owner)
                        && FROM_BUKKIT_COPY.equals(mName) && FROM_BUKKIT_COPY_DESC.equals(mDesc)) {
                    rewrites++;
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HELPER, FROM_BUKKIT_COPY,
                            FROM_BUKKIT_COPY_DESC, false);
                } else {
                    super.visitMethodInsn(opcode, owner, mName, mDesc, isInterface);
                }
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String fName, String fDesc) {
                // PUTFIELD writes and reads with another owner or descriptor are forwarded
                // unchanged.
                if (opcode == Opcodes.GETFIELD && SERVER_PLAYER.equals(owner)
                        && SYNC_FIELD.equals(fName) && SYNC_FIELD_DESC.equals(fDesc)) {
                    rewrites++;
                    // Swap GETFIELD(server player) for a static helper call
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HELPER, SYNC_FIELD, SYNC_METHOD_DESC,
                            false);
                } else {
                    super.visitFieldInsn(opcode, owner, fName, fDesc);
                }
            }
        };
    }

    /**
     * Naive byte search: for hay "abcd" and needle "cd", i runs 0 to 2, and i=2 matches both
     * bytes.
     */
    private static boolean contains(byte[] hay, byte[] needle) {
        // If the needle is longer than the haystack, the bound goes negative and the result is false.
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}

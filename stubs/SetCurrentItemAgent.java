/*
 * Stand-in for the phone, not part of the MIDlet suite: a java agent for MicroEmulator 2.0.4,
 * whose Display.setCurrentItem(Item) is an empty method. As the class loads, the agent rewrites
 * that one method to do what MIDP says it does: make the screen that holds the item current.
 * Used by the start command and the tests (-javaagent:target/lib/MrAn-agent.jar).
 */
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class SetCurrentItemAgent implements ClassFileTransformer, Opcodes {

    private static final String LCDUI = "javax/microedition/lcdui/";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new SetCurrentItemAgent());
    }

    public byte[] transform(ClassLoader loader, String className, Class redefined,
            ProtectionDomain domain, byte[] classBytes) {
        if (!(LCDUI + "Display").equals(className)) {
            return null;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classBytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("setCurrentItem")) {
                    return method;
                }
                // Screen owner = item.getOwner(); if (owner != null) setCurrent(owner);
                Label done = new Label();
                method.visitCode();
                method.visitVarInsn(ALOAD, 1);
                method.visitMethodInsn(INVOKEVIRTUAL, LCDUI + "Item", "getOwner", "()L" + LCDUI + "Screen;");
                method.visitVarInsn(ASTORE, 2);
                method.visitVarInsn(ALOAD, 2);
                method.visitJumpInsn(IFNULL, done);
                method.visitVarInsn(ALOAD, 0);
                method.visitVarInsn(ALOAD, 2);
                method.visitMethodInsn(INVOKEVIRTUAL, LCDUI + "Display", "setCurrent", "(L" + LCDUI + "Displayable;)V");
                method.visitLabel(done);
                method.visitInsn(RETURN);
                method.visitMaxs(0, 0);
                method.visitEnd();
                // The empty original body is dropped.
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }
}

/*
 * Stand-in for the phone, not part of the MIDlet suite: a java agent that gives MicroEmulator 2.0.4
 * the MIDP and JSR-75 behaviour MrAnMain relies on, by rewriting four of its methods as their classes
 * load:
 * - Display.setCurrentItem(Item) is an empty method; it now makes the screen that holds the item
 *   current.
 * - Making the current screen current again (setCurrentItem does, and so do some commands) hid it
 *   and left its form with no focus, so the next key press ended the emulator's event thread; now
 *   that screen just stays.
 * - Choosing in a POPUP ChoiceGroup told the form's ItemStateListener nothing; now it is told that
 *   the ChoiceGroup changed.
 * - FileConnection.openOutputStream(byteOffset) set the file's length to the offset, padding it
 *   with zero bytes; now an offset greater than the file's size is taken as the size, so the
 *   stream writes at the end of the file, as JSR-75 says.
 * Used by the start command and the tests (-javaagent:target/lib/MrAn-agent.jar).
 */
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MidpDisplayAgent implements ClassFileTransformer, Opcodes {

    private static final String LCDUI = "javax/microedition/lcdui/";
    private static final String DISPLAYABLE = "L" + LCDUI + "Displayable;";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new MidpDisplayAgent());
    }

    public byte[] transform(ClassLoader loader, final String className, Class redefined,
            ProtectionDomain domain, byte[] classBytes) {
        final String method;
        if (className.equals(LCDUI + "Display")) {
            method = "setCurrentItem";
        } else if (className.equals(LCDUI + "Display$1")) {
            method = "run";
        } else if (className.equals(LCDUI + "ChoiceGroup$ImplicitListener")) {
            method = "commandAction";
        } else if (className.equals("org/microemu/cldc/file/FileSystemFileConnection")) {
            method = "openOutputStream";
        } else {
            return null;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classBytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals(method) || (method.equals("openOutputStream") && !desc.startsWith("(J)"))) {
                    return visitor;
                }
                if (method.equals("setCurrentItem")) {
                    setCurrentItem(visitor);
                    return null;
                }
                if (method.equals("openOutputStream")) {
                    return writeAtTheEnd(visitor);
                }
                return method.equals("run") ? stayIfCurrent(visitor) : tellTheChange(visitor);
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * The body of Display.setCurrentItem: Screen owner = item.getOwner(); if (owner != null)
     * setCurrent(owner);
     */
    private static void setCurrentItem(MethodVisitor method) {
        Label done = new Label();
        method.visitCode();
        method.visitVarInsn(ALOAD, 1);
        method.visitMethodInsn(INVOKEVIRTUAL, LCDUI + "Item", "getOwner", "()L" + LCDUI + "Screen;");
        method.visitVarInsn(ASTORE, 2);
        method.visitVarInsn(ALOAD, 2);
        method.visitJumpInsn(IFNULL, done);
        method.visitVarInsn(ALOAD, 0);
        method.visitVarInsn(ALOAD, 2);
        method.visitMethodInsn(INVOKEVIRTUAL, LCDUI + "Display", "setCurrent", "(" + DISPLAYABLE + ")V");
        method.visitLabel(done);
        method.visitInsn(RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    /**
     * Display$1.run, the queued work of setCurrent, starts with: if (current == nextDisplayable)
     * return;
     */
    private static MethodVisitor stayIfCurrent(MethodVisitor method) {
        return new MethodAdapter(method) {
            public void visitCode() {
                super.visitCode();
                Label change = new Label();
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, LCDUI + "Display$1", "this$0", "L" + LCDUI + "Display;");
                mv.visitMethodInsn(INVOKESTATIC, LCDUI + "Display", "access$000", "(L" + LCDUI + "Display;)" + DISPLAYABLE);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, LCDUI + "Display$1", "val$nextDisplayable", DISPLAYABLE);
                mv.visitJumpInsn(IF_ACMPNE, change);
                mv.visitInsn(RETURN);
                mv.visitLabel(change);
            }
        };
    }

    /**
     * In the popup list's listener, form.fireItemStateListener() (which tells of the focused item,
     * and the form has none while the popup shows) becomes form.fireItemStateListener(choiceGroup).
     */
    private static MethodVisitor tellTheChange(MethodVisitor method) {
        return new MethodAdapter(method) {
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                if (name.equals("fireItemStateListener")) {
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitFieldInsn(GETFIELD, LCDUI + "ChoiceGroup$ImplicitListener", "this$0", "L" + LCDUI + "ChoiceGroup;");
                    desc = "(L" + LCDUI + "Item;)V";
                }
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        };
    }

    /**
     * In openOutputStream(long byteOffset), truncate(byteOffset) becomes
     * truncate(Math.min(byteOffset, fileSize())).
     */
    private static MethodVisitor writeAtTheEnd(MethodVisitor method) {
        return new MethodAdapter(method) {
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                if (name.equals("truncate")) {
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKEVIRTUAL, owner, "fileSize", "()J");
                    mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "min", "(JJ)J");
                }
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        };
    }
}

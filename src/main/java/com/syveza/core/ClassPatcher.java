/*
 * Builds patched copies of JDK classes with ASM trees. main calls patchClass once per class name;
 * each call opens the boot jar, reads the patch class from it, and reads the running JDK's own
 * class bytes. Each listed method in the JDK tree is then replaced by the MethodNode objects of
 * the patch tree. The JDK tree is serialized and written into a package-shaped directory under
 * lib/boot. The only shared state is rootDir, read once when the class loads; each class is
 * handled independently, so a thrown exception stops the classes after it.
 */
package com.syveza.core;

import com.syveza.ajaxswing.gui.VersionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * For each listed JDK class, named methods are replaced in the running JDK's bytecode by the
 * same-named methods of that class in lib/boot/ajsJava.jar. The result is written as a loose class
 * file under lib/boot. Paths come from the com.syveza.home property.
 */
public class ClassPatcher {

    public static String rootDir = System.getProperty("com.syveza.home");

    public static void main(final String[] args) throws Exception {
        VersionHelper.init(false);
        VersionHelper.checkJdkVersion();
        // On a 1.5 JDK, isRequestFocusAccepted is left out of the java.awt.Component list; every
        // other class gets the same list on all versions.
        if (VersionHelper.CURRENT_JDK_VERSION.startsWith("1.5")) {
            ClassPatcher.patchClass("java.awt.Component", new String[] { "getTreeLock", "getFont" });
        } else {
            ClassPatcher.patchClass("java.awt.Component", new String[] { "getTreeLock", "getFont", "isRequestFocusAccepted" });
        }
        ClassPatcher.patchClass("javax.swing.JComponent", new String[] { "paint", "paintChildren" });
        ClassPatcher.patchClass("javax.swing.UIManager", new String[] { "setLookAndFeel" });
        ClassPatcher.patchClass("javax.swing.MenuSelectionManager", new String[] { "defaultManager" });
        ClassPatcher.patchClass("java.awt.GraphicsEnvironment", new String[] { "isHeadless", "checkHeadless" });
        ClassPatcher.patchClass("java.awt.AWTEvent", new String[] { "setSource" });
        ClassPatcher.patchClass("java.awt.MouseInfo", new String[] { "getPointerInfo" });
        ClassPatcher.patchClass("java.awt.KeyboardFocusManager", new String[] { "getCurrentKeyboardFocusManager", "setCurrentKeyboardFocusManager" });
        // With an empty method list, a class that the jar lacks is skipped. A class the jar does
        // contain is rewritten from the JDK bytes with no method replaced and still written out.
        ClassPatcher.patchClass("java.awt.AWTEvent$1", new String[] {});
        ClassPatcher.patchClass("java.awt.AWTEvent$2", new String[] {});
        ClassPatcher.patchClass("javax.swing.JTable", new String[] { "prepareRenderer", "prepareEditor" });
        ClassPatcher.patchClass("javax.swing.table.DefaultTableCellRenderer", new String[] { "getTableCellRendererComponent" });
        ClassPatcher.patchClass("javax.swing.plaf.basic.BasicTableHeaderUI", new String[] { "getHeaderRenderer" });
        ClassPatcher.patchClass("javax.swing.plaf.basic.BasicPopupMenuUI", new String[] { "installListeners" });
        ClassPatcher.patchClass("javax.swing.plaf.basic.BasicPopupMenuUI$MouseGrabber", new String[] { "uninstall" });
        ClassPatcher.patchClass("javax.swing.plaf.metal.MetalComboBoxIcon", new String[] { "paintIcon" });
        ClassPatcher.patchClass("sun.font.ExtendedTextSourceLabel", new String[] { "handleDraw" });
    }

    private static void patchClass(final String systemClassName, final String[] methodsToOverride) throws Exception {
        final String bootJar = ClassPatcher.rootDir + "/lib/boot/ajsJava.jar";
        final ZipFile bootZipFile = new ZipFile(bootJar);
        final InputStream patchedClassIS = ClassPatcher.getPatchInputStream(systemClassName, bootZipFile);
        // Returning here when the jar has no patch class and no method is named avoids reading a
        // class that is not there.
        if (patchedClassIS == null && methodsToOverride.length == 0) {
            bootZipFile.close();
            return;
        }
        final ClassNode patchedClass = new ClassNode();
        final ClassReader cr = new ClassReader(patchedClassIS);
        // The reader has read the whole class; closing the jar closes the entry stream too.
        bootZipFile.close();
        // Flags 0 keep debug information and stack map frames, so the copied methods arrive with
        // their line tables and frames intact.
        cr.accept(patchedClass, 0);

        final ClassNode systemClass = new ClassNode();
        // The string constructor reads the class bytes through the system class loader, so the
        // base is the running JDK's own class rather than the jar's copy.
        final ClassReader crSystem = new ClassReader(systemClassName);
        crSystem.accept(systemClass, 0);

        for (int i = 0; i < methodsToOverride.length; i++) {
            ClassPatcher.patchMethods(patchedClass, systemClass, methodsToOverride[i]);
        }

        // Passing the reader seeds the writer's constant pool from the JDK class. Flags 0 mean no
        // maximums or frames are recomputed: replaced methods keep the values compiled into the
        // patch class.
        final ClassWriter cw = new ClassWriter(crSystem, 0);
        systemClass.accept(cw);
        ClassPatcher.updateZipFile(bootJar, systemClassName, cw);
    }

    private static InputStream getPatchInputStream(final String clas, final ZipFile bootZipFile) throws IOException {
        // For example, "java.awt.AWTEvent$1" becomes the entry "java/awt/AWTEvent$1.class".
        final String entryName = clas.replace('.', '/') + ".class";
        final ZipEntry classEntry = bootZipFile.getEntry(entryName);
        if (classEntry == null) {
            return null;
        }
        return bootZipFile.getInputStream(classEntry);
    }

    private static void patchMethods(final ClassNode patchedClass, final ClassNode systemClass, final String method) {

        final List patchedMethodIndexList = ClassPatcher.findMethodIndex(patchedClass, method);
        final List systemMethodIndexList = ClassPatcher.findMethodIndex(systemClass, method);

        // A name missing from either class aborts the whole run, because main propagates the
        // exception.
        if (patchedMethodIndexList.isEmpty() || systemMethodIndexList.isEmpty()) {
            throw new IllegalArgumentException("Class " + patchedClass.name + " does not have method " + method);
        }

        // overloads can only be matched one to one when both classes have the same count
        if (patchedMethodIndexList.size() != systemMethodIndexList.size()) {
            return;
        }

        // Overloads are paired by declaration position, without comparing descriptors: the first
        // patch overload replaces the first JDK overload, and so on. Both classes must therefore
        // declare them in the same order.
        int index = 0;
        while (index < patchedMethodIndexList.size()) {
            final MethodNode patchedMethod = (MethodNode) patchedClass.methods.get(((Integer) patchedMethodIndexList.get(index)).intValue());
            systemClass.methods.set(((Integer) systemMethodIndexList.get(index)).intValue(), patchedMethod);
            index++;
        }

    }

    /**
     * Indices come back in ascending declaration order, which the positional pairing in
     * patchMethods relies on.
     */
    private static List findMethodIndex(final ClassNode classNode, final String method) {
        final List methodIndexList = new ArrayList();
        for (int i = 0; i < classNode.methods.size(); i++) {
            final MethodNode mn = (MethodNode) classNode.methods.get(i);
            if (method.equals(mn.name)) {
                System.out.println("Class - " + classNode.name + ", method - " + mn.name);
                methodIndexList.add(Integer.valueOf(i));
            }
        }
        return methodIndexList;
    }

    private static String getSimpleClassName(final String className) {
        // For "javax.swing.plaf.basic.BasicPopupMenuUI$MouseGrabber" this yields
        // "BasicPopupMenuUI$MouseGrabber", because nested classes keep their dollar-separated file
        // name.
        final int lastDotIndex = className.lastIndexOf('.');
        String simpleName = className;
        if (lastDotIndex != -1) {
            simpleName = className.substring(lastDotIndex + 1);
        }
        return simpleName;
    }

    private static void updateZipFile(final String bootJar, final String className, final ClassWriter cw) throws Exception {
        final String[] paths = className.split("\\.");
        final File bootDir = new File(ClassPatcher.rootDir + "/lib/boot");
        File curDir = bootDir;
        // Every dot-separated segment but the last becomes a directory, so "java.awt.Component" is
        // written to lib/boot/java/awt/Component.class. An existing file there is overwritten, and
        // the jar itself is never modified.
        for (int i = 0; i < paths.length - 1; i++) {
            curDir = new File(curDir, paths[i]);
            if (!curDir.exists() && !curDir.mkdir()) {
                throw new RuntimeException("Failed to create subdirectory " + curDir);
            }
        }
        final String simpleClassName = ClassPatcher.getSimpleClassName(className);
        final File systemClassFile = new File(curDir, simpleClassName + ".class");
        System.out.println("Writing patched file to " + systemClassFile.getAbsolutePath());
        final byte[] classBytes = cw.toByteArray();
        final FileOutputStream fos = new FileOutputStream(systemClassFile);
        fos.write(classBytes);
        fos.close();
    }
}

/*
 * Runs ClassPatcher in a separate JVM against a copy of lib/boot/ajsJava.jar in a temporary home,
 * then compares by bytecode. The child's output names each class and method it handled. For every
 * such pair, the class file written next to the jar is read with ASM, and the method's descriptor,
 * access flags and opcodes must equal those of the same class inside the jar. read and code turn a
 * class file into that comparable text.
 */
package com.syveza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassPatcherTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * ClassPatcher, run as the build runs it (a JVM without the agents' flags) on a copy of the
	 * built ajsJava.jar: every listed method of every class it writes is the donor's.
	 */
	@Test
	public void writesEachListedClassWithTheDonorsMethods() throws Exception {
		File boot = home.newFolder("lib", "boot");
		File jar = new File(boot, "ajsJava.jar");
		// The relative path means the test runs from the project folder holding the built jar.
		Files.copy(new File("lib/boot/ajsJava.jar").toPath(), jar.toPath());
		// Uses this JVM's own java binary and class path, with com.syveza.home set to the
		// temporary folder so the tool works there.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dcom.syveza.home=" + home.getRoot(),
				ClassPatcher.class.getName()).redirectErrorStream(true).start();
		// Errors are merged into this stream, so it is read to the end before waitFor, and the
		// whole log becomes the failure message.
		String out = new String(java.getInputStream().readAllBytes());
		assertEquals(out, 0, java.waitFor());

		// "Class - <class>, method - <name>" for each method found of a listed name
		Map<String, Set<String>> listed = new LinkedHashMap<String, Set<String>>();
		// Each \S+ captures up to the next whitespace, so a line Class - a/B, method - run maps
		// a/B to run; repeated pairs collapse in the set.
		Matcher m = Pattern.compile("Class - (\\S+), method - (\\S+)").matcher(out);
		while (m.find()) {
			listed.computeIfAbsent(m.group(1), k -> new LinkedHashSet<String>()).add(m.group(2));
		}
		// An empty match list fails the test, so a changed log format cannot pass unnoticed.
		assertFalse(out, listed.isEmpty());
		try (ZipFile donors = new ZipFile(jar)) {
			for (Map.Entry<String, Set<String>> e : listed.entrySet()) {
				// The written file sits under boot at the class's name, with its slashes as
				// folders.
				File written = new File(boot, e.getKey() + ".class");
				assertNotNull(e.getKey() + " is missing from the jar", donors.getEntry(e.getKey() + ".class"));
				ClassNode donor = read(donors.getInputStream(donors.getEntry(e.getKey() + ".class")));
				ClassNode patched = read(Files.newInputStream(written.toPath()));
				for (String name : e.getValue()) {
					// Overloads sharing one name are compared together, in the order each class
					// file lists them.
					assertEquals(e.getKey() + "." + name, code(donor, name), code(patched, name));
				}
			}
		}
	}

	private static ClassNode read(InputStream in) throws Exception {
		try (in) {
			ClassNode node = new ClassNode();
			// Flags 0 keep debug information, so labels, line numbers and frames appear as opcode
			// -1 in both classes alike.
			new ClassReader(in).accept(node, 0);
			return node;
		}
	}

	/** Descriptor, access and opcodes of the methods of that name, in their order. */
	private static String code(ClassNode c, String name) {
		StringBuilder code = new StringBuilder();
		for (MethodNode method : c.methods) {
			if (method.name.equals(name)) {
				// Each matching method gives one line; a public void method with no arguments, for
				// example, starts with ()V 1:.
				code.append(method.desc).append(' ').append(method.access).append(':');
				for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
					code.append(' ').append(insn.getOpcode());
				}
				code.append('\n');
			}
		}
		return code.toString();
	}
}

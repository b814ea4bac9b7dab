package fr.velvefen.captransf.analysis;

import static org.junit.jupiter.api.Assertions.*;

import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ExceptionHandler;
import fr.velvefen.captransf.bytecode.ExportFiles;
import fr.velvefen.captransf.bytecode.ImportComponent;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodComponent;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.Opcode;
import fr.velvefen.captransf.bytecode.RefResolver;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Converts a hand-made package of one class through the steps that
 * CapConverter.convert joins: relocateMember for each method, then
 * remapConstants.
 */
class ConversionTest {

    static final byte[] BASE_AID = { (byte) 0xA0, 0, 0, 0, 0x62, 0, 1 };

    // method A (static, (S)S): a value on the stack across a branch
    static final int[] A = { 0x02, 0x10, 28, 96, 5, 4, 112, 3, 5, 6, 65, 120 };
    // method B (static, ()V): a handler for class 1 around sconst_0/pop
    static final int[] B = { 0x01, 0x00, 3, 59, 122, 59, 122 };
    // method C (static, (Problem[])V): reads an element of an object array
    static final int[] C = { 0x02, 0x10, 24, 3, 36, 59, 122 };
    // method D (static, ()V, one local): loads a reference from an unset local
    static final int[] D = { 0x01, 0x01, 24, 59, 122 };
    static final int OFF_A = 9, OFF_B = 21, OFF_C = 28, OFF_D = 35;

    @BeforeAll
    static void loadImportedPackage() throws Exception {
        File folder = Files.createTempDirectory("exp").toFile();
        ImportComponent.loadExportFiles(ExportFiles.write(folder, "base.exp", ExportFiles.rootPackage(BASE_AID)));
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    static List<Integer> list(int[]... parts) {
        List<Integer> all = new ArrayList<>();
        for (int[] part : parts) for (int v : part) all.add(v);
        return all;
    }

    static byte[] bytes(List<Integer> values) {
        int[] data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
        return bytes(data);
    }

    static Object component(String name, byte[] data) throws Exception {
        Constructor<?> c = Class.forName("fr.velvefen.captransf.bytecode." + name).getDeclaredConstructor(byte[].class);
        c.setAccessible(true);
        return c.newInstance((Object) data);
    }

    static int[] methodInfo(int token, int offset, int type, int length, int handlers, int handlerIndex) {
        return new int[] { token, 0x09, offset >> 8, offset & 0xFF, 0, type, 0, length, 0, handlers, 0, handlerIndex };
    }

    /** Sets JarRewriter's components to the test package; 'withD' adds method D. */
    static void setUpPackage(boolean withD) throws Exception {
        JarRewriter.header = (fr.velvefen.captransf.bytecode.HeaderComponent) component("HeaderComponent",
                bytes(0, 0xFA, 0xCA, 0xDE, 2, 2, 4, 0, 1, 5, 0xA0, 0, 0, 0, 1));
        JarRewriter.directory = (fr.velvefen.captransf.bytecode.DirectoryComponent) component("DirectoryComponent", new byte[33]);
        JarRewriter.applets = (fr.velvefen.captransf.bytecode.AppletComponent) component("AppletComponent",
                bytes(1, 5, 0xA0, 0, 0, 0, 2, 0, OFF_B));
        JarRewriter.imports = (ImportComponent) component("ImportComponent", bytes(1, 0, 1, 7, 0xA0, 0, 0, 0, 0x62, 0, 1));
        // 0: StaticMethodref to A, 1: Classref of class 1 of the imported package
        JarRewriter.constantPool = (fr.velvefen.captransf.bytecode.ConstantPoolComponent) component("ConstantPoolComponent",
                bytes(0, 2, 6, 0, 0, OFF_A, 1, 0x80, 1, 0));
        // signature pool length, then the class at offset 2: super = root class, public table = { A }
        JarRewriter.classes = (fr.velvefen.captransf.bytecode.ClassComponent) component("ClassComponent",
                bytes(0, 0, 0x00, 0x80, 0, 0, 0xFF, 0, 0, 1, 0, 0, 0, OFF_A));
        List<Integer> code = list(new int[] { 1, 0, 23, 0x80, 2, 0, 26, 0, 1 }, A, B, C, withD ? D : new int[0]);
        JarRewriter.methods = new MethodComponent(bytes(code));
        JarRewriter.referenceLocations = null;
        JarRewriter.exports = (fr.velvefen.captransf.bytecode.ExportComponent) component("ExportComponent",
                bytes(1, 0, 2, 0, 1, 0, OFF_C));
        int methods = withD ? 4 : 3;
        List<Integer> descriptor = list(new int[] { 1, 0, 0x01, 0, 2, 0, 0, 0, 0, methods },
                methodInfo(0, OFF_A, 6, 10, 0, 0), methodInfo(1, OFF_B, 8, 5, 1, 0), methodInfo(2, OFF_C, 10, 5, 0, 0),
                withD ? methodInfo(3, OFF_D, 8, 3, 0, 0) : new int[0],
                // type table: two constants, then (S)S, ()V and (Problem[])V
                new int[] { 0, 2, 0xFF, 0xFF, 0xFF, 0xFF, 2, 0x44, 1, 0x10, 6, 0xE8, 0x00, 0x21 });
        JarRewriter.descriptor = (fr.velvefen.captransf.bytecode.DescriptorComponent) component("DescriptorComponent", bytes(descriptor));
        JarRewriter.types = JarRewriter.descriptor.getTypes();
        JarRewriter.imports.resolve();
        RefResolver.rootClassRef = 0x8000;
        RefResolver.throwableClassRef = 0x8001;
        TypeVerifier.initTransitions();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Throwable {
        Method m = CapConverter.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static int relocate(ClassDescriptor clazz, MethodDescriptor key, MethodComponent newCode) throws Throwable {
        MethodRecord method = JarRewriter.methods.getMethod(key.getMethodOffset());
        return (Integer) call("relocateMember",
                new Class<?>[] { ClassDescriptor.class, MethodDescriptor.class, MethodRecord.class, MethodComponent.class },
                clazz, key, method, newCode);
    }

    /** Decodes the code of a method of the current Method component. */
    static List<Opcode> decode(MethodDescriptor key) {
        ByteCursor cursor = JarRewriter.methods.getMethod(key.getMethodOffset()).getCode();
        int start = cursor.offset;
        List<Opcode> code = new ArrayList<>();
        while (cursor.offset < start + key.getBytecodeCount()) {
            Opcode op = Opcode.read(cursor.offset - start, cursor);
            code.add(op);
            cursor.advance(op.getSize());
        }
        return code;
    }

    /** Relocates 'code', standing alone in the Method component in the place of A, with the type at 'type'; returns A's key. */
    static MethodDescriptor relocateAlone(ClassDescriptor clazz, int[] code, int type) throws Throwable {
        JarRewriter.methods = new MethodComponent(bytes(list(new int[] { 0 }, code)));
        MethodDescriptor key = clazz.getMethod(0);
        key.setMethodOffset(1);
        key.setTypeOffset(type);
        key.setBytecodeCount(code.length - 2);
        MethodComponent newCode = new MethodComponent(bytes(0));
        key.setMethodOffset(relocate(clazz, key, newCode));
        JarRewriter.methods = newCode;
        return key;
    }

    /** Runs the analysis of relocateMember again on a rewritten method; no branch target may hold a stack value. */
    static BasicBlock analyseAgainWithNoStackAtTargets(ClassDescriptor clazz, MethodDescriptor key) {
        MethodRecord method = JarRewriter.methods.getMethod(key.getMethodOffset());
        BasicBlock plan = BasicBlock.createBlocks(key, method);
        FlowAnalyzer.analyzeFlow(plan, method.getLocalCount());
        TypeVerifier.analyzeMethod(clazz, key, method, plan);
        java.util.BitSet targets = BasicBlock.collectUsedLocals(plan);
        for (BasicBlock insn = plan; insn != null; insn = insn.next)
            if (targets.get(insn.index))
                assertEquals(0, insn.depth, "stack at " + insn.describe());
        return plan;
    }

    @Test
    void convertsEveryMethodAndRemapsTheOtherComponents() throws Throwable {
        setUpPackage(false);
        MethodComponent newCode = new MethodComponent(new byte[0]);
        newCode.buffer.putBytes(JarRewriter.methods, 1 + JarRewriter.methods.getHandlerCount() * 8);
        Hashtable<Integer, Integer> offsets = new Hashtable<>();
        ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
        for (int i = 0; i < clazz.getMethodCount(); i++) {
            MethodDescriptor key = clazz.getMethod(i);
            int old = key.getMethodOffset();
            offsets.put(old, relocate(clazz, key, newCode));
        }
        JarRewriter.methods = newCode;
        call("remapConstants", new Class<?>[] { Hashtable.class }, offsets);

        int newA = offsets.get(OFF_A), newB = offsets.get(OFF_B), newC = offsets.get(OFF_C);
        MethodDescriptor a = clazz.getMethod(0), b = clazz.getMethod(1), c = clazz.getMethod(2);
        assertEquals(newA, a.getMethodOffset());
        assertEquals(newC, c.getMethodOffset());

        // A: the value crossing the branch now goes through a local; analysed
        // again, no branch and no branch target holds a stack value
        for (BasicBlock insn = analyseAgainWithNoStackAtTargets(clazz, a); insn != null; insn = insn.next) {
            if (insn.opcode >= 96 && insn.opcode <= 112)   // only the words the branch consumes
                assertEquals(insn.opcode == 112 ? 0 : insn.opcode <= 103 ? 1 : 2, insn.depth, insn.describe());
        }
        assertTrue(JarRewriter.methods.getMethod(newA).getLocalCount() > 1, "a local was added");

        // B: the exception range follows the new code
        ExceptionHandler range = JarRewriter.methods.getHandler(0);
        int bStart = JarRewriter.methods.getMethod(newB).getCode().offset;
        assertEquals(bStart, range.getStart());
        assertEquals(bStart + 2, range.getEnd());
        assertEquals(59, JarRewriter.methods.buffer.getSize() > 0
                ? JarRewriter.methods.getUnsignedByte(range.getHandlerOffset()) : -1);

        // C: a checkcast to the element class follows the aaload, through a Classref added to the pool
        List<Opcode> codeC = decode(c);
        int load = -1;
        for (int i = 0; i < codeC.size(); i++) if (codeC.get(i).opcode == 36) load = i;
        Opcode cast = codeC.get(load + 1);
        assertEquals(148, cast.opcode);
        assertEquals(0, cast.operand);
        assertEquals(2, cast.operand2);
        assertEquals(3, JarRewriter.constantPool.getCount());
        assertEquals(1, JarRewriter.constantPool.getConstant(2).getTag());
        assertEquals(0x8002, JarRewriter.constantPool.getConstant(2).getClassRef());
        // the type table has a slot per constant, and the type offsets moved past it
        assertEquals(3, JarRewriter.types.getCount());
        assertEquals(0xFFFF, JarRewriter.types.getEntry(2));
        assertEquals(12, c.getTypeOffset());
        assertEquals(6, JarRewriter.types.getDescriptorAt(c.getTypeOffset()).getUnsignedByte(0));

        // method offsets held by the other components
        assertEquals(newA, JarRewriter.constantPool.getConstant(0).getStaticOffset());
        assertEquals(newA, JarRewriter.classes.getClassAt(2).getPublicMethod(0));
        assertEquals(newB, JarRewriter.applets.getFirstApplet().getInstallMethodOffset());
        assertEquals(newC, JarRewriter.exports.getFirstClass().getStaticMethodOffset(0));

        // ReferenceLocation: 2-byte indices of the checkcast operand and the catch type
        ByteCursor refs = JarRewriter.referenceLocations;
        int byteList = refs.getUnsignedShort(0);
        List<Integer> twoByte = new ArrayList<>();
        for (int i = 0, at = 0; i < refs.getUnsignedShort(2 + byteList); i++) {
            at += refs.getUnsignedByte(4 + byteList + i);
            twoByte.add(at);
        }
        int cStart = JarRewriter.methods.getMethod(newC).getCode().offset;
        assertEquals(List.of(7, cStart + cast.index + 2), twoByte);
        assertEquals(JarRewriter.referenceLocations.buffer.getSize(), JarRewriter.directory.getUnsignedShort(16));
    }

    // static short pick(short k): bspush 10; sload_0; then a switch on k whose every target adds to the 10 left on the stack
    static final int[] TABLESWITCH = { 0x02, 0x10, 16, 10, 28, 115, 0, 17, 0, 0, 0, 1, 0, 11, 0, 14, 4, 65, 120, 5, 65, 120, 120 };
    static final int[] LOOKUPSWITCH = { 0x02, 0x10, 16, 7, 28, 117, 0, 19, 0, 2, 0, 1, 0, 13, 0, 5, 0, 16, 4, 65, 120, 5, 65, 120, 120 };

    @Test
    void everyTargetOfASwitchLoadsTheValueStoredBeforeTheSwitch() throws Throwable {
        for (int[] pick : new int[][] { TABLESWITCH, LOOKUPSWITCH }) {
            setUpPackage(false);
            ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
            MethodDescriptor key = relocateAlone(clazz, pick, 6);

            // the switch is the only branch: its targets are those that the project collects
            BasicBlock plan = analyseAgainWithNoStackAtTargets(clazz, key);
            java.util.BitSet targets = BasicBlock.collectUsedLocals(plan);
            assertEquals(3, targets.cardinality());
            BasicBlock store = null;
            for (BasicBlock insn = plan; insn != null; insn = insn.next) {
                if (insn.opcode == pick[5]) {
                    store = insn.previous;
                    assertTrue(store.opcode == 41 || (store.opcode >= 47 && store.opcode <= 50), store.describe());
                    assertEquals(1, insn.depth, "only the key is on the stack at the switch");
                }
                if (targets.get(insn.index)) {
                    assertTrue(insn.opcode == 22 || (insn.opcode >= 28 && insn.opcode <= 31), insn.describe());
                    assertEquals(store.operand, insn.operand, "local loaded at " + insn.index);
                }
            }
        }
    }

    // static void drop(): sconst_1 stays on the stack across ifeq; a return ends the branch not taken
    static final int[] RETURN_BEFORE_TARGET = { 0x02, 0x00, 4, 3, 96, 4, 59, 122, 59, 122 };

    @Test
    void noStoreFollowsAVoidReturn() throws Throwable {
        setUpPackage(false);
        ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
        MethodDescriptor key = relocateAlone(clazz, RETURN_BEFORE_TARGET, 8);

        BasicBlock plan = analyseAgainWithNoStackAtTargets(clazz, key);
        for (BasicBlock insn = plan; insn.next != null; insn = insn.next)
            if (insn.opcode == 122)   // the target's load, and no store that nothing reaches
                assertTrue(insn.next.opcode == 22 || (insn.next.opcode >= 28 && insn.next.opcode <= 31), insn.next.describe());
    }

    @Test
    void exportsThePackageAsACustomComponent() throws Throwable {
        setUpPackage(false);
        File folder = Files.createTempDirectory("own").toFile();
        ImportComponent.loadExportFiles(ExportFiles.write(folder, "own.exp", ExportFiles.oneClass("test/own", bytes(0xA0, 0, 0, 0, 1))));
        JarRewriter.exports.findExportFile();
        java.lang.reflect.Field entries = JarRewriter.class.getDeclaredField("parsedEntries");
        entries.setAccessible(true);
        entries.set(null, new java.util.Vector());

        // as convert does it: the package's export data under the package AID with the tag as suffix
        fr.velvefen.captransf.bytecode.ByteBuf serialized = fr.velvefen.captransf.writer.ClassFileWriter.serialize();
        JarRewriter.addEntry(serialized, 128, "", fr.velvefen.captransf.bytecode.HexBytes.toBytesWithSuffix(
                JarRewriter.header.getPackageInfo(), 128));

        // one class: flags, one field of type short, one method whose type is entry 0 of the table: ()V
        ByteCursor data = new ByteCursor(serialized);
        byte[] expected = bytes(1, 1, 0, 1, 0, 1, 1, 0, 0x80, 4, 1, 0, 0, 0, 1, 0x10);
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i] & 0xFF, data.getUnsignedByte(i), "byte " + i);
        assertEquals(expected.length, serialized.getSize());
        // the directory counts one custom component: tag, size, AID
        ByteCursor directory = JarRewriter.directory;
        assertEquals(1, directory.getUnsignedByte(32));
        assertEquals(128, directory.getUnsignedByte(33));
        assertEquals(expected.length, directory.getUnsignedShort(34));
        assertEquals(6, directory.getUnsignedByte(36));
        assertEquals(0x80, directory.getUnsignedByte(42));
    }

    @Test
    void aMethodThatDoesNotTypeCheckEndsInAConversionException() throws Throwable {
        setUpPackage(true);
        MethodComponent newCode = new MethodComponent(new byte[0]);
        newCode.buffer.putBytes(JarRewriter.methods, 1 + JarRewriter.methods.getHandlerCount() * 8);
        ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
        assertThrows(ConversionException.class, () -> relocate(clazz, clazz.getMethod(3), newCode));
    }
}

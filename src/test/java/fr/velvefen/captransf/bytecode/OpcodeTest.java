/*
 * Checks that Opcode decodes every operand layout of a small bytecode sequence, turning relative
 * branch offsets into offsets from the start of the code, and that copies of the decoded opcodes
 * write exactly the same bytes back. It also checks that short local forms carry their local, and
 * that ReferenceLocationComponent finds the constant pool index operands of a method.
 */
package fr.velvefen.captransf.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OpcodeTest {

    /**
     * Keeps the low byte of each int, so 0xFF becomes -1.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    // every operand format: short and wide branch, both switches, sinc_w,
    // invokeinterface, checkcast, getfield_a, return
    static final int[] CODE = {
        96, 42,
        152, 0, 40,
        115, 0, 37, 0, 0, 0, 1, 0xFF, 0xFB, 0xFF, 0xFD,
        118, 0, 26, 0, 1, 0, 1, 0x86, 0xA0, 0, 11,
        150, 1, 0xFF, 0xFE,
        142, 1, 0, 3, 2,
        148, 0, 0, 1,
        131, 0,
        122 };

    static List<Opcode> read(ByteCursor cursor) {
        List<Opcode> code = new ArrayList<>();
        // The loop, not Opcode.read, advances the cursor, by each opcode's size: 2, 3, 11, 11, 4,
        // 5, 4, 2 and 1 add up to all 43 bytes of CODE.
        for (int start = cursor.offset; cursor.offset < start + CODE.length; ) {
            Opcode op = Opcode.read(cursor.offset - start, cursor);
            code.add(op);
            cursor.advance(op.getSize());
        }
        return code;
    }

    @Test
    void readsAndWritesBackEveryOperandFormat() {
        List<Opcode> code = read(new ByteCursor(bytes(CODE), ""));
        assertEquals(9, code.size());
        // Branch operands hold targets from the start: offset 0 plus 42 and offset 2 plus 40 both
        // land on the return at 42.
        assertEquals(42, code.get(0).operand);
        assertEquals(42, code.get(1).operand);
        TableSwitch table = (TableSwitch) code.get(2).extra;
        // The table switch at 5 stores 37, -5 and -3, giving targets 42, 0 and 2.
        assertArrayEquals(new int[] { 42, 0, 1 }, new int[] { table.defaultTarget, table.low, table.high });
        assertArrayEquals(new int[] { 0, 2 }, table.targets);
        LookupSwitch lookup = (LookupSwitch) code.get(3).extra;
        // The lookup switch at 16 adds 26 and 11 to reach 42 and 27, and its match bytes
        // 0x000186A0 make 100000.
        assertEquals(42, lookup.defaultTarget);
        assertArrayEquals(new int[] { 100000 }, lookup.matches);
        assertArrayEquals(new int[] { 27 }, lookup.targets);
        // sinc_w's index 1 and signed increment 0xFFFE, then invokeinterface's index 3 and token
        // 2, then checkcast's type 0 and index 1.
        assertArrayEquals(new int[] { 1, -2 }, new int[] { code.get(4).operand, code.get(4).operand2 });
        assertArrayEquals(new int[] { 3, 2 }, new int[] { code.get(5).operand, code.get(5).operand2 });
        assertArrayEquals(new int[] { 0, 1 }, new int[] { code.get(6).operand, code.get(6).operand2 });

        ByteBuf out = new ByteBuf("");
        // Each copy must write the original bytes, so targets are turned back into the same
        // relative offsets.
        for (Opcode op : code) new Opcode(op).writeTo(out);
        assertArrayEquals(bytes(CODE), java.util.Arrays.copyOf(out.data, out.size));
    }

    @Test
    void shortLocalFormsCarryTheirLocal() {
        assertEquals(3, Opcode.read(0, new ByteCursor(bytes(31), "")).operand);   // sload_3
        assertEquals(2, Opcode.read(0, new ByteCursor(bytes(45), "")).operand);   // astore_2
        assertEquals(1, Opcode.read(0, new ByteCursor(bytes(52), "")).operand);   // istore_1
    }

    @Test
    void referenceLocationsListTheConstantPoolOperands() {
        // Three bytes precede the code, so CODE offset n sits at n + 3 in the method component.
        List<Integer> method = new ArrayList<>(List.of(0, 0x01, 0x10));
        for (int b : CODE) method.add(b);
        int[] data = new int[method.size()];
        for (int i = 0; i < data.length; i++) data[i] = method.get(i);
        // build() takes no arguments and gets its components through JarRewriter's static fields,
        // set here first.
        JarRewriter.methods = new MethodComponent(bytes(data));
        JarRewriter.descriptor = new DescriptorComponent(bytes(1, 0, 0x01, 0, 0, 0, 0, 0, 0, 1,
                0, 0x01, 0, 1, 0, 0, 0, CODE.length, 0, 0, 0, 0));
        // Expected: a count of 1 with the one-byte index location, then a count of 2 whose second
        // location is stored as its gap of 5 from the first.
        ReferenceLocationComponent table = ReferenceLocationComponent.build();
        // getfield_a's index at 44; invokeinterface's at 36 and checkcast's at 41
        assertArrayEquals(bytes(0, 1, 44, 0, 2, 36, 5), java.util.Arrays.copyOf(table.buffer.data, table.buffer.size));
    }
}

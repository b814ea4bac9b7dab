/*
 * Builds small export files in memory for the tests, with DataOutputStream writing every number
 * big-endian and every string as a two-byte length plus its bytes. Both builders write a magic
 * number, version bytes, a numbered constant pool, the index of this package's constant and then
 * class entries whose names, supers and descriptors refer back to that pool by index. write saves
 * such bytes to a file.
 */
package fr.velvefen.captransf.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes small export files for the tests. */
public class ExportFiles {

    /** Export file of a package with one class holding a field and a method. */
    public static byte[] oneClass(String packageName, byte[] aid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic number, format version bytes, then a constant pool count of 7, covering the
        // indexes 0 to 6 marked on the right.
        out.writeInt(0x00FACADE);
        out.writeByte(1); out.writeByte(2);
        out.writeShort(7);
        out.writeByte(1); out.writeUTF(packageName);                                   // 0
        // Package constant: flags 0, name at index 0, version bytes 0 and 1 (ImportComponentTest
        // finds it as minor 0, major 1), then the AID length and bytes.
        out.writeByte(13); out.writeByte(0); out.writeShort(0); out.writeByte(0); out.writeByte(1);
        out.writeByte(aid.length); out.write(aid);                                      // 1
        out.writeByte(1); out.writeUTF(packageName + "/Counter");                      // 2
        // Class reference to the name at index 2.
        out.writeByte(7); out.writeShort(2);                                            // 3
        out.writeByte(1); out.writeUTF("value");                                        // 4
        out.writeByte(1); out.writeUTF("S");                                            // 5
        out.writeByte(1); out.writeUTF("()V");                                          // 6
        out.writeShort(1);                        // this package
        out.writeByte(1);                         // one class
        // Class token 0, access flags 1, and its name given through the class reference at index
        // 3.
        out.writeByte(0); out.writeShort(1); out.writeShort(3);
        out.writeShort(0); out.writeByte(0);      // no supers, no interfaces
        out.writeShort(1);                        // one field
        // Field token 0, flags 1, name "value" at 4, descriptor "S" at 5, no attributes; the
        // method below reuses name index 4 with descriptor "()V" at 6.
        out.writeByte(0); out.writeShort(1); out.writeShort(4); out.writeShort(5); out.writeShort(0);
        out.writeShort(1);                        // one method
        out.writeByte(0); out.writeShort(1); out.writeShort(4); out.writeShort(6);
        return bytes.toByteArray();
    }

    /**
     * Export file of the imported package of the conversion tests: class 0
     * is the root class, 1 the catch-all exception class, 2 a subclass of it.
     */
    public static byte[] rootPackage(byte[] aid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00FACADE);
        out.writeByte(1); out.writeByte(2);
        // Eight constants: the package name, the package, then a name and a class reference for
        // each of the three classes.
        out.writeShort(8);
        out.writeByte(1); out.writeUTF("base/lang");                                    // 0
        out.writeByte(13); out.writeByte(0); out.writeShort(0); out.writeByte(0); out.writeByte(1);
        out.writeByte(aid.length); out.write(aid);                                      // 1
        String[] names = { "base/lang/Root", "base/lang/Failure", "base/lang/Problem" };
        for (int i = 0; i < 3; i++) {
            out.writeByte(1); out.writeUTF(names[i]);                                   // 2, 4, 6
            // Each class reference points at the name written just before it, so class 0 uses
            // reference 3, class 1 reference 5 and class 2 reference 7.
            out.writeByte(7); out.writeShort(2 + 2 * i);                                // 3, 5, 7
        }
        // Index 1 is this package, followed by a count of three classes.
        out.writeShort(1);
        out.writeByte(3);
        for (int i = 0; i < 3; i++) {
            out.writeByte(i); out.writeShort(1); out.writeShort(3 + 2 * i);
            // Class i lists i supers, nearest first: class 2 writes 5 then 3, class 1 writes 3,
            // class 0 writes none.
            out.writeShort(i);                    // supers: every class above it
            for (int j = i - 1; j >= 0; j--)
                out.writeShort(3 + 2 * j);
            // No interfaces, fields or methods.
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Files.write creates the file or replaces its contents; the folder must already exist.
     */
    public static File write(File folder, String name, byte[] data) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), data);
        return file;
    }
}

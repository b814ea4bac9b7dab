package fr.velvefen.captransf.writer;

import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.cap.ClassInfo;
import fr.velvefen.captransf.cap.ExportFile;
import fr.velvefen.captransf.cap.FieldInfo;
import fr.velvefen.captransf.cap.MethodInfo;

import java.util.Enumeration;

/**
 * converts the classes of the loaded package into a raw binary array.
 */
public class ClassFileWriter {

    /** the set of field and method type descriptors, shared by all classes */
    private static SignatureCache signatureCache;

    public static int counter;

    /**
     * returns the class entries represented as a byte array
     *
     * @return a serialized form of the class entries
     */
    public static ByteBuf serialize() {
        int k = counter;
        ByteBuf buffer = new ByteBuf(decryptString(""));
        ExportFile capFile = JarRewriter.exports.exportFile;

        // 1st pass: order the classes by their index
        ClassInfo[] classes = new ClassInfo[capFile.classes.size()];
        for (Enumeration e = capFile.classes.elements(); ; ) {
            if (e.hasMoreElements()) {
                ClassInfo ci = (ClassInfo) e.nextElement();
                classes[ci.token] = ci;
                if (k == 0) {
                    continue;
                }
                ByteCursor.counter++;
                break;
            }

            // 2nd pass: serialize the classes
            signatureCache = new SignatureCache();
            buffer.putByte(classes.length);
            break;
        }
        for (int i = 0; i < classes.length; ) {
            writeClass(buffer, classes[i]);
            i++;
            if (k != 0) {
                return buffer;
            }
        }
        // ... and then the descriptor table
        buffer.putBytes(signatureCache);
        signatureCache = null;
        return buffer;
    }

    /**
     * writes a class entry
     *
     * @param buffer where to write the entry
     * @param ci class entry
     */
    private static void writeClass(ByteBuf buffer, ClassInfo ci) {
        int k = counter;
        // compute the class flags
        int flags = 1;
        int bit = ci.accessFlags & ExportFile.ACC_FINAL;
        if (k == 0) {
            if (bit != 0) {
                flags |= 0x10;
            }
            bit = ci.accessFlags & ExportFile.ACC_INTERFACE;
        }
        if (bit != 0) {
            flags |= 0x40;
        }
        bit = ci.accessFlags & ExportFile.ACC_ABSTRACT;
        if (k == 0) {
            if (bit != 0) {
                flags |= 0x80;
            }
            // flags always come first
            buffer.putByte(flags);
            bit = 0;
        }
        int j = bit;

        // count the fields whose token is not 255
        boolean counted = true;
        for (Enumeration e = ci.fields.elements(); e.hasMoreElements(); ) {
            FieldInfo fi = (FieldInfo) e.nextElement();
            if (k != 0) {
                counted = false;
                break;
            }
            if (fi.token != 255) {
                j++;
            }
        }

        if (counted) {
            // the field count
            buffer.putShort(j);

            // the method count
            buffer.putShort(ci.methods.size());
        }

        // serialize fields
        for (Enumeration e = ci.fields.elements(); e.hasMoreElements(); ) {
            FieldInfo fi = (FieldInfo) e.nextElement();
            if (fi.token != 255) {
                writeField(buffer, fi);
            }
            if (k != 0) {
                break;
            }
        }

        // serialize methods
        for (Enumeration e = ci.methods.elements(); e.hasMoreElements(); ) {
            MethodInfo mi = (MethodInfo) e.nextElement();
            writeMethod(buffer, mi);
            if (k != 0) {
                break;
            }
        }
    }

    /**
     * writes a field entry
     *
     * @param buffer where to write
     * @param fi field entry
     */
    private static void writeField(ByteBuf buffer, FieldInfo fi) {
        int flags = 0;
        if ((fi.accessFlags & ExportFile.ACC_PUBLIC) != 0) {
            flags |= 0x01;
        }

        if ((fi.accessFlags & ExportFile.ACC_PROTECTED) != 0) {
            flags |= 0x04;
        }

        if ((fi.accessFlags & ExportFile.ACC_STATIC) != 0) {
            flags |= 0x08;
        }

        if ((fi.accessFlags & ExportFile.ACC_FINAL) != 0) {
            flags |= 0x10;
        }

        // item 1: access flags
        buffer.putByte(flags);

        // item 2: token
        buffer.putByte(fi.token);

        // item 3: type
        String signature = fi.getDescriptor();
        buffer.putShort(signatureCache.typeTag(signature));
    }

    /**
     * writes a method entry
     *
     * @param buffer where to write the method entry
     * @param mi method entry
     */
    private static void writeMethod(ByteBuf buffer, MethodInfo mi) {
        int flags = 0;

        if ((mi.accessFlags & ExportFile.ACC_PUBLIC) != 0) {
            flags |= 0x01;
        }

        if ((mi.accessFlags & ExportFile.ACC_PROTECTED) != 0) {
            flags |= 0x04;
        }

        if ((mi.accessFlags & ExportFile.ACC_STATIC) != 0) {
            flags |= 0x08;
        }

        if ((mi.accessFlags & ExportFile.ACC_FINAL) != 0) {
            flags |= 0x10;
        }

        if ((mi.accessFlags & ExportFile.ACC_ABSTRACT) != 0) {
            flags |= 0x40;
        }

        // 0x80 is set for one particular method name
        if (mi.getName().equals(decryptString(""))) {
            flags |= 0x80;
        }
        // add first item
        buffer.putByte(flags);

        // token
        buffer.putByte(mi.token);

        // add the field type
        String desc = mi.getDescriptor();
        buffer.putShort(signatureCache.getIndex(desc));
    }

    private static String decryptString(String s) {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            int mod = i % 5;
            char key = (char) ((mod == 0) ? '\173' : mod == 1 ? '0' : mod == 2 ? '\002' : mod == 3 ? ',' : 'F');
            ac[i] = (char) (ac[i] ^ key);
            i++;
        }
        return new String(ac);
    }
}

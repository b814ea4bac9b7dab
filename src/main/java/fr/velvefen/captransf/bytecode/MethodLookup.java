/*
 * Maps a method offset back to the class record that declares it, and finds a member's type from
 * its token. The internal superclass chain is walked through RefResolver and JarRewriter's class
 * tables. Once the chain reaches an external class, that class's export-file methods are scanned
 * instead. Internal members yield a MethodType parsed from the compact type table, and external
 * ones yield a MethodType parsed from an export-file descriptor string.
 */
package fr.velvefen.captransf.bytecode;

import java.util.Enumeration;

/**
 * Looks up members by token in the internal and external class information.
 */
public class MethodLookup {

    /**
     * Finds the class descriptor holding the method at 'methodOffset'.
     */
    public static ClassDescriptor findClassOfMethod(int methodOffset) {
        boolean shouldExit = VerificationType.skipFlag;
        // next() is called on this one object rather than returning a new one, so the loop relies
        // on it to move that object to the following class record; the object returned is that
        // record at the matching class.
        ClassDescriptor classDescriptor = JarRewriter.descriptor.getFirstClass();
        for (int n = JarRewriter.descriptor.getCount(); n > 0; --n) {
            for (int k = 0; k < classDescriptor.getMethodCount(); ++k) {
                MethodDescriptor method = classDescriptor.getMethod(k);
                if (method.getMethodOffset() == methodOffset)
                    return classDescriptor;
            }
            classDescriptor.next();
            if (shouldExit)
                break;
        }
        // Reached when no class record in the descriptor has a method at that offset.
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(methodOffset).toString());
    }

    /**
     * Finds the descriptor of the member with token 'token', searching
     * superclasses for instance members.
     */
    public static MethodType findMember(int curType, int token, boolean isStatic) {
        while (!RefResolver.isExternal(curType)) {
            ClassDescriptor classDescriptor = RefResolver.findInternalClass(curType);
            // A method matches only if its token equals 'token' and its static-ness, read from
            // access flag mask 0x88, equals isStatic.
            for (int n = 0; n < classDescriptor.getMethodCount(); ++n) {
                MethodDescriptor method = classDescriptor.getMethod(n);
                if (token == method.getToken()) {
                    boolean isMethodStatic = (method.getAccessFlags() & 0x88) != 0;
                    if (isStatic == isMethodStatic)
                        return MethodType.parseCompact(JarRewriter.types.getDescriptorAt(method.getTypeOffset()));
                }
            }
            if ((JarRewriter.classes.getClassAt(curType).getFlags() & 8) != 0)
                return null;
            // Static lookups stop after the first class; only instance lookups climb to the
            // superclass.
            if (isStatic)
                return null;
            curType = JarRewriter.classes.getClassAt(curType).getSuperClassRef();
        }
        // 0xffff has bit 0x8000 set, so the loop above exits on it; it ends the search with null
        // instead of being split into a package index and token.
        if (curType == 0xffff)
            return null;
        for (Enumeration fEnum = RefResolver.findExternalClass(curType).methods.elements(); fEnum.hasMoreElements();) {
            fr.velvefen.captransf.cap.MethodInfo methodInfo = (fr.velvefen.captransf.cap.MethodInfo) fEnum.nextElement();
            if (token == methodInfo.token) {
                // An external member counts as static if its export flags say so or its name
                // equals a fixed decoded name.
                boolean isMemberStatic = (methodInfo.accessFlags & fr.velvefen.captransf.cap.ExportFile.ACC_STATIC) != 0
                        || methodInfo.getName().equals(decodeString(""));
                if (isStatic == isMemberStatic)
                    return MethodType.parseDescriptor(methodInfo.getDescriptor());
            }
        }
        return null;
    }

    /**
     * Each character is XORed with one of five keys picked by its position modulo 5, so applying
     * it twice gives the input back.
     */
    private static String decodeString(String p_enc_string) {
        char[] buffer = p_enc_string.toCharArray();
        int size = buffer.length;
        int pos = 0;
        while (pos < size) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 0x7d;
                break;
            case 1:
                key = 0x22;
                break;
            case 2:
                key = 0x6e;
                break;
            case 3:
                key = 0x3f;
                break;
            default:
                key = 0xf;
                break;
            }
            buffer[pos] = (char) (buffer[pos] ^ key);
            pos++;
        }
        return new String(buffer);
    }
}

package fr.velvefen.captransf.bytecode;

import java.util.Enumeration;

/**
 * Looks up members by token in the internal and external class information.
 */
public class MethodLookup {

    /**
     * Finds the internal entry holding an item whose name index is 'i'.
     */
    public static ClassDescriptor findMethodByIndex(int i) {
        boolean shouldExit = VerificationType.skipFlag;
        ClassDescriptor lookupMethod = JarRewriter.descriptor.getFirstClass();
        for (int n = JarRewriter.descriptor.getCount(); n > 0; --n) {
            for (int k = 0; k < lookupMethod.getMethodCount(); ++k) {
                MethodDescriptor item = lookupMethod.getMethod(k);
                if (item.getMethodOffset() == i)
                    return lookupMethod;
            }
            lookupMethod.next();
            if (shouldExit)
                break;
        }
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(i).toString());
    }

    /**
     * Finds the descriptor of the member with token 'methodNameIndex', searching
     * superclasses for instance members.
     */
    public static MethodType findMember(int curType, int methodNameIndex, boolean isStatic) {
        while (!RefResolver.isExternal(curType)) {
            ClassDescriptor lookupItem = RefResolver.findMethod(curType);
            for (int n = 0; n < lookupItem.getMethodCount(); ++n) {
                MethodDescriptor pb = lookupItem.getMethod(n);
                if (methodNameIndex == pb.getToken()) {
                    boolean isMethodStatic = (pb.getAccessFlags() & 0x88) != 0;
                    if (isStatic == isMethodStatic)
                        return MethodType.parseCompact(JarRewriter.types.getDescriptorAt(pb.getTypeOffset()));
                }
            }
            if ((JarRewriter.classes.getClassAt(curType).getFlags() & 8) != 0)
                return null;
            if (isStatic)
                return null;
            curType = JarRewriter.classes.getClassAt(curType).getSuperClassRef();
        }
        if (curType == 0xffff)
            return null;
        for (Enumeration fEnum = RefResolver.findField(curType).methods.elements(); fEnum.hasMoreElements();) {
            fr.velvefen.captransf.cap.MethodInfo fldInfo = (fr.velvefen.captransf.cap.MethodInfo) fEnum.nextElement();
            if (methodNameIndex == fldInfo.token) {
                boolean isMemberStatic = (fldInfo.accessFlags & 8) != 0
                        || fldInfo.getName().equals(decodeString(""));
                if (isStatic == isMemberStatic)
                    return MethodType.parseDescriptor(fldInfo.getDescriptor());
            }
        }
        return null;
    }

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

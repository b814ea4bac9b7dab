package fr.velvefen.captransf.bytecode;

import java.util.Enumeration;

/**
 * Resolves CAP file references.
 */
public class RefResolver {

    /** Class reference index set by init(). */
    public static int primaryIndex;

    /** Class reference index set by init(). */
    public static int secondaryIndex;

    /**
     * Returns true if a CONSTANT_INDEX (CAP file constant pool index) points to
     * external reference.
     */
    public static boolean isExternal(int constantIndex) {
        return (constantIndex & 0x00008000) != 0;
    }

    /** Returns the external reference's package index. */
    public static int getPackageIndex(int constantIndex) {
        return constantIndex >> 8 & 0x7F;
    }

    /** Returns the external reference's token. */
    public static int getNameIndex(int constantIndex) {
        return constantIndex & 0xFF;
    }

    /** Finds the internal entry matching a constant index. */
    public static ClassDescriptor findMethod(int constantIndex)
    {
        ClassDescriptor methodInfo = JarRewriter.descriptor.getFirstClass();
        int count = JarRewriter.descriptor.getCount();
        while (count > 0)
        {
            if (constantIndex == methodInfo.getThisClassRef())
                return methodInfo;
            count--;
            methodInfo.next();
            if (VerificationType.skipFlag)
                break;
        }

        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(constantIndex).toString());
    }

    /** Finds the external class info for a constant index. */
    public static fr.velvefen.captransf.cap.ClassInfo findField(int constantIndex)
    {
        boolean shouldExit = VerificationType.skipFlag;
        int packageIndex = getPackageIndex(constantIndex);
        int nameIdx = getNameIndex(constantIndex);
        fr.velvefen.captransf.cap.ExportFile nestedCapFile = JarRewriter.imports.getExportFile(packageIndex);
        if(!shouldExit) { if(nestedCapFile == null) { throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(constantIndex).toString()); } }
        for(Enumeration clsEnum = nestedCapFile.classes.elements(); clsEnum.hasMoreElements();) {
            fr.velvefen.captransf.cap.ClassInfo innerCls = (fr.velvefen.captransf.cap.ClassInfo)clsEnum.nextElement();
            fr.velvefen.captransf.cap.ClassInfo outerCls = innerCls; if (shouldExit) return outerCls;
            if(outerCls.token == nameIdx) {
              return innerCls;
            }
            if (shouldExit) break;
        }
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(constantIndex).toString());
    }

    /**
     * Makes sure that 'constantIndex' can be resolved; throws an
     * InvalidTypeException otherwise.
     */
    public static void ensureResolved(int constantIndex)
    {
        boolean shouldExit = VerificationType.skipFlag;
        int resolvedIndex = isExternal(constantIndex) ? 1 : 0;
        if (!shouldExit) {
            if (resolvedIndex != 0) {
                findField(constantIndex);
                if (!shouldExit)
                    return;
            }
            resolvedIndex = constantIndex;
        }
        findMethod(resolvedIndex);
    }

    /** Finds the access flags for a member defined at 'constantIndex'. */
    public static int getAccessFlags(int constantIndex) {
        if (!isExternal(constantIndex))
            return findMethod(constantIndex).getAccessFlags();
        fr.velvefen.captransf.cap.ClassInfo fieldInfo = findField(constantIndex);
        int accessFlags = 0;
        if((fieldInfo.accessFlags & 1) != 0)
          accessFlags |= 1;
        if((fieldInfo.accessFlags & 16) != 0)
          accessFlags |= 16;
        if((fieldInfo.accessFlags & 512) != 0)
          accessFlags |= 64;
        if((fieldInfo.accessFlags & 1024) != 0)
          accessFlags |= 128;
        return accessFlags;
    }

    /** Returns true if 'srcIndex' can be assigned to 'destIndex'. */
    public static boolean isAssignable(int srcIndex, int destIndex) {
        boolean flag = VerificationType.skipFlag;
        // walk up the internal superclass chain
        while (!isExternal(srcIndex)) {
            if (srcIndex == destIndex)
                return true;
            srcIndex = JarRewriter.classes.getClassAt(srcIndex).getSuperClassRef();
        }
        if (srcIndex == destIndex)
            return true;
        if (!isExternal(destIndex))
            return false;
        fr.velvefen.captransf.cap.ClassInfo srcInfo = findField(srcIndex);
        fr.velvefen.captransf.cap.ClassInfo destInfo = findField(destIndex);
        for (int i = 0; i < srcInfo.superIndices.length; i++) {
            if (srcInfo.getSuperName(i).equals(destInfo.getName()))
                return true;
            if (flag)
                break;
        }
        return false;

    }

    /**
     * Finds the closest common superclass of two class constant indices.
     */
    public static int commonSuperclass(int srcIndex, int destIndex)
    {
        // both internal: compare, then step both up one level
        while (!isExternal(srcIndex) && !isExternal(destIndex))
        {
            if (srcIndex == destIndex)
                return srcIndex;
            if (isAssignable(srcIndex, destIndex))
                return destIndex;
            if (isAssignable(destIndex, srcIndex))
                return srcIndex;
            srcIndex = JarRewriter.classes.getClassAt(srcIndex).getSuperClassRef();
            destIndex = JarRewriter.classes.getClassAt(destIndex).getSuperClassRef();
        }
        while (!isExternal(srcIndex))
            srcIndex = JarRewriter.classes.getClassAt(srcIndex).getSuperClassRef();
        while (!isExternal(destIndex))
            destIndex = JarRewriter.classes.getClassAt(destIndex).getSuperClassRef();
        if (srcIndex == destIndex)
            return srcIndex;

        fr.velvefen.captransf.cap.ClassInfo methodInfo = findField(srcIndex);
        String superclassName = methodInfo.getName();
        fr.velvefen.captransf.cap.ClassInfo methodInfo1 = findField(destIndex);
        String interfaceName = methodInfo1.getName();
        if (superclassName.equals(interfaceName))
            return srcIndex;

        for (int j = 0; j < methodInfo.superIndices.length; j++) {
            if (methodInfo.getSuperName(j).equals(interfaceName))
                return destIndex;
        }

        for (int k = 0; k < methodInfo1.superIndices.length; k++) {
            if (methodInfo1.getSuperName(k).equals(superclassName))
                return srcIndex;
        }

        int commonInterfaceIndex[] = new int[methodInfo.superIndices.length + methodInfo1.superIndices.length];
        int nbCommonSuperinterfaces = 0;
        for (int l = 0; l < methodInfo.superIndices.length; l++)
        {
            String name1 = methodInfo.getSuperName(l);
            for (int j1 = 0; j1 < methodInfo1.superIndices.length; j1++)
            {
                if (name1.equals(methodInfo1.getSuperName(j1)))
                {
                    commonInterfaceIndex[nbCommonSuperinterfaces++] = resolveClassIndex(name1);
                    break;
                }
            }
        }

        for (int index = 0; index < nbCommonSuperinterfaces; index++)
        {
            int candidate = commonInterfaceIndex[index];
            int k;
            for (k = 0; k < nbCommonSuperinterfaces && isAssignable(candidate, commonInterfaceIndex[k]); k++);

            if (k == nbCommonSuperinterfaces)
                return candidate;
        }

        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(methodInfo.getName()).append(decodeString("")).append(methodInfo1.getName()).append(decodeString("")).toString());
    }

    /**
     * Given a full class name such as "javacard/framework/Applet", returns the
     * corresponding CAP file reference constant index.
     */
    public static int resolveClassIndex(String className)
    {
        int packageStringLength = className.lastIndexOf('/');
        if (packageStringLength == -1)
            throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).toString());

        String packageName = className.substring(0, packageStringLength);

        if (JarRewriter.exports != null && packageName.equals(JarRewriter.exports.exportFile.getPackageName())) {
            for (Enumeration clasnm = JarRewriter.exports.exportFile.classes.elements(); clasnm.hasMoreElements();) {
                fr.velvefen.captransf.cap.ClassInfo classInfo = (fr.velvefen.captransf.cap.ClassInfo)clasnm.nextElement();
                if (className.equals(classInfo.getName()))
                    return findMethodIndex(classInfo.token);
            }
        }

        int packageIndex = JarRewriter.imports.indexOrAdd(packageName);
        fr.velvefen.captransf.cap.ExportFile cPackageInfo = JarRewriter.imports.getExportFile(packageIndex);
        for (Enumeration cnm = cPackageInfo.classes.elements(); cnm.hasMoreElements();) {
            fr.velvefen.captransf.cap.ClassInfo cInfo = (fr.velvefen.captransf.cap.ClassInfo)cnm.nextElement();
            if (className.equals(cInfo.getName())) {
                return 0x8000 | packageIndex << 8 | cInfo.token;
            }
        }
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).toString());
    }

    /**
     * Returns the value held at position 'nameIndex' in the current package's
     * slot data.
     */
    public static int findMethodIndex(int nameIndex) {
        boolean isMethod = VerificationType.skipFlag;
        ClassExportRecord exportData = JarRewriter.exports.getFirstClass();
        for (int i = 0; i < JarRewriter.exports.getCount(); i++) {
            if (isMethod)
                return i;
            if (i == nameIndex)
                return exportData.getClassOffset();
            exportData.next();
            if (isMethod)
                break;
        }

        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(nameIndex).toString());
    }

    /** Initializes convenience values. */
    public static void init() {
        primaryIndex = resolveClassIndex(decodeString(""));
        secondaryIndex = resolveClassIndex(decodeString(""));
    }

    private static String decodeString(String p_enc_string) {
        char[] buffer = p_enc_string.toCharArray();
        int size = buffer.length;
        int pos = 0;
        while (pos < size) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 0x1b;
                break;
            case 1:
                key = 0x72;
                break;
            case 2:
                key = 0x45;
                break;
            case 3:
                key = 0x1a;
                break;
            default:
                key = 0x7;
                break;
            }
            buffer[pos] = (char) (buffer[pos] ^ key);
            pos++;
        }
        return new String(buffer);
    }
}

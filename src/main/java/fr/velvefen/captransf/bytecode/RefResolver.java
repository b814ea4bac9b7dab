/*
 * Decodes CAP constant-pool class references and answers type questions about them. A reference
 * with bit 0x8000 clear is looked up among the internal class records of JarRewriter.descriptor. A
 * reference with that bit set is split into a package index and class token, then looked up in the
 * matching export file from JarRewriter.imports. Assignability and common-superclass checks walk
 * internal superclass chains through JarRewriter.classes until they reach an external class, then
 * compare names taken from export files. resolveClassIndex goes the other way, turning a
 * slash-separated class name into a reference; init() uses it, so JarRewriter.imports must be
 * loaded first.
 */
package fr.velvefen.captransf.bytecode;

import java.util.Enumeration;

/**
 * Resolves CAP file references.
 */
public class RefResolver {

    /** Class reference index set by init(). */
    public static int rootClassRef;

    /** Class reference index set by init(). */
    public static int throwableClassRef;

    /**
     * Returns true if a CONSTANT_INDEX (CAP file constant pool index) points to
     * external reference.
     */
    public static boolean isExternal(int constantIndex) {
        // Example: 0x8203 is external, while 0x0012 is internal.
        return (constantIndex & 0x00008000) != 0;
    }

    /** Returns the external reference's package index. */
    public static int getPackageIndex(int constantIndex) {
        // Bits 8 to 14 hold the package index, so 0x8203 gives 2.
        return constantIndex >> 8 & 0x7F;
    }

    /** Returns the external reference's token. */
    public static int getClassToken(int constantIndex) {
        // The low byte is the class token, so 0x8203 gives 3.
        return constantIndex & 0xFF;
    }

    /** Finds the internal entry matching a constant index. */
    public static ClassDescriptor findInternalClass(int constantIndex)
    {
        // next() is called on this same object, so the loop relies on it moving that object to the
        // following class record; the matching record is returned as that object.
        ClassDescriptor classDescriptor = JarRewriter.descriptor.getFirstClass();
        int count = JarRewriter.descriptor.getCount();
        while (count > 0)
        {
            // Internal classes are matched by their own class reference, not by their position.
            if (constantIndex == classDescriptor.getThisClassRef())
                return classDescriptor;
            count--;
            classDescriptor.next();
            if (VerificationType.skipFlag)
                break;
        }

        // Thrown when no internal class record carries that reference.
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(constantIndex).toString());
    }

    /** Finds the external class info for a constant index. */
    public static fr.velvefen.captransf.cap.ClassInfo findExternalClass(int constantIndex)
    {
        boolean shouldExit = VerificationType.skipFlag;
        int packageIndex = getPackageIndex(constantIndex);
        int token = getClassToken(constantIndex);
        fr.velvefen.captransf.cap.ExportFile exportFile = JarRewriter.imports.getExportFile(packageIndex);
        if(!shouldExit) { if(exportFile == null) { throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(constantIndex).toString()); } }
        for(Enumeration clsEnum = exportFile.classes.elements(); clsEnum.hasMoreElements();) {
            fr.velvefen.captransf.cap.ClassInfo classInfo = (fr.velvefen.captransf.cap.ClassInfo)clsEnum.nextElement();
            if (shouldExit) return classInfo;
            // Tokens are compared against the export file's classes in order, and the first match
            // is returned.
            if(classInfo.token == token) {
              return classInfo;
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
        // For an external reference, the export-file lookup is the whole check; an internal one is
        // searched among the class records. A failed lookup throws InvalidTypeException, and that
        // is the only effect of this method.
        int resolvedIndex = isExternal(constantIndex) ? 1 : 0;
        if (!shouldExit) {
            if (resolvedIndex != 0) {
                findExternalClass(constantIndex);
                if (!shouldExit)
                    return;
            }
            resolvedIndex = constantIndex;
        }
        findInternalClass(resolvedIndex);
    }

    /** Finds the access flags for a member defined at 'constantIndex'. */
    public static int getAccessFlags(int constantIndex) {
        // Internal classes keep their own flags. External export-file flags are translated bit by
        // bit: public to 1, final to 16, interface to 64 and abstract to 128, and any other flag
        // is dropped.
        if (!isExternal(constantIndex))
            return findInternalClass(constantIndex).getAccessFlags();
        fr.velvefen.captransf.cap.ClassInfo classInfo = findExternalClass(constantIndex);
        int accessFlags = 0;
        if((classInfo.accessFlags & fr.velvefen.captransf.cap.ExportFile.ACC_PUBLIC) != 0)
          accessFlags |= 1;
        if((classInfo.accessFlags & fr.velvefen.captransf.cap.ExportFile.ACC_FINAL) != 0)
          accessFlags |= 16;
        if((classInfo.accessFlags & fr.velvefen.captransf.cap.ExportFile.ACC_INTERFACE) != 0)
          accessFlags |= 64;
        if((classInfo.accessFlags & fr.velvefen.captransf.cap.ExportFile.ACC_ABSTRACT) != 0)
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
        // Here srcIndex is external; the code treats an internal destIndex as not assignable from
        // it.
        if (srcIndex == destIndex)
            return true;
        if (!isExternal(destIndex))
            return false;
        // For two external classes, assignability means the destination's name appears among the
        // names getSuperName returns for the source.
        fr.velvefen.captransf.cap.ClassInfo srcInfo = findExternalClass(srcIndex);
        fr.velvefen.captransf.cap.ClassInfo destInfo = findExternalClass(destIndex);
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
            // Testing both directions each round lets chains of different depths meet. If A
            // extends B, commonSuperclass(A, B) returns B at this test, and commonSuperclass(B, A)
            // returns B at the next one.
            if (isAssignable(srcIndex, destIndex))
                return destIndex;
            if (isAssignable(destIndex, srcIndex))
                return srcIndex;
            srcIndex = JarRewriter.classes.getClassAt(srcIndex).getSuperClassRef();
            destIndex = JarRewriter.classes.getClassAt(destIndex).getSuperClassRef();
        }
        // Once either side is external, both are moved to their first external ancestor, so the
        // rest compares export-file entries only.
        while (!isExternal(srcIndex))
            srcIndex = JarRewriter.classes.getClassAt(srcIndex).getSuperClassRef();
        while (!isExternal(destIndex))
            destIndex = JarRewriter.classes.getClassAt(destIndex).getSuperClassRef();
        if (srcIndex == destIndex)
            return srcIndex;

        fr.velvefen.captransf.cap.ClassInfo srcInfo = findExternalClass(srcIndex);
        String superclassName = srcInfo.getName();
        fr.velvefen.captransf.cap.ClassInfo destInfo = findExternalClass(destIndex);
        String interfaceName = destInfo.getName();
        // The tests run in this order: same name, then destination among the source's supers, then
        // source among the destination's supers; each returns the more general of the two.
        if (superclassName.equals(interfaceName))
            return srcIndex;

        for (int j = 0; j < srcInfo.superIndices.length; j++) {
            if (srcInfo.getSuperName(j).equals(interfaceName))
                return destIndex;
        }

        for (int k = 0; k < destInfo.superIndices.length; k++) {
            if (destInfo.getSuperName(k).equals(superclassName))
                return srcIndex;
        }

        // Sized for the worst case. Each of the source's super names that also appears for the
        // destination is resolved to a reference and stored, in the source's order.
        int commonInterfaceIndex[] = new int[srcInfo.superIndices.length + destInfo.superIndices.length];
        int nbCommonSuperinterfaces = 0;
        for (int l = 0; l < srcInfo.superIndices.length; l++)
        {
            String name1 = srcInfo.getSuperName(l);
            for (int j1 = 0; j1 < destInfo.superIndices.length; j1++)
            {
                if (name1.equals(destInfo.getSuperName(j1)))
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

        // Reached when no common supertype is assignable to all the others.
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(srcInfo.getName()).append(decodeString("")).append(destInfo.getName()).append(decodeString("")).toString());
    }

    /**
     * Given a full class name such as "javacard/framework/Applet", returns the
     * corresponding CAP file reference constant index.
     */
    public static int resolveClassIndex(String className)
    {
        // The package is everything before the last slash, for example "javacard/framework" for
        // the documented name; a name with no slash cannot be split and is rejected.
        int packageStringLength = className.lastIndexOf('/');
        if (packageStringLength == -1)
            throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).toString());

        String packageName = className.substring(0, packageStringLength);

        // A class of the package being exported gets an internal reference, its class offset,
        // rather than an external token.
        if (JarRewriter.exports != null && packageName.equals(JarRewriter.exports.exportFile.getPackageName())) {
            for (Enumeration clasnm = JarRewriter.exports.exportFile.classes.elements(); clasnm.hasMoreElements();) {
                fr.velvefen.captransf.cap.ClassInfo classInfo = (fr.velvefen.captransf.cap.ClassInfo)clasnm.nextElement();
                if (className.equals(classInfo.getName()))
                    return findExportedClassOffset(classInfo.token);
            }
        }

        // Other packages are referenced through their import index. Example: package index 2 and
        // token 3 give 0x8203, which isExternal, getPackageIndex and getClassToken split back into
        // the same parts.
        int packageIndex = JarRewriter.imports.indexOrAdd(packageName);
        fr.velvefen.captransf.cap.ExportFile exportFile = JarRewriter.imports.getExportFile(packageIndex);
        for (Enumeration cnm = exportFile.classes.elements(); cnm.hasMoreElements();) {
            fr.velvefen.captransf.cap.ClassInfo cInfo = (fr.velvefen.captransf.cap.ClassInfo)cnm.nextElement();
            if (className.equals(cInfo.getName())) {
                return 0x8000 | packageIndex << 8 | cInfo.token;
            }
        }
        // Thrown when the package's export file lists no class with exactly that name.
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).toString());
    }

    /**
     * Returns the class offset of the class with token 'token' in the current
     * package's Export component.
     */
    public static int findExportedClassOffset(int token) {
        boolean isMethod = VerificationType.skipFlag;
        ClassExportRecord exportData = JarRewriter.exports.getFirstClass();
        // The token is taken as the record's position in the Export component, so the record at
        // step i is returned for token i; next() moves the one record object along.
        for (int i = 0; i < JarRewriter.exports.getCount(); i++) {
            if (isMethod)
                return i;
            if (i == token)
                return exportData.getClassOffset();
            exportData.next();
            if (isMethod)
                break;
        }

        // Thrown when the token is not below the record count.
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(token).toString());
    }

    /** Initializes convenience values. */
    public static void init() {
        // Both calls reach JarRewriter.imports for any class outside the exported package, so
        // imports must be loaded before init().
        rootClassRef = resolveClassIndex(decodeString(""));
        throwableClassRef = resolveClassIndex(decodeString(""));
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

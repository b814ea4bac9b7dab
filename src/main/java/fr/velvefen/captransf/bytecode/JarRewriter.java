package fr.velvefen.captransf.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class JarRewriter {

    // component files
    public static HeaderComponent header;
    public static DirectoryComponent directory;
    public static AppletComponent applets;
    public static ImportComponent imports;
    public static ConstantPoolComponent constantPool;
    public static ClassComponent classes;
    public static MethodComponent methods;
    public static StaticFieldComponent staticFields;
    public static ReferenceLocationComponent referenceLocations;
    public static ExportComponent exports;
    public static DescriptorComponent descriptor;
    public static TypeDescriptorTable types;

    // component entries whose index is outside the known range
    private static Vector parsedEntries;
    // entries that are not component files, kept as they are
    private static Vector rawEntries;

    public static final int FLAG_1 = 0x0001;
    public static final int FLAG_2 = 0x0002;
    public static final int FLAG_4 = 0x0004;
    public static final int FLAG_8 = 0x0008;
    public static final int MASK_4 = 0x0004;
    public static final int MASK_8 = 0x0008;

    public static final int MODE_4 = 0x04;
    public static final int MODE_2 = 0x02;
    public static final int MODE_1 = 0x01;

    public static final int TAG_16 = 0x10;
    public static final int TAG_64 = 0x40;
    public static final int TAG_128 = 0x80;
    public static final int KIND_1 = 0x01;
    public static final int KIND_2 = 0x02;
    public static final int KIND_4 = 0x04;
    public static final int KIND_8 = 0x08;
    public static final int KIND_16 = 0x10;

    public static final int LEVEL_1 = 0x01;
    public static final int LEVEL_2 = 0x02;
    public static final int LEVEL_4 = 0x04;
    public static final int LEVEL_8 = 0x08;
    public static final int LEVEL_16 = 0x10;
    public static final int LEVEL_64 = 0x40;
    public static final int LEVEL_128 = 0x80;

    public static final int TYPE_1 = 0x01;
    public static final int TYPE_2 = 0x02;
    public static final int TYPE_3 = 0x03;
    public static final int TYPE_4 = 0x04;
    public static final int TYPE_5 = 0x05;
    public static final int TYPE_6 = 0x06;
    public static final int TAG_1 = 0x01;
    public static final int TAG_2 = 0x02;
    public static final int TAG_3 = 0x03;
    public static final int TAG_4 = 0x04;
    public static final int TAG_5 = 0x05;
    public static final int TAG_6 = 0x06;
    public static final int TAG_10 = 0x0A;
    public static final int TAG_11 = 0x0B;
    public static final int TAG_12 = 0x0C;
    public static final int TAG_13 = 0x0D;
    public static final int TAG_14 = 0x0E;
    public static final int FLAG_32770 = 0x8002;
    public static final int FLAG_32771 = 0x8003;
    public static final int FLAG_32772 = 0x8004;
    public static final int FLAG_32773 = 0x8005;

    // names of the component files, indexed by component number;
    // these names are used for JAR entries
    /** Entry names of the component files. */
    private static String[] entryNames = { null
            , decryptString(""), decryptString(""), decryptString("")
            , decryptString(""), decryptString(""), decryptString("")
            , decryptString(""), decryptString(""), decryptString("")
            , decryptString(""), decryptString("")
    };

    // directory where the component files are stored in the JAR
    private static String jarDirectory = null;

    /**
     * Reads a fixed number of bytes from an InputStream.
     *
     * @param is the InputStream to read from
     *
     * @param entryName the name of the current JAR entry
     *
     * @param buf the byte array into which the bytes are read
     *
     * @param len the number of bytes to read
     *
     * @exception IOException if an I/O error occurs
     */
    private static void readFully(InputStream is, String entryName, byte[] buf, int len)
            throws IOException {
        int off = 0;
        while (off < len) {
            int bytesRead = is.read(buf, off, len - off);
            if ((bytesRead == -1)) {
                throw new InvalidTypeException(decryptString("")
                        + entryName);
            }
            off += bytesRead;
        }
    }

    /**
     * Loads a JAR entry that is part of the JavaCard enhanced bytecode.
     *
     * @param entryInput the InputStream to read from
     *
     * @param entryName the name of the current JAR entry
     *
     * @exception IOException if an I/O error occurs
     */
    private static void loadEntry(JarInputStream entryInput, String entryName)
            throws IOException {
        // first byte of the entry is the component index,
        // next 2 bytes are the size of the data
        byte[] buf = new byte[3];
        readFully(entryInput, entryName, buf, 3);
        int entryIndex = buf[0] & 0xFF;
        int contentSize = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);

        // read the rest of the entry data
        byte[] data = new byte[contentSize];
        readFully(entryInput, entryName, data, contentSize);

        // make sure the entry is in the same directory as the previous ones
        int slash = entryName.lastIndexOf('/');
        String entryDir = entryName.substring(0, Math.max(slash, 0));
        String entryBasename = entryName.substring(slash+1);
        if (jarDirectory == null) {
            jarDirectory = entryDir;
        } else if (!entryDir.equals(jarDirectory)) {
            throw new InvalidTypeException(decryptString("")
                    + jarDirectory + decryptString("")
                    + entryName);
        }

        // entries with an unknown index are kept unparsed
        if ((entryIndex < 1) || (entryIndex > 11)) {
            ByteBuf entryData = new ByteBuf(data, decryptString("") + entryIndex);
            parsedEntries.add( new NamedSlice( entryData,
                        entryIndex, entryBasename) );
            return;
        }

        // verify entry name
        if (!entryBasename.equalsIgnoreCase( entryNames[entryIndex] ) ) {
            throw new InvalidTypeException(decryptString("")
                    + jarDirectory + "" + entryNames[entryIndex] + decryptString("")
                    + entryName);
        }

        // choose which parser to call
        switch(entryIndex) {
            case 1:
                header = new HeaderComponent(data);
                break;
            case 2:
                directory = new DirectoryComponent(data);
                break;
            case 3:
                applets = new AppletComponent(data);
                break;
            case 4:
                imports = new ImportComponent(data);
                break;
            case 5:
                constantPool = new ConstantPoolComponent(data);
                break;
            case 6:
                classes = new ClassComponent(data);
                break;
            case 7:
                methods = new MethodComponent(data);
                break;
            case 8:
                staticFields = new StaticFieldComponent(data);
                break;
            case 9:
                referenceLocations = new ReferenceLocationComponent(data);
                break;
            case 10:
                exports = new ExportComponent(data);
                break;
            case 11:
                descriptor = new DescriptorComponent(data);
                break;
            default:
                break;     // impossible due to the test above
        } // switch

    } // loadEntry()


    /**
     * Reads an entry from the given input stream, without taking
     * the slightest interest into what it contains
     */
    private static void readRawEntry(JarInputStream entryInput, String entryName)
            throws IOException {
        ByteArrayOutputStream entryData = new ByteArrayOutputStream();

        // read the entry data
        byte tmpBuffer[] = new byte[1024];
        int bytesRead;
        while ( (bytesRead = entryInput.read(tmpBuffer)) != -1 ) {
            entryData.write(tmpBuffer, 0, bytesRead);
        }

        NamedBytes rawBytes = new NamedBytes(entryName, entryData.toByteArray());
        rawEntries.add(rawBytes);

        entryData.close();
    }


    /**
     * Loads a JavaCard enhanced bytecode file.
     *
     * @param file the file to load
     *
     */
    public static void load( File file ) {
        FileInputStream fIS = null;
        JarInputStream jarFIS;
        String entryName;

        try {
        // initialization
            header = null;
            directory = null;
            applets = null;
            imports = null;
            constantPool = null;
            classes = null;
            methods = null;
            staticFields = null;
            referenceLocations = null;
            exports = null;
            descriptor = null;
            types = null;
            parsedEntries = new Vector();
            rawEntries = new Vector();

            // open the JavaCard enhanced bytecode file
            fIS = new FileInputStream( file );
            jarFIS = new JarInputStream( fIS );

            // parse it by reading each entry of the JAR file one at a time
            JarEntry entry;
            while ( ( entry = jarFIS.getNextJarEntry() ) != null ) {
                entryName = entry.getName();

                // load the new entry
                int nameLength = entryName.length();
                if (nameLength < 4
                        || !entryName.substring(entryName.length() - 4).equalsIgnoreCase(decryptString(""))) {
                    readRawEntry(jarFIS, entryName);
                } else {
                    loadEntry(jarFIS, entryName);
                }

            }

            // close the file
            fIS.close();

            // keep the type table of the Descriptor component
            types = descriptor.getTypes();
        } catch ( IOException e ) {
            throw new InvalidTypeException(decryptString("")
                    + file.getPath() + decryptString("")
                    + e.toString());
        } catch ( InvalidTypeException e ) {
            throw new InvalidTypeException(decryptString("")
                    + file.getPath() + decryptString("")
                    + e.getMessage() );
        } finally {
            // a failed read closes the file too
            try {
                if (fIS != null) {
                    fIS.close();
                }
            } catch ( IOException e ) {
            }
        }

    } // load()


    /**
     * Adds a new JAR entry to the JavaCard enhanced bytecode file.
     *
     * @param entryData the data of the new entry
     * @param entryIndex the component index of the new entry
     * @param entryName the basename of the new entry
     *
     */
    public static void addEntry(ByteBuf entryData, int entryIndex,
            String entryName, byte[] refLocData) {
        // the entry is recorded in the Directory component
        directory.addCustomComponent(entryIndex, entryData.size, refLocData);

        // and added to the list of entries at the same time
        parsedEntries.add( new NamedSlice( entryData,
                    entryIndex, entryName) );
    }


    /**
     * Writes a JAR entry that is part of the JavaCard enhanced bytecode.
     *
     * @param entryOS the JAR stream to write to
     *
     * @param entryName the name of the current JAR entry
     * @param entryData the raw data of the entry to write
     * @param entryIndex the component index of the entry
     *
     * @exception IOException if an I/O error occurs
     */
    private static void writeEntry(JarOutputStream entryOS, ByteBuf entryData, String entryName,
            int entryIndex) throws IOException {

        // check the size of the entry
        if (entryData.size >= 0x10000) {
            throw new InvalidTypeException(decryptString("") +
                    entryName + decryptString(""));
        }

        // create the entry
        entryOS.putNextEntry( new JarEntry(jarDirectory + "" + entryName) );
        DataOutputStream dataOS = new DataOutputStream(entryOS);

        // first byte is the entry number
        dataOS.writeByte(entryIndex);
        // next 2 bytes are the definition size
        dataOS.writeShort(entryData.size);
        // write the data
        dataOS.write(entryData.data, 0, entryData.size);
    }


    /**
     * Writes an entry to the given output stream, without taking
     * the slightest interest into what it contains
     */
    private static void writeRawEntry(JarOutputStream entryOS, NamedBytes rawEntry) throws IOException {
        // create the entry
        entryOS.putNextEntry( new JarEntry(rawEntry.name) );
        entryOS.write(rawEntry.data);
    }


    /**
     * Writes the JavaCard enhanced bytecode file to a JAR file.
     *
     * @param file the file to save the JAR to
     *
     */
    public static void save( File file ) {
        FileOutputStream fOS = null;
        JarOutputStream entryOS;
        File tempFile = null;

        try {
            // open the new JAR file
            tempFile = File.createTempFile(decryptString(""), decryptString(""), file.getAbsoluteFile().getParentFile());
            fOS = new FileOutputStream(tempFile);
            entryOS = new JarOutputStream( fOS );

            // write all the entries, one at a time
            ByteCursor[] writtenComponents = { null,
                    header, directory, applets,
                    imports, constantPool, classes,
                    methods, staticFields, referenceLocations,
                    exports, descriptor };
            for (int i = 1; i <= 11; i++) {
                if (writtenComponents[i] != null) {
                    writeEntry(entryOS, writtenComponents[i].buffer, entryNames[i], i);
                }
            }

            for (Enumeration e = parsedEntries.elements() ; e.hasMoreElements() ;) {
                NamedSlice slice = (NamedSlice) e.nextElement();
                writeEntry(entryOS, slice.source, slice.name, slice.index);
            }

            for (Enumeration e = rawEntries.elements() ; e.hasMoreElements() ;) {
                NamedBytes entry = (NamedBytes) e.nextElement();
                writeRawEntry(entryOS, entry);
            }

            // close the file
            entryOS.close();
            fOS = null;

            // replace the original file with the new one
            file.delete();
            if (!tempFile.renameTo(file)) {
                throw new InvalidTypeException(decryptString("")
                        + tempFile.toString()
                        + decryptString("")
                        + file.toString());
            }
        } catch ( IOException e ) {
            throw new InvalidTypeException(decryptString("")
                    + file.getPath() + decryptString("")
                    + e.toString() );
        } catch ( InvalidTypeException e ) {
            throw new InvalidTypeException(decryptString("")
                    + file.getPath() + decryptString("")
                    + e.getMessage() );
        } finally {
            // a failed write closes and removes the temporary file
            try {
                if (fOS != null) {
                    fOS.close();
                    tempFile.delete();
                }
            } catch ( IOException e ) {
            }
        }

    } // save()

    private static String decryptString(String encryptedString) {
        char[] string = encryptedString.toCharArray();
        int stringLength = string.length;
        for(int i = 0; i < stringLength; i++) {
            switch(i % 5) {
            case 0:
                string[i] = (char) (string[i] ^ '(');
                break;
            case 1:
                string[i] = (char) (string[i] ^ 'R');
                break;
            case 2:
                string[i] = (char) (string[i] ^ '0');
                break;
            case 3:
                string[i] = (char) (string[i] ^ 'L');
                break;
            default:
                string[i] = (char) (string[i] ^ '}');
                break;
            }
        }
        return new String(string);
    }

} // class JarRewriter

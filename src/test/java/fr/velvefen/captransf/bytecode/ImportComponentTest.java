/*
 * Tests how ImportComponent loads export files from a file or a folder, finds loaded ones by
 * package name or by the AID and version of a package_info, and resolves an Import component
 * against them. Loading goes through static methods, so each test uses its own package names and
 * AIDs.
 */
package fr.velvefen.captransf.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import fr.velvefen.captransf.cap.ExportFile;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportComponentTest {

    static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x62, 9, 1 };

    /** The package_info of an Import or Header component for AID, version 1.minor. */
    static PackageInfo packageInfo(int minor, byte[] aid) {
        // Byte layout: minor version, major version 1, AID length, AID; packageInfo(0, AID) gives
        // 0, 1, 7 and the seven AID bytes.
        byte[] data = new byte[3 + aid.length];
        data[0] = (byte) minor; data[1] = 1; data[2] = (byte) aid.length;
        System.arraycopy(aid, 0, data, 3, aid.length);
        return new PackageInfo(new ByteCursor(data, ""));
    }

    @Test
    void loadsExportFilesFromFileAndFolder(@TempDir Path folder) throws Exception {
        // The file sits in a subfolder, so the later load of the top folder has to reach into it.
        File sub = folder.resolve("deep").toFile();
        sub.mkdir();
        File file = ExportFiles.write(sub, "counter.exp", ExportFiles.oneClass("test/counter", AID));

        ImportComponent.loadExportFiles(file);
        ExportFile loaded = ImportComponent.findLoadedByName("test/counter");
        assertNotNull(loaded);
        assertEquals(0xFACADE, loaded.magic);
        assertEquals("test/counter/Counter", ((fr.velvefen.captransf.cap.ClassInfo) loaded.classes.get(0)).getName());
        fr.velvefen.captransf.cap.ClassInfo counter = (fr.velvefen.captransf.cap.ClassInfo) loaded.classes.get(0);
        assertEquals(1, counter.fields.size());
        assertEquals(1, counter.methods.size());
        assertEquals("()V", ((fr.velvefen.captransf.cap.MethodInfo) counter.methods.get(0)).getDescriptor());

        ExportFiles.write(sub, "other.exp", ExportFiles.oneClass("test/other", new byte[] { 1, 2, 3, 4, 5 }));
        // This load reads counter.exp again alongside other.exp; the lookup by package must still
        // return the object found before.
        ImportComponent.loadExportFiles(folder.toFile());
        assertNotNull(ImportComponent.findLoadedByName("test/other"));
        assertSame(loaded, ImportComponent.findLoadedByPackage(packageInfo(0, AID)));
        // a different minor version is not the same package version
        assertNull(ImportComponent.findLoadedByPackage(packageInfo(1, AID)));
    }

    @Test
    void rejectsFilesThatAreNotExportFiles(@TempDir Path folder) throws Exception {
        // The first four bytes differ from the magic number ExportFiles writes.
        File bad = ExportFiles.write(folder.toFile(), "bad.exp", new byte[] { 0, 0x0F, (byte) 0xCA, (byte) 0xDE, 1, 2 });
        assertThrows(InvalidTypeException.class, () -> ImportComponent.loadExportFiles(bad));
    }

    @Test
    void importsMustMatchTheLoadedMajorVersionAndMinorAtMost() throws Exception {
        File folder = java.nio.file.Files.createTempDirectory("imports").toFile();
        ImportComponent.loadExportFiles(ExportFiles.write(folder, "v.exp", ExportFiles.oneClass("test/versions", new byte[] { 7, 7, 7, 7, 7 })));
        // Import component bytes: a count of one package, then minor, major, AID length and AID.
        byte[] imports = { 1, 1, 1, 5, 7, 7, 7, 7, 7 };   // minor 1 asked, minor 0 loaded
        ImportComponent tooNew = new ImportComponent(imports);
        assertThrows(InvalidTypeException.class, tooNew::resolve);
        // Minor 0 equals the loaded minor, so resolve succeeds and export file 0 is the loaded
        // one.
        imports[1] = 0;
        ImportComponent matching = new ImportComponent(imports);
        matching.resolve();
        assertEquals("test/versions", matching.getExportFile(0).getPackageName());
    }
}

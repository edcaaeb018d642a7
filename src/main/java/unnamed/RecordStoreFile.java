/*
 * Offers one record store API over two backends: the platform RecordStore when usePrivateStorage
 * is false, or one file per store in a shared folder when it is true. An instance holds at most
 * one of store and file, and each operation tries store, then file, and otherwise throws
 * RecordStoreNotOpenException. A file starts with a 48-byte header of a version byte 1, twenty
 * 2-byte record sizes and seven zero bytes, followed by records packed end to end in ID order, so
 * a record's offset is 48 plus the sizes of all earlier records. rootDir is looked up once by
 * initRootDir and shared by every instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreFile {
    /**
     * Opens the store with the given name, creating it if needed. A file
     * based store is created empty, replacing any existing file.
     */
    public static RecordStoreFile open(boolean usePrivateStorage, String storeName)
            throws RecordStoreException, RecordStoreFullException, 
            RecordStoreNotFoundException {
        
        // With private storage off the platform store is opened with creation allowed; otherwise
        // an existing file is truncated and given a fresh empty header. If the folder can't be set
        // up, the object has neither backend and its operations throw RecordStoreNotOpenException.
        return !usePrivateStorage ? new RecordStoreFile(RecordStore.openRecordStore(storeName, true)) : 
                                    new RecordStoreFile(storeName, true);
    }    
    
    /**
     * Opens an existing store with the given name.
     */
    public static RecordStoreFile openExisting(boolean usePrivateStorage, String storeName)
            throws RecordStoreException, RecordStoreFullException, 
            RecordStoreNotFoundException {
        
        // The file variant throws RecordStoreNotFoundException when the file is missing and
        // RecordStoreException when its version byte is not 1.
        return !usePrivateStorage ? new RecordStoreFile(RecordStore.openRecordStore(storeName, false)) : 
                                    new RecordStoreFile(storeName, false);
    }
    
    
    public static void delete(boolean usePrivateStorage, String storeName) 
            throws RecordStoreException,
            RecordStoreNotFoundException {
        
        // File deletion swallows every error, so deleting a missing store, or failing to delete
        // one, returns silently.
        if (!usePrivateStorage) {
            RecordStore.deleteRecordStore(storeName);
        } else {
            FileConnection fc = null;
            try {
                if (null == rootDir) {
                    initRootDir();
                }
                // Store files sit directly in rootDir, named Cache followed by the store name;
                // e.g. store foo is the file Cachefoo.
                fc = (FileConnection)Connector.open(rootDir + "/Cache" + storeName);
                if (null != fc && fc.exists()) {
                    fc.delete();
                }
            } catch (Throwable t) {
                /* ignore all the exception */
            } finally {
                if (null != fc) {
                    try { fc.close(); } catch (IOException e) {}
                }
            }
        }
    }
    
    public static String[] listStores(boolean usePrivateStorage) {
        if (!usePrivateStorage) {
            return RecordStore.listRecordStores();
        } else {
            final Vector names = new Vector(5);
            FileConnection fc = null;
            try {
                if (null == rootDir) {
                    initRootDir();
                }
                fc = (FileConnection)Connector.open(rootDir + "/");
                if (null != fc && fc.exists()) {
                    // The prefix without its slash, Cache, matches the bare file names fc.list
                    // returns, and cutting it off gives back the store name.
                    String prf = ("/Cache").substring(1);
                    for (Enumeration files = fc.list(); files.hasMoreElements();) {
                        final String fileName = (String)files.nextElement();
                        if (fileName.startsWith(prf)) {
                            names.addElement(fileName.substring(prf.length()));
                        }
                    }
                }
            } catch (Throwable t) {
                /* ignore all the exception */
            } finally {
                if (null != fc) {
                    try { fc.close(); } catch (IOException e) {}
                }
            }
            // Returns null rather than an empty array when no store exists or the folder can't be
            // listed, matching listRecordStores when there are no stores.
            if (names.isEmpty()) {
                return null;
            }
            String[] array = new String[names.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = (String)names.elementAt(i);
            }
            return array;
        }
    }

    // RecordStore wrapper    
    public final void closeRecordStore()
    throws RecordStoreNotOpenException, RecordStoreException {
        if (null != store) {
            store.closeRecordStore();
        } else {
            // Clearing file makes a second close on the file backend throw
            // RecordStoreNotOpenException.
            if (null != file) {
                try { file.close(); } catch (IOException e) {}
                file = null;
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final String getName()
    throws RecordStoreNotOpenException {
        if (null != store) {
            return store.getName();
        } else {
            if (null != file) {
                String fileName = file.getName();
                // Strips the five-character Cache prefix: file Cachefoo gives foo.
                return fileName.substring(("/Cache").length() - 1);
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final int addRecord(byte[] record)
    throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        if (null != store) {
            return store.addRecord(record, 0, record.length);
        } else {
            if (null != file) {
                // A size of 0 marks a free slot, so an empty record could not be told apart from
                // one and is refused.
                if (0 == record.length) {
                    throw new RecordStoreException("Invalid record size of 0");
                }
                // sum the sizes of the used records to find the first free slot.
                int recordPos = dataOffset;
                int recordID = 0;
                // Slots fill from the front, so the first zero ends the used part; recordPos ends
                // at the data end and recordID at the free slot. E.g. sizes 10, 5, 0 give
                // recordPos 63 and recordID 2, returned as ID 3.
                for (int i = 0; i < recordSizes.length; i++) {
                    int size = 0xFFFF & recordSizes[i];
                    if (0 == size)
                        break;
                    recordPos += size;
                    recordID = i + 1;
                }
                // All twenty slots in use leaves recordID at 20.
                if (recordID >= recordSizes.length) {
                    throw new RecordStoreFullException("Can't add more records into the RecordStore");
                }
                // Stored as a short and read back masked with 0xFFFF, so a slot holds sizes 0 to
                // 65535.
                recordSizes[recordID] = (short)record.length;
                OutputStream os = null;
                try {
                    // The header with the new size is rewritten from offset 0 first, then the data
                    // goes out at recordPos through a second stream.
                    writeHeader(file);
                    os = file.openOutputStream(recordPos);
                    os.write(record);
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                } finally {
                    if (null != os) {
                        try { os.close(); } catch (IOException e) {}
                    }
                }
                // IDs are 1-based, as with RecordStore, so slot i is ID i + 1.
                return recordID + 1;
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final void setRecord(int recordID, byte[] record)
    throws RecordStoreNotOpenException, InvalidRecordIDException,
    RecordStoreException, RecordStoreFullException {
        if (null != store) {
            store.setRecord(recordID, record, 0, record.length);
        } else {
            if (null != file) {
                if (recordID > recordSizes.length) {
                    throw new InvalidRecordIDException("unknown recordID: " + recordID);
                }
                recordID -= 1;
                // sum the sizes of the preceding records to get the record offset.
                int recordPos = dataOffset;
                for (int i = 0; i < recordID; i++) {
                    recordPos += 0xFFFF & recordSizes[i];
                }
                // Every later record's offset depends on this size, so a record can be overwritten
                // but not resized.
                if (record.length != (0xFFFF & recordSizes[recordID])) {
                    throw new RecordStoreException(
                        "Invalid record size, expected: " + (0xFFFF & recordSizes[recordID]) + 
                        ", but is: " + record.length);
                }
                OutputStream os = null;
                try {
                    // The header is left alone here, since no size changes.
                    os = file.openOutputStream(recordPos);
                    os.write(record);
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                } finally {
                    if (null != os) {
                        try { os.close(); } catch (IOException e) {}
                    }
                }
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final byte[] getRecord(int recordID)
    throws RecordStoreNotOpenException, InvalidRecordIDException,
    RecordStoreException {
        if (null != store) {
            return store.getRecord(recordID);
        } else {
            if (null != file) {
                if (recordID > recordSizes.length) {
                    throw new InvalidRecordIDException("unknown recordID: " + recordID);
                }
                recordID -= 1;
                // sum the sizes of the preceding records to get the record offset.
                int recordPos = dataOffset;
                for (int i = 0; i < recordID; i++) {
                    recordPos += 0xFFFF & recordSizes[i];
                }
                byte[] record = new byte[0xFFFF & recordSizes[recordID]];
                InputStream is = null;
                try {
                    is = file.openInputStream();
                    // Reaches the record by skipping from the start of the file, and fails if the
                    // skip or a single read returns fewer bytes than asked.
                    if (recordPos != is.skip(recordPos) || 
                        record.length != is.read(record)) {
                        throw new RecordStoreException("Can't read the record from the file");
                    }
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                } finally {
                    if (null != is) {
                        try { is.close(); } catch (IOException e) {}
                    }
                }
                return record;
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final int getNumRecords()
    throws RecordStoreNotOpenException {
        if (null != store) {
            return store.getNumRecords();
        } else {
            if (null != file) {
                int recordCount;
                // Counts slots up to the first zero size; addRecord always takes the first free
                // slot and nothing removes records, so used slots are contiguous.
                for (recordCount = 0; recordCount < recordSizes.length; recordCount++) {
                    if (0 == recordSizes[recordCount]) {
                        break;
                    }
                }
                return recordCount;
            } else {
                throw new RecordStoreNotOpenException("not open");
            }
        }
    }

    public final int getVersion() 
    throws RecordStoreNotOpenException {
        if (null != store) {
            return store.getVersion();
        } else {
            // The file backend keeps no version counter and always reports 0.
            return 0;
        }
    }

    /*
     * internals
     */
    private RecordStore store;
    private FileConnection file;
    /**
     * Byte offset of the first record, equal to the 48-byte header size; set only by the file
     * constructor.
     */
    private int dataOffset;
    /**
     * Twenty sizes indexed by record ID minus 1, in file order; 0 marks an unused slot.
     */
    private short[] recordSizes;
    /**
     * URL of the folder holding the file based stores, without a trailing '/'.
     */
    private static String rootDir;
    
    private RecordStoreFile(RecordStore store) {
        this.store = store;
    }
    
    private RecordStoreFile(String storeName, boolean create)
    throws RecordStoreException, RecordStoreNotFoundException {
        // If no folder can be set up the constructor returns early, leaving file null so the
        // object behaves as closed.
        if (null == rootDir) {
            if (!initRootDir()) {
                return;
            }
        }
        boolean success = false;
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(rootDir + "/Cache" + storeName);
            if (create) {
                if (fc.exists()) {
                    // Truncating to 0 empties an existing store, so a created store always starts
                    // with no records.
                    fc.truncate(0);
                } else {
                    fc.create();
                }
                try {
                    recordSizes = new short[20];
                    // 1 version byte + 20 sizes * 2 bytes + 7 spare bytes = 48.
                    dataOffset = 1 + recordSizes.length * 2 + 7;
                    writeHeader(fc);
                    success = true;
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                }
            } else {
                if (!fc.exists()) {
                    throw new RecordStoreNotFoundException("File don't exist");
                }
                InputStream is = null;
                try {
                    is = fc.openInputStream();

                    // A version other than 1, including -1 for an empty file, throws.
                    int version = is.read();
                    if (1 != version) {
                        throw new RecordStoreException("Invalid version in FileRecordStore - version" + version);
                    }

                    recordSizes = new short[20];
                    dataOffset = 1 + recordSizes.length * 2 + 7;
                    byte[] header = new byte[dataOffset];
                    header[0] = (byte)(0xFF & version);
                    // Reads the rest of the header into the same array so header[0] keeps the
                    // version; only the size bytes from index 1 are decoded.
                    is.read(header, 1, header.length - 1);
                    // read the sizes of all records.
                    int pos = 1;
                    for (int i = 0; i < recordSizes.length; i++) {
                        recordSizes[i] = Storage.readShort(header, pos);
                        pos += 2;
                    }
                     
                    is.close();
                    success = true;
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                } finally {
                    if (null != is) {
                        try { is.close(); } catch (IOException e) {}
                    }
                }
            }
        } catch (Throwable t) {
            /* a failed open leaves the store closed */
            if (t instanceof RecordStoreException) {
                // RecordStoreNotFoundException is a RecordStoreException, so it propagates too;
                // any other failure is swallowed, and the finally block closes fc so file stays
                // null.
                throw (RecordStoreException)t;
            }
        } finally {
            if (!success && null != fc) {
                try { fc.close(); } catch (IOException e1) {}
                fc = null;
            }
        }
         
        // Only reached when nothing propagated; fc is null here if the open failed.
        file = fc;
    }
    
    /**
     * Rewrites just the header from the in-memory sizes, starting at offset 0; the seven bytes
     * after the sizes are written as zeros.
     */
    private void writeHeader(FileConnection file) throws IOException {
        OutputStream os = null;
        try {
            os = file.openOutputStream();
            
            byte[] header = new byte[1 + recordSizes.length * 2 + 7];
            header[0] = 1; /* version */
            // save the record sizes.
            int pos = 1;
            for (int i = 0; i < recordSizes.length; i++) {
                Storage.writeShort(header, pos, recordSizes[i]);
                pos += 2;
            }

            os.write(header);
            os.flush();
        } finally {
            if (null != os) {
                try{ os.close(); } catch (IOException e) {}
            }
        }
    }
    
    /**
     * File system roots to try before the registered ones; none are set.
     */
    private static String[] listRootPaths() {
        return null;
    }
    
    /**
     * Sets rootDir to the first existing root from listRootPaths, else to a root from
     * FileSystemRegistry, then appends a fixed folder name and creates that folder if missing. Any
     * failure leaves rootDir null, and the result tells whether it is set.
     */
    private static boolean initRootDir() {
        FileConnection fc = null;
        try {
            final String[] roots = listRootPaths();
            int count = roots != null ? roots.length : 0;
            for (int i = 0; i < count; i++) {
                fc = (FileConnection)Connector.open(roots[i]);
                if (null != fc) {
                    try {
                        if (fc.exists()) {
                            rootDir = roots[i];
                            break;
                        }
                    } finally {
                        try { fc.close(); fc = null; } catch (IOException e) {}
                    }
                }
            }

            if (null == rootDir) {
                Enumeration enumeration = FileSystemRegistry.listRoots();
                while (enumeration.hasMoreElements()) {
                    // Each pass overwrites rootDir, so the last listed root wins; JSR-75 root
                    // names end in '/', so the folder name is appended directly below the root.
                    rootDir = "file:///" + (String)enumeration.nextElement();
                }
            }

            if (null != rootDir) {
                rootDir += "YGoDIR";
                try {
                    fc = (FileConnection)Connector.open(rootDir + "/");
                    if (!fc.exists()) {
                        fc.mkdir();
                    }
                } catch (IOException e) {
                    rootDir = null; // the store folder can't be created
                }
            }
        } catch (Throwable t) {
            rootDir = null;
        } finally {
            if (null != fc) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
        return null != rootDir;
    }
}

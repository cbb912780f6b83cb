import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The save: one record of a fixed size in the record store named name + suffix, edited in memory
 * through store and written back by close.
 */
public final class RecordStoreManager {

    public final Buffer store;
    private final String storeName;

    public RecordStoreManager(int size, String name, String suffix) {
        store = new Buffer(size);
        storeName = new StringBuffer().append(name).append(suffix).toString();
    }

    // True when a save has been written before.
    public boolean exists() {
        // listRecordStores gives null when the MIDlet has no stores at all.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    // Reads the save into the buffer; a shorter record leaves the rest of the buffer as it is.
    public void load() {
        try {
            // false does not create the store. A missing store or record leaves the buffer
            // unchanged, all zeros when new.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            // Record 1 is the one that close adds first.
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            System.arraycopy(record, 0, store.bytes, 0, Math.min(record.length, store.bytes.length));
        } catch (RecordStoreException e) {
        }
    }

    // Writes the buffer as the save.
    public void close() {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // The first write adds record 1, and later writes replace it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(store.bytes, 0, store.bytes.length);
            } else {
                rs.setRecord(1, store.bytes, 0, store.bytes.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Bytes, shorts and ints at byte offsets, big-endian.
     */
    public static final class Buffer {

        final byte[] bytes;

        Buffer(int size) {
            bytes = new byte[size];
        }

        public byte readByte(int i) {
            return bytes[i];
        }

        public void writeByte(byte v, int i) {
            bytes[i] = v;
        }

        public short readShort(int i) {
            // The high byte keeps its sign and the low byte is masked: 0x01, 0xFF read as 511, and
            // 0xFF, 0xFF read as -1.
            return (short) ((bytes[i] << 8) | (bytes[i + 1] & 0xFF));
        }

        public void writeShort(short v, int i) {
            bytes[i] = (byte) (v >> 8);
            bytes[i + 1] = (byte) v;
        }

        public int readInt(int i) {
            // The low half is masked so that its sign does not spread into the high half: 0x0001
            // and 0xFFFF read as 131071.
            return (readShort(i) << 16) | (readShort(i + 2) & 0xFFFF);
        }

        public void writeInt(int v, int i) {
            // Each index needs i + 3 within the buffer, or the array access throws.
            writeShort((short) (v >> 16), i);
            writeShort((short) v, i + 2);
        }
    }
}

// Stand-in for the MIDP-on-Android layer (no registry serves it): a named record store, kept as a
// file in the app's files folder so that it outlives the process. Records are numbered from 1.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pelbelix.android.MicroEmulator;

public class RecordStore {
	private final File file;
	private final List<byte[]> records = new ArrayList<>();

	private RecordStore(File file) {
		this.file = file;
	}

	/** A missing store is made only when create is set; otherwise opening it throws. */
	public static RecordStore openRecordStore(String name, boolean create) throws IOException {
		File dir = new File(MicroEmulator.getInstance().getFilesDir(), "rms");
		RecordStore store = new RecordStore(new File(dir, name));
		if (store.file.exists()) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
				for (int count = in.readInt(); count > 0; count--) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					store.records.add(data);
				}
			}
		} else if (create) {
			dir.mkdirs();
			store.save();
		} else {
			throw new FileNotFoundException("no record store " + name);
		}
		return store;
	}

	public int getNumRecords() {
		return records.size();
	}

	/**
	 * A bad recordId throws IndexOutOfBoundsException and an empty record comes back as an empty
	 * array, whereas MIDP throws InvalidRecordIDException and returns null.
	 */
	public byte[] getRecord(int recordId) {
		return records.get(recordId - 1).clone();
	}

	public int addRecord(byte[] data, int offset, int length) throws IOException {
		records.add(copy(data, offset, length));
		save();
		return records.size();
	}

	public void setRecord(int recordId, byte[] data, int offset, int length) throws IOException {
		records.set(recordId - 1, copy(data, offset, length));
		save();
	}

	public void closeRecordStore() {
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void save() throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		}
	}
}

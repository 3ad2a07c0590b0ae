package cat;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * Singleton class that abstracts access to the
 * persistent storage of the game settings.
 */
public class SaveStore {

	// Stub record value to create an empty record
	private final static byte[] emptyRecord = new byte[8];
	// Name of the store
	private final static String storeName = "game2005";
	// Store is kept open while used
	private static RecordStore store = null;
	// Singleton instance of the SaveStore
	private static SaveStore instance = null;

	/*
	 * Get the singleton instance of the SaveStore
	 */
	public static SaveStore getInstance() throws RecordStoreException {
		// If the singleton doesn't exist, create it
		if(instance == null) instance = new SaveStore();
		// Return a reference to the singleton
		return instance;
	}

	/*
	 * Create the store if it has no records yet
	 */
	private SaveStore() throws RecordStoreException {
		// Open the persistent store
		openStore();
		// If there are no records saved, create the store
		if(store.getNumRecords() == 0) {
			// A new store receives a single empty record, so record 1 exists for readRecord and
			// saveRecord.
			createStore();
		}
	}

	/*
	 * Open the store
	 */
	public static void openStore() throws RecordStoreException {
		// Opening is a no-op while a store is already held, so repeated calls reuse one handle.
		if(store == null) {
			// If the store doesn't exist, create it
			store = RecordStore.openRecordStore(storeName, true);
		}
	}

	/*
	 * Close the store if it is opened
	 */
	public static void closeStore() throws RecordStoreException {
		// If the store is currently open, close it
		if(store != null) {
			// Close the store
			store.closeRecordStore();
			// Set the store to NULL, otherwise the
			// record store isn't properly released
			store = null;
		}
	}

	/*
	 * Delete the store and open it again
	 */
	private void resetStore() throws RecordStoreException {
		// Close the store
		closeStore();
		try {
			// A store that does not exist yet is not an error when resetting.
			RecordStore.deleteRecordStore(storeName);
		} catch(RecordStoreNotFoundException ex) {
		}
		// Open the store
		openStore();
	}

	/*
	 * Create the store
	 */
	private void createStore() throws RecordStoreException {
		// Make sure the store exists
		resetStore();
		// Create an empty settings record (record 1)
		addRecord("");
	}

	/*
	 * Read the value of a record
	 */
	public String readRecord(int recordID) throws RecordStoreException {
		// Retrieve the specified record from the store
		byte[] rec = store.getRecord(recordID);
		// If record is NULL
		if(rec == null || rec.length == 0) {
			// Return an empty, non-null value
			return "";
		} else {
			// Return the record converted to a String
			return new String(rec);
		}
	}

	/*
	 * Store the value of a record
	 */
	public void saveRecord(int recordID, String value) throws RecordStoreException {
		updateRecord(recordID, value);
	}

	/*
	 * Add a new record to the store
	 */
	private void addRecord(String value) throws RecordStoreException {
		// Get the String value as a byte array
		if(value == null || value.length() == 0) {
			// Adds a zero-length record so that record id 1 is allocated.
			store.addRecord(null, 0, 0);
		} else {
			byte[] rec = value.getBytes();
			store.addRecord(rec, 0, rec.length);
		}
	}

	/*
	 * Update a record in the store
	 */
	private void updateRecord(int recordID, String value) throws RecordStoreException {
		// Get the String value as a byte array
		if(value == null || value.length() == 0) {
			// The zero-length write only needs a non-null array, so the stub buffer is passed.
			store.setRecord(recordID, emptyRecord, 0, 0);
		} else {
			byte[] rec = value.getBytes();
			// Update the record
			store.setRecord(recordID, rec, 0, rec.length);
		}
	}
}

/*
 * Persists the connection target, a URL and a device name, in a MIDP record store as one record
 * holding two UTF strings, URL first. Callers either set the fields and call write, or call read
 * and then the getters. Read leaves the fields untouched when the store does not exist yet.
 */
package de.seldadex.btcom.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingStorage {
	private RecordStore recordStore=null;
	private static final String FILE_NAME="BTCOMSETTINGS";
	private String url="";
	private String deviceName="";

	public SettingStorage() {
	}

	public void read() throws RecordStoreException {
		if (isRecordStoreAvailable(FILE_NAME)) {
			RecordStore recordStore=RecordStore.openRecordStore(FILE_NAME, true);
			try {
				// Only record 1 is read; write keeps the data there, since the first record added
				// to a new store gets id 1.
				byte[] byteArray=recordStore.getRecord(1);
				ByteArrayInputStream bais=new ByteArrayInputStream(byteArray);
				DataInputStream inputStream=new DataInputStream(bais);
				url=inputStream.readUTF();
				deviceName=inputStream.readUTF();
			} catch (IOException ioe) {
      			// Decoding errors are rewrapped so callers handle a single exception type.
      			throw new RecordStoreException(ioe.getMessage());
    		} finally {
    			recordStore.closeRecordStore();
    		}
		} 
	}
	private boolean isRecordStoreAvailable(String storeName) {
		String[] stores=RecordStore.listRecordStores();
		// listRecordStores yields null when the suite owns no stores, hence the null check.
		for (int i=0;stores!=null  && i<stores.length; i++) {
			if (stores[i].equals(storeName)) return true;
		}
		return false;
	}

	public String getUrl() {
		return url;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void write() throws RecordStoreException {
		RecordStore recordStore=RecordStore.openRecordStore(FILE_NAME, true); 
		try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream=new DataOutputStream(baos);
		    try {
		      outputStream.writeUTF(url);
		      outputStream.writeUTF(deviceName);
		    } catch (IOException e) {
		      throw new RecordStoreException(e.getMessage());
		    }
		    byte[] b = baos.toByteArray();
		    if (recordStore.getNumRecords()==0) {
		    	System.out.print(recordStore.addRecord(b,0,b.length));
		    } else recordStore.setRecord(1,b,0,b.length);
		} finally {
		    recordStore.closeRecordStore();
		}
	}

	public void setUrl(String newUrl) {
		url=newUrl;
	}

	public void setDeviceName(String newDeviceName) {
		deviceName=newDeviceName;
	}

}

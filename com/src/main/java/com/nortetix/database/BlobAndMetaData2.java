package com.nortetix.database;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Blob data that carries the name of the file it came from.
 */
public class BlobAndMetaData2 extends SerialBlob {
    private final String filename;

    public BlobAndMetaData2(byte[] data, String filename) throws SQLException {
        super(data);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}

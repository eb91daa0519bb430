/*
 * Writes three differently typed values under the table name Model, closes the storage, then
 * reopens it with false as the extra argument. The reopened storage is read by key and then walked
 * with next.
 */
package com.brinera.essbase.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.brinera.essbase.dmf.StorageException;

import org.junit.jupiter.api.Test;

class DbStorageTest {

	@Test
	void putGetIterateOnDisk() throws Exception {
		String file = new File(Files.createTempDirectory("db").toFile(), "model.db").getPath();
		DbStorage storage = new DbStorage(file, "Model");
		storage.put("Intercept", new double[] { 1.5, -2.25 });
		storage.put("Count", Integer.valueOf(3));
		storage.put("Name", "tree");
		storage.close();

		DbStorage reopened = new DbStorage(file, "Model", false);
		// A delta of 0.0 requires the doubles to come back bit-for-bit equal.
		assertArrayEquals(new double[] { 1.5, -2.25 }, (double[]) reopened.get("Intercept"), 0.0);
		assertEquals(Integer.valueOf(3), reopened.get("Count"));
		// An absent key throws StorageException rather than returning null.
		assertThrows(StorageException.class, () -> reopened.get("Absent"));

		Map seen = new HashMap();
		StringBuffer key = new StringBuffer();
		// next writes the current key into the buffer and returns its value; the loop ends when it
		// returns null.
		for (Object value = reopened.next(key); value != null; value = reopened.next(key)) {
			seen.put(key.toString(), value);
		}
		// All three stored entries are visited.
		assertEquals(3, seen.size());
		assertEquals("tree", seen.get("Name"));
		reopened.close();
	}
}

/*
 * Starts the full application with its file folder and database pointed at paths inside an empty
 * temp directory, then checks that startup creates both folders and an empty record table.
 */
package xyz.zallarel.securefiles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import xyz.zallarel.securefiles.db.DroppedFilesRepository;

@SpringBootTest
class SecureFilesApplicationTests {

	@TempDir
	static Path temp;

	@DynamicPropertySource
	static void properties(final DynamicPropertyRegistry registry) {
		registry.add("filedrop.directory", () -> temp.resolve("files").toString());
		// The database file sits in a db subfolder that does not exist yet, so the test shows
		// startup creates the database file's parent folder.
		registry.add("securefiles.database", () -> temp.resolve("db/securefiles.db").toString());
	}

	@Autowired
	private DroppedFilesRepository repository;

	@Test
	void startsWithFoldersAndTable() throws Exception {
		assertTrue(Files.isDirectory(temp.resolve("files")));
		assertTrue(Files.isDirectory(temp.resolve("db")));
		// findAll returning without error shows the table exists, and an iterator with no first
		// element shows it starts empty.
		assertFalse(repository.findAll().iterator().hasNext());
	}

}

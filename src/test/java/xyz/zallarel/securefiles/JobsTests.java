/*
 * Drives the whole web application through MockMvc against a temporary file folder and database.
 * The tests check that an upload is stored on disk under its record id and listed, that delete
 * removes both file and record, and that the download page shows the file. They also check that
 * the confirm step sends the file once, then removes it and records the first forwarded or
 * connection address. Each test begins with drop, which uploads a file and finds its id through
 * the repository, then inspects the folder and repository directly. The temp folder is static and
 * shared by every test in the class, so each test uses its own file name.
 */
package xyz.zallarel.securefiles;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import xyz.zallarel.securefiles.db.DroppedFile;
import xyz.zallarel.securefiles.db.DroppedFilesRepository;

@SpringBootTest
@AutoConfigureMockMvc
class JobsTests {

	@TempDir
	static Path temp;

	/**
	 * Suppliers are registered rather than values, so the temp paths are read only when Spring
	 * asks for the properties, after JUnit has set temp.
	 */
	@DynamicPropertySource
	static void properties(final DynamicPropertyRegistry registry) {
		registry.add("filedrop.directory", () -> temp.resolve("files").toString());
		registry.add("securefiles.database", () -> temp.resolve("securefiles.db").toString());
	}

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private DroppedFilesRepository repository;

	// Drops a file whose content is its name, checks the list shows it, and returns its id
	private String drop(final String name) throws Exception {
		mockMvc.perform(multipart("/").file(new MockMultipartFile("file", name, "text/plain", name.getBytes())))
				.andExpect(status().isOk()).andExpect(content().string(containsString(name)));
		// The first record whose name matches wins, which is why every test drops a name no other
		// test uses.
		for (final DroppedFile droppedFile : repository.findAll()) {
			if (droppedFile.getName().equals(name)) {
				return droppedFile.getId();
			}
		}
		throw new AssertionError(name + " not recorded");
	}

	@Test
	void dropStoresTheFileUnderItsIdAndListsIt() throws Exception {
		final String id = drop("drop.txt");
		// The stored file is named by id, not by its original name; its content equals the name
		// because drop uploads the name's bytes.
		assertEquals("drop.txt", Files.readString(temp.resolve("files").resolve(id)));
		mockMvc.perform(get("/")).andExpect(status().isOk()).andExpect(content().string(containsString("download/" + id)));
	}

	@Test
	void deleteRemovesTheFileAndItsRecord() throws Exception {
		final String id = drop("delete.txt");
		mockMvc.perform(post("/").param("delete", id)).andExpect(status().isOk())
				.andExpect(content().string(not(containsString("delete.txt"))));
		assertFalse(Files.exists(temp.resolve("files").resolve(id)));
		assertTrue(repository.findById(id).isEmpty());
		// An id with no record answers 404 rather than silently succeeding.
		mockMvc.perform(post("/").param("delete", "unknown")).andExpect(status().isNotFound());
	}

	@Test
	void downloadPageShowsTheFileUntilItsStoredFileIsGone() throws Exception {
		final String id = drop("page.txt");
		mockMvc.perform(get("/download/" + id)).andExpect(status().isOk())
				.andExpect(content().string(containsString("page.txt")))
				.andExpect(content().string(containsString("/download/" + id + "/confirm")));
		mockMvc.perform(get("/download/unknown")).andExpect(status().isNotFound());
		// Only the stored file is removed and the record stays, so the following 404 shows that
		// the page needs the file on disk, not just the record.
		Files.delete(temp.resolve("files").resolve(id));
		mockMvc.perform(get("/download/" + id)).andExpect(status().isNotFound());
	}

	@Test
	void downloadSendsTheFileOnceAndRecordsTheForwardedAddress() throws Exception {
		// A semicolon and a space in the name check that Content-Disposition quotes the filename
		// so the whole name survives.
		final String id = drop("once; final.txt");
		// The header has padding and two addresses; the recorded value must be the first entry
		// with its spaces trimmed, 203.0.113.7.
		mockMvc.perform(get("/download/" + id + "/confirm").header("X-Forwarded-For", " 203.0.113.7 , 10.0.0.1"))
				.andExpect(status().isOk()).andExpect(content().string("once; final.txt"))
				.andExpect(content().contentType("text/plain"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"once; final.txt\""));
		assertFalse(Files.exists(temp.resolve("files").resolve(id)));
		final DroppedFile droppedFile = repository.findById(id).orElseThrow();
		assertTrue(droppedFile.isDownloaded());
		assertEquals("203.0.113.7", droppedFile.getRemoteAddr());
		mockMvc.perform(get("/")).andExpect(content().string(containsString("203.0.113.7")));
		// After one download, both the page and the confirm link answer 404, so the file cannot be
		// fetched a second time.
		mockMvc.perform(get("/download/" + id)).andExpect(status().isNotFound());
		mockMvc.perform(get("/download/" + id + "/confirm")).andExpect(status().isNotFound());
	}

	@Test
	void twoDownloadsAtOnceSendTheFileOnlyOnce() throws Exception {
		final String id = drop("twice.txt");
		// Overwriting with 20,000,000 zero bytes makes the first transfer slow enough that the
		// second request overlaps it.
		Files.write(temp.resolve("files").resolve(id), new byte[20_000_000]);
		final Callable<Integer> download = () -> mockMvc.perform(get("/download/" + id + "/confirm")).andReturn().getResponse().getStatus();
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		final List<Future<Integer>> results = executor.invokeAll(List.of(download, download));
		executor.shutdown();
		// Sorting the two statuses makes the check independent of which thread wins: exactly one
		// 200 and one 404.
		assertEquals(List.of(200, 404), Stream.of(results.get(0).get(), results.get(1).get()).sorted().toList());
	}

	@Test
	void downloadWithoutForwardedForRecordsTheConnectionAddress() throws Exception {
		final String id = drop("direct.txt");
		mockMvc.perform(get("/download/" + id + "/confirm").with(request -> {
			request.setRemoteAddr("192.0.2.5");
			return request;
		})).andExpect(status().isOk());
		assertEquals("192.0.2.5", repository.findById(id).orElseThrow().getRemoteAddr());
	}

}

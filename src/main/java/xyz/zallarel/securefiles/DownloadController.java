/*
 * Serves a previously dropped file exactly once. The first route shows a confirmation page for a
 * stored record. The confirm route streams the bytes, deletes the file from disk and marks the
 * record downloaded with the caller's address. Both routes look the record up in the repository,
 * resolve its file as the record id inside the configured directory, and answer 404 when the
 * record is missing, already downloaded or its file is gone.
 */
package xyz.zallarel.securefiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

import xyz.zallarel.securefiles.db.DroppedFile;
import xyz.zallarel.securefiles.db.DroppedFilesRepository;

@Controller
@RequestMapping("download")
public class DownloadController {

	private static final Logger log = LoggerFactory.getLogger(DownloadController.class);

	@Autowired
	private DroppedFilesRepository repository;

	/**
	 * Spring converts the filedrop.directory property to a File; stored files are named by their
	 * record id inside it.
	 */
	@Value("${filedrop.directory}")
	private File directory;

	@GetMapping("/{id}")
	public ModelAndView downloadPage(final HttpServletResponse response, @PathVariable final String id) throws SQLException, IOException {
		DroppedFile droppedFile = repository.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		final Path file = Paths.get(directory.getAbsolutePath(), droppedFile.getId());
		// Either condition alone hides the file, so a record whose file was removed but never
		// flagged still yields 404.
		if (droppedFile.isDownloaded() || !Files.exists(file)) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		final Map<String, Object> model = new HashMap<>();
		model.put("file", droppedFile);
		return new ModelAndView("download", model);
	}

	@GetMapping("/{id}/confirm")
	public void download(@PathVariable final String id, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, SQLException {
		// One download of a file at a time, so that only the first gets it
		synchronized (id.intern()) {
			// Interned strings are one shared object per distinct value, so requests for the same
			// id in this JVM queue on one lock, and the later one sees the record flagged or the
			// file deleted.
			DroppedFile droppedFile = repository.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
			final Path file = Paths.get(directory.getAbsolutePath(), droppedFile.getId());
			if (droppedFile.isDownloaded() || !Files.exists(file)) {
				throw new ResponseStatusException(HttpStatus.NOT_FOUND);
			}
			response.setContentType(droppedFile.getContentType());
			response.addHeader("Content-Disposition", ContentDisposition.attachment().filename(droppedFile.getName()).build().toString());
			// The copy runs before the delete, so if streaming throws, the file and the record
			// stay as they were and another request can try again.
			Files.copy(file, response.getOutputStream());
			response.getOutputStream().flush();
			// A file can only be downloaded once
			log.info("Deleting file {}...", file);
			Files.delete(file);
			droppedFile.setDownloaded(true);
			droppedFile.setRemoteAddr(getRemoteAddr(request));
			repository.save(droppedFile);
		}
	}

	// Uses the first address of X-Forwarded-For when present
	private static String getRemoteAddr(final HttpServletRequest request) {
		final String forwardedFor = request.getHeader("X-Forwarded-For");
		if (StringUtils.hasText(forwardedFor)) {
			final int commaIdx = forwardedFor.indexOf(',');
			// For a header of " a , b" the result is "a"; with no header, or one that is blank,
			// the socket's peer address is used instead.
			return (commaIdx != -1 ? forwardedFor.substring(0, commaIdx) : forwardedFor).trim();
		}
		return request.getRemoteAddr();
	}

}

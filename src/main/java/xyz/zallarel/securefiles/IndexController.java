/*
 * Runs the upload page. A GET lists every stored record. A plain POST saves an uploaded file into
 * the configured directory under a fresh random id and records its original name and type. A POST
 * carrying a delete parameter removes both the file and its record. Both POST handlers end by
 * re-rendering the listing through the GET handler.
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

import xyz.zallarel.securefiles.db.DroppedFile;
import xyz.zallarel.securefiles.db.DroppedFilesRepository;

@Controller
public class IndexController {

	private static final Logger log = LoggerFactory.getLogger(IndexController.class);

	@Value("${filedrop.directory}")
	private File directory;

	@Autowired
	private DroppedFilesRepository repository;

	@GetMapping
	public ModelAndView dropFilePage() throws SQLException {
		final Map<String, Object> model = new HashMap<>();
		Iterable<DroppedFile> files = repository.findAll();
		model.put("files", files);
		return new ModelAndView("index", model);
	}

	@PostMapping
	public ModelAndView dropFile(@RequestParam("file") final MultipartFile file)
			throws IllegalStateException, IOException, SQLException {
		// The random UUID, not the uploaded name, becomes the file name on disk, so the original
		// name lives only in the record.
		final String id = UUID.randomUUID().toString();
		final File savedFile = new File(directory.getAbsoluteFile(), id);
		file.transferTo(savedFile);
		DroppedFile droppedFile = new DroppedFile();
		droppedFile.setId(id);
		droppedFile.setName(file.getOriginalFilename());
		droppedFile.setContentType(file.getContentType());
		// A new record starts as not downloaded and with no address; the download route fills in
		// both.
		droppedFile.setDownloaded(false);
		droppedFile.setRemoteAddr(null);
		repository.save(droppedFile);
		return dropFilePage();
	}

	/**
	 * Spring prefers this mapping over the plain POST when the request has a delete parameter,
	 * because its params condition makes it more specific.
	 */
	@PostMapping(params = "delete")
	public ModelAndView delete(@RequestParam("delete") final String id, final ModelMap modelMap)
			throws IllegalStateException, IOException, SQLException {
		final DroppedFile droppedFile = repository.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		final Path file = Paths.get(directory.getAbsolutePath(), droppedFile.getId());
		// A missing file is tolerated, so a record whose file was already downloaded and deleted
		// can still be removed.
		if (Files.exists(file)) {
			log.info("Deleting file {}...", file);
			Files.delete(file);
		}
		repository.deleteById(droppedFile.getId());
		return dropFilePage();
	}

}

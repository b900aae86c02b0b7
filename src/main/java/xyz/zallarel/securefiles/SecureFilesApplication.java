/*
 * Starts the Spring Boot application and loads settings from two classpath config files. It makes
 * sure the upload directory and the database file's parent directory exist, and sets up the
 * Mustache template compiler.
 */
package xyz.zallarel.securefiles;

import com.samskivert.mustache.Mustache;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;

@SpringBootApplication
@PropertySources({ @PropertySource("classpath:securefiles_required.cfg"), @PropertySource("classpath:securefiles_custom.cfg") })
public class SecureFilesApplication {

	private static final Logger log = LoggerFactory.getLogger(SecureFilesApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(SecureFilesApplication.class, args);
	}

	// Spring calls these setters with the property converted to a File while building this bean,
	// so the directories are created at startup.
	@Value("${filedrop.directory}")
	public void setDirectory(final File directory) {
		createDirectoryIfAbsent(directory);
	}

	@Value("${securefiles.database}")
	public void setDatabaseFile(final File file) {
		createDirectoryIfAbsent(file.getParentFile());
	}

	private void createDirectoryIfAbsent(final File directory) {
		if (directory.exists()) {
			return;
		}
		log.info("Creating directory {}", directory);
		// mkdirs also creates any missing parent directories along the path.
		directory.mkdirs();
	}

	@Bean
	public Mustache.Compiler mustacheCompiler(final Mustache.TemplateLoader mustacheTemplateLoader, final Environment environment) {
		// Template variables that are missing or null render as "N/A" instead of failing the
		// render.
		return Mustache.compiler().withLoader(mustacheTemplateLoader).defaultValue("N/A").nullValue("N/A");
	}

}

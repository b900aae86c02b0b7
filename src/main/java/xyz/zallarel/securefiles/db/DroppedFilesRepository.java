/*
 * Stores file records in the dropped_files table through plain JDBC. Each method borrows its own
 * connection from the data source and closes it, together with the statement, when done. Each logs
 * its result, and on any error it logs the error and rethrows it unchanged.
 */
package xyz.zallarel.securefiles.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DroppedFilesRepository {

	private static final Logger log = LoggerFactory.getLogger(DroppedFilesRepository.class);

	@Autowired
	private DataSource dataSource;

	public Iterable<DroppedFile> findAll() throws SQLException {
		// Closing the statement also closes its result set, so rs does not outlive this block.
		try (Connection connection = dataSource.getConnection(); PreparedStatement ps = connection.prepareStatement("SELECT * FROM `dropped_files`")) {
			ResultSet rs = ps.executeQuery();
			Collection<DroppedFile> result = new ArrayList<>();
			while (rs.next()) {
				result.add(DroppedFile.mapToDroppedFile(rs));
			}
			log.info("findAll -> {}", result);
			return result;
		} catch (Throwable e) {
			log.error("findAll", e);
			throw e;
		}
	}

	public Optional<DroppedFile> findById(String id) throws SQLException {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM `dropped_files` WHERE `id` = ? LIMIT 1")) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the first row is mapped; with no row the result is empty, which the controllers
			// turn into 404.
			Optional<DroppedFile> result = rs.next() ? Optional.of(DroppedFile.mapToDroppedFile(rs)) : Optional.empty();
			log.info("findById: id={} -> {}", id, result);
			return result;
		} catch (Throwable e) {
			log.error("findById: id={}", id, e);
			throw e;
		}
	}

	public void save(final DroppedFile entity) throws SQLException {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement ps = connection.prepareStatement("REPLACE INTO `dropped_files` VALUES(?, ?, ?, ?, ?)")) {
			ps.setString(1, entity.getId());
			ps.setString(2, entity.getName());
			ps.setString(3, entity.getContentType());
			ps.setBoolean(4, entity.isDownloaded());
			ps.setString(5, entity.getRemoteAddr());
			ps.executeUpdate();
			log.info("save: entity={}", entity);
		} catch (Throwable e) {
			log.error("save: entity={}", entity, e);
			throw e;
		}
	}

	public void deleteById(final String id) throws SQLException {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement ps = connection.prepareStatement("DELETE FROM `dropped_files` WHERE `id` = ?")) {
			ps.setString(1, id);
			ps.executeUpdate();
			log.info("deleteById: id={}", id);
		} catch (Throwable e) {
			log.error("deleteById: id={}", id, e);
			throw e;
		}
	}

}

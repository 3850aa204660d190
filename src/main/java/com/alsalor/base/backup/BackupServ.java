/*
 * Answers GET backup/files with a JSON array describing each entry in the configured backup
 * folder. The folder is the application folder joined with the path of the BackupConfig that
 * ServerConfigCont.readOrSave returns for the key "backup", with BackupConfig.DEFAULT passed in.
 * Each entry contributes its creation time, size in bytes and name.
 */
package com.alsalor.base.backup;

import com.alsalor.core.GenericServ;
import com.alsalor.core.config.ServerConfigCont;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.LocalBean;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.NoArgsConstructor;

@RequestScoped
@LocalBean
@Path("backup")
@NoArgsConstructor
public class BackupServ extends GenericServ {

	@GET
	@Path("files")
	@Produces("application/json")
	public String get(
			@QueryParam("jconf") String jconf) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
		JsonArray res = new JsonArray();
		File[] list = new File(ServerConfigCont.appFolder() + "/"
				+ ServerConfigCont.readOrSave("backup", BackupConfig.class, BackupConfig.DEFAULT).getPath() + "/").listFiles();
		// Formats to the second on a 24-hour clock in the JVM's default time zone, and is built
		// per call so no formatter is shared between requests.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// the folder may not exist yet: no files
		for (File file : list == null ? new File[0] : list) {
			BasicFileAttributes attributes = Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class);
			res.add(new JsonObject().put("creationTime", sdf.format(new Date(attributes.creationTime().toMillis())))
					.put("size", attributes.size())
					.put("name", file.getName()));
		}

		// Encodes compactly, so an empty or absent folder gives "[]".
		return res.encode();
	}

}

/*
 * Creates a file or directory only when nothing exists at the path. Each helper returns true
 * whenever no IOException is thrown, including when an existing entry is of the other kind.
 */
package cybevel.mc.starocean.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {
	public static boolean createIfNotExist(Path path) throws IOException
	{
		if(!Files.exists(path)){
			Files.createFile(path);
		}
		return true;
	}
	
	public static boolean mkdirIfNotExist(Path path) throws IOException
	{
		if(!Files.exists(path)){
			Files.createDirectory(path);
		}
		return true;
	}
	
	public static boolean mkdirsIfNotExist(Path path) throws IOException
	{
		if(!Files.exists(path)){
			Files.createDirectories(path);
		}
		return true;
	}
}

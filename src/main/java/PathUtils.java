import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PathUtils
{
	/**
	 * Liefert die dazugehörige Extension des übergebenen Dateinamens
	 * @param file
	 * @return Extension z.B. txt oder exe
	 */
	public static String getFileExtension(File file)
	{
		// A name without a dot yields ""; a leading dot counts, so ".profile" yields "profile" and
		// "a.tar.gz" yields "gz".
		String ext = "";
		int i = file.getName().lastIndexOf('.');

		if (i >= 0)
		{
			ext = file.getName().substring(i + 1);
		}

		return ext;
	}

	/**
	 * Liefert die dazugehörige Extension des übergebenen Dateinamens
	 * @param filename
	 * @return Extension z.B. txt oder exe
	 */
	public static String getFileExtension(String filename)
	{
		String ext = "";
		int i = filename.lastIndexOf('.');

		if (i >= 0)
		{
			ext = filename.substring(i + 1);
		}

		return ext;
	}


	/**
	 * Liefert den Dateinamen ohne Extension
	 * @param file
	 * @return String mit dem Dateinamen ohne Extension
	 */
	public static String getFileWithoutExtension(File file)
	{
		// A name without a dot yields "", not the name itself; "a.tar.gz" yields "a.tar".
		String name = "";
		int i = file.getName().lastIndexOf('.');

		if (i >= 0)
		{
			name = file.getName().substring(0, i);
		}

		return name;
	}

	/**
	 * Liefert den Dateinamen ohne Extension
	 * @param filename
	 * @return String mit dem Dateinamen ohne Extension
	 */
	public static String getFileWithoutExtension(String filename)
	{
		String name = "";
		int i = filename.lastIndexOf('.');

		if (i >= 0)
		{
			name = filename.substring(0, i);
		}

		return name;
	}

	public static String getPath(String strFilename)
	{
		File file = new File(strFilename);
		return file.getParent();
	}

	public static boolean createDirectory(String directory)
	{
		boolean success = true;
		File file = new File(directory);

		// Returns true when the directory already exists and false when mkdirs fails, for example
		// because a file has that name.
		if (!file.isDirectory())
			success = file.mkdirs();

		return success;
	}

	/**
	 * Löscht eine Datei auf dem Filesystem
	 * @param strFile
	 */
	public static boolean delete(String strFile, boolean deleteSubDirectories)
	{
		File file = new File(strFile);
		boolean link = Files.isSymbolicLink(Paths.get(strFile));

		// exists() follows links and is false for a dangling link, so links are also checked
		// directly to remove them too.
		if (file.exists() || link)
		{
			// A link to a directory is removed itself, not the files of its target.
			if (deleteSubDirectories && file.isDirectory() && !link)
			{
				String[] files = file.list();

				for (int i = 0; i < files.length; i++)
				{
					boolean success = delete(strFile + File.separator + files[i], true);

					// Stops at the first child that cannot be deleted, leaving the rest of the
					// tree in place.
					if (!success)
						return false;
				}

				return file.delete();
			}
			else
			{
				return file.delete();
			}
		}

		// A path that does not exist counts as deleted.
		return true;
	}

	/**
	 * Liefert den relativen Pfad des Zeil-Pfades der sich ergibt mit der Angabe des Basispfades.
	 * @param base
	 * @param path
	 */
	public static String getRelativePath(File base, File path)
	{
		// The +1 skips the separator after the base: base /a/b and path /a/b/c/d.txt give c/d.txt;
		// path must lie strictly below base.
		int baseLength = base.getAbsolutePath().length();
		return path.getAbsolutePath().substring(baseLength + 1);
	}

	/**
	 * Liefert den relativen Pfad des Zeil-Pfades der sich ergibt mit der Angabe des Basispfades.
	 * @param base
	 * @param path
	 */
	public static String getRelativePath(String base, String path)
	{
		return getRelativePath(new File(base), new File(path));
	}
}

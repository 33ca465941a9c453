/*
 * Generates an Android project skeleton from bundled text templates. The constructor fills the
 * five dialog fields from a properties file in the user's home folder, and the dialog's Build
 * button calls doIt, which starts a worker thread. That thread saves the fields back to the file,
 * checks the package name, stores the values in the shared fields projectRoot, packageName,
 * appName, libraryFiles and spritesFolder, and then calls perform. perform writes the manifest,
 * build.xml, the layout and strings files, copies the libraries and sprites, and writes the main
 * source file, stopping at the first step that fails. Status text reaches the dialog through
 * showStatus, which queues it on the event dispatch thread.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ProjectBuilder
{
  private static String VERSION = "2.2";

  private Thread thread;
  private ProjectBuilderDlg dlg;

  private String projectRoot;
  private String packageName;
  private String appName;
  private String libraryFiles;
  private String spritesFolder;

  /**
   * Placeholders replaced in the template text by the package name and the application name.
   */
  private final String packageNameTag = "$[PackageName]";
  private final String appNameTag = "$[AppName]";
  private final String FS = System.getProperty("file.separator");
  /**
   * Property keys in dialog field order, so keys[i] pairs with field i in both loading and saving.
   */
  private final String[] keys =
	{
	  "project.root", "package.name", "application.name", "library.file", "sprites.folder"
	};
  /**
   * Set by loadProperties and reused by the worker thread, so settings are read from and stored to
   * the same file.
   */
  private File propFile = null;
  private Properties prop = new Properties();

  private String[] cmdLine = new String[5];

  /**
   * The dialog is created first so that setFields and setStatusText have a target. When
   * loadProperties returns null, the array is passed on with null entries.
   */
  public ProjectBuilder()
  {
	String[] fields = new String[ProjectBuilderDlg.NB_TEXTFIELDS];
	dlg = new ProjectBuilderDlg("Project Builder V " + VERSION + " (www.builder.example)", this);

	// loadProperties fills and returns the field prop, so this local is the same object that doIt
	// later writes back.
	Properties prop = loadProperties();
	if (prop != null)
	{
	  for (int i = 0; i < ProjectBuilderDlg.NB_TEXTFIELDS; i++)
	  {
		String property = prop.getProperty(keys[i]);
		if (property != null)
		{
		  property.trim();
		  fields[i] = property;
		}
		else
		{
		  fields[i] = "";
		}
	  }
	}

	dlg.setFields(fields);
	dlg.setStatusText("Select project properties.");
  }

  /**
   * Copies each entry of the sprites folder flat into res/drawable under the project root. It
   * returns quietly when the source is not a folder or the destination cannot be created, and it
   * ignores each copyFile result. mkdir creates only the last folder level, so res must already
   * exist.
   */
  private void copySpritesFolder()
  {
	File spritesFolderFile = new File(spritesFolder);
	String spritesDestination = projectRoot + "/res/drawable";
	File spritesDestinationFile = new File(spritesDestination);
	if (!spritesFolderFile.isDirectory())
	{
	  return;
	}
	if (!spritesDestinationFile.exists() && !spritesDestinationFile.mkdir())
	{
	  return;
	}
	String[] files = spritesFolderFile.list();
	for (int i = 0; i < files.length; i++)
	{
	  String srcPath = spritesFolderFile.getPath() + FS + files[i];
	  String dstPath = spritesDestinationFile.getPath() + FS + files[i];
	  copyFile(srcPath, dstPath);
	}
  }

  /**
   * Streams the bytes in 1024-byte chunks. Any IOException makes it return false; otherwise it
   * returns true.
   */
  private boolean copyFile(String srcPath, String dstPath)
  {
	InputStream in = null;
	OutputStream out = null;
	try
	{
	  in = new FileInputStream(srcPath);
	  out = new FileOutputStream(dstPath);

	  byte[] buf = new byte[1024];
	  int len;
	  while ((len = in.read(buf)) > 0)
	  {
		out.write(buf, 0, len);
	  }

	}
	catch (IOException ex)
	{
	  return false;
	}
	finally
	{
	  try
	  {
		in.close();
		out.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	return true;
  }

  /**
   * Loads build.properties from the project root, creating an empty file first if needed. It sets
   * jar.libs.dir to the raw library field and stores the file back. Any IOException returns false.
   */
  private boolean addBuildProperty()
  {
	Properties buildProperties = new Properties();
	String pPath = projectRoot + FS + "build.properties";
	File pFile = new File(pPath);
	if (!pFile.exists())
	{
	  try
	  {
		pFile.createNewFile();
	  }
	  catch (IOException ex)
	  {
		return false;
	  }
	}

	FileInputStream fis = null;
	try
	{
	  fis = new FileInputStream(pFile);
	  buildProperties.load(fis);
	}
	catch (IOException ex)
	{
	  return false;
	}
	finally
	{
	  try
	  {
		fis.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	buildProperties.setProperty("jar.libs.dir", libraryFiles);

	try
	{
	  FileOutputStream fos = new FileOutputStream(pFile);
	  buildProperties.store(fos, null);
	  fos.close();
	}
	catch (IOException ex)
	{
	  return false;
	}
	return true;
  }

  /**
   * Creates an empty .ProjectBuilder.properties in the home folder on first run, so the load here
   * and the later store in doIt use the same file. Returns null when creating or reading the file
   * fails.
   */
  private Properties loadProperties()
  {
	String propPath = System.getProperty("user.home") + FS + ".ProjectBuilder.properties";
	propFile = new File(propPath);
	if (!propFile.exists())
	{
	  try
	  {
		propFile.createNewFile();
	  }
	  catch (IOException ex)
	  {
		return null;
	  }
	}

	FileInputStream fis = null;
	try
	{
	  fis = new FileInputStream(propFile);
	  prop.load(fis);
	}
	catch (IOException ex)
	{
	  return null;
	}
	finally
	{
	  try
	  {
		fis.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	return prop;
  }

  /**
   * Called from the Build button. While an earlier build thread is still alive, the click is
   * ignored, so only one build runs at a time.
   */
  protected void doIt()
  {
	if (thread != null)
	{
	  if (thread.isAlive())
		return;
	}

	thread = new Thread()
	{
	  public void run()
	  {
		showStatus("Processing...");
		// The one-second pause keeps "Processing..." visible before the work starts.
		delay(1000);

		String[] fields = dlg.getFields();
		// Only the folder fields are normalized: C:\work\app\ becomes C:/work/app. The package and
		// app names stay as trimmed by the dialog.
		fields[0] = trimFolder(fields[0]);
		fields[3] = trimFolder(fields[3]);
		fields[4] = trimFolder(fields[4]);

		// Save fields in properties
		if (prop != null)
		{
		  for (int i = 0; i < ProjectBuilderDlg.NB_TEXTFIELDS; i++)
		  {
			prop.setProperty(keys[i], fields[i]);
		  }
		}

		// Store property
		try
		{
		  // A failed save is only reported. After a three-second pause for reading the message,
		  // the build goes on.
		  FileOutputStream fos = new FileOutputStream(propFile);
		  prop.store(fos, null);
		  fos.close();
		}
		catch (IOException ex)
		{
		  showStatus("Can't write to properties file.");
		  delay(3000);
		}

		projectRoot = fields[0];
		packageName = fields[1];

		// Plausibility checks        
		if (packageName.indexOf(".") == -1)
		{
		  // Repeats the dialog's period check. On failure the build stops here, after the fields
		  // have already been saved.
		  showStatus("Package name must contain at least one period.");
		  return;
		}

		appName = fields[2];
		libraryFiles = fields[3];
		spritesFolder = fields[4];

		perform();
	  }
	};
	thread.start();
  }

  /**
   * Runs the steps in a fixed order and returns at the first one that yields false. writeLib posts
   * its own message, so none is set here for it. The result of the sprite copy is not checked.
   */
  private void perform()
  {
	if (!writeManifest())
	{
	  showStatus("Can't modify AndroidManifest.xml");
	  return;
	}
	if (!writeAntBuild())
	{
	  showStatus("Can't modify build.xml");
	  return;
	}
	if (!writeMain())
	{
	  showStatus("Can't modify main.xml");
	  return;
	}
	if (!writeConsole())
	{
	  showStatus("Can't console.xml");
	  return;
	}
	if (!writeStrings())
	{
	  showStatus("Can't to modify strings.xml");
	  return;
	}
	if (!writeLib())
	{
	  return;
	}
	copySpritesFolder();
	if (!writeSourceTemplate())
	{
	  showStatus("Can't create template source file");
	  return;
	}
	else
	{
	  showStatus("Android project successfully built");
	}
  }

  /**
   * Swing components belong to the event dispatch thread, so the worker queues the text update
   * with invokeLater.
   */
  private void showStatus(final String msg)
  {
	SwingUtilities.invokeLater(new Runnable()
	{
	  public void run()
	  {
		dlg.setStatusText(msg);
	  }
	}
	);
  }

  private void delay(int timeout)
  {
	try
	{
	  Thread.sleep(timeout);
	}
	catch (InterruptedException ex)
	{
	}
  }

  /**
   * Returns "" for null or empty input. Otherwise it turns backslashes into '/' and drops one
   * trailing '/', so "a\b\" gives "a/b" and "/" gives "".
   */
  private String trimFolder(String folder)
  {
	if ((folder == null) || folder.equals(""))
	{
	  return "";
	}

	String trimFolder = folder;
	trimFolder = trimFolder.replace("\\", "/");
	if (trimFolder.charAt(trimFolder.length() - 1) == '/')
	{
	  trimFolder = trimFolder.substring(0, trimFolder.length() - 1);
	}
	return trimFolder;
  }

  /**
   * Fills the template and targets src/<package path>/<appName>.java, so package com.ex with app
   * Demo gives src/com/ex/Demo.java. Missing folders are created. An existing file is replaced
   * only when the user picks Replace.
   */
  private boolean writeSourceTemplate()
  {
	String s = loadTextResource("res/App.java_template");
	if (s == null)
	  return false;

	s = s.replace(packageNameTag, packageName);
	s = s.replace(appNameTag, appName);
	File source = new File(projectRoot + "/src/" + packageName.replace('.', '/') + "/" + appName + ".java");
	if (source.exists())
	{
	  showStatus("File overwrite warning!");
	  Object[] options =
		{
		  "Keep", "Replace"
		};
	  // A one-element array lets the anonymous Runnable hand the chosen option back to this worker
	  // thread.
	  final int[] rc = new int[1];
	  // The dialog is shown on the event dispatch thread, and the build waits for the answer.
	  try
	  {
		SwingUtilities.invokeAndWait(new Runnable()
		{
		  public void run()
		  {
			rc[0] = JOptionPane.showOptionDialog(null,
			"Keep existing source file?\n" + source.getPath(), "Warning",
			  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
			  null,
			  options,
			  options[0]);
		  }
		}
		);
	  }
	  catch (Exception ex)
	  {
		// If invokeAndWait is interrupted or the dialog throws, the source step fails and perform
		// stops.
		return false;
	  }
	  // Option 1 is "Replace". "Keep" and closing the dialog (CLOSED_OPTION) keep the file.
	  if (rc[0] != 1)
	  {
		return true; // Keep existing file
	  }  // Else replace ...
	}
	return writeFile(source, s, true);
  }

  /**
   * Replaces both placeholders and deletes any existing manifest before writing it fresh.
   */
  private boolean writeManifest()
  {
	String s = loadTextResource("res/AndroidManifestTemplate.xml");
	if (s == null)
	  return false;

	s = s.replace(packageNameTag, packageName);
    s = s.replace(appNameTag, appName);

	File manifest = new File(projectRoot + "/AndroidManifest.xml");
	if (manifest.exists())
	  manifest.delete();
	return writeFile(manifest, s, false);
  }

  private boolean writeAntBuild()
  {
	String s = loadTextResource("res/build.xml");
	if (s == null)
	  return false;

	// Only the application name placeholder is filled in build.xml.
	s = s.replace(appNameTag, appName);

	File antBuild = new File(projectRoot + "/build.xml");
	if (antBuild.exists())
	  antBuild.delete();
	return writeFile(antBuild, s, false);
  }

  /**
   * The layout template is copied unchanged. writeFile is called without folder creation, so
   * res/layout must already exist or the write fails.
   */
  private boolean writeMain()
  {
	String s = loadTextResource("res/main.xml");
	if (s == null)
	  return false;

	File mainFile = new File(projectRoot + "/res/layout/main.xml");
	if (mainFile.exists())
	  mainFile.delete();
	return writeFile(mainFile, s, false);
  }

  private boolean writeConsole()
  {
	String s = loadTextResource("res/console.xml");
	if (s == null)
	  return false;

	File consoleFile = new File(projectRoot + "/res/layout/console.xml");

	if (consoleFile.exists())
	  consoleFile.delete();
	return writeFile(consoleFile, s, false);
  }

  private boolean writeStrings()
  {
	String s = loadTextResource("res/strings.xml");
	if (s == null)
	  return false;

	File stringsFile = new File(projectRoot + "/res/values/strings.xml");
	if (stringsFile.exists())
	  stringsFile.delete();
	return writeFile(stringsFile, s, false);
  }

  /**
   * Creates libs if it is missing. It then copies each ';'-separated library path into libs under
   * its bare file name. The first failed copy ends the loop with a status message.
   */
  private boolean writeLib()
  {
	File libFolderFile = new File(projectRoot + "/libs");
	if (!libFolderFile.exists())
	{
	  if (!libFolderFile.mkdir())
		return false;
	}


	// Copy library files to /libs
	String[] libs = split(libraryFiles, ";");
	for (int i = 0; i < libs.length; i++)
	{
	  String libName = libs[i];
	  libName = libName.replace('\\', '/');
	  int index = libName.lastIndexOf("/");
	  // The folder part is stripped when at least one character follows the last '/':
	  // "lib/x.jar" becomes "x.jar", and "dir/x" becomes "x".
	  if (index != -1 && index < libName.length() - 1)
	  {
		libName = libName.substring(index + 1);
	  }
	  String destPath = projectRoot + "/libs/" + libName;
	  boolean rc = copyFile(libs[i], destPath);
	  if (!rc)
	  {
		showStatus("Can't write library file " + libName);
		return false;
	  }
	}
	return true;
  }

  /**
   * Splits on a literal separator after removing one trailing separator. split("a.jar;b.jar;",
   * ";") gives [a.jar, b.jar], ";" alone gives an empty array, and "a;;b" keeps an empty middle
   * element.
   */
  private String[] split(String s, String separator)
  {
	if ((s == null) || (s.length() == 0)
	|| (separator == null) || (separator.length() == 0))
	{
	  return new String[0];
	}

	int last = s.lastIndexOf(separator);
	if ((s.length() >= separator.length()) && (last == s.length() - separator.length()))
	{
	  s = s.substring(0, last);
	}
	if (s.length() == 0)
	{
	  return new String[0];  // Only separator in string
	}

	Vector<String> nodes = new Vector<String>();
	// A leading separator yields an empty first element: "/home/u" gives ["", "home", "u"].
	int index = s.indexOf(separator);
	while (index >= 0)
	{
	  nodes.addElement(s.substring(0, index));
	  s = s.substring(index + separator.length());
	  index = s.indexOf(separator);
	}
	nodes.addElement(s);

	String[] result = new String[nodes.size()];

	if (nodes.size() > 0)
	{
	  for (int i = 0; i < nodes.size(); i++)
	  {
		result[i] = nodes.elementAt(i);
	  }
	}
	return result;
  }

  /**
   * Reads the whole file one character at a time through FileReader, using the default charset.
   * Returns null after posting a status message on failure.
   */
  private String readFile(File file)
  {
	StringBuffer sb = new StringBuffer();
	int ch;
	BufferedReader in = null;
	try
	{
	  in = new BufferedReader(new FileReader(file));
	  while ((ch = in.read()) != -1)
		sb.append(((char) ch));
	  in.close();
	}
	catch (IOException ex)
	{
	  showStatus("Can't read " + file.getPath());
	  return null;
	}
	finally
	{
	  try
	  {
		in.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	return sb.toString();
  }

  /**
   * Reads a template from the classpath. A relative name resolves against this class's package,
   * and no package is declared, so "res/x" is looked up at res/x. Returns null after a status
   * message on IOException.
   */
  private String loadTextResource(String relPath)
  {
	int ch;
	StringBuffer sb = new StringBuffer();
	InputStream is = null;
	try
	{
	  is = getClass().getResourceAsStream(relPath);
	  BufferedReader in = new BufferedReader(new InputStreamReader(is));
	  while ((ch = in.read()) != -1)
		sb.append(((char) ch));
	  in.close();
	}
	catch (IOException ex)
	{
	  showStatus("Can't read " + relPath);
	  return null;
	}
	finally
	{
	  try
	  {
		is.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	return sb.toString();
  }

  /**
   * With createFolders set, creates each missing ancestor folder one level at a time, and then
   * overwrites the file with the text.
   */
  boolean writeFile(File file, String text, boolean createFolders)
  {
	if (createFolders)
	{
	  String path = file.getPath().replace('\\', '/');
	  String dir = path.substring(0, path.lastIndexOf('/'));
	  String[] subdirs = split(dir, "/");
	  String[] subpaths = new String[subdirs.length];
	  // Index 0 is the root part ("" for a leading '/', or a drive such as "C:"), so the mkdir
	  // loop starts at 1. For /home/u/App.java it checks /home and then /home/u.
	  subpaths[0] = subdirs[0];
	  for (int i = 1; i < subdirs.length; i++)
	  {
		subpaths[i] = subpaths[i - 1] + FS + subdirs[i];
	  }
	  for (int i = 1; i < subpaths.length; i++)
	  {
		File fdir = new File(subpaths[i]);
		if (!fdir.exists())
		{
		  boolean rc = fdir.mkdir();
		  if (!rc)
		  {
			showStatus("Can't create folder " + file.getPath() + ".");
			return false;
		  }
		}
	  }
	}
	BufferedWriter out = null;
	try
	{
	  out = new BufferedWriter(new FileWriter(file));
	  out.write(text, 0, text.length());
	}
	catch (Exception ex)
	{
	  showStatus("Can't write " + file.getPath() + ".");
	  return false;
	}
	finally
	{
	  try
	  {
		out.close();
	  }
	  catch (Exception ex)
	  {
	  }
	}
	return true;
  }

  /**
   * Creating the builder builds and shows the frame, and the open Swing frame keeps the program
   * running.
   */
  public static void main(String[] args)
  {
	new ProjectBuilder();
  }
}

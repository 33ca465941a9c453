/*
 * Exercises ProjectBuilder end to end through its Swing window. Each test points user.home at a
 * temporary folder, prepares a project root, starts the program and fills the five text fields in
 * screen order: project root, package name, application name, library files and sprites folder. It
 * then clicks Build on the event thread and polls the status label. After a build, waitForStatus
 * also joins the builder's worker threads so the next click is acted on, and warning and click
 * answer the dialog raised when the source file already exists. Results are checked on disk and in
 * home/.ProjectBuilder.properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real window: fields are typed into its text fields, Build is clicked and the status
 * label is read.
 */
public class ProjectBuilderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Stands in for the user's home, so the settings file is read and written under the temporary
   * folder.
   */
  private File home;
  private File root;
  /**
   * Filled by start in component-tree order, so indexes 0 to 4 follow the field order that
   * settingsFillTheFieldsAtStart checks.
   */
  private List<JTextField> fields = new ArrayList<JTextField>();
  private AbstractButton build;
  private JLabel status;

  @Before
  public void setUp() throws IOException
  {
	home = tmp.newFolder("home");
	// Must be set before start, because the program reads its settings from user.home when it
	// opens.
	System.setProperty("user.home", home.getPath());
	root = tmp.newFolder("root");
	// The bare folder in failedStepsShowTheirMessage lacks these folders, and there the build
	// stops with "Can't modify main.xml".
	new File(root, "res/layout").mkdirs();
	new File(root, "res/values").mkdirs();
  }

  @After
  public void tearDown() throws Exception
  {
	// Frame.getFrames also returns disposed frames, and start only accepts displayable ones, so
	// disposing here leaves exactly one live window per test.
	for (Window w : Window.getWindows())
	{
	  w.dispose();
	}
  }

  @Test
  public void buildWritesTheWholeProject() throws Exception
  {
	File lib = tmp.newFile("lib.jar");
	write(lib, "jar");
	// A library with no extension, inside its own folder, is expected to be copied to libs/x under
	// its bare name.
	File shortLib = new File(tmp.newFolder("dir"), "x");
	write(shortLib, "short");
	File sprites = tmp.newFolder("sprites");
	write(new File(sprites, "a.png"), "A");
	write(new File(sprites, "b.png"), "B");

	start();
	build(root.getPath() + "/", "com.ex.demo", "Demo", lib.getPath() + ";" + shortLib.getPath(), sprites.getPath());
	waitForStatus("Android project successfully built");

	String manifest = read(new File(root, "AndroidManifest.xml"));
	assertTrue(manifest.contains("package=\"com.ex.demo\""));
	assertTrue(manifest.contains("\".Demo\""));
	String antBuild = read(new File(root, "build.xml"));
	assertTrue(antBuild.contains("<project name=\"Demo\""));
	String source = read(new File(root, "src/com/ex/demo/Demo.java"));
	assertTrue(source.contains("package com.ex.demo;"));
	assertTrue(source.contains("public class Demo"));
	for (String s : new String[] { manifest, antBuild, source })
	{
	  // The check fails if any "$[" sequence is left in the generated manifest, build file or
	  // source.
	  assertFalse(s.contains("$["));
	}
	assertTrue(new File(root, "res/layout/main.xml").isFile());
	assertTrue(new File(root, "res/layout/console.xml").isFile());
	assertTrue(new File(root, "res/values/strings.xml").isFile());
	assertEquals("jar", read(new File(root, "libs/lib.jar")));
	assertEquals("short", read(new File(root, "libs/x")));
	assertEquals("A", read(new File(root, "res/drawable/a.png")));
	assertEquals("B", read(new File(root, "res/drawable/b.png")));

	Properties saved = settings();
	assertEquals(root.getPath(), saved.getProperty("project.root"));
	assertEquals("com.ex.demo", saved.getProperty("package.name"));
	assertEquals("Demo", saved.getProperty("application.name"));
	assertEquals(lib.getPath() + ";" + shortLib.getPath(), saved.getProperty("library.file"));
	assertEquals(sprites.getPath(), saved.getProperty("sprites.folder"));
  }

  @Test
  public void fieldChecksStopTheBuild() throws Exception
  {
	start();
	// The status is read at once with no wait, so these field checks must finish inside doClick on
	// the event thread.
	build(root.getPath(), "com.ex.demo", "", "lib.jar", "");
	assertEquals("Empty application name not allowed", status.getText().trim());
	build(root.getPath(), "demo", "Demo", "lib.jar", "");
	assertEquals("Package name must contain a least one period", status.getText().trim());
	assertFalse(new File(root, "AndroidManifest.xml").exists());
	// File.length is 0 for a file that does not exist, so this proves no settings were written,
	// whether or not the file was created.
	assertEquals(0, new File(home, ".ProjectBuilder.properties").length());
  }

  @Test
  public void settingsFillTheFieldsAtStart() throws Exception
  {
	Properties prop = new Properties();
	prop.setProperty("project.root", "/p");
	prop.setProperty("package.name", "a.b");
	prop.setProperty("application.name", "App");
	prop.setProperty("library.file", "l.jar");
	prop.setProperty("sprites.folder", "s");
	// Written before start, because the fields are filled only when the program starts.
	FileOutputStream out = new FileOutputStream(new File(home, ".ProjectBuilder.properties"));
	prop.store(out, null);
	out.close();

	start();
	String[] expected = { "/p", "a.b", "App", "l.jar", "s" };
	for (int i = 0; i < 5; i++)
	{
	  assertEquals(expected[i], fields.get(i).getText());
	}
  }

  @Test
  public void existingSourceFileIsKeptUnlessReplaced() throws Exception
  {
	File lib = tmp.newFile("lib.jar");
	File source = new File(root, "src/com/ex/demo/Demo.java");
	source.getParentFile().mkdirs();
	start();

	write(source, "mine");
	build(root.getPath(), "com.ex.demo", "Demo", lib.getPath(), "");
	// Keep leaves the existing Demo.java holding "mine".
	click(warning(), "Keep");
	waitForStatus("Android project successfully built");
	assertEquals("mine", read(source));

	build(root.getPath(), "com.ex.demo", "Demo", lib.getPath(), "");
	final JDialog dialog = warning();
	// A one-element array lets the anonymous Runnable pass its result back to the test thread.
	final boolean[] onEventThread = new boolean[1];
	SwingUtilities.invokeAndWait(new Runnable()
	{
	  public void run()
	  {
		// Shown on the event thread, the warning handles this event from inside its own call.
		onEventThread[0] = Arrays.toString(new Throwable().getStackTrace()).contains("JOptionPane.showOptionDialog");
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
	  }
	});
	waitForStatus("Android project successfully built");
	assertEquals("mine", read(source));
	// Proves the warning dialog runs its own event loop on the event thread.
	assertTrue(onEventThread[0]);

	build(root.getPath(), "com.ex.demo", "Demo", lib.getPath(), "");
	click(warning(), "Replace");
	waitForStatus("Android project successfully built");
	assertTrue(read(source).contains("public class Demo"));
  }

  @Test
  public void failedStepsShowTheirMessage() throws Exception
  {
	start();
	File missing = new File(tmp.getRoot(), "missing.jar");
	build(root.getPath(), "com.ex.demo", "Demo", missing.getPath(), "");
	// The library copy fails before src is created, so no source file is written.
	waitForStatus("Can't write library file missing.jar");
	assertFalse(new File(root, "src").exists());

	File bare = tmp.newFolder("bare");
	build(bare.getPath(), "com.ex.demo", "Demo", missing.getPath(), "");
	// With no res/layout folder, the main.xml step fails before libs is created, so the missing
	// jar is never reached.
	waitForStatus("Can't modify main.xml");
	assertFalse(new File(bare, "libs").exists());
  }

  /**
   * Starts the program as main does and finds its window, text fields, Build button and status.
   */
  private void start() throws Exception
  {
	// The constructor opens the window. If several ProjectBuilderDlg frames exist, the loop keeps
	// the last displayable one.
	new ProjectBuilder();
	Frame window = null;
	for (Frame f : Frame.getFrames())
	{
	  if (f instanceof ProjectBuilderDlg && f.isDisplayable())
		window = f;
	}
	// allComponents lists parents before their children, so the last JLabel and the last button
	// found are the ones kept.
	for (Component c : allComponents(window))
	{
	  if (c instanceof JTextField)
		fields.add((JTextField) c);
	  else if (c instanceof JLabel)
		status = (JLabel) c; // the status bar holds the last label
	  else if (c instanceof AbstractButton)
		build = (AbstractButton) c;
	}
  }

  /**
   * The values go to fields by index, and fields past values.length keep their text. Everything
   * runs on the event thread, as Swing requires.
   */
  private void build(final String... values) throws Exception
  {
	SwingUtilities.invokeAndWait(new Runnable()
	{
	  public void run()
	  {
		for (int i = 0; i < values.length; i++)
		{
		  fields.get(i).setText(values[i]);
		}
		build.doClick();
	  }
	});
  }

  private void waitForStatus(String expected) throws InterruptedException
  {
	// Polls every 50 ms for up to 20 seconds. The assert that follows then reports the actual
	// status text if the expected one never appeared.
	long end = System.currentTimeMillis() + 20000;
	while (!status.getText().trim().equals(expected) && System.currentTimeMillis() < end)
	{
	  Thread.sleep(50);
	}
	assertEquals(expected, status.getText().trim());
	// A click while the worker still runs is ignored, so let it end first.
	for (Thread t : Thread.getAllStackTraces().keySet())
	{
	  // Joins every thread whose class is nested in ProjectBuilder, which covers the build
	  // workers.
	  if (t.getClass().getName().startsWith("ProjectBuilder$"))
		t.join();
	}
  }

  private JDialog warning() throws InterruptedException
  {
	long end = System.currentTimeMillis() + 20000;
	while (System.currentTimeMillis() < end)
	{
	  for (Window w : Window.getWindows())
	  {
		// isShowing skips warnings that were disposed earlier in the same test.
		if (w instanceof JDialog && "Warning".equals(((JDialog) w).getTitle()) && w.isShowing())
		  return (JDialog) w;
	  }
	  Thread.sleep(50);
	}
	throw new AssertionError("no Warning dialog");
  }

  private void click(final Container dialog, final String text) throws Exception
  {
	SwingUtilities.invokeAndWait(new Runnable()
	{
	  public void run()
	  {
		for (Component c : allComponents(dialog))
		{
		  // Every button whose text matches is clicked, not just the first.
		  if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			((AbstractButton) c).doClick();
		}
	  }
	});
  }

  /**
   * Walks the tree depth first: each child is added, then its own descendants.
   */
  private List<Component> allComponents(Container c)
  {
	List<Component> all = new ArrayList<Component>();
	for (Component child : c.getComponents())
	{
	  all.add(child);
	  if (child instanceof Container)
		all.addAll(allComponents((Container) child));
	}
	return all;
  }

  private Properties settings() throws IOException
  {
	Properties prop = new Properties();
	FileInputStream in = new FileInputStream(new File(home, ".ProjectBuilder.properties"));
	prop.load(in);
	in.close();
	return prop;
  }

  private static void write(File file, String text) throws IOException
  {
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException
  {
	return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}

/*
 * Swing frame that collects the five build settings and passes the Build click to ProjectBuilder.
 * Three stacked panes hold the label-and-field rows, the Build button and a status line. getFields
 * and setFields exchange values with the builder by index, in the order of labelTexts, which must
 * match the builder's property keys. Each click must pass checkFields before doIt runs.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

class ProjectBuilderDlg extends JFrame implements ActionListener
{
  private ProjectBuilder app;
  private JPanel contentPane;
  private final int DLG_WIDTH = 350;
  private final int NB_PANES = 3;
  private JPanel[] panes = new JPanel[NB_PANES];
  private String[] paneTitles =
	{
	  "", "", ""
	};
  /**
   * The first pane is 25 pixels tall per field row, 125 for five fields. The button pane and the
   * status pane are 40 and 20.
   */
  private int[] paneHeights =
	{
	  25 * NB_TEXTFIELDS, 40, 20
	};
  /**
   * Also sizes the builder's field loops, so it must not exceed the length of labelTexts or of the
   * builder's keys.
   */
  protected static final int NB_TEXTFIELDS = 5;
  private JTextField[] textFields = new JTextField[NB_TEXTFIELDS];
  private JLabel[] labels = new JLabel[NB_TEXTFIELDS];
  private String[] labelTexts =
	{
	  "Project Root: ",
	  "Package Name: ", "App Name: ", "Library File(s): ", "Sprites Folder: "
	};
  private JButton createBtn;
  private JLabel status = new JLabel();

  /**
   * The layout is built and packed on the calling thread, and showing the frame is queued on the
   * event dispatch thread. Closing the frame exits the JVM.
   */
  public ProjectBuilderDlg(String title, ProjectBuilder app)
  {
	super(title);
	this.app = app;
	init();
	pack();
	setResizable(false);
	setLocation(100, 100);
	setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
	SwingUtilities.invokeLater(new Runnable()
	{
	  public void run()
	  {
		setVisible(true);
	  }
	});

  }

  private void init()
  {
	contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
	GridBagLayout gridBag = new GridBagLayout();

	for (int i = 0; i < NB_PANES; i++)
	{
	  panes[i] = new JPanel();
	  contentPane.add(panes[i]);
	  panes[i].setPreferredSize(new Dimension(DLG_WIDTH, paneHeights[i]));
	  // Every pane except the status pane gets an empty titled border with a 2-pixel inset. The
	  // status pane gets a lowered bevel instead.
	  if (i != 2)
	  {
		panes[i].setBorder(
			BorderFactory.createCompoundBorder(
			  BorderFactory.createTitledBorder(paneTitles[i]),
			  BorderFactory.createEmptyBorder(2, 2, 2, 2)));
	  }
	}

	panes[0].setLayout(gridBag);
	panes[0].setBackground(Color.white);
	panes[1].setLayout(new BoxLayout(panes[1], BoxLayout.X_AXIS));
	panes[2].setLayout(new BorderLayout());
	panes[2].setBorder(new BevelBorder(BevelBorder.LOWERED));

	panes[2].add(status);

	for (int i = 0; i < NB_TEXTFIELDS; i++)
	{
	  textFields[i] = new JTextField(60);
	  labels[i] = new JLabel(labelTexts[i]);
	}

	addLabelTextRows(labels, textFields, gridBag, panes[0]);
	createBtn = new JButton("Build");
	panes[1].add(createBtn);
	// As the default button, Build is triggered by Enter in any text field.
	getRootPane().setDefaultButton(createBtn);
	createBtn.addActionListener(this);
  }

  public void actionPerformed(ActionEvent evt)
  {
	Object source = evt.getSource();
	if ((source == createBtn) && checkFields())
	{
	  app.doIt();
	}
  }

  /**
   * Checks the fields in order and reports only the first problem. The sprites folder is the only
   * field that may be left empty.
   */
  private boolean checkFields()
  {
	String[] fields = getFields();

	if (fields[0].equals(""))
	{
	  setStatusText("Empty project root not allowed");
	  return false;
	}
	if (fields[1].equals(""))
	{
	  setStatusText("Empty package name not allowed");
	  return false;
	}
	if (fields[1].indexOf('.') == -1)
	{
	  setStatusText("Package name must contain a least one period");
	  return false;
	}
	if (fields[2].equals(""))
	{
	  setStatusText("Empty application name not allowed");
	  return false;
	}
	if (fields[3].equals(""))
	{
	  setStatusText("Empty libary file(s) not allowed");
	  return false;
	}

	return true;
  }

  /**
   * Sets the label directly, so calls from other threads go through the builder's showStatus.
   */
  protected void setStatusText(String text)
  {
	status.setText(" " + text);
  }

  /**
   * Returns a new array of trimmed texts, indexed like labelTexts.
   */
  protected String[] getFields()
  {
	String[] s = new String[NB_TEXTFIELDS];
	for (int i = 0; i < NB_TEXTFIELDS; i++)
	{
	  s[i] = textFields[i].getText();
	  s[i] = s[i].trim();
	}
	return s;
  }

  protected void setFields(String[] values)
  {
	for (int i = 0; i < NB_TEXTFIELDS; i++)
	{
	  textFields[i].setText(values[i]);
	}
  }

  /**
   * Each label gets RELATIVE width with no fill, and its field gets REMAINDER width with
   * horizontal fill and weight 1. Each pair therefore fills one row in which only the field
   * stretches. GridBagLayout copies the constraints, so one object is reused for every component.
   */
  private void addLabelTextRows(JLabel[] label,
	  JTextField[] textField,
	  GridBagLayout gridbag,
	  Container container)
  {
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.EAST;
	int numLabels = label.length;

	for (int i = 0; i < numLabels; i++)
	{
	  c.gridwidth = GridBagConstraints.RELATIVE;
	  c.fill = GridBagConstraints.NONE;
	  c.weightx = 0.0;
	  gridbag.setConstraints(label[i], c);
	  container.add(label[i]);
	  c.gridwidth = GridBagConstraints.REMAINDER;
	  c.fill = GridBagConstraints.HORIZONTAL;
	  c.weightx = 1.0;
	  gridbag.setConstraints(textField[i], c);
	  container.add(textField[i]);
	}
  }
}

package unnamed;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * JPanel contains a JProgressBar with some additional stuff
 * All graphic methods of the Swing Thread are called by a separate
 * Runnable object.
 */
public class ProgressPanel
  extends JPanel
{
  public JProgressBar progressBar;
  public int value = 0;
  public int maximum = 0;


  public ProgressPanel()
  {
    this(false);
  } // ProgressPanel()


  /*
   * The flag makes the progress bar indeterminate.
   */
  public ProgressPanel(final boolean indeterminate)
  {
    super();
    progressBar = new JProgressBar();
    progressBar.setIndeterminate(indeterminate);
    setLayout(new BorderLayout());
    add(progressBar, BorderLayout.CENTER);
  } // ProgressPanel()


  /**
   * Sets the value of the progress bar in the Swing Thread.
   * @param value new value
   */
  public final void setValue(final int value)
  {
    this.value = value;
    SwingUtilities.invokeLater(new ValueUpdater(this));
  } // setValue()


  /**
   * Same as setValue(value+1); not synchronized.
   */
  public final void increment()
  {
    // Builds on the field, not the bar, so concurrent calls can lose counts.
    setValue(value+1);
  } // increment()


  /**
   * Resets the value and sets a new maximum.
   */
  public final void setMaximum(final int maximum)
  {
    // Only the field is reset; the bar's value changes with the next setValue.
    value = 0;
    this.maximum = maximum;
    SwingUtilities.invokeLater(new MaximumUpdater(this));
  } // setMaximum()

} // ProgressPanel

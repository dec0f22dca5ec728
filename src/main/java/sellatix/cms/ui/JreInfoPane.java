/*
 * Builds a Swing panel that shows the JRE in use along with the recommended and supported JRE
 * versions. The constructor first shows the running JVM's version and java.home, then switches to
 * the JRE path stored in the launcher preferences when that path yields a non-empty version. After
 * construction, callers can change the shown directory, version and bottom text through the
 * setters, and getJreDir reads back whichever directory is shown.
 */
package sellatix.cms.ui;

import sellatix.util.CtcRuntime;
import sellatix.util.Preferences;
import sellatix.version.JreVersion;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class JreInfoPane extends JPanel
{
	private JLabel dirLabel;
	private JLabel verLabel;
	private JTextArea bottomArea;

	public JreInfoPane()
	{
		// An empty default means no preferred JRE is stored, so the lookup below is skipped.
		String path = Preferences.instance(Preferences.getDefaultLauncherPrefsFileName()).getProperty(
			"ctc.launcher", CtcRuntime.getJREPreferencesKey(), "");
		setLayout(new BorderLayout());

		JPanel dirPanel = new JPanel(new BorderLayout());
		dirPanel.setBorder(BorderFactory.createTitledBorder("Current JRE"));

		JPanel labelPanel = new JPanel(new GridLayout(2, 1));
		labelPanel.add(new JLabel("Version:  ", SwingConstants.RIGHT));
		labelPanel.add(new JLabel("Path:  ", SwingConstants.RIGHT));

		JPanel dataPanel = new JPanel(new GridLayout(2, 1));
		verLabel = new JLabel(JreVersion.USER_VERSION.toString());
		dirLabel = new JLabel(System.getProperty("java.home"));

		if (!path.equals(""))
		{
			JreVersion ver = CtcRuntime.getRtJarVer(path);
			// Both labels are replaced together, and only when the version is non-empty, so the
			// path and version shown always come from the same source.
			if (!ver.getVersion().equals(""))
			{
				verLabel = new JLabel(ver.getVersion());
				dirLabel = new JLabel(path);
			}
		}

		dataPanel.add(verLabel);
		dataPanel.add(dirLabel);
		dirPanel.add(labelPanel, BorderLayout.WEST);
		dirPanel.add(dataPanel, BorderLayout.CENTER);

		JPanel reqPanel = new JPanel(new BorderLayout());
		reqPanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 10, 5));
		String reqStr = "Recommended JRE Version:  " + JreVersion.RECOMMENDED_VERSION.toString() +
			" (available on installation CD and http://java.sun.com/j2se)";
		reqPanel.add(new JLabel(reqStr), BorderLayout.NORTH);

		StringBuffer versionStr = new StringBuffer();
		// The separator goes only between entries, so three versions give "a, b, c" with no
		// trailing comma.
		for (Iterator it = JreVersion.SUPPORTED_VERSIONS.iterator(); it.hasNext(); )
		{
			versionStr.append(((JreVersion)it.next()).toString());
			if (it.hasNext())
				versionStr.append(", ");
		}

		String supportedStr = "Supported JRE Versions:  " + versionStr.toString();
		reqPanel.add(new JLabel(supportedStr), BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		bottomArea = new JTextArea("");
		bottomPanel.add(bottomArea, BorderLayout.WEST);
		// The panel's background and the label font make the editable area look like a plain
		// label.
		bottomArea.setBackground(getBackground());
		bottomArea.setFont(dirLabel.getFont());

		add(dirPanel, BorderLayout.NORTH);
		add(reqPanel, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	public void setJreDir(String jreDir)
	{
		dirLabel.setText(jreDir);
	}

	public void setJreVersion(String ver)
	{
		verLabel.setText(ver);
	}

	public void setBottomLabel(String str)
	{
		bottomArea.setText(str);
	}

	public String getJreDir()
	{
		return dirLabel.getText();
	}
}

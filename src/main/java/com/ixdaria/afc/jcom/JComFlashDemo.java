package com.ixdaria.afc.jcom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Small window for trying the Flash control by hand: enter a movie URL, load it, then play it.
 */
public class JComFlashDemo extends Frame
{
	private JComFlashPlayer player = new JComFlashPlayer();

	private TextField urlField = new TextField(40);

	public JComFlashDemo()
	{
		super("JComFlashDemo");
		Button loadButton = new Button("Load");
		loadButton.addActionListener(new JComFlashDemo$1(this));
		Button playButton = new Button("Play");
		playButton.addActionListener(new JComFlashDemo$2(this));

		Panel controls = new Panel();
		controls.add(urlField);
		controls.add(loadButton);
		controls.add(playButton);

		add(player, BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);
		setSize(640, 480);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				player.dispose();
				dispose();
			}
		});
	}

	private void load()
	{
		player.setUrl(urlField.getText());
	}

	private void play()
	{
		player.play();
	}

	static void access$000(JComFlashDemo demo)
	{
		demo.load();
	}

	static void access$100(JComFlashDemo demo)
	{
		demo.play();
	}

	public static void main(String[] args)
	{
		new JComFlashDemo().setVisible(true);
	}
}

/*
 * Cuts PNG images into tiles no larger than 1024x1024 pixels and writes them as PNGs, plus a small
 * ".avl" file holding the tile size, through a Swing window with Load and Save menu items. Load
 * adds files to the backgrounds list and to the visible list model at matching indices, and also
 * pulls in numbered siblings named "name-1.png", "name-2.png" and so on. Save picks an output
 * directory, drops sibling entries and calls createImages for each base file. createImages chains
 * into the next entry when that entry is a numbered sibling, so base files must sit directly
 * before their siblings in the list. Both lists must be changed together, or their indices drift
 * apart.
 */
package core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Tool for creating tilesets. Only supports PNG files.
 * 
 */
public class TextureCutter extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JMenuItem mntmLoad;
	/**
	 * Holds the files to process, index-aligned with the JList model; every add or remove in this
	 * class touches both.
	 */
	private ArrayList<File> backgrounds = new ArrayList<File>();
	/**
	 * Shared between createImages and createAVLFile: the ".avl" file records whatever size
	 * createImages set most recently, which after a chain is the last image's size.
	 */
	private Dimension tileSize = new Dimension(1024, 1024);
	private JMenuItem mntmSave;
	private JTextArea statusText;
	/**
	 * Starts null, so the first Load dialog opens in the working directory; afterwards it is the
	 * folder of the last selection.
	 */
	private File loadDirectory;
	private File saveDirectory;
	private JList<String> list;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					TextureCutter frame = new TextureCutter();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public TextureCutter() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		setTitle("Tileset Creator");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		statusText = new JTextArea("Load a texture to process.");
		statusText.setLineWrap(true);
		statusText.setEditable(false);
		contentPane.add(statusText, BorderLayout.NORTH);
		statusText.setColumns(10);

		list = new JList<String>();
		list.setModel(new DefaultListModel<String>());
		list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					// remove from the back so earlier indices stay valid
					int[] selected = list.getSelectedIndices();
					for (int index = selected.length - 1; index >= 0; index--) {
						backgrounds.remove(selected[index]);
						((DefaultListModel<String>) list.getModel()).removeElementAt(selected[index]);
					}
				}
			}
		});
		contentPane.add(list, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		mntmLoad = new JMenuItem("Load");
		mntmLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser chooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
				chooser.setFileFilter(filter);
				chooser.setMultiSelectionEnabled(true);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setCurrentDirectory(loadDirectory == null ? new File(System.getProperty("user.dir"))
						: loadDirectory);

				chooser.setDialogTitle("Open a background image");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					loadDirectory = chooser.getSelectedFile().getParentFile();
					for (File f : chooser.getSelectedFiles()) {
						// File.equals compares paths, so loading the same file twice adds it only
						// once.
						if (!backgrounds.contains(f)) {
							backgrounds.add(f);
							((DefaultListModel<String>) list.getModel())
									.addElement(f.getName());
							// fetch the other images by the same name
							String name = f.getName().replace(".png", "");
							if (name.contains("-")) {
								// For example "rock-1.png" gives "rock", and the loop then probes
								// rock-1.png, rock-2.png and so on, stopping at the first missing
								// number, so a gap hides later files. The picked file itself is
								// already listed and is not added again.
								name = name.split("-")[0];
								int repeatIndex = 1;
								File tempFile = null;

								while ((tempFile = new File(f.getParentFile().getAbsolutePath() + "/" + name + "-"
										+ repeatIndex + ".png")).exists()) {
									if (!backgrounds.contains(tempFile)) {
										backgrounds.add(tempFile);
										((DefaultListModel<String>) list.getModel()).addElement(tempFile.getName());
									}
									repeatIndex++;
								}
							}
						}
					}
					statusText.setText("Texture(s) ready to process.");
					mntmSave.setEnabled(true);
				}
			}
		});
		mnFile.add(mntmLoad);

		mntmSave = new JMenuItem("Save");
		mntmSave.setEnabled(false);
		mntmSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				JFileChooser chooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
				chooser.setFileFilter(filter);
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Save is only enabled after a Load, so loadDirectory is set by the time this
				// fallback is used.
				chooser.setCurrentDirectory(saveDirectory == null ? loadDirectory : saveDirectory);

				chooser.setDialogTitle("Save a new texture set");
				int returnVal = chooser.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					
					// Each removal is followed by i-- so the entry that shifts into slot i is not
					// skipped.
					for (int i = 0; i < backgrounds.size(); i++) {
						File current = backgrounds.get(i);
						// Files named "name-N" with N > 0 are only dropped from the lists here.
						// They are tiled through the chain in createImages starting from their
						// base file. Text after the dash that is not such a number makes a base file.
						String currentName = current.getName().split("-")[0].replace(".png", "");
						if (current.getName().contains("-") &&
								current.getName().split("-")[1].replace(".png", "").matches("0*[1-9]\\d*")) {
							backgrounds.remove(i);
							((DefaultListModel<String>) list.getModel()).removeElementAt(i);
							i--;
						} else {
							// When the chosen directory already carries the base name, tiles go
							// straight into it instead of into a new subfolder.
							if(chooser.getSelectedFile().getName().equals(currentName)) {
								createImages(chooser.getSelectedFile(), currentName, i, 0, 0);
								backgrounds.remove(i);
								((DefaultListModel<String>) list.getModel()).removeElementAt(i);
								i--;
								// Remembers the chooser's current folder, the one shown around the
								// chosen directory, for the next Save dialog.
								saveDirectory = chooser.getCurrentDirectory();						
								mntmSave.setEnabled(false);
								continue;
							}
							saveDirectory = chooser.getSelectedFile();
							File directory = new File(chooser.getSelectedFile().getAbsolutePath() + "/" + currentName);
							if (directory.exists()) {
								int overwrite = JOptionPane.showConfirmDialog(null,
										"Directory already exists.\nOverwrite files?", "Overwrite",
										JOptionPane.YES_NO_OPTION);
								// On No the entry stays in both lists and the loop moves past it,
								// so it is still there for a later Save.
								if (overwrite == JOptionPane.YES_OPTION) {
									// Only files directly inside the directory are deleted;
									// subfolders are left alone.
									for (File f : directory.listFiles())
										f.delete();
									createImages(directory, currentName, i, 0, 0);
									backgrounds.remove(i);
									((DefaultListModel<String>) list.getModel()).removeElementAt(i);
									i--;
								}
							} else {
								directory.mkdir();
								createImages(directory, currentName, i, 0, 0);
								backgrounds.remove(i);
								((DefaultListModel<String>) list.getModel()).removeElementAt(i);
								i--;
								mntmSave.setEnabled(false);
							}
						}
					}
					statusText.setText("Done!");
				}
			}
		});
		mnFile.add(mntmSave);
	}

	/**
	 * Tiles backgrounds[index] into directory and names each tile name[row,col].png. The offsets
	 * shift those numbers so chained images continue the grid of the image before them.
	 */
	private void createImages(File directory, String name, int index, int rowOffset, int columnOffset) {
		BufferedImage fullImage = null;
		try {
			fullImage = ImageIO.read(backgrounds.get(index));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each side is capped at 1024; for a 2500x800 image the tile becomes 1024x800.
		tileSize.setSize(fullImage.getWidth() > 1024 ? 1024 : fullImage.getWidth(),
				fullImage.getHeight() > 1024 ? 1024 : fullImage.getHeight());
		
		// getHeight on Dimension returns a double, so the division keeps its fraction and ceil
		// counts a partial tile: 2500/1024 = 2.44 gives 3 columns.
		int rowLength = (int) Math.ceil(fullImage.getHeight() / tileSize.getHeight());
		int colLength = (int) Math.ceil(fullImage.getWidth() / tileSize.getWidth());

		for (int row = 0; row < rowLength; row++) {
			for (int col = 0; col < colLength; col++) {
				BufferedImage tileImage = new BufferedImage(tileSize.width, tileSize.height,
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = tileImage.createGraphics();
				// Edge tiles take only the remaining pixels: column 2 of the 2500-wide image
				// starts at 2048 and is 452 wide. The rest of the 1024-wide tile image stays
				// transparent.
				Rectangle sub = new Rectangle(tileSize.width * col, tileSize.height * row,
						(tileSize.width * col + tileSize.width <= fullImage.getWidth()) ? tileSize.width
								: fullImage.getWidth() - tileSize.width * col,
						(tileSize.height * row + tileSize.height <= fullImage.getHeight()) ? tileSize.height
								: fullImage.getHeight() - tileSize.height * row);

				g.drawImage(fullImage.getSubimage(sub.x, sub.y, sub.width, sub.height), 0, 0, null);
				g.dispose();
				// only write tiles that contain at least one non-transparent pixel
				for (int pixel : tileImage.getAlphaRaster().getPixels(0, 0, tileSize.width, tileSize.height,
						new int[tileSize.width * tileSize.height])) {
					if (pixel == 0) {
						continue;
					}

					try {
						File tile = new File(
								directory.getAbsolutePath() + "/" + name + "[" 
								+ (row + rowOffset) + "," + (col + columnOffset) + "].png");
						ImageIO.write(tileImage, "png", tile);
					} catch (IOException e) {
					}
					break;
				}
			}
		}
		// Only the image directly after this one in the list is chained. It must be named
		// "name-N.png" with N > 0 to continue the chain.
		if (index < backgrounds.size() - 1) {
			if (backgrounds.get(index + 1).getName().matches(Pattern.quote(name) + "-0*[1-9]\\d*\\.png")) {
				// Rows restart at 0 and columns continue: after a base image with 3 columns, the
				// sibling's first tile is written as name[0,3].png.
				createImages(directory, name, index + 1, 0, colLength + columnOffset);
			}
		}
		
		// Runs at every level of the chain after the recursive call returns, so the base level
		// writes the file last, with the tileSize left by the deepest image.
		createAVLFile(directory, name);
		statusText.setText("Processed: " + name);
	}

	private void createAVLFile(File directory, String name) {
		// Files.write creates or overwrites this file with eight bytes: width then height as
		// big-endian ints, ByteBuffer's default order.
		Path path = Paths.get(directory.getAbsolutePath() + "/" + name + ".avl");
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putInt(0, tileSize.width);
		buffer.putInt(4, tileSize.height);
		
		try {
			Files.write(path, buffer.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Drives the TextureCutter window end to end: start runs main, polls for the shown frame, and
 * keeps its list, status area and File menu items for each test. Menu clicks run on the event
 * queue while the test thread polls for the chooser or question dialog the click opens, fills it
 * in, and then waits on a latch until the click returns. Each test gets a new window and disposes
 * it in close. Input and output files live in the rule's temporary folders, and assertions read
 * the list model's text and the files that save writes.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real window as a user does: menu clicks, answers to its dialogs, the Delete key. */
public class TextureCutterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JFrame frame;
	private JList<?> list;
	private JTextArea status;
	private JMenuItem load;
	private JMenuItem save;

	@Before
	public void start() throws Exception {
		// main can return before the window is visible, so the fields below are found by polling
		// rather than read at once.
		TextureCutter.main(new String[0]);
		list = showing(JFrame.class, JList.class);
		frame = (JFrame) SwingUtilities.getWindowAncestor(list);
		// The first JTextArea in depth-first component order is taken as the status line.
		status = all(frame, JTextArea.class).get(0);
		// Load and save are found only by position: the first and second items of the first menu.
		load = frame.getJMenuBar().getMenu(0).getItem(0);
		save = frame.getJMenuBar().getMenu(0).getItem(1);
	}

	@After
	public void close() {
		frame.dispose();
	}

	@Test
	public void startShowsEmptyWindow() {
		assertEquals("Tileset Creator", frame.getTitle());
		assertEquals("Load a texture to process.", status.getText());
		assertEquals(0, list.getModel().getSize());
		assertFalse(save.isEnabled());
	}

	@Test
	public void loadAddsSiblingsUpToFirstGapOnce() throws Exception {
		File in = tmp.newFolder("in");
		for (String name : new String[] { "grass-0", "grass-1", "grass-2", "grass-4" })
			png(in, name, 8, 8, 8);
		choose(load);
		assertFalse(save.isEnabled());
		// Loading grass-0 is expected to pull in grass-1 and grass-2 but stop at the missing
		// grass-3, so grass-4 never appears. Loading grass-1 again must add no duplicate.
		choose(load, new File(in, "grass-0.png"));
		choose(load, new File(in, "grass-1.png"));
		assertEquals("[grass-0.png, grass-1.png, grass-2.png]", entries());
		assertEquals("Texture(s) ready to process.", status.getText());
		assertTrue(save.isEnabled());
	}

	@Test
	public void deleteKeyRemovesSelectedEntry() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		choose(load, png(in, "dirt", 8, 8, 8), png(in, "sand", 8, 8, 8));
		EventQueue.invokeAndWait(() -> {
			list.setSelectedIndex(1);
			// The key event goes straight to the list on the event thread, so no focus is needed.
			list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE,
					KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals("[dirt.png]", entries());
		choose(save, out);
		assertTrue(new File(out, "dirt/dirt[0,0].png").exists());
		assertFalse(new File(out, "sand").exists());
	}

	@Test
	public void saveCutsChainIntoTilesAndAvl() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		// 2500x1100 spans three 1024 tiles across and two down. The lower right tile (x from 2048,
		// y from 1024) is fully transparent under png's rule and is expected to be skipped. The
		// other edge tiles are still expected at full 1024x1024.
		png(in, "grass-0", 2500, 1100, 2048);
		png(in, "grass-1", 300, 200, 300);
		choose(load, new File(in, "grass-0.png"));
		// a name that only starts with the base name, and text after the dash that is no number
		choose(load, png(in, "grassland", 8, 8, 8));
		choose(load, png(in, "dark-grass", 8, 8, 8));
		choose(save, out);
		assertTrue(new File(out, "grassland/grassland[0,0].png").exists());
		assertTrue(new File(out, "dark/dark[0,0].png").exists());
		File dir = new File(out, "grass");
		for (String tile : new String[] { "0,0", "0,1", "0,2", "1,0", "1,1" })
			assertEquals("1024x1024", size(new File(dir, "grass[" + tile + "].png")));
		assertFalse(new File(dir, "grass[1,2].png").exists());
		assertFalse(new File(dir, "grass[0,4].png").exists());
		assertEquals("300x200", size(new File(dir, "grass[0,3].png")));
		// the tile size of the last image in the chain
		assertArrayEquals(ByteBuffer.allocate(8).putInt(300).putInt(200).array(),
				Files.readAllBytes(new File(dir, "grass.avl").toPath()));
		assertEquals("[]", entries());
		assertEquals("Done!", status.getText());
		assertFalse(save.isEnabled());
	}

	@Test
	public void saveAsksBeforeOverwritingAndUsesFolderNamedLikeBase() throws Exception {
		// The pre-existing out/stone folder with old.png in it is what makes save ask the
		// overwrite question.
		File in = tmp.newFolder("in"), out = tmp.newFolder("out"), dir = tmp.newFolder("out", "stone");
		File old = new File(dir, "old.png");
		old.createNewFile();
		choose(load, png(in, "stone", 8, 8, 8));
		answer(save, out, "No");
		assertTrue(old.exists());
		assertEquals("[stone.png]", entries());
		answer(save, out, "Yes");
		assertFalse(old.exists());
		assertTrue(new File(dir, "stone[0,0].png").exists());

		// When the chosen folder is already named like the base, the tiles must go straight into
		// it, with no nested stone folder.
		File named = tmp.newFolder("stone");
		choose(load, new File(in, "stone.png"));
		choose(save, named);
		assertTrue(new File(named, "stone[0,0].png").exists());
		assertFalse(new File(named, "stone").exists());
	}

	/** An opaque image, transparent where x >= opaqueWidth and y >= 1024. */
	private static File png(File folder, String name, int width, int height, int opaqueWidth) throws Exception {
		// Pixels are opaque green unless both bounds are passed, so any image no taller than 1024
		// rows is fully opaque, e.g. the 8x8 ones.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, x >= opaqueWidth && y >= 1024 ? 0 : 0xff00ff00);
		File file = new File(folder, name + ".png");
		ImageIO.write(image, "png", file);
		return file;
	}

	private static String size(File png) throws Exception {
		BufferedImage image = ImageIO.read(png);
		return image.getWidth() + "x" + image.getHeight();
	}

	private String entries() throws Exception {
		StringBuilder text = new StringBuilder();
		// The model is read on the event thread. The tests compare its toString as a bracketed
		// list of file names.
		EventQueue.invokeAndWait(() -> text.append(list.getModel()));
		return text.toString();
	}

	/** Clicks the item and approves the files in its chooser; no files cancels it. */
	private static void choose(JMenuItem item, File... files) throws Exception {
		assertTrue(click(item, files).await(20, TimeUnit.SECONDS));
	}

	/** Saves into the folder and picks the button of the overwrite question. */
	private static void answer(JMenuItem item, File folder, String button) throws Exception {
		// The latch is not awaited yet, because the click is still blocked in the question dialog
		// that comes after the chooser.
		CountDownLatch done = click(item, folder);
		JOptionPane pane = showing(JDialog.class, JOptionPane.class);
		assertTrue(String.valueOf(pane.getMessage()).endsWith("Overwrite files?"));
		for (AbstractButton b : all(pane, AbstractButton.class))
			if (b.getText().equals(button))
				EventQueue.invokeAndWait(b::doClick);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static CountDownLatch click(JMenuItem item, File... files) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater rather than invokeAndWait, because doClick blocks inside the modal chooser
		// and waiting for it here would stall the test thread that must answer the chooser.
		EventQueue.invokeLater(() -> {
			item.doClick();
			done.countDown();
		});
		JFileChooser chooser = showing(JDialog.class, JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			if (files.length == 0) {
				chooser.cancelSelection();
				return;
			}
			// Several files are set as one multi-selection. Approving closes the chooser and
			// resumes the blocked click.
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
		return done;
	}

	private static <T> T showing(Class<? extends Window> window, Class<T> type) throws InterruptedException {
		// 200 tries of 50 ms each give a window about ten seconds to appear before the assertion
		// fails.
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows())
				if (window.isInstance(w) && w.isShowing() && !all(w, type).isEmpty())
					return all(w, type).get(0);
			Thread.sleep(50);
		}
		throw new AssertionError("no window with a " + type.getSimpleName());
	}

	/**
	 * Walks the tree depth-first, adding a parent before its children, so get(0) is the outermost
	 * match met first.
	 */
	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}
}

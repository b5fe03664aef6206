/*
 * Opens the application window with a chosen user.dir and drives it for the tests. Private
 * components are fetched by field name through reflection, and each read or click runs on the
 * event thread through onEdt. waitFor polls a condition for about 30 seconds before asserting it,
 * and chooseFolder combines both to answer the folder chooser.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Drives the real window as a user would: its buttons are pressed on the event thread.
class Gui {
  static DialogConnect1 open(File userDir) throws Exception {
    // Set before the window is built, so anything it reads from user.dir while starting sees this
    // folder.
    System.setProperty("user.dir", userDir.getPath());
    return onEdt(() -> {
      DialogConnect1 w = new DialogConnect1();
      w.setVisible(true);
      return w;
    });
  }

  @SuppressWarnings("unchecked")
  static <T> T field(DialogConnect1 w, String name) throws Exception {
    // A renamed component field in DialogConnect1 makes this throw NoSuchFieldException.
    Field f = DialogConnect1.class.getDeclaredField(name);
    f.setAccessible(true);
    // Unchecked: a wrong T shows up as ClassCastException where the caller assigns the result.
    return (T) f.get(w);
  }

  static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    // invokeAndWait blocks until the callable has run; calling onEdt from the event thread itself
    // throws an Error.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(c.call());
      }
      catch (Exception e) {
        error.set(e);
      }
    });
    // Checked and runtime exceptions from the callable are rethrown on the calling thread, so the
    // assertions see them.
    if (error.get() != null) throw error.get();
    return result.get();
  }

  static void press(DialogConnect1 w, String button) throws Exception {
    AbstractButton b = field(w, button);
    onEdt(() -> { b.doClick(); return null; });
  }

  // types the e-mail and the password
  static void fill(DialogConnect1 w, String email, String password) throws Exception {
    JTextField emailField = field(w, "jTextField1");
    JTextField passwordField = field(w, "jPasswordField1");
    onEdt(() -> { emailField.setText(email); passwordField.setText(password); return null; });
  }

  static String log(DialogConnect1 w) throws Exception {
    JTextArea log = field(w, "loglist");
    return onEdt(log::getText);
  }

  static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
    waitFor(done, () -> what);
  }

  static void waitFor(BooleanSupplier done, Supplier<String> what) throws InterruptedException {
    // At most 300 polls 100 ms apart, about 30 seconds, then one last check decides the assertion.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(done.getAsBoolean(), what);
  }

  // "Sélectionner le dossier", then the folder approved in the JDirectoryChooser
  static void chooseFolder(DialogConnect1 w, File dir) throws Exception {
    AbstractButton b = field(w, "select1");
    // Clicked with invokeLater, so this thread is not held if the click opens a dialog that keeps
    // the event thread busy until it closes.
    SwingUtilities.invokeLater(b::doClick);
    AtomicReference<JDirectoryChooser> chooser = new AtomicReference<>();
    waitFor(() -> {
      for (Window win : Window.getWindows()) {
        // Searches the component tree of each showing window and keeps the first chooser found.
        if (win.isShowing() && chooser.get() == null) chooser.set(find(win));
      }
      return chooser.get() != null;
    }, "the folder chooser opens");
    onEdt(() -> {
      chooser.get().setSelectedFile(dir);
      chooser.get().approveSelection();
      return null;
    });
    JLabel label = field(w, "selecteddir");
    waitFor(() -> label.getText().equals(dir.getPath()), "the label shows the chosen folder");
  }

  /**
   * Depth-first, returning the first JDirectoryChooser found, or null.
   */
  private static JDirectoryChooser find(Component c) {
    if (c instanceof JDirectoryChooser) return (JDirectoryChooser) c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        JDirectoryChooser found = find(child);
        if (found != null) return found;
      }
    }
    return null;
  }
}

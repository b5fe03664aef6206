/*
 * Checks that settings saved at quit come back on the next start, and that bad config content is
 * logged without stopping the window. The quit runs in a child JVM started by quit, which
 * re-enters main here with the user folder, the download folder and the remember flag as
 * arguments. The parent then reads the config file that the child left in tmp.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 9 and 1: quit remembering the settings, the next start reads them back; a broken config file
class ConfigTest {
  @TempDir Path tmp;

  // The quitting part, in a child JVM since "Quitter l'application" ends it: user.dir, folder, remember box
  public static void main(String[] args) throws Exception {
    DialogConnect1 w = Gui.open(new File(args[0]));
    Gui.fill(w, "client@shop.example", "motdepasse");
    Gui.chooseFolder(w, new File(args[1]));
    Gui.press(w, "connect");
    AbstractButton remember = Gui.field(w, "jCheckBox1");
    // Sets the remember box from the third argument, on the event thread, before the close button
    // ends the child.
    Gui.onEdt(() -> { remember.setSelected(Boolean.parseBoolean(args[2])); return null; });
    Gui.press(w, "closebutton");
  }

  int quit(File folder, boolean remember) throws Exception {
    // The child gets this JVM's trust store, its password, the hosts file and the class path, so
    // it reaches the same server and loads the same classes.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
        "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-cp", System.getProperty("java.class.path"),
        "client.ConfigTest", tmp.toString(), folder.getPath(), Boolean.toString(remember)).inheritIO().start();
    // Fails rather than hangs when the child has not exited within 60 seconds; exitValue is read
    // only after that.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program exits");
    return p.exitValue();
  }

  @Test
  void quitRemembersSettingsForTheNextStart() throws Exception {
    File folder = Files.createDirectory(tmp.resolve("téléchargements")).toFile();
    assertEquals(0, quit(folder, true));
    String config = Files.readString(tmp.resolve("exultetclient.xml"));
    assertTrue(config.contains("client@shop.example"), config);
    // The password must not be saved as plain text, yet the window reopened below shows it again.
    assertFalse(config.contains("motdepasse"), config);
    DialogConnect1 w = Gui.open(tmp.toFile());
    assertEquals("client@shop.example", Gui.onEdt(((JTextField) Gui.field(w, "jTextField1"))::getText));
    assertEquals("motdepasse", Gui.onEdt(((JTextField) Gui.field(w, "jPasswordField1"))::getText));
    assertEquals(folder.getPath(), Gui.onEdt(((JLabel) Gui.field(w, "selecteddir"))::getText));
  }

  @Test
  void quitUntickedWritesNothing() throws Exception {
    assertEquals(0, quit(tmp.toFile(), false));
    assertFalse(Files.exists(tmp.resolve("exultetclient.xml")));
  }

  @Test
  void brokenConfigIsLoggedAndTheWindowOpens() throws Exception {
    // A truncated document: the window must log the read error and still show.
    Files.writeString(tmp.resolve("exultetclient.xml"), "<exultetclient><username>");
    DialogConnect1 w = Gui.open(tmp.toFile());
    assertTrue(Gui.log(w).contains("Error reading config xml(2)!"), Gui.log(w));
    assertTrue(Gui.onEdt(w::isShowing));
    // Well-formed, but the password is plain text, so decryption fails while the user name still
    // loads.
    Files.writeString(tmp.resolve("exultetclient.xml"),
        "<exultetclient><selecteddir>/tmp</selecteddir><username>a@b.c</username><password>motdepasse</password></exultetclient>");
    w = Gui.open(tmp.toFile());
    assertTrue(Gui.log(w).contains("Error decrypting password!"), Gui.log(w));
    assertEquals("a@b.c", Gui.onEdt(((JTextField) Gui.field(w, "jTextField1"))::getText));
  }
}

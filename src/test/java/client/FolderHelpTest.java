/*
 * Checks that a chosen folder is shown and handed to the folder-opening command, and that the help
 * button opens the PDF next to the user folder. Both are checked by reading the log that those
 * commands append to.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 2, 7 and 8: choose the folder, open it, open the help (stand-ins in stubs/bin)
class FolderHelpTest {
  @TempDir Path tmp;

  /**
   * A missing log reads as empty, so waitFor keeps polling instead of failing.
   */
  static String standIns() {
    try {
      return Files.readString(Path.of("stand-ins.log"));
    }
    catch (IOException e) {
      return "";
    }
  }

  @Test
  void chosenFolderShowsAndIsOpened() throws Exception {
    File dir = Files.createDirectory(tmp.resolve("mes fichiers")).toFile();
    Files.writeString(dir.toPath().resolve("marque.txt"), "x");
    DialogConnect1 w = Gui.open(tmp.toFile());
    Gui.chooseFolder(w, dir);
    Gui.press(w, "jButton1");
    // The trailing newline makes only the exact path match, not a longer one that starts with it.
    Gui.waitFor(() -> standIns().contains("Explorer.exe " + dir.getPath() + "\n"), "Explorer.exe is given the folder");
    Gui.waitFor(() -> standIns().contains("marque.txt"), "its listing is logged");
  }

  @Test
  void helpOpensTheShippedPdf() throws Exception {
    File pdf = new File("eXultet.pdf").getAbsoluteFile();
    assertTrue(Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    DialogConnect1 w = Gui.open(pdf.getParentFile());
    Gui.press(w, "jButton2");
    // Read right after the press, with no polling, so the command line and the file's byte count
    // must already be logged.
    assertTrue(standIns().contains("rundll32 url.dll,FileProtocolHandler " + pdf.getPath() + "\n" + pdf.length() + "\n"), standIns());
    assertFalse(Gui.log(w).contains("Exception"), Gui.log(w));
  }
}

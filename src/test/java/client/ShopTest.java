/*
 * Runs the shop tasks end to end: login, the order list, an order's contents, select all and
 * download. Each test opens its own window in a fresh temporary folder. login and show press the
 * same buttons a user would, and the assertions read the combo box, the file list and the log
 * right after each press. Downloaded files are compared byte for byte with the server's data under
 * ORDERS.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Jobs 3 to 6 against the shop stand-in (stubs/ShopServer.java, account in stubs/shop/customers.properties)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
  @TempDir Path tmp;
  /**
   * Relative to the working directory; each order is a subfolder, such as 1001, holding that
   * order's files.
   */
  static final Path ORDERS = Path.of("stubs/shop/client@shop.example");

  DialogConnect1 login(String password) throws Exception {
    DialogConnect1 w = Gui.open(tmp.toFile());
    Gui.fill(w, "client@shop.example", password);
    // The callers read the orders right after this returns, so connecting must finish within the
    // click.
    Gui.press(w, "connect");
    return w;
  }

  // the entries of the combo box or of the list
  static Object[] entries(ListModel<?> m) throws Exception {
    return Gui.onEdt(() -> {
      Object[] o = new Object[m.getSize()];
      for (int i = 0; i < o.length; i++) o[i] = m.getElementAt(i);
      return o;
    });
  }

  // "Afficher cette commande" for the order at that index of the combo box
  static JList<?> show(DialogConnect1 w, int order) throws Exception {
    JComboBox<?> combo = Gui.field(w, "comboCommandes");
    Gui.onEdt(() -> { combo.setSelectedIndex(order); return null; });
    Gui.press(w, "buttonArticles");
    return Gui.field(w, "commandlist");
  }

  /**
   * Unannotated tests get JUnit's default order, Integer.MAX_VALUE / 2, so this one runs before
   * all the others.
   */
  @Test @Order(1)
  void showBeforeLoginLogsTheErrorOnly() throws Exception {
    DialogConnect1 w = Gui.open(tmp.toFile());
    Gui.press(w, "buttonArticles");
    assertTrue(Gui.log(w).contains("Exception ocurred"), Gui.log(w));
    assertEquals(0, entries(Gui.<JList<?>>field(w, "commandlist").getModel()).length);
  }

  @Test
  void wrongPasswordListsNoOrder() throws Exception {
    DialogConnect1 w = login("faux");
    // A refused login still answers 200 with the login form, so the log shows that code while the
    // combo box stays empty.
    assertTrue(Gui.log(w).contains("StatusCode =200"), Gui.log(w));
    assertEquals(0, entries(Gui.<JComboBox<?>>field(w, "comboCommandes").getModel()).length);
  }

  @Test
  void ordersAreListedShownAndAllSelected() throws Exception {
    DialogConnect1 w = login("motdepasse");
    // Orders come in the sorted order of their folder names.
    assertArrayEquals(new Object[] {"1001", "1002"}, entries(Gui.<JComboBox<?>>field(w, "comboCommandes").getModel()), Gui.log(w));
    JList<?> list = show(w, 0);
    // A file in a subfolder gets that subfolder in brackets; both files are small enough to show
    // as 0.00 Mo.
    assertArrayEquals(new Object[] {"Lisez moi.txt - 0.00 Mo", "Chant 1.txt - 0.00 Mo (de : Partitions)"}, entries(list.getModel()));
    Gui.press(w, "selectallbutton");
    assertArrayEquals(new int[] {0, 1}, Gui.onEdt(list::getSelectedIndices));
  }

  @Test
  void selectedFilesAreDownloadedIntoTheFolder() throws Exception {
    File dir = Files.createDirectory(tmp.resolve("commandes")).toFile();
    DialogConnect1 w = login("motdepasse");
    Gui.chooseFolder(w, dir);
    for (int order = 0; order < 2; order++) {
      JList<?> list = show(w, order);
      Gui.press(w, "selectallbutton");
      Gui.press(w, "downloadbutton");
      Gui.waitFor(() -> {
        try {
          // Done only when every entry starts with Ok. and carries the success text; a failed read
          // counts as not yet done.
          for (Object e : entries(list.getModel())) if (!e.toString().startsWith("Ok.") || !e.toString().contains("téléchargé avec succès en")) return false;
          return true;
        }
        catch (Exception e) {
          return false;
        }
      }, () -> {
        try {
          return "every entry ends as Ok.: " + Gui.log(w);
        }
        catch (Exception e) {
          return e.toString();
        }
      });
    }
    for (String f : new String[] {"1001/Lisez moi.txt", "1001/Partitions/Chant 1.txt", "1002/catalogue.txt"}) {
      // substring(5) drops the order folder, so 1001/Partitions/Chant 1.txt becomes
      // Partitions/Chant 1.txt. The files of both orders land directly in the chosen folder,
      // keeping their subfolders.
      Path got = dir.toPath().resolve(f.substring(5));
      assertArrayEquals(Files.readAllBytes(ORDERS.resolve(f)), Files.readAllBytes(got), f);
    }
  }

  @Test
  void aSecondDownloadPressWaitsForTheFirstOffTheEventThread() throws Exception {
    DialogConnect1 w = login("motdepasse");
    Gui.chooseFolder(w, Files.createDirectory(tmp.resolve("commandes")).toFile());
    JList<?> list = show(w, 0);
    Gui.press(w, "selectallbutton");
    AbstractButton download = Gui.field(w, "downloadbutton");
    // Both clicks run in one event-thread task; if the first download thread is still alive
    // afterwards, neither press waited on that thread for the download.
    assertTrue(Gui.onEdt(() -> { download.doClick(); download.doClick(); return w.myDownloadThread.isAlive(); }), "the first download still runs when the second press returns");
    // Waits up to 30 seconds for the download queued by the second press.
    w.myQueuedDownloadThread.join(30000);
    for (Object e : entries(list.getModel())) assertTrue(e.toString().startsWith("Ok."), e.toString());
  }
}

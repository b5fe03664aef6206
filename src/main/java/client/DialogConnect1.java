/*
 * Swing window that walks a user through four steps: pick a save folder, log into a web shop over
 * HTTPS, choose one of their orders, then download the files selected from that order. doconnect
 * posts the login through the shared commons HttpClient, whose cookie state carries the session
 * into every later request. linkextractor fills the static order-link list shown in the combo box.
 * doCommandRetrieve fetches the chosen order page, and linkdetailextractor fills downloadlist,
 * labelled in myDownloadList and shown in commandlist. The download button runs doCommandDownload
 * on background threads, one after another. Folder and credentials are loaded from an XML file at
 * startup and written back on quit.
 */
package client;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class DialogConnect1 extends JFrame implements Runnable  {
  private JButton connect = new JButton();
  private JButton selectallbutton = new JButton();
  private JProgressBar downloadprogress = new JProgressBar();
  private JTextArea loglist = new JTextArea();
  private JComboBox comboCommandes = new JComboBox();
  private JLabel jLabel1 = new JLabel();
  private JLabel jLabel2 = new JLabel();
  private JList commandlist = new JList();
  private JScrollPane scrollPane = new JScrollPane(commandlist);
  private JButton buttonArticles = new JButton();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();
  /**
   * Root folder for saved files. An empty value makes doCommandDownload fall back to the root of
   * drive C.
   */
  private String selectedDir = ""; 
  private String myLogin = "";
  /**
   * Kept in clear text in memory; it is encrypted only when written to the config file in
   * closebutton_ActionPerformed.
   */
  private String myPass = ""; 
  private String myconfigxml = "";
  private String myhelpfile = "";
  BufferedReader in;
  myXML xmlroot;
  /**
   * Carries the login session: cookies set by doconnect stay in its state and are sent with the
   * order-page and download requests that follow.
   */
  HttpClient client;
  /**
   * Used only for the first GET in doconnect, whose body is not kept.
   */
  org.apache.hc.client5.http.classic.HttpClient client5;
  static final String LOGON_SITE = "www.shop.example";
  static final int LOGON_PORT = 443;
  /**
   * Filled by linkextractor and linkdetailextractor. They stay null until the first extraction, so
   * the connect step must run before retrieve, and retrieve before download.
   */
  static NodeList list,downloadlist;
  private JLabel jLabel3 = new JLabel();
  private JButton downloadbutton = new JButton();
  private JSeparator jSeparator1 = new JSeparator();
  private JLabel infodownloadspeed = new JLabel();
  private JButton closebutton = new JButton();
  /**
   * First download thread. It is never reset, so every later press takes the queued branch in
   * downloadbutton_ActionPerformed.
   */
  Thread myDownloadThread;
  /**
   * Most recently queued download thread. The next queued thread joins it, which chains the
   * downloads in press order.
   */
  Thread myQueuedDownloadThread;
  /**
   * Display labels, index-aligned with downloadlist. doCommandDownload rewrites entries in place
   * to show progress and results.
   */
  String [] myDownloadList;
  private JPasswordField jPasswordField1 = new JPasswordField();
  private JTextField jTextField1 = new JTextField();
  private JLabel jLabel4 = new JLabel();
  private JLabel jLabel5 = new JLabel();
  private JLabel jLabel6 = new JLabel();
  private JLabel jLabel7 = new JLabel();
  private JButton select1 = new JButton();
  private JLabel selecteddir = new JLabel();
  private JLabel jLabel8 = new JLabel();
  private JLabel jLabel9 = new JLabel();
  private JCheckBox jCheckBox1 = new JCheckBox();

  //Construct the dialog
  public DialogConnect1() {
	// Delegates with no owner and no title; the arguments are not used by the other constructor.
	this(null, "", false);
  }

  //Construct the dialog
  public DialogConnect1(Frame frame, String title, boolean modal) {
    // Both constructors do the same setup. Any failure in jbInit is only printed, so the window is
    // still created, possibly partly built.
    setLocation(100,100);
    client = new HttpClient();
    client5 = HttpClients.createDefault();
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //Construct the dialog
  public DialogConnect1(Frame frame) {
    setLocation(100,100);
    client = new HttpClient();
    client5 = HttpClients.createDefault();
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the chosen save folder in Windows Explorer through a three-element argument array. If
   * launching fails, the error goes to the log area.
   */
  private void jButton1_actionPerformed(ActionEvent e) {
              Runtime       r        =      Runtime.getRuntime();
              String        cmd[]   =  new String[3]; 
            
              cmd[0]       =      "Explorer.exe";
              cmd[1]       =      selectedDir;
              cmd[2]       =      "";
            
              try 
              {
                r.exec(cmd);
              }
              catch (IOException ex)
              {
                mylogging("Exception occured: "+ex.getLocalizedMessage());
              }
  }

  private void jButton2_actionPerformed(ActionEvent e) {
    try {
      // Opens the help PDF with its associated application through url.dll. waitFor blocks the
      // event thread until that launcher process exits.
      Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", myhelpfile}).waitFor();
    }
    catch (IOException ex) {
        mylogging("Exception occured: "+ex.getLocalizedMessage());
    }
    catch (InterruptedException ex) {
        mylogging("Exception occured: "+ex.getLocalizedMessage());
    }
   
  }

  

  /**
   * Builds the window with absolute positions (null layout), then loads the saved folder, login
   * and password if the config file exists.
   */
  private void jbInit() throws Exception {
    this.setSize(new Dimension(710, 637));
    this.getContentPane().setLayout(null);
    connect.setText("Retrouver mes commandes");
    connect.setBounds(new Rectangle(490, 150, 195, 25));
    connect.setActionCommand("connect");
    connect.setFont(new Font("Dialog", Font.BOLD, 11));
    connect.setBackground(new Color(245, 240, 175));
    connect.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        connectbutton_ActionPerformed(e);
      }
    });
    downloadprogress.setBounds(new Rectangle(25, 530, 460, 15));
    downloadprogress.setStringPainted(true);
    downloadprogress.setToolTipText("null");
    // Progress is set as a percentage in doCommandDownload. Values above 99 are clamped by the
    // bar's range model.
    downloadprogress.setMaximum(99);
    // The log area uses a 4-point font inside a 25-pixel-high scroll pane, so the log is barely
    // visible and serves mainly as a trace.
    loglist.setFont(new Font("Dialog", Font.PLAIN, 4));
    JScrollPane pane = new JScrollPane();
    pane.setBounds(new Rectangle(20, 565, 665, 25));
    jCheckBox1.setBounds(new Rectangle(170, 170, 320, 20));
    jCheckBox1.setFont(new Font("Dialog", Font.BOLD, 12));
    jCheckBox1.setPreferredSize(new Dimension(20, 30));
    // Checked by default, so quitting saves the settings unless the user unticks it.
    jCheckBox1.setSelected(true);
    jCheckBox1.setText("Se souvenir de mes identifiants et de mon dossier!");
    jCheckBox1.setForeground(new Color(99, 99, 99));
    selectallbutton.setText("Tout sélectionner");
    selectallbutton.setBounds(new Rectangle(25, 470, 195, 25));
    selectallbutton.setActionCommand("selectAll");
    selectallbutton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectallbutton_ActionPerformed(e);
      }
    });
    jButton1.setText("Ouvrir le dossier...");
    jButton1.setBounds(new Rectangle(490, 498, 195, 25));
    jButton1.setActionCommand("doExplorer");
    jButton1.setFont(new Font("Dialog", Font.BOLD, 11));
    jButton1.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton1_actionPerformed(e);
        }
    });
    jButton2.setText("Aide (PDF)");
    jButton2.setBounds(new Rectangle(300, 470, 105, 25));
    jButton2.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton2_actionPerformed(e);
        }
    });
    jLabel9.setText("Pour tout sélectionner : cliquez sur un titre puis Ctrl-A");
    jLabel9.setBounds(new Rectangle(25, 315, 450, 30));
    jLabel9.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
    jLabel9.setForeground(new Color(99, 99, 99));
    jLabel8.setText("Vous avez choisi :");
    jLabel8.setBounds(new Rectangle(25, 50, 140, 20));
    jLabel8.setFont(new Font("Dialog", Font.BOLD, 12));
    jLabel8.setForeground(new Color(99, 99, 99));
    selecteddir.setText("Pas de selection!");
    selecteddir.setBounds(new Rectangle(170, 50, 295, 20));
    selecteddir.setFont(new Font("Dialog", Font.BOLD, 12));
    selecteddir.setForeground(new Color(99, 99, 99));
    jLabel7.setText("Etape 1 : Veuillez selectionner le dossier ou vous voulez enregistrer vos fichiers");
    jLabel7.setBounds(new Rectangle(25, 20, 660, 20));
    jLabel7.setFont(new Font("Dialog", Font.BOLD, 14));
    jLabel7.setForeground(new Color(57, 99, 0));
    jLabel7.setOpaque(true);
    jLabel7.setBackground(new Color(196, 255, 189));
    select1.setText("Sélectionner le dossier");
    select1.setBounds(new Rectangle(490, 50, 195, 25));
    select1.setActionCommand("connect");
    select1.setFont(new Font("Dialog", Font.BOLD, 11));
    select1.setBackground(new Color(245, 240, 175));
    select1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectbutton_ActionPerformed(e);
      }
    });
    jLabel6.setText("Astuce : pour sélectionner plusieurs fichiers maintenez la touche 'ctrl' en cliqant");
    jLabel6.setBounds(new Rectangle(25, 300, 660, 30));
    jLabel6.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
    jLabel6.setForeground(new Color(99, 99, 99));
    jPasswordField1.setBounds(new Rectangle(170, 145, 245, 20));
    jPasswordField1.setFont(new Font("Dialog", Font.BOLD, 12));
    jTextField1.setBounds(new Rectangle(170, 120, 245, 20));
    jTextField1.setFont(new Font("Dialog", Font.BOLD, 12));
    jLabel4.setText("Votre e-mail :");
    jLabel4.setBounds(new Rectangle(25, 115, 140, 35));
    jLabel4.setFont(new Font("Dialog", Font.BOLD, 12));
    jLabel4.setForeground(new Color(99, 99, 99));
    jLabel5.setText("Votre mot de passe :");
    jLabel5.setBounds(new Rectangle(25, 140, 145, 35));
    jLabel5.setFont(new Font("Dialog", Font.BOLD, 12));
    jLabel5.setForeground(new Color(99, 99, 99));
    closebutton.setText("Quitter l'application");
    closebutton.setBounds(new Rectangle(490, 527, 195, 25));
    closebutton.setActionCommand("closeDialog");
    closebutton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closebutton_ActionPerformed(e);
      }
    });
    infodownloadspeed.setText("...");
    infodownloadspeed.setBounds(new Rectangle(25, 500, 355, 20));
    jSeparator1.setBounds(new Rectangle(10, 555, 690, 2));
    downloadbutton.setText("Télécharger!");
    downloadbutton.setBounds(new Rectangle(490, 470, 195, 25));
    downloadbutton.setActionCommand("downloadnow");
    downloadbutton.setFont(new Font("Dialog", Font.BOLD, 11));
    downloadbutton.setBackground(new Color(245, 240, 175));
    downloadbutton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        downloadbutton_ActionPerformed(e);
      }
    });
    jLabel3.setText("Etape 4 : Sélectionnez les fichiers à télécharger puis cliquez sur 'Télécharger'");
    jLabel3.setBounds(new Rectangle(25, 285, 660, 20));
    jLabel3.setFont(new Font("Dialog", Font.BOLD, 14));
    jLabel3.setForeground(new Color(57, 99, 0));
    jLabel3.setOpaque(true);
    jLabel3.setBackground(new Color(196, 255, 189));
    buttonArticles.setText("Afficher cette commande");
    buttonArticles.setBounds(new Rectangle(490, 245, 195, 25));
    buttonArticles.setActionCommand("Retrievecommande");
    buttonArticles.setFont(new Font("Dialog", Font.BOLD, 11));
    buttonArticles.setBackground(new Color(245, 240, 175));
    buttonArticles.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commandbutton_ActionPerformed(e);
      }
    });
    // These bounds are overridden once the list sits in the scroll pane's viewport; the scroll
    // pane's bounds below decide its placement.
    commandlist.setBounds(new Rectangle(20, 260, 655, 120));
    scrollPane.setBounds(new Rectangle(25, 340, 660, 125));
    jLabel1.setText("Etape 2 : Veuillez saisir vos identifiants eXultet");
    jLabel1.setBounds(new Rectangle(25, 95, 660, 20));
    jLabel1.setFont(new Font("Dialog", Font.BOLD, 14));
    jLabel1.setForeground(new Color(57, 99, 0));
    jLabel1.setBackground(new Color(196, 255, 189));
    jLabel1.setOpaque(true);
    jLabel2.setText("Etape 3 : Choisissez une commande puis cliquez sur 'Afficher cette commande'");
    jLabel2.setBounds(new Rectangle(25, 195, 660, 20));
    jLabel2.setFont(new Font("Dialog", Font.BOLD, 14));
    jLabel2.setForeground(new Color(57, 99, 0));
    jLabel2.setOpaque(true);
    jLabel2.setBackground(new Color(196, 255, 189));
    comboCommandes.setBounds(new Rectangle(25, 220, 660, 20));
    comboCommandes.setFont(new Font("Dialog", Font.BOLD, 12));
    this.getContentPane().add(jCheckBox1, null);
    this.getContentPane().add(jLabel9, null);
    this.getContentPane().add(jLabel8, null);
    this.getContentPane().add(selecteddir, null);
    this.getContentPane().add(select1, null);
    this.getContentPane().add(jLabel7, null);
    this.getContentPane().add(jLabel6, null);
    this.getContentPane().add(jLabel5, null);
    this.getContentPane().add(jLabel4, null);
    this.getContentPane().add(jTextField1, null);
    this.getContentPane().add(jPasswordField1, null);
    this.getContentPane().add(selectallbutton, null);
    this.getContentPane().add(jButton1, null);
    this.getContentPane().add(jButton2, null);
    this.getContentPane().add(closebutton, null);
    this.getContentPane().add(infodownloadspeed, null);
    this.getContentPane().add(jSeparator1, null);
    this.getContentPane().add(downloadbutton, null);
    this.getContentPane().add(jLabel3, null);
    this.getContentPane().add(buttonArticles, null);
    this.getContentPane().add(scrollPane, null);
    this.getContentPane().add(jLabel2, null);
    this.getContentPane().add(jLabel1, null);
    this.getContentPane().add(comboCommandes, null);
    pane.getViewport().add(loglist, null);
    this.getContentPane().add(pane, null);
    this.getContentPane().add(downloadprogress, null);
    this.getContentPane().add(connect, null);
    // The config file and the help PDF are both looked up in the JVM's working directory.
    String userdir = System.getProperty("user.dir");
    String fs = System.getProperties().getProperty("file.separator");
    String configname = "exultetclient.xml";
    mylogging("UserDir: "+userdir+fs+configname);
    myconfigxml = userdir+fs+configname;
    myhelpfile = userdir+fs+"eXultet.pdf";
    File file = new File(myconfigxml);
    // With no config file, the fields keep their empty defaults.
    if(file.exists()) {
	   mylogging("Configfile does exist.");
	   // stays true as long as the config could be read
	   boolean readingxmlok = true;
       try {
	       FileReader fr = new FileReader (myconfigxml);
           in = new BufferedReader(fr);
       }
       catch  (Exception e) { 
            mylogging("Error reading config xml(1)!");
			readingxmlok = false;
	   }
       try {
           // Runs even when opening the reader failed; readingxmlok is already false in that case,
           // so the values below are skipped.
           xmlroot = new myXML(in);
       }
       catch (Exception f) {
           mylogging("Error reading config xml(2)!");
		   readingxmlok = false;
	   }
       if (in!=null) in.close() ;
       // Only reached when both reading steps succeeded. The three elements are then read without
       // null checks.
       if (readingxmlok != false) {
		   selectedDir = xmlroot.findElement("selecteddir").getValue();
           myLogin = xmlroot.findElement("username").getValue();
           String myEncryptedPass = xmlroot.findElement("password").getValue();
           try {
               // If decryption fails, myPass keeps its empty initial value, while the login and
               // folder are still shown.
               DesEncrypter encryptor = new DesEncrypter("CHANGE_ME_PASSPHRASE");
               myPass = encryptor.decrypt(myEncryptedPass);
           }
           catch(Exception e){
               mylogging("Error decrypting password!");
		   }
		   jTextField1.setText(myLogin);
           jPasswordField1.setText(myPass);
           selecteddir.setText(selectedDir);
	   }
	}
  }

  /**
   * The three button handlers below share one pattern: they delegate to a do-method and send any
   * exception to the log area, so one failed step does not close the window.
   */
  void selectbutton_ActionPerformed(ActionEvent e) {
    mylogging("Select pressed\n");
    try{
      doselect();
    }
      catch (Exception ex){
      mylogging("Exception ocurred: "+ex.toString());
    }
  }

  void connectbutton_ActionPerformed(ActionEvent e) {
    mylogging("Connect pressed\n");
    try{
      doconnect();
    }
      catch (Exception ex){
      mylogging("Exception ocurred: "+ex.toString());
    }
  }

  void commandbutton_ActionPerformed(ActionEvent e) {
    mylogging("Afficher command pressed\n");
    try{
      doCommandRetrieve();
    }
      catch (Exception ex){
      mylogging("Exception ocurred: "+ex.toString());
    }
  }

  /**
   * The first press runs this Runnable on a new thread. Each later press starts a thread that
   * waits for the previous one and then runs the same download. Example: three presses give T1; T2
   * joining T1; T3 joining T2.
   */
  void downloadbutton_ActionPerformed(ActionEvent e) {
    mylogging("Download pressed\n");
    try{
        if (myDownloadThread == null) {
            myDownloadThread = new Thread(this);
            myDownloadThread.start();
        }
        else {
            // Wait for the previous download off the UI thread, then download
            final Thread previous = myQueuedDownloadThread != null ? myQueuedDownloadThread : myDownloadThread;
            // Joining a thread that has already finished returns at once, so a press after all
            // downloads are done starts immediately.
            myQueuedDownloadThread = new Thread() {
                public void run() {
                    try { previous.join(); } catch (InterruptedException ie) { }
                    DialogConnect1.this.run();
                }
            };
            myQueuedDownloadThread.start();
        }
    }
      catch (Exception ex){
      mylogging("Exception ocurred: "+ex.toString());
    }
  }

  void selectallbutton_ActionPerformed(ActionEvent e) {
    // Selects every row from 0 to size-1 of the file list shown in step 4.
    commandlist.addSelectionInterval(0,commandlist.getModel().getSize()-1);
  }

  /**
   * Quit handler: if the checkbox is ticked, it writes the folder, login and encrypted password to
   * the config file, then ends the JVM.
   */
  void closebutton_ActionPerformed(ActionEvent e) {
    if( jCheckBox1.isSelected() == true) { 
      PrintWriter pw=null; 
      FileOutputStream fos=null;      
      // Root element for the config; the loader in jbInit reads back the same three child names.
      myXML newxml = new myXML("exultetclient");
      try {
        fos= new FileOutputStream(myconfigxml);
        pw = new PrintWriter(fos);
      }
      catch(Exception f) {
        // On failure pw stays null, so nothing is written, but the application still exits.
        mylogging ("Unable to open file "+myconfigxml+" for writing!");
      }
      String myEncryptedPass = "";
      try {
         newxml.addElement("selecteddir",selectedDir);
         newxml.addElement("username",myLogin);
        try {
            DesEncrypter encryptor = new DesEncrypter("CHANGE_ME_PASSPHRASE");
            myEncryptedPass = encryptor.encrypt(myPass);
        }
        catch(Exception f){
            // On failure myEncryptedPass stays empty, so an empty password element is saved.
            mylogging("Error encrypting password!");
        }
      newxml.addElement("password",myEncryptedPass);
      }
      catch(myXML.myXMLException g) {
        mylogging("Problem in building XML-Tree structure. ");
      }
      if (pw != null) {
        try {
            newxml.serialize(pw);
        }
        catch (java.io.IOException h) {
            mylogging("Problem in writing XML to file "+myconfigxml+" !");
        }
        pw.close();
      }
    }
    // Exits in every case, whether or not saving succeeded.
    this.setVisible(false);
    System.exit(0);
  }



  /**
   * Appends without adding a newline; messages that lack their own newline run into the next one.
   */
  void mylogging (String msg) {
	 String strings = loglist.getText();
	 loglist.setText(strings+msg);
  }

  /**
   * Parses the HTML and keeps only link tags whose URL contains "order_id", storing them in the
   * static list. On a parse error, list keeps its previous value.
   */
  public static void linkextractor(final StringBuffer stringBuffer) 
  { 
      // Creating a filter that only keeps link tags
      NodeClassFilter linkFilter = new NodeClassFilter(LinkTag.class); 
      AndFilter myfilter = new AndFilter(linkFilter, new NodeFilter() {
                                                        public boolean accept(Node node) { 
                                         // Creating a nodefilter to specify which links to extract
                                         if (((LinkTag)node).getLink().indexOf("order_id") == -1) 
                                             return false; 
                                         else 
                                             return true;
                                            }
                                         });
      try
        {
         // Instantiating a new parser object to feed with the html-code 
         Parser parser = new Parser(); 
         parser.setInputHTML(stringBuffer.toString()); 
        // Extracts all matching links from the string
         list = parser.extractAllNodesThatMatch(myfilter);
      } 
      catch (ParserException e) 
      { 
         e.printStackTrace();
      }
  } 
  
  /**
   * Same approach as linkextractor, but it keeps links whose URL contains "main_page=download" and
   * stores them in downloadlist.
   */
  public static void linkdetailextractor(final StringBuffer stringBuffer) 
  { 
      // Creating a filter that only keeps link tags
      NodeClassFilter linkFilter = new NodeClassFilter(LinkTag.class); 
      // Creating a nodefilter to specify which links to extract
      AndFilter myfilter = new AndFilter(linkFilter, new NodeFilter() {
                                                        public boolean accept(Node node) { 
                                         // A plain substring test on the link, so the marker may
                                         // appear anywhere in the URL.
                                         if (((LinkTag)node).getLink().indexOf("main_page=download") == -1) 
                                             return false; 
                                         else 
                                             return true;
                                            }
                                         });
      try
        {
         // Instantiating a new parser object to feed with the html-code 
            Parser parser = new Parser(); 
            parser.setInputHTML(stringBuffer.toString()); 
        // Extracts all matching links
            downloadlist = parser.extractAllNodesThatMatch(myfilter);
      } 
      catch (ParserException e) 
      { 
         e.printStackTrace();
      }
  } 

  // Threading to achieve downloading...
 public void run() {
    // May run on any of the chained download threads; exceptions end only this run and go to the
    // log.
    try{
       doCommandDownload();
    }
    catch (Exception e2) {
    mylogging("Exception ocurred: "+e2.toString()); 
    }
  }
  
  /**
   * Compares canonical paths, which resolves ".." and symbolic links. Appending the separator
   * stops sibling-prefix matches: base "/d/dl" and target "/d/dl2/x" compare "/d/dl/" against
   * "/d/dl2/x" and give false. A target equal to base also gives false.
   */
  private static boolean isInsideDir(File base, File target) throws IOException {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
      return targetPath.startsWith(basePath);
  }

  /**
   * Linear scan; returns false for an empty array.
   */
  public boolean isinarray(int [] myarray, int myvalue) {
      boolean found = false;
      for(int i = 0; i < myarray.length; i++) {
        if (myarray[i] == myvalue) {
           found = true;
           break;
        }
      }
      if (found == true) return true;
      else return false;
  }

/**
 * Downloads each entry of downloadlist whose row is selected in commandlist. It relies on
 * myDownloadList and downloadlist sharing the order produced by doCommandRetrieve. Selection is
 * read once before the loop, so clicks made during a download do not change what is fetched.
 */
public void doCommandDownload() throws Exception {
	   if (downloadlist.size() > 0) {
      int[] mylistentries = commandlist.getSelectedIndices();
      // Go through all download links
      for(int i = 0; i < downloadlist.size(); i++) {
		if ( isinarray(mylistentries,i)==true) {  
		 String fileDir = "";
         String oldEntry = myDownloadList[i];
         String newEntry = "";
         // Example: for "Song - 12 Mo (de : Album)", the start index plus 6 skips "(de : " and the
         // last ")" ends the name, so fileDir is "Album".
         int indexofDirStart = oldEntry.indexOf("(de : ");
         int indexofDirStop = oldEntry.lastIndexOf(")");
          // Entries carrying a "(de : ...)" part are saved into a subdirectory of that name
        if(indexofDirStart != -1 ) {
            fileDir = oldEntry.substring(indexofDirStart+6,indexofDirStop);
            mylogging("Trying to create/save to additional dir : "+fileDir);
        }
        newEntry = " En cours du téléchargement :  " + myDownloadList[i];       
        myDownloadList[i] = newEntry;
        // setListData replaces the model and drops the selection; setSelectedIndex then highlights
        // only the row being downloaded.
        commandlist.setListData(myDownloadList);
        commandlist.setSelectedIndex(i);
        String mytag = downloadlist.elementAt(i).getText();
        // Get URL and remove some unwanted text
        int urlstart = mytag.indexOf('"')+1;
        int urlend = mytag.indexOf('"',urlstart);
        String myurl = mytag.substring(urlstart,urlend);
        myurl = myurl.replaceAll("amp;","");
        mylogging("|New Download:"+myurl);
        // Open now the page containing the download link!
        GetMethod get = new GetMethod(myurl);
        // Redirects are not followed automatically, because the Location header is rebuilt below
        // against the logon host before the file is fetched.
        get.setFollowRedirects(false);
        try {
            client.executeMethod(get);
        }
        catch (Exception e) {
           mylogging("Exception ocurred: "+e.toString()); 
           // If the first request fails, the label is restored and the loop moves on to the next
           // selected entry.
           myDownloadList[i] = oldEntry;
           commandlist.setListData(myDownloadList);
           continue;
        }
        mylogging("Info OrderDownloadpage: "+get.getStatusLine().toString()+"\n");
        // Follow any necessary relocation.
        int statuscode = get.getStatusCode();
        Header header;
        // The file is only fetched from a redirect target. Any other status saves nothing for this
        // entry.
        if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
                || statuscode == HttpStatus.SC_MOVED_PERMANENTLY
                || statuscode == HttpStatus.SC_SEE_OTHER
                || statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
               mylogging("Status Code is redirect!");
               // Get the new location
               header = get.getResponseHeader("location");
               if (header != null) {
                  String newuri = header.getValue();
                   // An empty Location falls back to "/".
                   if ((newuri == null) || (newuri.equals(""))) {
                      newuri = "/";
                   }
                   mylogging("Redirect target: "+newuri+"\n");
                   String newuri2 = newuri.replaceAll("\\s","%20");
                   mylogging("Redirect target: "+newuri2+"\n");
                   newuri = "https://"+LOGON_SITE+newuri2; 
                   get = new GetMethod(newuri);
                   client.executeMethod(get);
                   mylogging("Download Redirect: "+get.getStatusLine().toString()+"\n");
                   // Saving the file to disk
                   mylogging("Starting download of file: "+get.getURI()+"\n");
                   mylogging("Starting download of file: getName"+get.getName()+"\n");
                   mylogging("Starting download of file: getPath"+get.getPath()+"\n");

	  
                   // The file name is the text after the last "/" of the final URI. With no slash,
                   // the index is 0 and the whole string is used.
                   String filename = get.getURI().toString();
                   String basename = "";
                   int searchpos = filename.lastIndexOf("/")+1;
                   if (searchpos != -1) basename = filename.substring(searchpos,filename.length());
                   else basename = filename;
                   // Correct whitespace 
                   basename   = basename.replace("%20", " ").replace("&nbsp;", " ");   
                   String fs = System.getProperties().getProperty("file.separator");
                   // Target choice: the parsed subfolder under the root when there is one, created
                   // if missing. It falls back to the root itself when mkdir fails or the
                   // subfolder would resolve outside the root.
                   if (selectedDir != null && selectedDir.equals("") != true) {
					 if(fileDir != "") {
                        File file = new File(selectedDir+fs+fileDir);
                        // fileDir comes from page text, so a name that resolves outside the root
                        // is not used as a folder.
                        if(!isInsideDir(new File(selectedDir), file)) {
                            filename = selectedDir+fs+basename;
                        }
                        else if(file.exists() != true){
                            if(file.mkdir()) filename = selectedDir+fs+fileDir+fs+basename;
                            else filename = selectedDir+fs+basename;
					    }
					    else {
                            filename=selectedDir+fs+fileDir+fs+basename;
					    }
				    }
				   else filename=selectedDir+fs+basename;
                   }
                   else filename = "C:"+fs+basename;
                   // Final containment check on the full target path against the same base used
                   // above. An entry that fails it is skipped without saving.
                   String baseDir = (selectedDir != null && selectedDir.equals("") != true) ? selectedDir : "C:"+fs;
                   if (!isInsideDir(new File(baseDir), new File(filename))) {
                       mylogging("Invalid file name: "+basename+"\n");
                       continue;
                   }
              
                 try {
	 
                    
                    int readLen;
                    final int MAX_BUFFER_SIZE = 8192;
                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
        
                    InputStream in = get.getResponseBodyAsStream();
                    // The content length comes from the response header and drives the percentage
                    // below.
                    long fileLen = get.getResponseContentLength();
                    mylogging("Download-Size: "+Long.toString(fileLen));
                    long currentFileLen=0;
                    downloadprogress.setMinimum(0);
                    downloadprogress.setMaximum(99);
                    long newTime,oldTime = 0;
                    double speed = 0;
                    long startTime=System.currentTimeMillis();


                    FileOutputStream fout=new FileOutputStream(new File(filename)); 
                    mylogging("Saving "+filename+": \n");            

  
                    try {
                    while ((readLen=in.read(buffer)) > -1) {
        
                        fout.write(buffer,0,readLen);
        
                        currentFileLen += readLen;

                        // Percentage of bytes received. Example: 4 MiB of 8 MiB gives 50.
                        downloadprogress.setValue((int)((double)currentFileLen/fileLen*100));
                        newTime = System.currentTimeMillis();
                        if (newTime-oldTime != 0) {
                        // Instant speed in bytes per second from the last chunk only. Example:
                        // 8192 bytes over 20 ms gives 409600, shown as 400 Ko/s. oldTime starts at
                        // 0, so the first chunk shows about 0.
                        speed = 1000*readLen/(newTime-oldTime);
                        oldTime = System.currentTimeMillis();
                        }
                        infodownloadspeed.setText("Vitesse actuelle du téléchargement : "+Double.toString(Math.round(speed/1024))+" Ko/s");
                        // The bar and labels are changed from the download thread, and repaint
                        // asks Swing to redraw them.
                        repaint();
                        

                    }
                    } finally {
                        // Both streams are closed even when reading or writing throws. The outer
                        // catch then restores the label.
                        in.close();
                        fout.close();
                    }
                        // Clears the progress display before the next selected entry.
                        downloadprogress.setValue(0);
                        infodownloadspeed.setText("");

                        long endTime = System.currentTimeMillis();
                        // average speed in Ko/s
                        speed = fileLen*1000/Math.max(1, endTime - startTime)/1024;

                        // Remove the "currently downloading" text
                        
                        myDownloadList[i] = myDownloadList[i].replaceFirst("En cours du téléchargement :","");
                        // Indicate that the download was succesful
                        newEntry = "Ok. "+ myDownloadList[i]+" téléchargé avec succès en  "+Double.toString(Math.round(speed))+" Ko/s";

                        // The new label keeps the original text and adds the average speed.
                        // Example: 10485760 bytes in 5000 ms gives 10485760*1000/5000/1024 = 2048
                        // Ko/s.
                        myDownloadList[i] = newEntry;
                        // Now update the download list
                        commandlist.setListData(myDownloadList);

                    
                    
                } catch (Exception ex) {
                    // Any failure while saving restores the original label, so the row can be
                    // chosen again.
                    mylogging("Exception ocurred: "+ex.toString());
                    myDownloadList[i] = oldEntry;
                    commandlist.setListData(myDownloadList);
                }            
                
                }
         }
        }
      }
	   }
  }

  /**
   * Loads the order chosen in the combo box and lists its downloadable files in commandlist. The
   * combo index is used directly on list, because doconnect adds combo items in the same order as
   * list.
   */
  public void doCommandRetrieve() throws Exception {
      
    if (list.size() > 0) { 
      String mytag = list.elementAt(comboCommandes.getSelectedIndex()).getText();
      // Get URL and remove some unwanted text
      int urlstart = mytag.indexOf('"')+1;
      int urlend = mytag.indexOf('"',urlstart);
      String myurl = mytag.substring(urlstart,urlend);
      // Removes "amp;" the same way as in doCommandDownload, so escaped ampersands in the URL
      // become plain ones.
      myurl = myurl.replace("amp;","");
      mylogging("Changing to:|"+myurl+"|");
      GetMethod get = new GetMethod(myurl);
      client.executeMethod(get);
      mylogging("|Info Orderpage: "+get.getStatusLine().toString()+"\n");
      // Now get the content of that page....
      StringBuffer downloadpage=new StringBuffer(get.getResponseBodyAsString());
      // Fills downloadlist, which doCommandDownload later walks by the same indices as
      // myDownloadList.
      linkdetailextractor(downloadpage);
      // Extract directly the correct names
      if (downloadlist.size() > 0 ) {
         myDownloadList=new String[downloadlist.size()];
         for(int i = 0; i < downloadlist.size(); i++) {
         // Each label is built from the anchor text plus parts of its title attribute, cut at " -
         // " and "&nbsp;" marks.
         String curlinkdetail = downloadlist.elementAt(i).toHtml();
	     String option = "";
	     int tagstart = curlinkdetail.indexOf(">");
         int tagend = curlinkdetail.indexOf("<",tagstart);
         // The anchor text runs from the first ">" to the next "<", for example "Song" in <a ...
         // title="...">Song</a>.
         String mytext = curlinkdetail.substring(tagstart+1,tagend);
         String length = "";
         String mytext2 = mytext.replaceAll("&nbsp;"," ");
         int myoptionstart = curlinkdetail.indexOf("title=");
         int length1 = curlinkdetail.indexOf(" - ",myoptionstart);  // cutting after first " - "
         int length2 = curlinkdetail.indexOf(" - ",length1+1);  // cutting after second " - "
         int filesizemark = curlinkdetail.indexOf("&nbsp;",myoptionstart);
                        
         // With two " - " marks after title=, for example title="Album - 12 &nbsp;Mo - x", option
         // is "Album" and length is "12". The -1 drops the character before &nbsp;. The label
         // becomes "Song - 12 Mo (de : Album)", and doCommandDownload reads Album back as the
         // subfolder.
         if (length2 != -1) {
         option = curlinkdetail.substring(myoptionstart+7,length1); // starting after title="
         length = curlinkdetail.substring(length1+3,filesizemark-1); // before &nbsp;
         myDownloadList[i] = mytext2 + " - "+length+" Mo (de : "+option+")";
         }
         else {
         // With at most one " - ", for example title="12 &nbsp;Mo", the label becomes "Song - 12
         // Mo" with no subfolder part.
         option = curlinkdetail.substring(myoptionstart+7,filesizemark-1); // starting after title="
         myDownloadList[i] = mytext2 + " - "+option+" Mo";
         }
       } // end of loop of all entries
       
       // Replaces the whole list, which clears any earlier selection.
       commandlist.setListData(myDownloadList);

      } // end of if downloadlist.size > 0
    }
  }

  /**
   * Shows a folder chooser pre-set to the current folder. Only an approved choice updates
   * selectedDir and its label. setDefault changes the locale for the whole JVM, not just this
   * dialog.
   */
  public void doselect() throws Exception {
      Locale.setDefault(Locale.FRANCE);
      File dirnow = new File(selectedDir);
      JDirectoryChooser dc = new JDirectoryChooser();
      if(selectedDir != null) dc.setSelectedFile(new File(selectedDir));
      JTextArea jta = new JTextArea("Veuillez choisir le dossier...");
      jta.setLineWrap(true);
      jta.setWrapStyleWord(true);
      jta.setEditable(false);
      jta.setOpaque(false);
      jta.setFocusable(false);
      dc.setAccessory(jta);
      dc.setMultiSelectionEnabled(false);   
      dc.setDialogTitle("eXultet");
      int returnval = dc.showOpenDialog(null);
      if(returnval == JFileChooser.APPROVE_OPTION) {
         selectedDir = dc.getSelectedFile().getPath();
         mylogging(selectedDir);
	 selecteddir.setText(selectedDir);
      }
  }


  /**
   * Logs in with the typed credentials and fills the order combo from the page reached after
   * login. The values read here are also the ones saved on quit.
   */
  public void doconnect() throws Exception {
    myLogin = jTextField1.getText();
    myPass = jPasswordField1.getText();

    mylogging("Try 2023 to Login on shop.example using "+ myLogin);

    try {
        String serveur = "https://www.shop.example";
        HttpGet httpget = new HttpGet(serveur);
        // créer un gestionnaire de réponse
        final String result = client5.execute(httpget, response -> {
        if (response.getCode() != 200) {
            throw new IOException("Unexpected status code: " + response.getCode());
        }
        return EntityUtils.toString(response.getEntity());
    });
    } catch (Exception e) {
        e.printStackTrace();
    }


    // Relative paths in the requests below resolve against this host, port and scheme. The
    // browser-compatible cookie policy controls which cookies the client accepts and returns.
    client.getHostConfiguration().setHost(LOGON_SITE, LOGON_PORT, "https");
    client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY); 
    // The account page is fetched first, so the server's session cookies are in the client state
    // before the login form is posted.
    GetMethod authget = new GetMethod("/eshop/index.php?main_page=account");
    client.executeMethod(authget);
    mylogging("Login form get: "+authget.getStatusLine().toString()+"\n");
    authget.releaseConnection();
    CookieSpec cookiespec = CookiePolicy.getDefaultSpec();
    // Selects stored cookies valid for the host, port and path "/" over a non-secure match. Only
    // their names are logged.
    Cookie[] logoncookies = cookiespec.match(LOGON_SITE,LOGON_PORT, "/", false, client.getState().getCookies());
    mylogging("Initial set of cookies:\n");
    if (logoncookies.length == 0) {
      mylogging("None\n");
    } 
    else {
      for (int i = 0; i < logoncookies.length; i++) {
        mylogging("- " + logoncookies[i].getName()+"\n");
      }
    }

    PostMethod authpost = new PostMethod("/eshop/index.php?main_page=login&action=process");
    NameValuePair action= new NameValuePair("action", "login");
    NameValuePair username = new NameValuePair("email_address", myLogin);
    NameValuePair password = new NameValuePair("password",myPass);
    NameValuePair automated = new NameValuePair("automated_access","jordan");
    // The form is posted with the cookies collected from the first GET.
    authpost.setRequestBody(new NameValuePair[] { action,username,password,automated});
    client.executeMethod(authpost);
    mylogging("Login form post: " + authpost.getStatusLine().toString()+"\n");
    authpost.releaseConnection();

    logoncookies = cookiespec.match(LOGON_SITE,LOGON_PORT, "/", false, client.getState().getCookies());
    mylogging("Logon cookies:\n");
    if (logoncookies.length == 0) {
      mylogging("None\n");
    } 
    else {
      for (int i = 0; i < logoncookies.length; i++) {
        mylogging("- " + logoncookies[i].getName()+"\n");
      }
    }
    // Handle our redirect after login:
    int statuscode = authpost.getStatusCode();
    mylogging("StatusCode ="+statuscode);
    Header header;
     // The order list is only read after a redirect response. Any other status leaves the combo
     // box unchanged.
     if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
      || statuscode == HttpStatus.SC_MOVED_PERMANENTLY
      || statuscode == HttpStatus.SC_SEE_OTHER
      || statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
      // Get the new location
      header = authpost.getResponseHeader("location");
      if (header != null) {
        String newuri = header.getValue();
        if ((newuri == null) || (newuri.equals(""))) {
           newuri = "/";
        }
        mylogging("Redirect target: "+newuri+"\n");
        // The target is used as given; a relative value resolves against the host set above.
        GetMethod redirect = new GetMethod(newuri);
        client.executeMethod(redirect);
        mylogging("Redirect: "+redirect.getStatusLine().toString()+"\n");
        // And finally get the content and extract the order links!
        StringBuffer mycontent=new StringBuffer(redirect.getResponseBodyAsString());
        // Forces an immediate redraw, because this method runs on the event thread and the window
        // would otherwise not update until it returns.
        getContentPane().update(getContentPane().getGraphics());
        linkextractor(mycontent);
        // Clearing and refilling keeps combo indices aligned with list for doCommandRetrieve.
        comboCommandes.removeAllItems();
        for(int i = 0; i < list.size(); i++) {
	mylogging("Order-Link:"+list.elementAt(i).toHtml());
        String curorderlink = list.elementAt(i).toHtml();
        // The id runs from the "=" after "order_id" to the next double quote. Example:
        // href="...order_id=123" gives "123".
        int myindexstart = curorderlink.indexOf("order_id");
        int myindex1 = curorderlink.indexOf("=",myindexstart);
        int myindex2 = curorderlink.indexOf("\"",myindexstart);
        curorderlink = curorderlink.substring(myindex1+1,myindex2);
        comboCommandes.addItem(curorderlink);

        }
        redirect.releaseConnection();
      }
      else {
        mylogging("Invalid redirect\n");
        // A redirect without a Location header ends the application with status 1, without saving
        // the config.
        System.exit(1);
      }
    } 

      
  }
}
